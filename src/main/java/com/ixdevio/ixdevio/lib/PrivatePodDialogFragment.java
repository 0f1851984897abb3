/*
 * Builds a simple alert telling the user that a pod is private, with an icon, a title, a message
 * and a single OK button.
 */
package com.ixdevio.ixdevio.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/** displays an interactive alert */
public class PrivatePodDialogFragment extends DialogFragment
{
    static PrivatePodDialogFragment newInstance()
    {
        return new PrivatePodDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {

        // The OK button has no listener, so pressing it only dismisses the dialog.
        return new AlertDialog.Builder(getActivity()).
                setIcon(R.drawable.passport_icon).
                setTitle(R.string.private_pod_alert_title).
                setMessage(R.string.private_pod_alert_text).
                setPositiveButton(R.string.ok_text, null).
                create();
    }
}
