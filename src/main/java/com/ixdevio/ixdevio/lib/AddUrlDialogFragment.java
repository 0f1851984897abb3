/*
 * Asks the user for a URL in an AlertDialog built from layout_add_link_dialog and hands the typed
 * text to an AddUrlListener. onAttach chooses the listener, preferring the target fragment over
 * the host activity; if neither implements the interface, both buttons simply close the dialog.
 * setUrl and setIsFeed must be called before the dialog is created, because onCreateDialog reads
 * them once to prefill the field and to pick the feed or link prompt. The isFeed flag is passed
 * back together with the URL.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class AddUrlDialogFragment extends DialogFragment {

	AddUrlListener listener;
    TextView promptText = null;
    EditText editText = null;
    private boolean isFeed = false;
    private String url = "";

	public static AddUrlDialogFragment newInstance() {
		return new AddUrlDialogFragment();
	}

	/**
	 * Ties the dialog to a fragment so that onAttach picks that fragment as the listener; the
	 * request code is fixed at 99999 and is not read back here.
	 */
	public static AddUrlDialogFragment newInstance(Fragment targetFragment) {
		AddUrlDialogFragment f = AddUrlDialogFragment.newInstance();
		int requestCode = 99999;
		f.setTargetFragment(targetFragment, requestCode);
		return f;
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        if (getTargetFragment() instanceof AddUrlListener)
            listener = (AddUrlListener) getTargetFragment();
        else if (activity instanceof AddUrlListener)
            listener = (AddUrlListener) activity;
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		View dialogLayout = View.inflate(getActivity(), R.layout.layout_add_link_dialog, null);
        promptText = (TextView) dialogLayout.findViewById(R.id.prompt_url);
        editText = (EditText) dialogLayout.findViewById(R.id.enter_url);

        // An empty url, the default, leaves the field blank.
        if(!url.isEmpty()){
            editText.setText(url);
        }
        if(isFeed){
            promptText.setText(R.string.add_feed_prompt);
        }
        else{
            promptText.setText(R.string.add_link_prompt);
        }

		builder.setView(dialogLayout)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) {
							// The text is passed exactly as typed, with no trimming or checks,
							// even when it is empty.
							listener.onDialogPositiveClick(AddUrlDialogFragment.this, editText.getText().toString(), isFeed);
						}
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null)
							listener.onDialogNegativeClick(AddUrlDialogFragment.this);
					}
				});
		return builder.create();
	}

    public void setUrl(String url){
        this.url = url;
    }

    public String getUrl(){
        // Reads the live field, so it needs onCreateDialog to have run; before that editText is
        // null.
        return editText.getText().toString();
    }

    public void setIsFeed(boolean isFeed){
        this.isFeed = isFeed;
    }

	public interface AddUrlListener {
		public void onDialogPositiveClick(DialogFragment dialog, String url, boolean isFeed);

		public void onDialogNegativeClick(DialogFragment dialog);
	}

}
