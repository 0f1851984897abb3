/*
 * Builds an indeterminate progress dialog from arguments. newInstance supplies a text message and
 * a title resource, and subclasses can supply a message resource instead; onCreateDialog decides
 * which one to show.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * A spinner with a message while something is in progress; the caller dismisses it by its tag.
 * A title of -1 means none.
 */
public class ProgressDialogFragment extends DialogFragment {
    static final String MESSAGE = "message";
    static final String MESSAGE_RES = "message_res";
    /**
     * These keys are package-visible so the spinner subclass can fill the same arguments.
     */
    static final String TITLE_RES = "title_res";

    public static ProgressDialogFragment newInstance(String message, int titleRes) {
        ProgressDialogFragment f = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        args.putInt(TITLE_RES, titleRes);
        f.setArguments(args);
        // Back and outside taps do not dismiss it, so only the caller can close it.
        f.setCancelable(false);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        Bundle args = getArguments();
        // The text is used whenever its key was put, even with a null value; only without it is
        // MESSAGE_RES looked up as a string resource.
        dialog.setMessage(args.containsKey(MESSAGE) ? args.getString(MESSAGE) : getString(args.getInt(MESSAGE_RES)));
        int titleRes = args.getInt(TITLE_RES);
        if (titleRes != -1) {
            dialog.setTitle(titleRes);
        }
        return dialog;
    }
}
