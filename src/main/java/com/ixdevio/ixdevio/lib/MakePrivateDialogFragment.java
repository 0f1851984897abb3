package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks before a pod is made private and tells the host activity the answer.
 */
public class MakePrivateDialogFragment extends DialogFragment {

    public interface MakePrivateDialogFragmentListener {
        void onMakePrivatePositiveClick(DialogFragment dialog);
        void onMakePrivateNegativeClick(DialogFragment dialog);
    }

    private MakePrivateDialogFragmentListener listener = null;

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MakePrivateDialogFragmentListener) {
            listener = (MakePrivateDialogFragmentListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.make_private_title)
                .setMessage(R.string.make_private_message)
                .setPositiveButton(R.string.make_private_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onMakePrivatePositiveClick(MakePrivateDialogFragment.this);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onMakePrivateNegativeClick(MakePrivateDialogFragment.this);
                        }
                    }
                })
                .create();
    }
}
