/*
 * Loads the people a user follows from a paged followers endpoint and labels pod follow buttons.
 * getUsersFollowedByUser builds the first page's path and requestPage issues each request; its
 * response listener adds the page's users to one list that is passed on to the request for the
 * next page. Only the last page, the one without a next_page_url, stores that list, broadcasts
 * BM_USERS_FOLLOWED_LOADED and calls the listener.
 */
package com.ixdevio.getters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixdevio.model.UuidListList;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.util.FollowUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads who follows what, for the follow buttons.
 */
public class FollowAPI {
    /**
     * Sent once the people a user follows are loaded.
     */
    public static final String BM_USERS_FOLLOWED_LOADED = "com.ixdevio.ulu_bm";

    /**
     * Only kind of follow target; FollowClicker acts on person_type alone.
     */
    public enum FOLLOW_TYPE { person_type }

    public interface UsersFollowedListener {
        void usersFollowedLoaded(String uuid);
    }

    /**
     * Used for the local broadcast sent when a load finishes.
     */
    private final Context context;

    public FollowAPI(Context context) {
        this.context = context;
    }

    public void getUsersFollowedByUser(String uuid) {
        // Same load with no listener; callers learn of it from the broadcast alone.
        getUsersFollowedByUser(uuid, null);
    }

    /**
     * Fills the list "ufbup_<uuid>" with every page of the people the user follows, then
     * broadcasts BM_USERS_FOLLOWED_LOADED and tells the listener, if any.
     */
    public void getUsersFollowedByUser(String uuid, UsersFollowedListener listener) {
        // The uuid is appended as an already encoded segment, so it is used unescaped.
        String api = new Uri.Builder().appendEncodedPath("followers").appendEncodedPath("get_users_followed_by")
                .appendEncodedPath(uuid).toString();
        // The empty list starts the accumulation that every later page adds to.
        requestPage(ApiWrapperFactory.getBuilder_api(api), uuid, new ArrayList<String>(), listener);
    }

    private void requestPage(ApiWrapperFactory.RequestBuilder builder, final String uuid,
                             final ArrayList<String> followed, final UsersFollowedListener listener) {
        // Every page, the first by api path and the rest by full url, is sent with the followers
        // media type.
        builder.setAcceptHeader("application/vnd.ixdevio-followers+json")
                .setResponseListener(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray users = response.getJSONArray("users");
                            for (int i = 0; i < users.length(); i++) {
                                // Each user is stored in the UserStore; the returned value is kept
                                // as the user's uuid.
                                String followedUuid = UserStore.getInstance().addUser(users.getJSONObject(i));
                                // Drops a uuid already collected, including one repeated on a
                                // later page.
                                if (!followed.contains(followedUuid)) {
                                    followed.add(followedUuid);
                                }
                            }
                        } catch (JSONException e) {
                            // A page that can't be parsed ends the load here: nothing is stored,
                            // broadcast or reported to the listener.
                            return;
                        }
                        // A missing or empty next_page_url marks the last page.
                        String next = JsonUtils.getStringIfExists(response, "next_page_url");
                        if (next != null && !next.isEmpty()) {
                            // The next page reuses the same list and listener, so the pages add up
                            // into one result.
                            requestPage(ApiWrapperFactory.getBuilder_url(next), uuid, followed, listener);
                            return;
                        }
                        // For uuid "abc" the list is stored under "ufbup_abc".
                        UuidListList.getInstance().addList("ufbup_" + uuid, followed);
                        // The broadcast carries no extras; receivers read the stored list by its
                        // key.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BM_USERS_FOLLOWED_LOADED));
                        if (listener != null) {
                            listener.usersFollowedLoaded(uuid);
                        }
                    }
                })
                .setErrorListener(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        // Queued on the shared Volley queue; responses arrive on its delivery thread.
        VolleyBall.getInstance().getQueue().add(builder.build());
    }

    /**
     * Labels a pod's follow button "Follow" or "Following"; the callers read the label back.
     */
    public void getUsersFollowingNonToggleLayout(String podScid, ImageView image, TextView text) {
        // May be null when the pod isn't in the NodeStore.
        Node pod = NodeStore.getInstance().getWithToken(podScid);
        // Following when either FollowUtils records it or the stored pod node is flagged as
        // followed.
        boolean following = FollowUtils.amFollowingPod(podScid) || (pod != null && pod.isFollowing());
        text.setText(following ? "Following" : "Follow");
    }
}
