/*
 * Checks where the push-notification launcher sends each path it receives: the harness starts it
 * with a path, then the test reads the next activity it started. Two paths come from notifications
 * the stub server lists for Ada after Bob posts in her pod and in a pod she follows. A third, of a
 * type with no route, must end in a dialog and a finishing launcher.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixdevio.testing.AppHarness;

import java.util.List;

import org.junit.Test;

public class PushNotifcationLauncherActivityTest extends AppHarness {

    private PushNotifcationLauncherActivity open(String path) {
        return show(PushNotifcationLauncherActivity.class, new Intent().putExtra("notif_url", path));
    }

    /**
     * An item, a pod or a type the app does not know.
     */
    @Test
    public void eachTypeOpensItsScreen() throws Exception {
        String ada = logIn("ada");
        String bob = server.addUser("bob", "secret", "bob@example.com", "Bob");
        String adasPod = server.addPod(ada, "Ada's pod", true);
        String bobsPod = server.addPod(bob, "Bob's pod", true);
        server.followPod(ada, bobsPod, true);
        server.addNode(adasPod, bob, "LINK", "Bob's link", "http://example.com/");
        server.addNode(bobsPod, bob, "LINK", "Another link", "http://example.com/2");
        // Tied to the server's listing order: index 0 must be the post in Ada's pod and index 1
        // the one in Bob's pod.
        List<String> paths = server.getNotificationPaths(ada);

        open(paths.get(0));
        nextStarted(FullScreenNodeViewPagerActivity.class);
        open(paths.get(1));
        assertEquals(bobsPod, nextStarted(PodHomeScreenActivity.class).getStringExtra("scid_extra"));

        PushNotifcationLauncherActivity screen = open(server.addNotification(ada, "SOMETHING_NEW", bob, null));
        waitForDialog("This notification type is not implemented");
        pressDialogOk();
        assertTrue(screen.isFinishing());
    }
}
