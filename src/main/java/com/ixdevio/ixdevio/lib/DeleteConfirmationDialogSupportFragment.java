/*
 * Shows the same delete prompt as DeleteConfirmationDialogFragment, but as a support-library
 * dialog that answers the target fragment given to newInstance instead of the host activity. Its
 * listener interface is a separate one that takes a support DialogFragment, so the two interfaces
 * cannot stand in for each other.
 */
package com.ixdevio.ixdevio.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

/**
 * DeleteConfirmationDialogFragment for support fragments: the answer goes to the fragment that
 * asked.
 */
public class DeleteConfirmationDialogSupportFragment extends DialogFragment {
    private static final String PROMPT_RES = "prompt_res";

    public interface DeleteConfirmationDialogFragmentListener {
        void DeleteConfirmed(DialogFragment dialog);
        void DeleteCanceled(DialogFragment dialog);
    }

    /**
     * target must implement DeleteConfirmationDialogFragmentListener.
     */
    public static DeleteConfirmationDialogSupportFragment newInstance(int promptRes, Fragment target) {
        DeleteConfirmationDialogSupportFragment f = new DeleteConfirmationDialogSupportFragment();
        Bundle args = new Bundle();
        args.putInt(PROMPT_RES, promptRes);
        f.setArguments(args);
        // The fragment manager keeps the target, so after recreation onCreateDialog still finds
        // the fragment that asked; the request code is not read here.
        f.setTargetFragment(target, 0);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast happens when the dialog is built, so a target that does not implement the
        // listener fails here instead of on a button click.
        final DeleteConfirmationDialogFragmentListener listener = (DeleteConfirmationDialogFragmentListener) getTargetFragment();
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getInt(PROMPT_RES))
                .setPositiveButton(R.string.delete_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.DeleteConfirmed(DeleteConfirmationDialogSupportFragment.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.DeleteCanceled(DeleteConfirmationDialogSupportFragment.this);
                    }
                })
                .create();
    }
}
