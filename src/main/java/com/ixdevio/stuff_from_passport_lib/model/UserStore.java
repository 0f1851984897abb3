/*
 * Keeps one store of users keyed by uuid, filled from JSON either directly through addUser or by
 * the getter's GET of users/<uuid>. A new uuid gets a fresh User, while a known uuid has the new
 * JSON merged into the same object, so references held elsewhere see the update. The follow-event
 * methods change a user already in the store and do nothing for one that isn't loaded.
 * getBroadcastAction gives the base store BM_USER_UPDATED as its action.
 */
package com.ixdevio.stuff_from_passport_lib.model;

import android.net.Uri;

import com.android.volley.Request;
import com.ixdevio.stuff_from_passport_lib.api.User;
import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Users keyed by uuid, held in a singleton.
 */
public class UserStore extends Store<User> {
    public static final String BM_USER_UPDATED = "com.ixdevio.user_updated";
    private static UserStore _instance = null;

    private UserStore() {}

    public static UserStore getInstance() {
        if (_instance == null) {
            _instance = new UserStore();
        }
        return _instance;
    }

    public static UserStoreItemGetter getGetter(String uuid) {
        return new UserStoreItemGetter(uuid);
    }

    /**
     * Creates or merges the user and returns its uuid. Throws for a null or uuid-less user.
     */
    public String addUser(JSONObject user) throws JSONException {
        if (user == null) {
            throw new JSONException("no user");
        }
        // "uuid" wins over "user_uuid", as in User.mergeJson.
        String uuid = JsonUtils.getStringIfExists(user, "uuid", JsonUtils.getStringIfExists(user, "user_uuid", ""));
        // Example: {"user_uuid":"a"} yields "a", while {"name":"x"} yields "" and throws.
        if (uuid.isEmpty()) {
            throw new JSONException("user without uuid");
        }
        _addOrUpdateFromJson(uuid, user, true);
        return uuid;
    }

    public void adjustUserForFollowPodEvent(String uuid, boolean follow) {
        User user = getWithToken(uuid);
        if (user != null) {
            user.updatePodsFollowedByUser(follow);
        }
    }

    public void adjustUserForFollowUserEvent(String uuid, boolean follow) {
        User user = getWithToken(uuid);
        if (user != null) {
            user.adjustForFollowingSomeone(follow);
        }
    }

    public void adjustUserForBeingFollowedEvent(String uuid, boolean followed) {
        User user = getWithToken(uuid);
        if (user != null) {
            user.adjustForBeingFollowed(followed);
        }
    }

    @Override
    protected String _addOrUpdateFromJson(String uuid, JSONObject json, boolean doCompleteCheck) throws JSONException {
        // Merging keeps the existing StoreItem, so its time added stays that of the first insert.
        if (items.containsKey(uuid)) {
            items.get(uuid).getItem().mergeJson(json);
        } else {
            User user = new User();
            user.mergeJson(json);
            items.put(uuid, new StoreItem<User>(user));
        }
        return uuid;
    }

    @Override
    protected String getBroadcastAction() {
        return BM_USER_UPDATED;
    }

    /**
     * Requests path users/<uuid>; the reply's "user" is merged into the store.
     */
    public static class UserStoreItemGetter implements StoreItemGetter<User> {
        private final String uuid;

        public UserStoreItemGetter(String uuid) {
            this.uuid = uuid;
        }

        /**
         * A user's counts change on the server, so every request fetches the user again.
         */
        @Override
        public boolean isItemComplete(User item) {
            return false;
        }

        @Override
        public StoreRequestBuilder getRequestBuilder() {
            Uri.Builder api = new Uri.Builder();
            // Example: uuid "u1" gives the relative path "users/u1"; appendEncodedPath does not
            // escape, so the uuid goes in as it is.
            api.appendEncodedPath("users").appendEncodedPath(uuid);
            return new StoreRequestBuilder(api.toString(), Request.Method.GET, null);
        }

        @Override
        public void processResponse(String storeKey, JSONObject response) throws Exception {
            // Throws JSONException when the reply has no "user" object; the user is stored under
            // storeKey, not under the uuid inside the reply.
            UserStore.getInstance()._addOrUpdateFromJson(storeKey, response.getJSONObject("user"), true);
        }
    }
}
