package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks before a pod is made public and tells the host activity the answer.
 */
public class MakePublicDialogFragment extends DialogFragment {

    public interface MakePublicDialogFragmentListener {
        void onMakePublicPositiveClick(DialogFragment dialog);
        void onMakePublicNegativeClick(DialogFragment dialog);
    }

    private MakePublicDialogFragmentListener listener = null;

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MakePublicDialogFragmentListener) {
            listener = (MakePublicDialogFragmentListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.make_public_title)
                .setMessage(R.string.make_public_message)
                .setPositiveButton(R.string.make_public_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onMakePublicPositiveClick(MakePublicDialogFragment.this);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onMakePublicNegativeClick(MakePublicDialogFragment.this);
                        }
                    }
                })
                .create();
    }
}
