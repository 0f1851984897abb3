/*
 * Posts or updates the notification for one upload batch, showing progress, done or failed. The id
 * picks the notification, so repeated calls with the same id replace it in place.
 */
package com.ixdevio.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.R;

/**
 * The notification that shows how far an upload has come, one per batch.
 */
public class UploadNotification {
    private static final String CHANNEL_ID = "uploads";

    /**
     * @param percent 0 to 99 while sending, 100 when done, negative (-500) when it failed
     * @param id      the batch number
     */
    public static void createUploadNotification(String title, int percent, int id) {
        Context context = BaseApplication.getContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Channels exist from API 26 on; creating the channel again on each call is allowed, since
        // creating an existing channel with the same values changes nothing.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.upload_channel_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.notification_icon).setContentTitle(title);
        // Done and failed notifications are cleared when tapped; in progress the notification is
        // ongoing, so it cannot be swiped away.
        if (percent == 100) {
            builder.setContentText(context.getString(R.string.upload_done)).setAutoCancel(true);
        } else if (percent < 0) {
            builder.setContentText(context.getString(R.string.upload_failed)).setAutoCancel(true);
        } else {
            // Math.min keeps the bar short of full while sending, so a value of 120 shows as 99.
            builder.setContentText(context.getString(R.string.upload_progress, Math.min(percent, 99)))
                    .setProgress(100, Math.min(percent, 99), false)
                    .setOngoing(true);
        }
        manager.notify(id, builder.build());
    }
}
