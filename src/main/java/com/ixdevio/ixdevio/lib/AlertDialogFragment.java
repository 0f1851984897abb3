/*
 * Shows a one-button alert whose text comes either from a string resource or from a plain string,
 * both kept in the fragment arguments so they survive recreation. When the dialog goes away,
 * onDismiss tells a host activity that implements the handler, passing the tag the fragment was
 * shown with, and may then close the host.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A message with an OK button. A title of -1 means none. A host that implements
 * AlertDismmisedHandler is told, with this dialog's tag, when the message goes away.
 */
public class AlertDialogFragment extends DialogFragment {
    private static final String MESSAGE_RES = "message_res";
    private static final String MESSAGE = "message";
    private static final String TITLE_RES = "title_res";
    private static final String DISMISSES_CALLER = "dismisses_caller";

    public interface AlertDismmisedHandler {
        void alertDismissed(String tag);
    }

    public static AlertDialogFragment newInstance(int messageRes, int titleRes) {
        AlertDialogFragment f = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt(MESSAGE_RES, messageRes);
        args.putInt(TITLE_RES, titleRes);
        f.setArguments(args);
        return f;
    }

    public static AlertDialogFragment newInstance(String message, int titleRes) {
        AlertDialogFragment f = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        args.putInt(TITLE_RES, titleRes);
        f.setArguments(args);
        return f;
    }

    /**
     * With true, the screen that showed the message closes with it.
     */
    public void setDismissesCaller(boolean dismissesCaller) {
        // Writes into the bundle that newInstance created, so it needs an instance from a factory
        // and should be called before the dialog is shown; when it is never called, getBoolean
        // yields false and the host stays open.
        getArguments().putBoolean(DISMISSES_CALLER, dismissesCaller);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.ok_text, null);
        // A plain string takes precedence: the resource id is used only when no MESSAGE key
        // exists.
        if (args.containsKey(MESSAGE)) {
            builder.setMessage(args.getString(MESSAGE));
        } else {
            builder.setMessage(args.getInt(MESSAGE_RES));
        }
        if (args.getInt(TITLE_RES) != -1) {
            builder.setTitle(args.getInt(TITLE_RES));
        }
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity host = getActivity();
        // Once the fragment is detached, getActivity returns null, so there is no host to tell or
        // to finish.
        if (host == null) {
            return;
        }
        if (host instanceof AlertDismmisedHandler) {
            ((AlertDismmisedHandler) host).alertDismissed(getTag());
        }
        // Runs after the handler call, so the host learns of the dismissal before it finishes.
        if (getArguments().getBoolean(DISMISSES_CALLER)) {
            host.finish();
        }
    }
}
