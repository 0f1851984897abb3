/*
 * Shows a one-button alert whose OK has no listener of its own, so pressing it only dismisses.
 * onDismiss then closes the host activity if setFinishesActvity(true) was called before.
 */
package com.ixdevio.ixdevio.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Tells the user the server could not be reached.
 */
public class NetworkErrorDialogFragment extends DialogFragment {
    private boolean finishesActivity = false;

    /**
     * With true, the screen that showed the message closes with it.
     */
    public void setFinishesActvity(boolean finishesActivity) {
        this.finishesActivity = finishesActivity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.network_error_title)
                .setMessage(R.string.network_error_body)
                .setPositiveButton(R.string.ok_text, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The null check covers a dismiss arriving after the fragment has left its activity.
        if (finishesActivity && getActivity() != null) {
            getActivity().finish();
        }
    }
}
