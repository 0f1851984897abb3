/*
 * Opens the screen a push notification points to. onCreate reads the notification URL, shows a
 * progress bar and starts a login. loggedIn, reached from LogIner or from a login result, fetches
 * the notification. requestSuccess reads its notification_type and routes to a user profile, a pod
 * home screen or a full-screen node view, then finishes. Unknown types show an alert whose
 * dismissal finishes the activity, and a failed fetch shows a network error dialog set to finish
 * it.
 */
package com.ixdevio.ixdevio.lib;

import android.content.Intent;
import android.os.Bundle;

import com.ixdevio.activity.bases.ActivityBasedIxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.getters.FollowAPI;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.api.User;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.util.LogIner;
import com.ixdevio.util.PushNotificationPacketsStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotifcationLauncherActivity
        extends ActivityBasedIxdevioActivity
        implements LogIner.LogInerHandler , Store.StoreListener<JSONObject>, AlertDialogFragment.AlertDismmisedHandler
{
    /**
     * The URL from the notif_url extra, used both as the store key and as the target of the
     * getters.
     */
    private String api;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // This screen runs its own login below, so the base class must not send it to log in.
        checkLoggedIn = false;
        super.onCreate(savedInstanceState);

        api = getIntent().getStringExtra("notif_url");

        setContentView(R.layout.small_progress_bar);
        // This activity is the LogInerHandler, so its loggedIn callback carries the flow on.
        new LogIner(this,this).logIn(false);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_CANCELED closes the activity. Any other result, including RESULT_OK, counts as
        // logged in.
        if (resultCode == RESULT_CANCELED)
        {
            finish();
        }
        else
        {
            loggedIn();
        }
    }

    @Override
    public void loggedIn()
    {
        // Two calls use the same key. The first asks for a fresh copy at low priority with no
        // listener. The second asks in stored mode and sends its answer to requestSuccess or
        // requestFailed on this activity.
        PushNotificationPacketsStore.getInstance().refresh_lowPriority(
                api, PushNotificationPacketsStore.getInstance().getGetter(api,null, PushNotificationPacketsStore.MODE_FRESH),null);
        PushNotificationPacketsStore.getInstance().request(
                api,
                PushNotificationPacketsStore.getInstance().getGetter(api,null, PushNotificationPacketsStore.MODE_STORED),
                this);
    }

    @Override
    public void requestSuccess(JSONObject struct) {

        try
        {
            // getString throws when notification_type is missing; the catch below logs it, and the
            // activity still finishes.
            String type = struct.getString("notification_type");

            // Several types share handlers. Both follow types open a profile; feed, invite and
            // pod-like types open the pod home screen; comment, add-content and content-like types
            // open the full-screen node view.
            if ("FOLLOWED_YOU".equals(type))
            {
                handle_FollowedYou(struct);
            }
            else if ("FOLLOWED_YOUR_POD".equals(type))
            {
                handle_FollowedYourPod(struct);
            }
            else if ("POSTED_TO_YOUR_FEED".equals(type))
            {
                handle_PostedToYourFeed(struct);
            }
            else if ("INVITED_TO_POD".equals(type))
            {
                handle_InvitedToPod(struct);
            }
            else if ("POSTED_TO_YOUR_PODS_FEED".equals(type))
            {
                handle_PostedToYourPodsFeed(struct);
            }
            else if ("POSTED_TO_FOLLOWED_PODS_FEED".equals(type))
            {
                handle_PostedToYourPodsFeed(struct);
            }
            else if ("COMMENTS_ON_YOUR_POD_CONTENT".equals(type))
            {
                handle_CommentsOnYourPodContent(struct);
            }
            else if ("COMMENTS_ON_FOLLOWED_POD_CONTENT".equals(type))
            {
                handle_CommentsOnYourPodContent(struct);
            }
            else if ("ADDS_POD_CONTENT".equals(type))
            {
                handle_AddsPodContent(struct);
            }
            else if ("LIKED_YOUR_POD".equals(type))
            {
                handle_LikedPod(struct);
            }
            else if ("LIKED_YOUR_POD_CONTENT".equals(type))
            {
                handle_AddsPodContent(struct);
            }
            else
            {
                // The alert is set to dismiss its caller. Returning before finish keeps this
                // activity open until alertDismissed closes it.
                AlertDialogFragment frag = AlertDialogFragment.newInstance("This notification type is not implemented", R.string.push_notification_title);
                frag.setDismissesCaller(true);
                frag.show(getFragmentManager(),"not used");
                return;
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Reached after every handled type and after a JSON error, so this screen closes behind
        // the one it opened.
        finish();

    }

    private void handle_FollowedYou(JSONObject notification) throws JSONException
    {
        String uuid = notification.getJSONObject("user").getString("uuid");
        launchUser(uuid);
    }
    private void handle_FollowedYourPod(JSONObject notification) throws JSONException
    {
        String uuid = notification.getJSONObject("user").getString("uuid");
        launchUser(uuid);
    }
    /**
     * This type opens the logged-in user's own profile; the notification body is not read.
     */
    private void handle_PostedToYourFeed(JSONObject notification) throws JSONException
    {
        String uuid = PassportUser.getLoggedInUserUuid();
        launchUser(uuid);
    }
    private void handle_InvitedToPod(JSONObject notification) throws JSONException
    {
        // addNode takes the node JSON and returns the scid that the pod screen is launched with.
        NodeStore ns = NodeStore.getInstance();
        String scid = ns.addNode(notification.getJSONObject("node"));
        PodHomeScreenActivity.getLauncher(scid).launch(this);
    }
    private void handle_LikedPod(JSONObject notification) throws JSONException
    {
        NodeStore ns = NodeStore.getInstance();
        String scid = ns.addNode(notification.getJSONObject("node"));
        PodHomeScreenActivity.getLauncher(scid).launch(this);
    }

    private void handle_PostedToYourPodsFeed(JSONObject notification) throws JSONException
    {
        NodeStore ns = NodeStore.getInstance();
        String scid = ns.addNode(notification.getJSONObject("node"));
        PodHomeScreenActivity.getLauncher(scid).launch(this);
    }
    /**
     * Used for new content, for likes on content and, through handle_CommentsOnYourPodContent, for
     * comments. The viewer opens on this one node only.
     */
    private void handle_AddsPodContent(JSONObject notification) throws JSONException
    {
        NodeStore ns = NodeStore.getInstance();
        String scid = ns.addNode(notification.getJSONObject("node"));
        FullScreenNodeViewPagerActivity.getLauncher()
                .addScid(scid)
                .launch(this);
    }
    private void handle_CommentsOnYourPodContent(JSONObject notification) throws JSONException
    {
        handle_AddsPodContent(notification);
    }

    private JSONObject buildAlbumJSON(JSONObject notif, String type) throws JSONException
    {
        JSONObject albJson = notif.getJSONObject("album");
        JSONArray jarr = new JSONArray();

        jarr.put(notif.getJSONObject("content_item"));
        albJson.put(type, jarr);

        return albJson;
    }

    private class pnUserListener implements Store.StoreListener<User>
    {
        @Override
        public void requestSuccess(User user)
        {
            Intent userActivity = new Intent(BaseApplication.getContext(), UserProfileActivity.class);
            userActivity.putExtra("uuid", user.getUserUUID());
            startActivity(userActivity);
            finish();
        }

        @Override
        public void requestFailed(int error)
        {
            finish();
        }
    }

    private void launchUser(String uuid)
    {
        // kick off a request for users and user following
        FollowAPI fApi = new FollowAPI(BaseApplication.getContext());
        // Both prefetches pass null listeners, so nothing here waits on them and the profile opens
        // at once.
        fApi.getUsersFollowedByUser(PassportUser.getLoggedInUserUuid(), null);
        UserStore.getInstance().request(uuid, UserStore.getInstance().getGetter(uuid), null);

        Intent userActivity = new Intent(BaseApplication.getContext(), UserProfileActivity.class);
        userActivity.putExtra("uuid", uuid);
        startActivity(userActivity);
        finish();
    }

    @Override
    public void alertDismissed(String key) {
        finish();
    }

    @Override
    public void requestFailed(int error)
    {
        // The dialog is set to finish this activity, so a failed fetch does not leave a bare
        // progress screen behind.
        NetworkErrorDialogFragment frag = new NetworkErrorDialogFragment();
        frag.setFinishesActvity(true);
        frag.show(getFragmentManager(),"");

    }
}
