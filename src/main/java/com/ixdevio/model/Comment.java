package com.ixdevio.model;

import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One comment on a node. Its writer goes into the UserStore; the comment keeps the uuid.
 */
public class Comment {
    private final String url;
    private final String body;
    private final String timestamp;
    private final String userUuid;

    public Comment(JSONObject json) throws JSONException {
        url = JsonUtils.getStringIfExists(json, "url");
        body = JsonUtils.getStringIfExists(json, "body", "");
        timestamp = JsonUtils.getStringIfExists(json, "timestamp", "");
        userUuid = UserStore.getInstance().addUser(json.optJSONObject("user"));
    }

    /**
     * The logged-in user's comment, shown before the server has it: it has no url yet.
     */
    public Comment(String body) {
        url = null;
        this.body = body;
        timestamp = "";
        userUuid = PassportUser.getLoggedInUserUuid();
    }

    /**
     * The absolute url that deletes the comment; null for a comment not yet on the server.
     */
    public String getUrl() {
        return url;
    }

    public String getBody() {
        return body;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getUserUuid() {
        return userUuid;
    }
}
