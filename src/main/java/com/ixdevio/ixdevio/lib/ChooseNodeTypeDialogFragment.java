/*
 * Presents a six-row "Add" dialog of node kinds and routes a tap to the host activity's
 * NodeTypePickerListener. The device, camera and video rows hand the listener a MediaGetter, and
 * the folder row hands it a one-entry map. The link and feed rows open an AddUrlDialogFragment
 * with this fragment as its callback; onDialogPositiveClick then turns the entered text into a map
 * with "type" and "content_url" for the listener. The types, descriptions and thumbs arrays are
 * read at the same position, so they and the *_TYPE constants must stay in step.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.mediagetters.MediaGetter;
import com.ixdevio.mediagetters.VideoGetter;
import com.ixdevio.ixdevio.R;
import com.ixdevio.util.AllTypesGetter;
import com.ixdevio.util.PictureGetter;
import com.ixdevio.views.AddNodeItemView;

import java.util.HashMap;
import java.util.Map;

public class ChooseNodeTypeDialogFragment extends DialogFragment
implements AddUrlDialogFragment.AddUrlListener{

	/**
	 * These values equal row positions in types; the click handler compares the tapped position
	 * against them.
	 */
	public static final int DEVICE_TYPE 	=0;
 	public static final int TAKE_PHOTO_TYPE =1;
 	public static final int TAKE_VIDEO_TYPE =2;
	public static final int LINK_TYPE 		=3;
	public static final int FEED_TYPE 		=4;
	public static final int FOLDER_TYPE 	=5;
	
	private int expandedIndex = -1;
	
	public interface NodeTypePickerListener{
		public void rOnCreateNode(Map<String,String> dict);
		public void rOnMediaGetterCreated(MediaGetter mediaGetter);
	}

	NodeTypePickerListener listener;

	/**
	 * Row labels, index-aligned with descriptions and thumbs; the ArrayAdapter takes its row count
	 * from this array's length.
	 */
	String[] types = new String[]{
		"From Device", 
		"From Camera", 
		"From Video Camera",
		"Link", 
		"Feed",
		"Folder" 
	};

	String[] descriptions = new String[]{
		"",
		"",
		"",
		"e.g. webpage or YouTube video",
		"",
		""
	};

	int[] thumbs = new int[]{ 
		R.drawable.add_item_image,
		R.drawable.add_from_camera,
		R.drawable.add_item_from_video_camera,
		R.drawable.add_item_link, 
		R.drawable.add_item_rss,
		R.drawable.add_item_folder,
	};

	public static ChooseNodeTypeDialogFragment newInstance(){
		return new ChooseNodeTypeDialogFragment();
	}

	/**
	 * Built while the fragment is constructed, before any activity is attached, hence the
	 * application context. getView replaces the row layout with an AddNodeItemView that receives
	 * this fragment and the listener's current value.
	 */
	ListAdapter adapter = new ArrayAdapter<String>(BaseApplication.getContext(), R.layout.row_add_node_type, types) {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AddNodeItemView v;
			// The cast is sound because every row this adapter creates is an AddNodeItemView.
			if(convertView == null){
				v =  new AddNodeItemView(parent.getContext(),
						ChooseNodeTypeDialogFragment.this,
						listener );
			}else{
				v = (AddNodeItemView) convertView;
			}

			// All three values are set on every call because a recycled view still shows the row
			// it last held.
			v.setDescriptionString(descriptions[position])
			.setTypeString(types[position])
			.setThumb(thumbs[position]);

			return v;
		}
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		ListView listView = new ListView(getActivity());
		// Lets focusable children inside the rows take focus before the list itself does.
		listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int which, long id) {

				if(listener == null ){
					// If something fails dismiss anyways
					ChooseNodeTypeDialogFragment.this.dismiss();
				}

				switch (which) {
				case DEVICE_TYPE:{
					MediaGetter mediaGetter = new AllTypesGetter();
					listener.rOnMediaGetterCreated(mediaGetter);
					break;
				}
				case TAKE_PHOTO_TYPE:
				{
					MediaGetter mediaGetter = new PictureGetter();
					// Unlike the device row, the camera rows preset choice 0 on the getter before
					// handing it to the listener.
					mediaGetter.setPreChoice(0);
					listener.rOnMediaGetterCreated(mediaGetter);
					break;
				}
				case TAKE_VIDEO_TYPE:{
					MediaGetter mediaGetter = new VideoGetter();
					mediaGetter.setPreChoice(0);
					listener.rOnMediaGetterCreated(mediaGetter);
					break;
				}
				case LINK_TYPE:
				{
					// The URL dialog reports back through onDialogPositiveClick or
					// onDialogNegativeClick on this fragment; the feed row differs only by the
					// setIsFeed(true) call.
					AddUrlDialogFragment dialog = AddUrlDialogFragment.newInstance(ChooseNodeTypeDialogFragment.this);
					dialog.show(getActivity().getFragmentManager(), "add link");
					break;
				}
				case FEED_TYPE:
				{
					AddUrlDialogFragment dialog = AddUrlDialogFragment.newInstance(ChooseNodeTypeDialogFragment.this);
					dialog.setIsFeed(true);
					dialog.show(getActivity().getFragmentManager(), "add feed");
					break;
				}
				case FOLDER_TYPE:
				{
					Map<String, String> dict = new HashMap<String, String>(1);
					dict.put("type", "FOLDER");
					listener.rOnCreateNode(dict);
					break;
				}
				default:
					break;
				}
								
				// Runs after every branch, including link and feed, so this list closes while the
				// URL dialog just shown stays open.
				ChooseNodeTypeDialogFragment.this.dismiss();
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
		.setTitle("Add")
		.setView(listView);

		return builder.create();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try{
			this.listener = (NodeTypePickerListener)activity;
		}catch(ClassCastException e){
			throw new ClassCastException(activity.toString() + " must implement NodeTypePickerListener");
		}
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog, String url, boolean isFeed) {
		String urlConverted = stripUrl(url);
		Map<String, String> nodeDictionary;
		if(isFeed){
			nodeDictionary = makeDictionaryForFeed(urlConverted);
		}else{
			nodeDictionary = makeDictionaryForLink(urlConverted);
		}
		if(listener != null)
			listener.rOnCreateNode(nodeDictionary);

		dismiss();
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		dismiss();
	}

	private Map<String, String> makeDictionaryForFeed(String text) {
		Map<String, String> dict = new HashMap<String, String>(1);

		dict.put("type", "FEED");
		dict.put("content_url", text);

		return dict;
	}

	private Map<String, String> makeDictionaryForLink(String text) {
		String type;

		if(	text.matches("^[^/]*//([^/]*\\.)?(youtu\\.be/|youtube\\.com/.*(v/|u/w/|embed/|watch\\?v=|&v=))([^#&\\?]*).*") || // Youtube
				text.matches("http.*vimeo.com.*/([0-9]+)$")){														// Vimeo
			type = "VIDEO";
		}else{
			type = "LINK";
		}

		Map<String, String> dict = new HashMap<String, String>(1);

		dict.put("type", type);
		dict.put("content_url", text);

		return dict;
	}

	private String stripUrl(String url){
		String ret = url.trim();
		if(!ret.contains("://")){
			ret = "http://" + ret;
		}
		return ret;
	}	


}
