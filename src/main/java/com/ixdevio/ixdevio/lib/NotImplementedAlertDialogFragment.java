/*
 * Shows a fixed alert built from string resources and an icon, with one OK button; the button has
 * no listener, so tapping it just dismisses the dialog.
 */
package com.ixdevio.ixdevio.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class NotImplementedAlertDialogFragment extends DialogFragment
{
    public static NotImplementedAlertDialogFragment newInstance()
    {
        return new NotImplementedAlertDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.passport_icon).setTitle(R.string.not_implemented_title).setMessage(R.string.not_implemented_body)
                .setPositiveButton(R.string.ok_text, null)
                .create();
    }
}
