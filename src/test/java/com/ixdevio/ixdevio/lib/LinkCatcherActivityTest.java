/*
 * Checks how item links reach the app. The manifest routes browsable item URLs to the link
 * catcher. A logged-out user goes through login before the item opens. A link path without an item
 * starts nothing.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ixdevio.model.node.NodeLauncherActivity;
import com.ixdevio.testing.AppHarness;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class LinkCatcherActivityTest extends AppHarness {

    /**
     * Builds a view intent on the stub server's base URL, so only the path varies between cases.
     */
    private Intent link(String path) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(server.getBaseUrl() + path));
    }

    @Test
    public void aLinkOpensItsItemAfterLogin() throws Exception {
        String bob = server.addUser("bob", "secret", "bob@example.com", "Bob");
        String item = server.addNode(server.addPod(bob, "Bob's pod", true), bob, "LINK", "A link", "http://example.com/");
        LinkCatcherActivity catcher = show(LinkCatcherActivity.class, link("/n/" + item));
        // The catcher asks for login with a result request; that request is kept so its result can
        // be handed back below.
        ShadowActivity.IntentForResult login = shadowOf(catcher).getNextStartedActivityForResult();
        assertEquals(LoginMethodActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The user is logged in before the result arrives, as a completed login would leave
        // things.
        logIn("ada");
        shadowOf(catcher).receiveResult(login.intent, Activity.RESULT_OK, null);
        // An OK result resumes the pending link: the item is launched, which then opens its
        // full-screen pager.
        next(NodeLauncherActivity.class);
        nextStarted(FullScreenNodeViewPagerActivity.class);
    }

    @Test
    public void theManifestSendsItemLinksHereAndALinkWithoutAnItemOpensNothing() throws Exception {
        // A fixed host and port, independent of the stub server, tests the manifest's intent
        // filter on its own.
        Intent item = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8080/n/abc"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(LinkCatcherActivity.class.getName(),
                app.getPackageManager().resolveActivity(item, 0).activityInfo.name);

        logIn("ada");
        LinkCatcherActivity catcher = show(LinkCatcherActivity.class, link("/n"));
        // For a link path without an item id, nothing is started and the catcher stays open.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(catcher.isFinishing());
    }
}
