/*
 * Describes one access grant for display: an edit URL, a title and thumbnail taken from a user or
 * a user group, and a numeric level mapped to a label. The levels are 0 owner, 100 view, 200 list
 * and 300 edit. User details come from UserStore, which the JSON constructor updates before
 * reading them back.
 */
package com.ixdevio.model;

import com.ixdevio.stuff_from_passport_lib.api.User;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;

import org.json.JSONException;
import org.json.JSONObject;

public class Permission {
    private String editUrl = "";
    private String thumbUrl = "";
    private String title = "";
    /**
     * 300 ("Can edit") is the level kept when the JSON has no "permission" key.
     */
    private int permission = 300;

    public Permission(String ownerUuid) {
        // always treated as an owner
        User user = UserStore.getInstance().getWithToken(ownerUuid);
        // If the store has no such user, title and thumbUrl stay empty but the level is still set
        // to 0.
        initFromUser(user);
        permission = 0;
    }

    public Permission(JSONObject permissionJson) throws JSONException {
        // extract the edit URL
        editUrl = JsonUtils.getStringIfExists(permissionJson, "url", "");
        if (!editUrl.isEmpty()) {
            // Only a non-empty URL is passed to addServerIfNeeded; a missing URL stays empty.
            editUrl = PassportServer.addServerIfNeeded(editUrl);
        }
        // get the permission level
        permission = JsonUtils.getIntIfExists(permissionJson, "permission", 300);

        if (permissionJson.has("user")) {
            // then this object contains a serialized user
            JSONObject userJson = permissionJson.getJSONObject("user");
            // The embedded user is stored first, so the lookup on the next line returns the data
            // just received. A missing "uuid" key makes getString throw JSONException.
            UserStore.getInstance().addOrUpdateFromJson(userJson.getString("uuid"), userJson);
            User user = UserStore.getInstance().getWithToken(userJson.getString("uuid"));
            initFromUser(user);
        } else if (permissionJson.has("user_group")) {
            JSONObject groupJson = permissionJson.getJSONObject("user_group");
            // A group falls back to the title "Unknown Group" and the path
            // "/images/user_group.png", which then gets the server prefix. With neither "user" nor
            // "user_group" present, title and thumbUrl stay empty.
            title = JsonUtils.getStringIfExists(groupJson, "name", "Unknown Group");
            thumbUrl = JsonUtils.getStringIfExists(groupJson, "image_url", "/images/user_group.png");
            thumbUrl = PassportServer.addServerIfNeeded(thumbUrl);
        }
    }

    public String getEditUrl() {
        return editUrl;
    }

    public int getPermissionLevel() {
        return permission;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getTitleString() {
        return title;
    }

    /**
     * Only the four listed levels have labels; any other value, such as 150, gives "Don't know".
     */
    public String getPermissionString() {
        String s;
        switch (permission) {
            case 0:
                s = "Owner";
                break;
            case 100:
                s = "Can view";
                break;
            case 200:
                s = "Can list";
                break;
            case 300:
                s = "Can edit";
                break;
            default:
                s = "Don't know";
                break;
        }
        return s;
    }

    private void initFromUser(User user) {
        if (user != null) {
            title = user.getDisplayName();
            thumbUrl = user.getPicURL();
            if (!thumbUrl.isEmpty()) {
                thumbUrl = PassportServer.addServerIfNeeded(thumbUrl);
            }
        }
    }
}
