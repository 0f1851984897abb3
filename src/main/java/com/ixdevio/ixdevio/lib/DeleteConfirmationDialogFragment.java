/*
 * Turns ConfirmationDialogFragment into a delete prompt with no title and a delete button. It
 * takes its question either directly as a resource or from a node's type. The answer goes to the
 * host activity, which identifies what to delete by the fragment's tag.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.ixdevio.model.node.Node;

/**
 * Asks before something is deleted and tells the host activity the answer. Callers show it with
 * the tag of what is to be deleted, usually its scid.
 */
public class DeleteConfirmationDialogFragment extends ConfirmationDialogFragment {
    private static final String PROMPT_RES = "prompt_res";

    public interface DeleteConfirmationDialogFragmentListener {
        void DeleteConfirmed(DialogFragment dialog);
        void DeleteCanceled(DialogFragment dialog);
    }

    public static DeleteConfirmationDialogFragment newInstance(int promptRes) {
        DeleteConfirmationDialogFragment f = new DeleteConfirmationDialogFragment();
        Bundle args = new Bundle();
        args.putInt(PROMPT_RES, promptRes);
        f.setArguments(args);
        return f;
    }

    public static DeleteConfirmationDialogFragment newInstance(Node node) {
        return newInstance(getPrompt(node));
    }

    /**
     * The question for a node of this type.
     */
    static int getPrompt(Node node) {
        // Pods and folders get their own wording; any other type falls back to the generic item
        // prompt.
        switch (node.getType()) {
            case Node.POD_TYPE:
                return R.string.delete_pod_prompt;
            case Node.FOLDER_TYPE:
                return R.string.delete_folder_prompt;
            default:
                return R.string.delete_item_prompt;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A title of 0 tells makeDialog to show no title.
        return makeDialog(0, getArguments().getInt(PROMPT_RES), R.string.delete_button);
    }

    @Override
    protected void answered(boolean confirmed) {
        // The instanceof test is false for a null activity, so a detached fragment, or a host that
        // does not implement the listener, gets no answer.
        if (getActivity() instanceof DeleteConfirmationDialogFragmentListener) {
            DeleteConfirmationDialogFragmentListener listener = (DeleteConfirmationDialogFragmentListener) getActivity();
            if (confirmed) {
                listener.DeleteConfirmed(this);
            } else {
                listener.DeleteCanceled(this);
            }
        }
    }
}
