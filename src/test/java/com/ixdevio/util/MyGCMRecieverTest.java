/*
 * Drives the push receiver against the test server: a follow makes the server create a
 * notification path, and a RECEIVE broadcast with that path in "n" and the text in "alert" is
 * posted as a notification. The tests then check where tapping it leads, the packet fetch by
 * UAIntentService, that each notification keeps its own link, and that pushes about a pod release
 * their wake lock. Broadcasts are delivered only once the main looper runs, so both push helpers
 * idle it before returning.
 */
package com.ixdevio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import org.robolectric.shadows.ShadowPowerManager;

public class MyGCMRecieverTest extends AppHarness {
    /**
     * Holds bob's uuid and the path pushed to ada; pushToAda fills both in for the checks that
     * follow it.
     */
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

    private void push(String path, String alert) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("alert", alert);
        // A null path leaves out "n", which gives a push that points at nothing.
        app.sendBroadcast(path == null ? push : push.putExtra("n", path));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification shown(String alert) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification note : shadowOf(manager).getAllNotifications()) {
            // Matches on the content text; String.valueOf turns a missing text into "null" instead
            // of failing.
            if (alert.equals(String.valueOf(shadowOf(note).getContentText()))) return note;
        }
        return null;
    }

    @Test
    public void aPushIsShownAndTappingItOpensWhatItIsAbout() throws Exception {
        pushToAda();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification note = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Bob follows you", shadowOf(note).getContentText());

        // the app was closed meanwhile: the tap logs in again by the stored session
        PassportUser.setLoggedInUserUuid(null);
        // Replays the tap by showing the launcher with the intent saved in the notification's
        // PendingIntent, which must open bob's profile.
        show(PushNotifcationLauncherActivity.class, shadowOf(note.contentIntent).getSavedIntent());
        assertEquals(bob, nextStarted(UserProfileActivity.class).getStringExtra("uuid"));
    }

    @Test
    public void aPushFetchesItsPacketInTheBackground() throws Exception {
        pushToAda();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UAIntentService.class.getName(), service.getComponent().getClassName());
        // handleIntent runs the started intent through the service here; waitFor then polls until
        // both the packet for the path and bob's user are stored.
        Robolectric.buildIntentService(UAIntentService.class, service).handleIntent();
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return PushNotificationPacketsStore.getInstance().getWithToken(path) != null
                        && UserStore.getInstance().getWithToken(bob) != null;
            }
        });
    }

    @Test
    public void aPushWithoutALinkDoesNotOpenTheEarlierPushs() throws Exception {
        pushToAda();
        push(null, "Welcome to the new version");
        assertNull(shown("Welcome to the new version").contentIntent);
    }

    @Test
    public void aPushAfterTheAppRestartedOpensWhatItIsAbout() throws Exception {
        // Resetting the static pendingCode to 0 before the first push, and again after it, gives
        // the second push the same starting value as the first, the way a restarted process would.
        java.lang.reflect.Field code = MyGCMReciever.class.getDeclaredField("pendingCode");
        code.setAccessible(true);
        code.setInt(null, 0);
        pushToAda();
        // the process restarts while bob's notification is still shown
        code.setInt(null, 0);
        String cy = server.addUser("cy", "secret", "cy@example.com", "Cy");
        server.followUser(cy, PassportUser.getLoggedInUserUuid(), true);
        String cyPath = server.getNotificationPaths(PassportUser.getLoggedInUserUuid()).get(1);
        push(cyPath, "Cy follows you");
        // Both notifications must still carry their own path in "notif_url", including the older
        // one about bob.
        assertEquals(cyPath, shadowOf(shown("Cy follows you").contentIntent).getSavedIntent().getStringExtra("notif_url"));
        assertEquals(path, shadowOf(shown("Bob follows you").contentIntent).getSavedIntent().getStringExtra("notif_url"));
    }

    @Test
    public void aPushAboutAPodReleasesItsWakeLock() throws Exception {
        String ada = logIn("ada");
        String bob = server.addUser("bob", "secret", "bob@example.com", "Bob");
        String pod = server.addPod(bob, "Garden", false);
        // Each pod notification type is created on the server, and its returned path is pushed
        // with the pod's name as the text.
        for (String type : new String[] {"INVITED_TO_POD", "POSTED_TO_YOUR_PODS_FEED"}) {
            push(server.addNotification(ada, type, bob, pod), "Garden");
            // held from the push on; handleIntent runs the main looper, where a quick reply may already release it
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
            Robolectric.buildIntentService(UAIntentService.class, shadowOf(app).getNextStartedService()).handleIntent();
            waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        }
    }
}
