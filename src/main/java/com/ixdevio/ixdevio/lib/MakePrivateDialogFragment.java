/*
 * Shows the make-private confirmation built by ConfirmationDialogFragment.makeDialog and passes
 * the answer from answered to the host activity, if that activity implements
 * MakePrivateDialogFragmentListener.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Asks before a pod is made private and tells the host activity the answer.
 */
public class MakePrivateDialogFragment extends ConfirmationDialogFragment {

    public interface MakePrivateDialogFragmentListener {
        void onMakePrivatePositiveClick(DialogFragment dialog);
        void onMakePrivateNegativeClick(DialogFragment dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return makeDialog(R.string.make_private_title, R.string.make_private_message, R.string.make_private_confirm);
    }

    @Override
    protected void answered(boolean confirmed) {
        // A host that does not implement the listener gets nothing, and the instance check keeps
        // the cast from failing.
        if (getActivity() instanceof MakePrivateDialogFragmentListener) {
            MakePrivateDialogFragmentListener listener = (MakePrivateDialogFragmentListener) getActivity();
            if (confirmed) {
                listener.onMakePrivatePositiveClick(this);
            } else {
                listener.onMakePrivateNegativeClick(this);
            }
        }
    }
}
