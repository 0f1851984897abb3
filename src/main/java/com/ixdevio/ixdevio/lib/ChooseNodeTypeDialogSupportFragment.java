/*
 * Support-library counterpart of ChooseNodeTypeDialogFragment. It has the same six rows, click
 * branches and URL-to-map conversion, and reuses that class's listener interface and type
 * constants. The listener may be a target fragment set through newInstance(Fragment), with the
 * activity as a fallback. If neither implements the interface, the listener stays null without an
 * exception, and a tap then only dismisses the dialog. Link and feed rows use
 * AddUrlDialogSupportFragment through the support fragment manager. The fragment also reports its
 * start and stop to New Relic's ApplicationStateMonitor and implements TraceFieldInterface.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.mediagetters.MediaGetter;
import com.ixdevio.mediagetters.VideoGetter;
import com.ixdevio.ixdevio.R;
import com.ixdevio.util.AllTypesGetter;
import com.ixdevio.util.PictureGetter;
import com.ixdevio.views.AddNodeItemView;

import java.util.HashMap;
import java.util.Map;

@Instrumented
public class ChooseNodeTypeDialogSupportFragment extends DialogFragment
		implements AddUrlDialogSupportFragment.AddUrlDialogListener, TraceFieldInterface {

	/**
	 * The body is empty, so the trace passed in by the instrumentation is discarded.
	 */
	public void _nr_setTrace(Trace trace) {}

	private int expandedIndex = -1;
	
	/**
	 * Stays null until onAttach finds an implementer; getView passes whatever value this holds
	 * when a row view is first created.
	 */
	ChooseNodeTypeDialogFragment.NodeTypePickerListener listener = null;

	/**
	 * Row labels index-aligned with descriptions and thumbs; positions must also equal the
	 * ChooseNodeTypeDialogFragment *_TYPE constants used in the switch.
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

	public static ChooseNodeTypeDialogSupportFragment newInstance(){
		return new ChooseNodeTypeDialogSupportFragment();
	}
	
	/**
	 * The target fragment set here is checked before the activity in onAttach.
	 */
	public static ChooseNodeTypeDialogSupportFragment newInstance(Fragment invokingFragment){
		ChooseNodeTypeDialogSupportFragment dialog = newInstance();
		dialog.setTargetFragment(invokingFragment, 99999);
		return dialog;
	}
	

	/**
	 * Created while the fragment is constructed, so it uses the application context. getView
	 * builds AddNodeItemView rows with this fragment and the current listener, and re-binds all
	 * three values each call because recycled views keep their old content.
	 */
	ListAdapter adapter = new ArrayAdapter<String>(BaseApplication.getContext(), R.layout.row_add_node_type, types) {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AddNodeItemView v;
			if(convertView == null){
				v =  new AddNodeItemView(parent.getContext(),
						ChooseNodeTypeDialogSupportFragment.this,
						listener );
			}else{
				v = (AddNodeItemView) convertView;
			}

			v.setDescriptionString(descriptions[position])
			.setTypeString(types[position])
			.setThumb(thumbs[position]);

			return v;
		}
	};


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		ListView listView = new ListView(getActivity());
		listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int which, long id) {

				// Returning here keeps every branch below from running without a listener.
				if(listener == null ){
					// If something fails dismiss anyways
					ChooseNodeTypeDialogSupportFragment.this.dismiss();
					return;
				}

				switch (which) {
				// The cases use the other class's constants, so a row reorder must change both
				// classes.
				case ChooseNodeTypeDialogFragment.DEVICE_TYPE:{
					MediaGetter mediaGetter = new AllTypesGetter();
					listener.rOnMediaGetterCreated(mediaGetter);
					break;
				}
				case ChooseNodeTypeDialogFragment.TAKE_PHOTO_TYPE:
				{
					MediaGetter mediaGetter = new PictureGetter();
					mediaGetter.setPreChoice(0);
					listener.rOnMediaGetterCreated(mediaGetter);
					break;
				}
				case ChooseNodeTypeDialogFragment.TAKE_VIDEO_TYPE:{
					MediaGetter mediaGetter = new VideoGetter();
					mediaGetter.setPreChoice(0);
					listener.rOnMediaGetterCreated(mediaGetter);
					break;
				}
				case ChooseNodeTypeDialogFragment.LINK_TYPE:
				{
					// This support dialog reports back through onDialogPositiveClick or
					// onDialogNegativeClick here; the feed branch adds only setIsFeed(true).
					AddUrlDialogSupportFragment dialog = AddUrlDialogSupportFragment.newInstance(ChooseNodeTypeDialogSupportFragment.this);
					dialog.show(getActivity().getSupportFragmentManager(), "add link");
					break;
				}
				case ChooseNodeTypeDialogFragment.FEED_TYPE:
				{
					AddUrlDialogSupportFragment dialog = AddUrlDialogSupportFragment.newInstance(ChooseNodeTypeDialogSupportFragment.this);
					dialog.setIsFeed(true);
					dialog.show(getActivity().getSupportFragmentManager(), "add feed");
					break;
				}
				case ChooseNodeTypeDialogFragment.FOLDER_TYPE:
				{
					Map<String, String> dict = new HashMap<String, String>(1);
					dict.put("type", "FOLDER");
					listener.rOnCreateNode(dict);
					break;
				}
				default:
					break;
				}
								
				// Runs after every branch, so the list closes even when the link or feed branch
				// has just shown its URL dialog.
				ChooseNodeTypeDialogSupportFragment.this.dismiss();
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
		// The target fragment takes priority over the activity.
		if(getTargetFragment() instanceof ChooseNodeTypeDialogFragment.NodeTypePickerListener){
			this.listener = (ChooseNodeTypeDialogFragment.NodeTypePickerListener)getTargetFragment();
		}else if(activity instanceof ChooseNodeTypeDialogFragment.NodeTypePickerListener){
			this.listener = (ChooseNodeTypeDialogFragment.NodeTypePickerListener)activity;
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

	//New Relic
	@Override
	public void onStart() {
		super.onStart();
		// Pairs with activityStopped in onStop, so each start and stop of this fragment is counted
		// by the monitor.
		ApplicationStateMonitor.getInstance().activityStarted();
	}

	@Override
	public void onStop() {
		super.onStop();
		ApplicationStateMonitor.getInstance().activityStopped();
	}
	//End New Relic
	
}
