/*
 * Shows a plain alert with an icon, a title and a message, all taken from resources; its only
 * button, OK, has no listener and so just dismisses the dialog.
 */
package com.ixdevio.ixdevio.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class EmptyPodDialogFragment extends DialogFragment {

    /**
     * Takes no arguments, since all of the dialog's content comes from resources.
     */
    static EmptyPodDialogFragment newInstance() {
        return new EmptyPodDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        return new AlertDialog.Builder(getActivity())
            .setIcon(R.drawable.passport_icon)
            .setTitle(R.string.empty_pod_alert_title)
            .setMessage(R.string.empty_pod_alert_text)
            .setPositiveButton(R.string.ok_text, null)
            .create();
    }
}
