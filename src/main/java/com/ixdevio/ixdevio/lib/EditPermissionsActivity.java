/*
 * Edits one permission entry of a pod. The launcher passes the pod's scid, the entry's edit url, a
 * thumbnail, a display name and the current level. Saving or removing goes to PermissionsUtils
 * with the edit url, which reports back through the UserPermissionsListener callbacks. On success
 * the pod's permissions are fetched again and the screen finishes once updatedPermissions arrives;
 * a failed request shows an error and leaves the screen open so the user can try again.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.util.PermissionsUtils;
import com.ixdevio.views.HeaderBarView;
import com.squareup.picasso.Picasso;

import java.util.Map;

/**
 * Changes what one member or group may do with a pod, or takes their access away; then reloads
 * the pod's permissions, as InviteActivity does, and closes.
 */
public class EditPermissionsActivity extends ActivityBasedIxdevioActivity
        implements PermissionsUtils.UserPermissionsListener {
    private static final String SCID_EXTRA = "scid_extra";
    private static final String EDIT_URL_EXTRA = "edit_url_extra";
    private static final String THUMB_URL_EXTRA = "thumb_url_extra";
    private static final String TITLE_EXTRA = "title_extra";
    private static final String LEVEL_EXTRA = "level_extra";

    public static ActivityLauncher getLauncher(String scid, String editUrl, String thumbUrl, String title, int level) {
        return new ActivityLauncher(scid, editUrl, thumbUrl, title, level);
    }

    public static class ActivityLauncher {
        /**
         * Uses the application context, so the intent can be built before the launching activity
         * is passed to launch.
         */
        private final Intent intent = new Intent(BaseApplication.getContext(), EditPermissionsActivity.class);

        ActivityLauncher(String scid, String editUrl, String thumbUrl, String title, int level) {
            intent.putExtra(SCID_EXTRA, scid);
            intent.putExtra(EDIT_URL_EXTRA, editUrl);
            intent.putExtra(THUMB_URL_EXTRA, thumbUrl);
            intent.putExtra(TITLE_EXTRA, title);
            intent.putExtra(LEVEL_EXTRA, level);
        }

        public void launch(Activity launchingActivity) {
            launchingActivity.startActivity(intent);
        }
    }

    private String scid;
    private String editUrl;
    private RadioGroup levels;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scid = getIntent().getStringExtra(SCID_EXTRA);
        editUrl = getIntent().getStringExtra(EDIT_URL_EXTRA);
        setTitle(R.string.edit_permissions_title);
        setContentView(R.layout.activity_edit_permissions);

        String thumbUrl = getIntent().getStringExtra(THUMB_URL_EXTRA);
        // No thumbnail is loaded when the url is null or empty, and the image view keeps what the
        // layout gives it.
        if (thumbUrl != null && !thumbUrl.isEmpty()) {
            Picasso.with(this).load(thumbUrl).fit().centerCrop()
                    .into((ImageView) findViewById(R.id.permission_thumb));
        }
        ((TextView) findViewById(R.id.permission_name)).setText(getIntent().getStringExtra(TITLE_EXTRA));
        levels = (RadioGroup) findViewById(R.id.permission_levels);
        // VIEW and LIST each check their own radio button; EDIT, any other level, and a missing
        // extra (which defaults to EDIT) check the edit button.
        int level = getIntent().getIntExtra(LEVEL_EXTRA, PermissionsUtils.PERMISSION_EDIT);
        levels.check(level == PermissionsUtils.PERMISSION_VIEW ? R.id.permission_view
                : level == PermissionsUtils.PERMISSION_LIST ? R.id.permission_list : R.id.permission_edit);

        findViewById(R.id.permission_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal reports through the same listener callbacks as saving, so a successful
                // removal also reloads the permissions and closes the screen.
                PermissionsUtils.deletePermission(EditPermissionsActivity.this, editUrl);
            }
        });
        getHeaderBar().addViewToLeft(HeaderBarView.makeCancelButton(this));
        View acceptButton = HeaderBarView.makeAcceptButton(this);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no button checked, getCheckedRadioButtonId returns -1, which falls through
                // to PERMISSION_EDIT.
                int checked = levels.getCheckedRadioButtonId();
                PermissionsUtils.editPermission(EditPermissionsActivity.this, editUrl,
                        checked == R.id.permission_view ? PermissionsUtils.PERMISSION_VIEW
                                : checked == R.id.permission_list ? PermissionsUtils.PERMISSION_LIST
                                : PermissionsUtils.PERMISSION_EDIT);
            }
        });
        getHeaderBar().addViewToRight(acceptButton);
    }

    @Override
    public void requestSuccess(Map<String, String> errors) {
        // If the pod is no longer in NodeStore there is nothing to refresh, so the screen closes
        // at once; otherwise it closes in updatedPermissions.
        Node node = NodeStore.getInstance().getWithToken(scid);
        if (node != null) {
            PermissionsUtils.getPermissions(this, node);
        } else {
            finish();
        }
    }

    @Override
    public void requestFailed() {
        // The alert is not set to dismiss its caller, so this screen stays open after OK.
        AlertDialogFragment.newInstance(R.string.save_error, R.string.network_error_title)
                .show(getFragmentManager(), "error");
    }

    @Override
    public void updatedPermissions() {
        finish();
    }
}
