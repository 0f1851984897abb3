/*
 * A one-item list dialog that reports taps to the host activity, when the activity implements
 * ReportUserDialogListener.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * The profile's menu of actions on another user: for now, reporting the user.
 */
public class ReportUserDialogFragment extends DialogFragment {

    public interface ReportUserDialogListener {
        void onReportUserDialogClick(DialogFragment dialog);
    }

    /**
     * Stays null when the activity does not implement the interface; taps then do nothing beyond
     * closing the list.
     */
    private ReportUserDialogListener listener = null;

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ReportUserDialogListener) {
            listener = (ReportUserDialogListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setItems(new CharSequence[] {getString(R.string.report_user)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onReportUserDialogClick(ReportUserDialogFragment.this);
                        }
                    }
                })
                .create();
    }
}
