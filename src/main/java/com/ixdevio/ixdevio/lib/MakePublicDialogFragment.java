/*
 * Shows the make-public confirmation built by ConfirmationDialogFragment.makeDialog and passes the
 * answer from answered to the host activity, if that activity implements
 * MakePublicDialogFragmentListener.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Asks before a pod is made public and tells the host activity the answer.
 */
public class MakePublicDialogFragment extends ConfirmationDialogFragment {

    public interface MakePublicDialogFragmentListener {
        void onMakePublicPositiveClick(DialogFragment dialog);
        void onMakePublicNegativeClick(DialogFragment dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return makeDialog(R.string.make_public_title, R.string.make_public_message, R.string.make_public_confirm);
    }

    @Override
    protected void answered(boolean confirmed) {
        // A host without the listener gets no callback, and the instance check keeps the cast from
        // failing.
        if (getActivity() instanceof MakePublicDialogFragmentListener) {
            MakePublicDialogFragmentListener listener = (MakePublicDialogFragmentListener) getActivity();
            if (confirmed) {
                listener.onMakePublicPositiveClick(this);
            } else {
                listener.onMakePublicNegativeClick(this);
            }
        }
    }
}
