package com.ixdevio.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.ixdevio.ixdevio.lib.PushNotifcationLauncherActivity;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.stuff_from_passport_lib.api.PassportApplication;
import com.urbanairship.push.BasicPushNotificationBuilder;
import com.urbanairship.push.GCMPushReceiver;
import com.urbanairship.push.PushManager;

import java.util.Map;

/**
 * When a push carries an "n" extra, this installs a builder so that tapping the notification opens
 * PushNotifcationLauncherActivity with that url.
 */
public class MyGCMReciever extends GCMPushReceiver {

    /**
     * This is static so that each notification gets a new request code while the process lives. It
     * starts again at 0 when the process restarts, so the url goes into the action too.
     */
    private static int pendingCode = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        // things are the same if the url isn't set
        Bundle extras = intent.getExtras();
        if (extras == null) {
            super.onReceive(context, intent);
        } else {
            final String url = intent.getStringExtra("n");
            // The builder is set before super.onReceive so this push's notification is built with
            // it.
            if (url != null) {
                // The packet the push names is fetched ahead, while the wake lock holds.
                WakefulBroadcastReceiver.startWakefulService(context,
                        new Intent(context, UAIntentService.class).putExtra("n", url));
                BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder() {
                    public Notification buildNotification(String alert, Map<String, String> extras) {
                        Notification note = super.buildNotification(alert, extras);
                        note.icon = R.drawable.notification_icon;
                        note.contentView.setImageViewResource(android.R.id.icon, R.drawable.notification_icon);

                        Intent notificationIntent = new Intent(PassportApplication.getContext(),
                                PushNotifcationLauncherActivity.class);

                        notificationIntent.setAction("com.ixdevio.blah" + pendingCode + url); // unique action keeps each pending intent distinct, also from one made before a restart
                        notificationIntent.putExtra("notif_url", url);
                        // A distinct request code plus FLAG_ONE_SHOT means each pending intent
                        // keeps its own url and fires at most once.
                        note.contentIntent = PendingIntent.getActivity(PassportApplication.getContext(), pendingCode++, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
                        return note;
                    }
                };

                PushManager.shared().setNotificationBuilder(builder);
            } else {
                // a push without a url must not open an earlier push's url
                PushManager.shared().setNotificationBuilder(new BasicPushNotificationBuilder());
            }

            super.onReceive(context, intent);
        }


    }
}
