/*
 * Lets the user grant another user view or edit permission on the item identified by scid.
 * ActivityLauncher packs scid and the public flag into an intent, and onCreate reads them back and
 * preselects a radio button. Accept shows a spinner tagged "invite" and calls
 * PermissionsUtils.addPermission, whose outcome returns through the UserPermissionsListener
 * methods. Per-user errors clear the input and show them in an alert. Full success reloads the
 * Node from NodeStore and refreshes its permissions, and updatedPermissions then dismisses the
 * spinner and finishes.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.util.PermissionsUtils;
import com.ixdevio.views.HeaderBarView;

import java.util.Map;

public class InviteActivity extends ActivityBasedIxdevioActivity
                            implements PermissionsUtils.UserPermissionsListener {

    private static final String SCID_EXTRA = "scid_extra";
    private static final String PUBLIC_EXTRA = "public_extra";

    /**
     * Builder for the launch intent; setIsPublic returns this so calls can be chained before
     * getIntent or launch.
     */
    public static class ActivityLauncher {
        private String scid;
        private boolean isPublic;

        public ActivityLauncher(String scid) {
            this.scid = scid;
        }

        public ActivityLauncher setIsPublic(boolean isPublic) {
            this.isPublic = isPublic;
            return this;
        }

        /**
         * Built with the application context, which is why launch starts it from the caller's
         * activity rather than from that context.
         */
        public Intent getIntent () {
            Intent intent = new Intent(BaseApplication.getContext(), InviteActivity.class);
            intent.putExtra(SCID_EXTRA, scid);
            intent.putExtra(PUBLIC_EXTRA, isPublic);
            return intent;
        }

        public void launch (Activity launchingActivity) {
            launchingActivity.startActivity(getIntent());
        }
    }

    public static ActivityLauncher getLauncher(String scid) {
        return new ActivityLauncher(scid);
    }

    private EditText editText;
    private RadioGroup radioGroup;
    /**
     * Stays empty if the extra is missing, in which case requestSuccess skips the node reload.
     */
    private String scid = "";
    private boolean isPublic = false;

    private View acceptButton = null;

    /**
     * Holds the pending NodeStore callback until it reports back; the listener clears this field
     * itself on success or failure.
     */
    private NodeStoreListener listener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Missing keys fall back to the current field values, so a bare intent gives an empty
            // scid and not public.
            scid = bundle.getString(SCID_EXTRA, scid);
            isPublic = bundle.getBoolean(PUBLIC_EXTRA, isPublic);
        }
        setContentView(R.layout.invite_activity);
        setTitle(R.string.invite_people);
        editText = (EditText) findViewById(R.id.invite_edit_text);
        // Posted so the focus request runs after the view is attached and laid out.
        editText.post(new Runnable() {
            @Override
            public void run() {
                editText.requestFocus();
            }
        });
        radioGroup = (RadioGroup) findViewById(R.id.invite_radio_group);
        // A public item preselects the first child of the group; otherwise the third child is
        // checked.
        if (isPublic) {
            ((RadioButton)radioGroup.getChildAt(0)).setChecked(true);
        } else {
            ((RadioButton)radioGroup.getChildAt(2)).setChecked(true);
        }

        getHeaderBar().addViewToLeft(HeaderBarView.makeCancelButton(this));
        acceptButton = HeaderBarView.makeAcceptButton(this);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAccept();
            }
        });
        getHeaderBar().addViewToRight(acceptButton);

    }

    @Override
    protected void onStart() {
        super.onStart();

    }


    private void handleAccept () {
        // add permission

        String userId = editText.getText().toString();

        // Any checked id other than radio_edit, including no selection, falls back to view
        // permission.
        int radioButtonID = radioGroup.getCheckedRadioButtonId();
        int permissionLevel;
        if (radioButtonID == R.id.radio_edit) {
            permissionLevel = PermissionsUtils.PERMISSION_EDIT;
        } else {
            permissionLevel = PermissionsUtils.PERMISSION_VIEW;
        }

        // The "invite" tag is how requestSuccess and updatedPermissions find this spinner again to
        // dismiss it.
        ProgressSpinnerDialogFragment dialog = ProgressSpinnerDialogFragment.newInstance(R.string.invite_people_progress, false);
        dialog.show(getFragmentManager(), "invite"); //showing a modal dialog async to request

        PermissionsUtils.addPermission(this, scid, userId, permissionLevel);
    }



    //////////////////////////////////////////////////////////////////////
    ///////////// Methods from UserPermissionsListener ///////////////////

    @Override
    public void requestSuccess(Map<String, String> nameToError) {
        // Collects one "name: error" line for each name whose error string is non-empty; an empty
        // string means that name succeeded.
        StringBuffer message = new StringBuffer();

        Object[] keys = nameToError.keySet().toArray();
        boolean isError = false;
        // For example, alice→"not found" and bob→"no access", visited in that order, give "alice:
        // not found\nbob: no access".
        for (int i = 0; i < keys.length; i ++ ) {
            String error = nameToError.get(keys[i]);
            if (!error.isEmpty()) {
                isError = true;
                message.append(keys[i] + ": " + error);
                if (i != (keys.length - 1)) {
                    // added \n if there are more than one
                    message.append("\n");
                }
            }
        }
        // On error the spinner is dismissed here; on success it stays up until updatedPermissions
        // runs.
        if (isError) {
            // clear the input and show the errors
            editText.setText("");
            ProgressSpinnerDialogFragment frag = (ProgressSpinnerDialogFragment)
                    getFragmentManager().findFragmentByTag("invite");
            if (frag != null) {
                frag.dismiss();
            }

            AlertDialogFragment dialog = AlertDialogFragment.newInstance(message.toString(), -1);
            dialog.show(getFragmentManager(), "error");
        } else {
            if (!scid.isEmpty()) {
                listener = new NodeStoreListener();
                // The reloaded node is passed to getPermissions by
                // NodeStoreListener.requestSuccess.
                NodeStore.getInstance().request (scid, NodeStore.getGetter(scid, 0), listener);
            }
        }

    }

    /**
     * The permissions could not be reloaded; the alert closes this screen.
     */
    @Override
    public void requestFailed() {
        AlertDialogFragment frag = AlertDialogFragment.newInstance("Could not load item", R.string.error);
        frag.setDismissesCaller(true);
        frag.show(getFragmentManager(), "error");
    }

    @Override
    public void updatedPermissions() {
        // Looked up by tag because the spinner may already be gone, in which case frag is null.
        ProgressSpinnerDialogFragment frag = (ProgressSpinnerDialogFragment)
                getFragmentManager().findFragmentByTag("invite");
        if (frag != null) {
            frag.dismiss();
        }
        finish();
    }

    /**
     * Inner class so it can clear the outer listener field and reach this activity's fragment
     * manager.
     */
    class NodeStoreListener implements Store.StoreListener<Node> {

        @Override
        public void requestSuccess(Node node) {
            // Passes this activity as the listener, so the refreshed permissions arrive through
            // the UserPermissionsListener methods above.
            PermissionsUtils.getPermissions(InviteActivity.this, node);
            listener = null; // remove self
        }

        @Override
        public void requestFailed(int errorCode) {
            // Same closing alert as requestFailed, used when the node itself cannot be loaded.
            listener = null; // remove self
            AlertDialogFragment frag = AlertDialogFragment.newInstance("Could not load item", R.string.error);
            frag.setDismissesCaller(true);
            frag.show(getFragmentManager(), "error");
        }
    }
}
