/*
 * Follows the same URL prompt flow as AddUrlDialogFragment, but on the support DialogFragment, and
 * returns the typed URL and the isFeed flag to an AddUrlDialogListener. onAttach takes the target
 * fragment as the listener when it implements the interface, otherwise the activity, otherwise
 * none, in which case the buttons only dismiss. The url and isFeed setters must be called before
 * the dialog is built, because onCreateDialog reads them once. The class also carries tracing
 * hooks: an empty _nr_setTrace for TraceFieldInterface, and onStart and onStop calls that report
 * to ApplicationStateMonitor.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public class AddUrlDialogSupportFragment extends DialogFragment implements TraceFieldInterface {

	/**
	 * Required by TraceFieldInterface; no trace is kept.
	 */
	public void _nr_setTrace(Trace trace) {}

	AddUrlDialogListener listener;
    TextView promptText = null;
    EditText editText = null;
    private boolean isFeed = false;
    private String url = "";

	public static AddUrlDialogSupportFragment newInstance() {
		return new AddUrlDialogSupportFragment();
	}

	public static AddUrlDialogSupportFragment newInstance(Fragment targetFragment) {
		AddUrlDialogSupportFragment f = AddUrlDialogSupportFragment.newInstance();
		// Fixed request code; nothing in this class reads it back.
		int requestCode = 99999;
		f.setTargetFragment(targetFragment, requestCode);
		return f;
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        if (getTargetFragment() instanceof AddUrlDialogListener)
            listener = (AddUrlDialogListener) getTargetFragment();
        else if (activity instanceof AddUrlDialogListener)
            listener = (AddUrlDialogListener) activity;
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		View dialogLayout = View.inflate(getActivity(), R.layout.layout_add_link_dialog, null);
        promptText = (TextView) dialogLayout.findViewById(R.id.prompt_url);
        editText = (EditText) dialogLayout.findViewById(R.id.enter_url);

        // The field is prefilled only for a non-empty url.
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
							// The text is sent as typed, even when it is empty.
							listener.onDialogPositiveClick(AddUrlDialogSupportFragment.this, editText.getText()
									.toString(), isFeed);
						}
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null)
							listener.onDialogNegativeClick(AddUrlDialogSupportFragment.this);
					}
				});
		return builder.create();
	}

    public void setUrl(String url){
        this.url = url;
    }

    public String getUrl(){
        // Valid only after onCreateDialog has assigned editText.
        return editText.getText().toString();
    }

    public void setIsFeed(boolean isFeed){
        this.isFeed = isFeed;
    }

	public interface AddUrlDialogListener {
		public void onDialogPositiveClick(DialogFragment dialog, String url, boolean isFeed);

		public void onDialogNegativeClick(DialogFragment dialog);
	}

    @Override
    public void onStart() {
        super.onStart();
        // Each start is reported to the monitor and paired with activityStopped in onStop.
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }

}
