package com.ixdevio.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixdevio.ixdevio.lib.PushNotifcationLauncherActivity;
import com.ixdevio.ixdevio.lib.UserProfileActivity;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.testing.AppHarness;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MyGCMRecieverTest extends AppHarness {
    private String bob;
    private String path;

    /**
     * Bob follows ada, whose device gets the push the server made for it.
     */
    private void pushToAda() throws Exception {
        String ada = logIn("ada");
        bob = server.addUser("bob", "secret", "bob@example.com", "Bob");
        server.followUser(bob, ada, true);
        path = server.getNotificationPaths(ada).get(0);
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("n", path).putExtra("alert", "Bob follows you"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPushIsShownAndTappingItOpensWhatItIsAbout() throws Exception {
        pushToAda();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification note = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Bob follows you", shadowOf(note).getContentText());

        // the app was closed meanwhile: the tap logs in again by the stored session
        PassportUser.setLoggedInUserUuid(null);
        show(PushNotifcationLauncherActivity.class, shadowOf(note.contentIntent).getSavedIntent());
        assertEquals(bob, nextStarted(UserProfileActivity.class).getStringExtra("uuid"));
    }

    @Test
    public void aPushFetchesItsPacketInTheBackground() throws Exception {
        pushToAda();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UAIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(UAIntentService.class, service).handleIntent();
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return PushNotificationPacketsStore.getInstance().getWithToken(path) != null
                        && UserStore.getInstance().getWithToken(bob) != null;
            }
        });
    }
}
