/*
 * Runs on the IntentService worker thread to handle a wakeful push intent. It refreshes the
 * notification packet for the node id in extra "n" through PushNotificationPacketsStore.
 * PacketListener then reads notification_type and may refresh a user through UserStore. Every
 * callback branch of both listeners ends in completeWakefulIntent for the same intent, directly or
 * through UserListener, which releases the wake lock taken by the receiver.
 */
package com.ixdevio.util;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.api.User;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class UAIntentService extends IntentService {
    /**
     * The name is used for the service's worker thread.
     */
    public UAIntentService() {
        super("UAIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Gets data from the incoming Intent
        intent.getExtras();

        String nodeScid = intent.getStringExtra("n");
        // With no "n" extra nothing is refreshed and no listener is made.
        if (nodeScid!=null) {
            PushNotificationPacketsStore store = PushNotificationPacketsStore.getInstance();
            store.refresh(nodeScid, store.getGetter(nodeScid, intent, PushNotificationPacketsStore.MODE_STORED), new PacketListener(intent));
        }
    }


    /**
     * Waits for the user refresh only so it can release the wake lock on either outcome. The User
     * value itself is not used.
     */
    private static class UserListener implements Store.StoreListener<User> {
        private final Intent intent;


        private UserListener(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void requestSuccess(User item) {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }

        @Override
        public void requestFailed(int errorCode) {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }


    /**
     * Sends each packet type to its handler. The two follow types and POSTED_TO_YOUR_FEED pass the
     * intent on to a user refresh, and every other branch completes it here.
     */
    private static class PacketListener implements Store.StoreListener<JSONObject> {
        private final Intent intent;


        private PacketListener(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void requestSuccess(JSONObject item) {
            try {
                // A missing notification_type throws JSONException, which is caught below and
                // still completes the intent.
                String type = item.getString("notification_type");
                if ("FOLLOWED_YOU".equals(type)) {
                    handle_FollowedYou(item, intent);
                } else if ("FOLLOWED_YOUR_POD".equals(type)) {
                    handle_FollowedYourPod(item, intent);
                } else if ("POSTED_TO_YOUR_FEED".equals(type)) {
                    handle_PostedToYourFeed(item, intent);
                } else if ("INVITED_TO_POD".equals(type)) {
                    handle_InvitedToPod(item, intent);
                } else if ("POSTED_TO_YOUR_PODS_FEED".equals(type)) {
                    handle_PostedToYourPodsFeed(item, intent);
                } else if ("COMMENTS_ON_YOUR_POD_CONTENT".equals(type)) {
                    handle_CommentsOnYourPodContent(item, intent);
                } else {
                    // Nothing to fetch for other types.
                    WakefulBroadcastReceiver.completeWakefulIntent(intent);
                }
            } catch (JSONException e) {
                WakefulBroadcastReceiver.completeWakefulIntent(intent);
            }
        }

        @Override
        public void requestFailed(int errorCode) {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }

        /**
         * Refreshes the user named in the packet's user object. A missing user object or uuid ends
         * in the catch in requestSuccess.
         */
        private void handle_FollowedYou(JSONObject notif, Intent intent) throws JSONException {
            JSONObject user = notif.getJSONObject("user");
            String userUuid = user.getString("uuid");

            fetchUser(userUuid, intent);
        }

        private void handle_FollowedYourPod(JSONObject notif, Intent intent) throws JSONException {
            JSONObject user = notif.getJSONObject("user");
            String userUuid = user.getString("uuid");

            fetchUser(userUuid, intent);
        }

        private void handle_PostedToYourFeed(JSONObject notif, Intent intent) throws JSONException {
            // Refreshes the logged-in user rather than anyone named in the packet.
            String userUuid = PassportUser.getLoggedInUserUuid();

            fetchUser(userUuid, intent);
        }

        private void handle_InvitedToPod(JSONObject notif, Intent intent) throws JSONException {
            // Reads the pod uuid and discards it. A missing pod or uuid throws to the catch in
            // requestSuccess, which completes the intent just as the next line does.
            notif.getJSONObject("pod").getString("uuid");
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }

        private void handle_PostedToYourPodsFeed(JSONObject notif, Intent intent) throws JSONException {
            notif.getJSONObject("pod").getString("uuid");
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }

        private void handle_CommentsOnYourPodContent(JSONObject notif, Intent intent) throws JSONException {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }


        /**
         * The same intent goes to UserListener, so the wake lock is held until the user refresh
         * reports back.
         */
        private void fetchUser(String userUuid, Intent intent) {
            UserStore.getInstance().refresh(userUuid, UserStore.getInstance().getGetter(userUuid), new UserListener(intent));
        }
    }

}
