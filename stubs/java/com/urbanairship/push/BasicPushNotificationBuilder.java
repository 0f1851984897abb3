/*
 * Stand-in for the push service's client library (not served by any registry): builds the
 * notification shown for a push, with the standard layout holding android.R.id.icon.
 */
package com.urbanairship.push;

import android.app.Notification;
import android.content.Context;

import com.ixdevio.stuff_from_passport_lib.api.PassportApplication;

import java.util.Map;

public class BasicPushNotificationBuilder {
    static final String CHANNEL_ID = "push";

    public Notification buildNotification(String alert, Map<String, String> extras) {
        Context context = PassportApplication.getContext();
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(alert)
                .setAutoCancel(true);
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            builder.setChannelId(CHANNEL_ID);
        }
        Notification notification = builder.build();
        notification.contentView = builder.createContentView();
        return notification;
    }
}
