/*
 * Base for two-button confirmation dialogs: makeDialog builds the dialog and sends each button
 * press to answered, which subclasses implement to deliver the result. Closing the dialog with
 * Back or a touch outside presses neither button, so answered is not called.
 */
package com.ixdevio.ixdevio.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;

/**
 * A question with a confirm and a cancel button; the subclass passes the answer on.
 */
abstract class ConfirmationDialogFragment extends DialogFragment {

    protected abstract void answered(boolean confirmed);

    /**
     * A title of 0 means none.
     */
    Dialog makeDialog(int titleRes, int messageRes, int confirmRes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(messageRes)
                .setPositiveButton(confirmRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The confirm button's label is the caller's resource; the cancel button
                        // always uses the platform's cancel string.
                        answered(true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answered(false);
                    }
                });
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        return builder.create();
    }
}
