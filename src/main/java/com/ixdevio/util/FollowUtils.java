/*
 * Keeps the logged-in user's cached lists of followed pods and followed users in step with the
 * server. followPod and followUser change the in-memory list held by UuidListList under a key
 * built from a prefix ("pfbup_" or "ufbup_") plus the logged-in uuid. They then adjust counts in
 * the node and user stores and queue a Volley request. The local state changes at once, and the
 * server call runs in the background. The init methods fill the lists from the server after login,
 * and the amFollowing methods read only the cached lists. Every method reads the logged-in uuid on
 * each call, so that uuid must be set first.
 */
package com.ixdevio.util;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.getters.FollowAPI;
import com.ixdevio.model.IxdevioCollectionsStore;
import com.ixdevio.model.UuidListList;
import com.ixdevio.model.node.Node;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.IxdevioJsonObjectRequest;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowUtils {



    /**
     * Applies a follow or unfollow of the pod locally and on the server, and returns the size of
     * the followed-pod list. The unfollow branch calls remove directly on the result of getList,
     * so it needs the list that is registered just below when none exists yet.
     */
    public static int followPod(Node nodeGettingFollowed, boolean follow) {
        String scid = nodeGettingFollowed.getScid();
        String userUUID = PassportUser.getLoggedInUserUuid();
        ArrayList<String> followedPods = UuidListList.getInstance().getList("pfbup_" + userUUID);
        // With no list yet for this user, an empty one is registered under the same key before
        // anything is changed.
        if (followedPods == null) {
            followedPods = new ArrayList<String>();
            UuidListList.getInstance()
                        .addList("pfbup_" + userUUID, followedPods);
        }

        if (follow) {
            // The contains check keeps duplicate scids out of the list, but the POST is sent
            // whether or not the pod was already listed.
            if (!followedPods.contains(scid)) {
                UuidListList.getInstance()
                            .addItemToListSorted("pfbup_" + userUUID, scid);
            }
            followPodApiCall(scid);

        } else { // unfollow the thing
            // Unfollowing a pod that isn't listed leaves the list as it was, and the DELETE is
            // still sent.
            UuidListList.getInstance()
                        .getList("pfbup_" + userUUID).remove(scid);
            unfollowPodApiCall(scid);
        }

        // This touches node stores in case someone of the client changed
        // the node, it'll be set to the correct following.
        IxdevioCollectionsStore.getInstance().followPod(nodeGettingFollowed.getScid(), follow);
        // The Node object itself is updated in place, so code holding it sees the new count and
        // flag without waiting for the server.
        nodeGettingFollowed.updateNodeFollowCount(follow);
        nodeGettingFollowed.setFollowing(follow);

        // The logged-in user's record in UserStore is adjusted with the same follow flag.
        UserStore.getInstance().adjustUserForFollowPodEvent(userUUID, follow);


        // The size is read from the list reference fetched at the start of the call.
        return followedPods.size();

    }


    /**
     * Answers from the cached list only, with no server call. It returns false until a list exists
     * under the key, for example before initFollowedPodsApiCall's reply has arrived.
     */
    public static boolean amFollowingPod(String scid) {
        String userUUID = PassportUser.getLoggedInUserUuid();
        ArrayList<String> followedPods = UuidListList.getInstance().getList("pfbup_" + userUUID);
        if (followedPods == null) {
            return false;
        } else {
            return followedPods.contains(scid);
        }
    }


    /**
     * POSTs {"pod_scid": scid} to /home/followed_pods. Only a successful reply refreshes the
     * "putithere" collection.
     */
    private static void followPodApiCall(String scid) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pod_scid", scid);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        IxdevioJsonObjectRequest r = new IxdevioJsonObjectRequest(Request.Method.POST,
                PassportServer.getServerString() + "/home/followed_pods",
                jsonObject, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                IxdevioCollectionsStore.getInstance().refreshCollection("putithere");
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }

        });

        // The request body uses the follow-pod content type, and the Accept header asks for the
        // error format.
        r.setContentType("application/vnd.ixdevio-follow-pod+json");
        r.setAcceptHeader("application/vnd.ixdevio-errors+json");

        VolleyBall.getInstance().getQueue().add(r);
    }


    /**
     * DELETEs /home/followed_pods/<scid> with no body. As with following, only a success refreshes
     * the "putithere" collection.
     */
    private static void unfollowPodApiCall(String scid) {
        IxdevioJsonObjectRequest r = new IxdevioJsonObjectRequest(Request.Method.DELETE,
                PassportServer.getServerString() +
                        "/home/followed_pods" + "/" + scid,
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        IxdevioCollectionsStore.getInstance().refreshCollection("putithere");
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }

        });

        r.setAcceptHeader("application/vnd.ixdevio-errors+json");

        VolleyBall.getInstance().getQueue().add(r);
    }

    /**
     * Loads the pods followed by the logged in user into the followed pods list.
     */
    public static void initFollowedPodsApiCall() {

        IxdevioJsonObjectRequest r = new IxdevioJsonObjectRequest(Request.Method.GET,
                PassportServer.getServerString() + "/home/followed_pods",
                null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray nodes = response.getJSONArray("nodes");
                    String userUUID = PassportUser.getLoggedInUserUuid();
                    // A new empty list is registered under the key before the loop runs, so the
                    // contents come only from this reply.
                    ArrayList<String> followedPods = new ArrayList<String>();
                    UuidListList.getInstance()
                                .addList("pfbup_" + userUUID, followedPods);
                    for (int i = 0; i < nodes.length(); i++) {
                        JSONObject aNode = nodes.getJSONObject(i);
                        String scid = aNode.getString("scid");
                        // The list is checked before each sorted insert, so a scid repeated in the
                        // reply is added only once.
                        if (!followedPods.contains(scid)) {
                            UuidListList.getInstance().addItemToListSorted("pfbup_" + userUUID, scid);
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }

        });
        // Both the node-list and error media types are accepted.
        r.setAcceptHeader("application/vnd.ixdevio-node-list+json,application/vnd.ixdevio-errors+json");

        VolleyBall.getInstance().getQueue().add(r);


    }


    /**
     * followedUuid is the user being followed, and userUUID is the logged-in user. Unlike
     * followPod, this appends to the list without sorting.
     */
    public static int followUser(String followedUuid, boolean follow) {
        String userUUID = PassportUser.getLoggedInUserUuid();
        // Typed as List here. When no list exists, a new one is registered under the "ufbup_" key
        // and used directly.
        List<String> followedUsers = UuidListList.getInstance().getList("ufbup_" + userUUID);
        if (followedUsers == null) {
            ArrayList<String> newList = new ArrayList<String>();
            UuidListList.getInstance().addList("ufbup_" + userUUID, newList);
            followedUsers = newList;
        }
        // Both store adjustments run on every call, before the list is checked, even when the user
        // was already in the requested follow state.
        UserStore.getInstance().adjustUserForFollowUserEvent(userUUID, follow);
        UserStore.getInstance().adjustUserForBeingFollowedEvent(followedUuid, follow);
        if (follow) {
            if (!followedUsers.contains(followedUuid)) {
                // Appended at the end without sorting, and skipped when already present.
                followedUsers.add(followedUuid);
            }

            followUserApiCall(followedUuid);
        } else {
            // remove drops the first matching uuid and does nothing when it is absent.
            followedUsers.remove(followedUuid);
            unfollowUserApiCall(followedUuid);
        }

        // The list is changed directly above, so the count reflects this call. For example, with 4
        // followed users, unfollowing a listed one returns 3.
        return followedUsers.size();

    }


    /**
     * The uuid is checked against the "ufbup_" list of user uuids.
     */
    public static boolean amFollowingUser(String uuid) {
        String userUUID = PassportUser.getLoggedInUserUuid();
        // false until a list has been registered under the "ufbup_" key.
        ArrayList<String> followedUsers = UuidListList.getInstance().getList("ufbup_" + userUUID);
        if (followedUsers == null) {
            return false;
        } else {
            return followedUsers.contains(uuid);
        }
    }

    /**
     * The parameter is the uuid of the user being followed, appended to the follow path. The reply
     * is ignored.
     */
    private static void followUserApiCall(String userUUID) {

        IxdevioJsonObjectRequest r = new IxdevioJsonObjectRequest(Request.Method.GET,
                PassportServer.getServerString() +
                        getFollowURL() +
                        userUUID,
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {


                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }

        });

        VolleyBall.getInstance().getQueue().add(r);
    }


    /**
     * Requests the users followed by the logged in user.
     */
    public static void initFollowedUsersApiCall() {
        // Builds a FollowAPI on the application context, which issues the request for the
        // logged-in uuid.
        FollowAPI api = new FollowAPI(BaseApplication.getContext());
        api.getUsersFollowedByUser(PassportUser.getLoggedInUserUuid());
    }

    /**
     * Same shape as the follow call but with the unfollow path. The reply is ignored.
     */
    private static void unfollowUserApiCall(String userUUID) {
        IxdevioJsonObjectRequest r = new IxdevioJsonObjectRequest(Request.Method.GET,
                PassportServer.getServerString() +
                        getUnFollowURL() +
                        userUUID,
                null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }

        });

        VolleyBall.getInstance().getQueue().add(r);
    }


    /**
     * Ends with a slash so the uuid can be appended directly.
     */
    private static String getUnFollowURL() {
        return "/followers/unfollow_user/";

    }

    /**
     * Ends with a slash so the uuid can be appended directly.
     */
    private static String getFollowURL() {
        return ("/followers/follow_user/");

    }
}
