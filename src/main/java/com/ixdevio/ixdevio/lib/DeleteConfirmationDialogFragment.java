package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixdevio.model.node.Node;

/**
 * Asks before something is deleted and tells the host activity the answer. Callers show it with
 * the tag of what is to be deleted, usually its scid.
 */
public class DeleteConfirmationDialogFragment extends DialogFragment {
    private static final String PROMPT_RES = "prompt_res";

    public interface DeleteConfirmationDialogFragmentListener {
        void DeleteConfirmed(DialogFragment dialog);
        void DeleteCanceled(DialogFragment dialog);
    }

    private DeleteConfirmationDialogFragmentListener listener = null;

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
        switch (node.getType()) {
            case Node.POD_TYPE:
                return R.string.delete_pod_prompt;
            case Node.FOLDER_TYPE:
                return R.string.delete_folder_prompt;
            default:
                return R.string.delete_item_prompt;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof DeleteConfirmationDialogFragmentListener) {
            listener = (DeleteConfirmationDialogFragmentListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getInt(PROMPT_RES))
                .setPositiveButton(R.string.delete_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.DeleteConfirmed(DeleteConfirmationDialogFragment.this);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.DeleteCanceled(DeleteConfirmationDialogFragment.this);
                        }
                    }
                })
                .create();
    }
}
