package com.ixdevio.clickers;

import android.app.Activity;

import com.ixdevio.getters.FollowAPI;
import com.ixdevio.model.UserInfo;
import com.ixdevio.util.FollowUtils;

/**
 * Follows or unfollows what a tapped control names; for now only a person.
 */
public class FollowClicker {
    private final UserInfo user;
    private final FollowAPI.FOLLOW_TYPE type;

    public FollowClicker(Activity activity, UserInfo user, Object unused, FollowAPI.FOLLOW_TYPE type) {
        this.user = user;
        this.type = type;
    }

    public void onClick(boolean follow) {
        if (type == FollowAPI.FOLLOW_TYPE.person_type) {
            FollowUtils.followUser(user.getUserUUID(), follow);
        }
    }
}
