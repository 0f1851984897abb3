package com.ixdevio.clickers;

import android.app.Activity;
import android.view.View;

import com.ixdevio.ixdevio.lib.UserListActivity;

/**
 * Opens the list of a user's followers, or of the people the user follows.
 */
public class UserListClicker implements View.OnClickListener {
    private final Activity activity;
    private final String uuid;
    private final boolean followed;

    /**
     * followed true lists the people the user follows; false, the user's followers.
     */
    public UserListClicker(Activity activity, String uuid, boolean followed) {
        this.activity = activity;
        this.uuid = uuid;
        this.followed = followed;
    }

    @Override
    public void onClick(View v) {
        UserListActivity.getLauncher(uuid, followed).launch(activity);
    }
}
