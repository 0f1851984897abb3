/*
 * Shows a fixed title, message and OK button saying the e-mail was sent; OK only closes the dialog
 * and gives the host no callback.
 */
package com.ixdevio.ixdevio.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Tells the user the verification e-mail is on its way.
 */
public class EmailSentDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.email_sent_title)
                .setMessage(R.string.email_sent_body)
                .setPositiveButton(R.string.ok_text, null)
                .create();
    }
}
