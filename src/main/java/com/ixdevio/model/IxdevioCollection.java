/*
 * Holds one named collection read from JSON, with its url, empty-state text, id and an optional
 * subtype, plus a list of items that subclasses fill.
 */
package com.ixdevio.model;

import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IxdevioCollection<T> {
	private String name= "";
	private String apiBase = "";
	
	public static final int MINE_SUBTYPE = 0;
	public static final int FOLLOWING_SUBTYPE = 1;
	/**
	 * Stays -1 unless "subtype" is exactly "MINE" or "FOLLOWED". Any other value, including a
	 * missing one, matches neither constant.
	 */
	private int subType = -1;
	private String emptyString = "";
	private int id =0;
	public IxdevioCollection(JSONObject collectionJson) throws JSONException {
		name =JsonUtils.getStringIfExists(collectionJson, "name", name);
		apiBase =JsonUtils.getStringIfExists(collectionJson, "url", apiBase);
		emptyString = JsonUtils.getStringIfExists(collectionJson, "empty_string", emptyString);
		id = JsonUtils.getIntIfExists(collectionJson, "id", id);
		String sub = JsonUtils.getStringIfExists(collectionJson, "subtype", "");
		if ("MINE".equals(sub)){
			subType = MINE_SUBTYPE;
		}else if ("FOLLOWED".equals(sub)){
			subType = FOLLOWING_SUBTYPE ;
		}
	}
	public String getName(){
		return name; 
	}
	public int getSubType(){
		return subType ;
	}
	public String getApiBase(){
		return apiBase; 
	}
	/**
	 * Left null by this class, so size and get both guard against null.
	 */
	protected List<T> items =null;
	public int size(){
		return items== null? 0 : items.size();
	}
	public T get(int index){
		// With items present, an index out of range throws, as List.get does.
		return items== null? null : items.get(index);
	}
	public void followPod(String scid,boolean followed){
		
	}

	public boolean isEmpty(){
		return size() ==0;
	}
	public String getEmptyString() {
		return emptyString;
	}
}
