/*
 * Shows one user chosen by uuid. setUser looks the user up in UserStore and fills in the name, the
 * @ user name and the avatar. When the store returns no user, it falls back to blank text and the
 * default avatar. The tap handler reads the uuid field at tap time, so it opens the profile of
 * whichever user was set last.
 */
package com.ixdevio.views;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.ixdevio.lib.UserProfileActivity;
import com.ixdevio.stuff_from_passport_lib.api.User;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.squareup.picasso.Picasso;

/**
 * A person in a list: picture, name and user name from UserStore. A tap opens the profile.
 */
public class UserListItemView extends LinearLayout {
    private final ImageView thumb;
    private final TextView name;
    private final TextView userName;
    private String uuid = null;

    public UserListItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.row_user_list_item, this, true);
        thumb = (ImageView) findViewById(R.id.ul_thumb);
        name = (TextView) findViewById(R.id.ul_title);
        userName = (TextView) findViewById(R.id.ul_subtitle);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), UserProfileActivity.class);
                // The profile activity receives the user under the "uuid" extra.
                intent.putExtra("uuid", uuid);
                getContext().startActivity(intent);
            }
        });
    }

    public void setUser(String uuid) {
        this.uuid = uuid;
        // This may return null when the store does not hold this user.
        User user = UserStore.getInstance().getWithToken(uuid);
        name.setText(user == null ? "" : user.getDisplayName());
        userName.setText(user == null ? "" : "@" + user.getUserName());
        Picasso picasso = Picasso.with(BaseApplication.getContext());
        if (user == null || user.getPicURL().isEmpty()) {
            // Cancelling first keeps an earlier load for a previous user from overwriting the
            // default avatar in this reused view.
            picasso.cancelRequest(thumb);
            thumb.setImageResource(R.drawable.default_avatar);
        } else {
            // The server is added to the picture path when needed before loading.
            picasso.load(PassportServer.addServerIfNeeded(user.getPicURL()))
                    .placeholder(R.drawable.default_avatar)
                    .resizeDimen(R.dimen.feed_avatar_size, R.dimen.feed_avatar_size)
                    .centerCrop()
                    .into(thumb);
        }
    }
}
