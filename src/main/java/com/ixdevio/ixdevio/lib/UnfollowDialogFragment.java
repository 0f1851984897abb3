/*
 * Asks the user to confirm unfollowing either a user or a pod. The type and item title travel in
 * the fragment's arguments, which newInstance sets and onCreate reads back. Each button press goes
 * to one of four listener callbacks, chosen by the button and the type. The listener is the one
 * given to setListener, and if none was given, the host activity when it implements the interface.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

public class UnfollowDialogFragment extends DialogFragment {

    private static final String ITEM_TITLE_ARG = "itemTitle_arg";
    private static final String TYPE_ARG = "type_arg";
    /**
     * The click handlers test only for USER_TYPE, so any other type value, POD_TYPE included,
     * takes the pod callbacks.
     */
    public static int USER_TYPE = 0;
    public static int POD_TYPE = 1;
    private int type;
    /**
     * Keeps its empty default when there are no arguments; a null from getString is also handled,
     * since TextUtils.isEmpty treats null as empty.
     */
    private String itemTitle = "";

    public interface UnfollowDialogFragmentListener{
        void onUserPositiveClick(DialogFragment dialog);
        void onUserNegativeClick(DialogFragment dialog);
        void onPodPositiveClick(DialogFragment dialog);
        void onPodNegativeClick(DialogFragment dialog);
    }

    /**
     * The values go into the arguments bundle rather than fields because the framework restores
     * arguments when it recreates the fragment.
     */
    public static UnfollowDialogFragment newInstance(int type, String itemTitle) {
        UnfollowDialogFragment frag = new UnfollowDialogFragment();
        Bundle args = new Bundle();
        args.putInt(TYPE_ARG, type);
        args.putString(ITEM_TITLE_ARG, itemTitle);
        frag.setArguments(args);
        return frag;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null){
            type = args.getInt(TYPE_ARG);
            itemTitle = args.getString(ITEM_TITLE_ARG);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        if (activity instanceof UnfollowDialogFragmentListener){
            mActivityListener = (UnfollowDialogFragmentListener)activity;
        }
    }

    public void setListener(UnfollowDialogFragmentListener listener){
        // A listener set here lives only in a field, so after the fragment is recreated it is gone
        // and getListener falls back to the activity.
        mViewListener = listener;
    }

    private UnfollowDialogFragmentListener getListener(){
        return mViewListener != null? mViewListener : mActivityListener != null ? mActivityListener : null;
    }

    UnfollowDialogFragmentListener mActivityListener = null;
    UnfollowDialogFragmentListener mViewListener = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.unfollow_title)
        .setPositiveButton(R.string.unfollow_comfirm, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            // User clicked OK button
            if (getListener() != null){
                if (type == USER_TYPE) {
                    getListener().onUserPositiveClick(UnfollowDialogFragment.this);
                } else {
                    getListener().onPodPositiveClick(UnfollowDialogFragment.this);
                }
                dismiss();
            }
        }
        })
        .setNegativeButton(R.string.unfollow_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (getListener() != null){
                    if (type == USER_TYPE) {
                        getListener().onUserNegativeClick(UnfollowDialogFragment.this);
                    } else {
                        getListener().onPodNegativeClick(UnfollowDialogFragment.this);
                    }
                    dismiss();
                }
            }
        });

        // The message is added only for a non-empty title; for example a title of Cooking gives
        // the unfollow_message text followed by Cooking?.
        if (!TextUtils.isEmpty(itemTitle)) {
            builder.setMessage(getResources().getString(R.string.unfollow_message) + itemTitle + "?");
        }
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
