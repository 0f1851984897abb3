/*
 * Keeps a singleton, in-memory list of groups the user can write to, filled from a JSON string and
 * kept sorted by pod name.
 */
package com.ixdevio.model;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WriteableGroupsStore {
	/**
	 * Created lazily by getInstance. freeInstance drops it, and size then reports 0.
	 */
	private static WriteableGroupsStore _writeableGroups = null;
	private List<ChoosableGroupDescriptor> groups;	
	
	private WriteableGroupsStore(){
		groups = new ArrayList<ChoosableGroupDescriptor>();
	}
	
	public static WriteableGroupsStore getInstance(){
		if (_writeableGroups == null){
			_writeableGroups = new WriteableGroupsStore();
		}
		return _writeableGroups;
	}
	
	public static void freeInstance(){		
		_writeableGroups =null;	
	}
	
	public static int size(){		
		return _writeableGroups == null? 0 : _writeableGroups.groups.size();
	}
	
	public void add(ChoosableGroupDescriptor groupToAdd){
		if (groupToAdd == null) {
			// Null groups are refused up front, so the comparator and findByGroupUuid can call
			// methods on every entry.
			throw new NullPointerException();
		}
		groups.add(groupToAdd);
	}
	public ChoosableGroupDescriptor get(int index){
		return groups.get(index);
	}
	public ChoosableGroupDescriptor findByGroupUuid(String uuid){	
		ChoosableGroupDescriptor result=null;
		
		// Returns the first group whose uuid matches, or null when none does.
		for (ChoosableGroupDescriptor i:groups)
		{
			if (i.getGroupUuid().equals(uuid))
			{
				result=i;
				break;
			}
		}
		
		return result;
	}
	
    public void addFromJsonString(String newGroups)
    {
    	JSONObject jsonGroupsObject;
		try {
			// A parse failure is thrown before any add, so a malformed string leaves the list
			// unchanged and only prints a stack trace.
			jsonGroupsObject = JSONObjectInstrumentation.init(newGroups);	
			
	    	List<ChoosableGroupDescriptor> loadedGroups = JsonUtils.consumeJSONArray(jsonGroupsObject, "groups", ChoosableGroupDescriptor.class);
	    	
	    	// Loaded groups are appended, not substituted, so loading the same string twice stores
	    	// duplicates.
	    	for(ChoosableGroupDescriptor g: loadedGroups)
	    		add(g);
	    	
	    	sortGroupsByPod();
	    	
		} catch (JSONException e) {			
			e.printStackTrace();
		}	    
    }
    
    private void sortGroupsByPod()
    {
		Collections.sort(groups, new GroupPodNameComparator());    	
    }
    
    public class GroupPodNameComparator implements Comparator<ChoosableGroupDescriptor>
    {
        public int compare(ChoosableGroupDescriptor left, ChoosableGroupDescriptor right) 
        {
            // Ordering ignores case, so "alpha" sorts before "Beta".
            return left.getPodName().compareToIgnoreCase(right.getPodName());
        }
    }
    
}
