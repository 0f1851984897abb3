/*
 * Subclass that fills the parent's arguments with a message resource instead of text, and that
 * lets the caller choose whether it can be cancelled.
 */
package com.ixdevio.ixdevio.lib;

import android.os.Bundle;

/**
 * The progress spinner with a message from the resources.
 */
public class ProgressSpinnerDialogFragment extends ProgressDialogFragment {

    public static ProgressSpinnerDialogFragment newInstance(int messageRes, boolean cancelable) {
        ProgressSpinnerDialogFragment f = new ProgressSpinnerDialogFragment();
        Bundle args = new Bundle();
        args.putInt(MESSAGE_RES, messageRes);
        // -1 makes onCreateDialog skip setTitle.
        args.putInt(TITLE_RES, -1);
        f.setArguments(args);
        f.setCancelable(cancelable);
        return f;
    }
}
