/*
 * Shows a dialog telling the user their account is unverified, with a caller-chosen message and a
 * button that asks the server to resend the verification email. The network callback does not
 * touch the dialog; it sends a local broadcast. The receiver registered between onResume and
 * onPause turns that broadcast into a follow-up dialog and hides the progress spinner. A result
 * carrying IS_NOW_VALIDATED notifies the host activity, if it implements the listener interface,
 * and dismisses the dialog. progressSpinner is assigned in onCreateDialog, and both the resend
 * click and the receiver use it.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;

import org.json.JSONObject;

public class UnverifiedUserDialogFragment extends DialogFragment {

	private static final String TOP_STRING_RES_ID = "tsrid";
	private static final String RESEND_EMAIL = "resendEmail";
	private static final String RECHECK_VALIDATION = "recheck";
	/**
	 * new Intent(INTENT_FILTER) first sets this as the action, and setAction then replaces it with
	 * RESEND_EMAIL. The filter lists this value plus both action names, so it matches any of the
	 * three.
	 */
	private static final String INTENT_FILTER = "UnverifiedUserDialogFragment_intent_filter";
	private static final String NETWORK_ERROR_EXTRA = "networkError";
	private View progressSpinner;
	/**
	 * Request code checked in onActivityResult. Any other code only reaches super.
	 */
	private static final int IS_NOW_VALIDATED = 1;
	
    /**
     * The message resource id is kept in the arguments bundle so it survives fragment recreation;
     * onCreate reads it back.
     */
    public static UnverifiedUserDialogFragment newInstance(int top_string) {
		UnverifiedUserDialogFragment frag = new UnverifiedUserDialogFragment();
		
		Bundle args = new Bundle();
		args.putInt(TOP_STRING_RES_ID, top_string);
		frag.setArguments(args);
		
		return frag;
	}
    
	private int topStringResId;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getArguments is null unless the fragment was built through newInstance, so this requires
		// that factory.
		topStringResId = this.getArguments().getInt(TOP_STRING_RES_ID);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The receiver is registered on resume and removed on pause. LocalBroadcastManager does
		// not queue broadcasts for unregistered receivers, so results arriving while paused are
		// not handled.
		IntentFilter filter = new IntentFilter(INTENT_FILTER);
		
		filter.addAction(RESEND_EMAIL);
		filter.addAction(RECHECK_VALIDATION);
		LocalBroadcastManager.getInstance(BaseApplication.getContext())
				.registerReceiver(mMessageReceiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		LocalBroadcastManager.getInstance(BaseApplication.getContext())
		.unregisterReceiver(mMessageReceiver);	
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
	    // Only this request code dismisses the dialog; the listener call is skipped when the host
	    // is not a listener.
	    if(requestCode == IS_NOW_VALIDATED){
	        //the user got verified: tell the host and close the dialog
	    	if (listener != null) {
	    		listener.userIsNowVerified();
	    	}
	    	this.dismiss();
	    }
	}
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The spinner is hidden for every received action, before dispatch on the action string.
		progressSpinner.setVisibility(View.GONE);
		if (RESEND_EMAIL.equals(intent.getAction())) {
			handleResendIntent(intent);
		} 
		else if (RECHECK_VALIDATION.equals(intent.getAction())) {
			handleRecheckIntent(intent);
		}
	}

	private void handleResendIntent(Intent intent) {
		// A missing extra defaults to true, so a broadcast without it is treated as a network
		// error.
		boolean networkErrorOccured = intent.getBooleanExtra(NETWORK_ERROR_EXTRA, true);
		if (networkErrorOccured) {
			DialogFragment newFragment = new NetworkErrorDialogFragment();
		    newFragment.show(getFragmentManager(), "networkError");
		} else {
			DialogFragment newFragment = new EmailSentDialogFragment();
		    newFragment.show(getFragmentManager(), "emailSent");
		}
		
	}
	
	// Only the error case shows something; a successful recheck shows no dialog.
	private void handleRecheckIntent(Intent intent) {
		boolean networkErrorOccured = intent.getBooleanExtra(NETWORK_ERROR_EXTRA, true);
		if (networkErrorOccured) {
			DialogFragment newFragment = new NetworkErrorDialogFragment();
			newFragment.show(getFragmentManager(), "networkError");
		}
	}
	};
	
    /**
     * Implemented by the host activity; onAttach picks it up.
     */
    public interface UnverifiedUserDialogListener {
        public void userIsNowVerified();
    }
    
    // Use this instance of the interface to deliver action events
    private UnverifiedUserDialogListener listener = null;
    
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Builds the dialog from a custom layout, fills the body text from topStringResId and
		// wires the resend and check-again buttons.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

  	  LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.fragment_unverified_user, null);
        builder.setView(view);
        
        TextView bodyText = (TextView)view.findViewById(R.id.body_text1);
        bodyText.setText(getString(topStringResId));
        Button resend = (Button)view.findViewById(R.id.resend_verification);
        resend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resendVerification();	
			}
		});
        Button checkAgain = (Button)view.findViewById(R.id.check_again);
        checkAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkAgain();
			}
		});
        this.progressSpinner = view.findViewById(R.id.unveirifed_progressbar);
        return builder.create();
	}
    
    /**
     * Activities that do not implement UnverifiedUserDialogListener leave listener null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        if ( activity instanceof UnverifiedUserDialogListener) {
            // Keep the host as listener so we can send events to it
            listener = (UnverifiedUserDialogListener)activity;
        }
    }
    
	/**
	 * Shows the spinner and sends a GET to the resend endpoint. A response is a success only if
	 * its JSON has a "message" key; for example {"error":"x"} counts as a network error. Both
	 * outcomes, plus transport failures, are reported as a RESEND_EMAIL broadcast carrying the
	 * boolean extra.
	 */
	private void resendVerification() {
		progressSpinner.setVisibility(View.VISIBLE);
	    JsonObjectRequest resendRequest = new JsonObjectRequest(
	            Request.Method.GET,
	            PassportServer.getServerString() + "/resend_verification_email",
	            (String) null,
	            new Response.Listener<JSONObject>() {
	                @Override
	                public void onResponse(JSONObject response) {
	                	boolean networkErrorOccured = true;
	                	if (response.has("message")) {
	                		networkErrorOccured = false;
	                	}
	                	
                		Intent intent = new Intent(INTENT_FILTER);
                    	intent.setAction(RESEND_EMAIL);
                		intent.putExtra(NETWORK_ERROR_EXTRA, networkErrorOccured);
                		LocalBroadcastManager.getInstance(BaseApplication.getContext())
                				.sendBroadcast(intent);
	                }
	            },
	            new Response.ErrorListener() {
	                @Override
	                public void onErrorResponse(VolleyError error) {
	                	Intent intent = new Intent(INTENT_FILTER);
	                	intent.setAction(RESEND_EMAIL);
	            		intent.putExtra(NETWORK_ERROR_EXTRA, true);
	            		LocalBroadcastManager.getInstance(BaseApplication.getContext())
	            				.sendBroadcast(intent);
	                }
	            }
	    );
	    // Queued on the shared Volley queue; Volley delivers the listeners on the main thread, so
	    // the broadcast is sent from there.
	    VolleyBall.getInstance().getQueue().add(resendRequest);
	}
    
	private void checkAgain() {
	}
    
}
