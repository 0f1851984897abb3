/*
 * Stand-in for the push service's client library (not served by any registry): a push arrives as
 * a broadcast with the text in the extra "alert"; this posts it as a notification built by the
 * builder PushManager holds.
 */
package com.urbanairship.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class GCMPushReceiver extends BroadcastReceiver {
    private static int notificationId = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        Map<String, String> extras = new HashMap<String, String>();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value != null) {
                    extras.put(key, value.toString());
                }
            }
        }
        Notification notification = PushManager.shared().getNotificationBuilder()
                .buildNotification(intent.getStringExtra("alert"), extras);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(BasicPushNotificationBuilder.CHANNEL_ID,
                    "Push", NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(notificationId++, notification);
    }
}
