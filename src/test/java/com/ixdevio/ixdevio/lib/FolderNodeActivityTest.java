/*
 * Robolectric tests of the folder screen in its list (view type 0) and grid (view type 1) layouts.
 * They cover showing children, coming back from other screens, an empty folder the user cannot add
 * to, and adds or uploads that finish after the user has moved on. Several tests hold the test
 * server's lock in a synchronized block, so the app's requests get no answer until the screen is
 * in the state under test. toolsWithSeeds builds a Tools folder holding a Seeds folder, shows
 * Tools, and stores Seeds' id in the seeds field for the caller.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixdevio.content_uploader.UploadService;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.testing.AppHarness;

import java.io.ByteArrayInputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Browsing a folder: its children as a list or a grid, the header, and coming back to it.
 */
public class FolderNodeActivityTest extends AppHarness {

    @Test
    public void listsTheChildrenAndOpensOneThenComesBack() throws Exception {
        String me = logIn("ada");
        String pod = server.addPod(me, "Garden", true);
        String folder = server.addNode(pod, me, "FOLDER", "Tools", null);
        server.addNode(folder, me, "PHOTO", "Rose", "/images/user_group.png");
        final FolderNodeActivity screen = show(FolderNodeActivity.class,
                FolderNodeActivity.getLauncher(folder).setTitle("Tools").getIntent());
        waitFor(() -> visibleTexts(screen).contains("Rose"));
        assertEquals("Tools", screen.getHeaderBar().getTitle());
        // The user owns the pod, so the header offers both Edit and Add.
        assertTrue(visibleTexts(screen).containsAll(java.util.Arrays.asList(screen.getString(R.string.edit), screen.getString(R.string.add))));

        clickText(screen, "Rose");
        // Tapping a child opens the full-screen pager. returnTo then brings the folder back, and
        // the child must show again.
        next(FullScreenNodeViewPagerActivity.class);
        returnTo(screen);
        waitFor(() -> visibleTexts(screen).contains("Rose"));
    }

    @Test
    public void theGridComesBackToo() throws Exception {
        String me = logIn("ada");
        String pod = server.addPod(me, "Garden", true);
        String folder = server.addNode(pod, me, "FOLDER", "Tools", null);
        server.addNode(folder, me, "LINK", "Seeds", "http://example.com/seeds");
        final FolderNodeActivity screen = show(FolderNodeActivity.class,
                FolderNodeActivity.getLauncher(folder).setViewType(1).getIntent());
        waitFor(() -> visibleTexts(screen).contains("Seeds"));
        // Returning twice checks that the grid reloads its children each time, not only on the
        // first return.
        returnTo(screen);
        returnTo(screen);
        waitFor(() -> visibleTexts(screen).contains("Seeds"));
    }

    @Test
    public void anEmptyFolderTheUserCannotAddToSaysSoUntilItHasChildren() throws Exception {
        logIn("ada");
        // The folder belongs to bob while ada is logged in, so ada cannot add to it.
        String bob = server.addUser("bob", "secret", "bob@example.com", "Bob");
        String folder = server.addNode(server.addPod(bob, "Garden", true), bob, "FOLDER", "Tools", null);
        final FolderNodeActivity screen = show(FolderNodeActivity.class, FolderNodeActivity.getLauncher(folder).setTitle("Tools").getIntent());
        waitForText(screen, "This folder is empty.");
        clickText(screen, "This folder is empty.");
        // Tapping the empty message does not open the "choose type" dialog, because this user may
        // not add here.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("choose type"));

        server.addNode(folder, bob, "LINK", "Rake", "http://example.com/rake");
        // The child was added on the server only, so it shows just after a pull to refresh.
        pullToRefresh(screen.findViewById(R.id.nll_swiper));
        waitForText(screen, "Rake");
        assertFalse(visibleTexts(screen).contains("This folder is empty."));
    }

    /** Tools holding the folder Seeds, as a list (0) or a grid (1), once it shows Seeds. */
    private FolderNodeActivity toolsWithSeeds(String me, int viewType) throws Exception {
        // Sets the seeds field as a side effect, and the caller then opens Seeds with it.
        String tools = server.addNode(server.addPod(me, "Garden", true), me, "FOLDER", "Tools", null);
        seeds = server.addNode(tools, me, "FOLDER", "Seeds", null);
        final FolderNodeActivity screen = show(FolderNodeActivity.class, FolderNodeActivity.getLauncher(tools).setViewType(viewType).getIntent());
        waitFor(() -> visibleTexts(screen).contains("Seeds"));
        return screen;
    }

    private String seeds;

    @Test
    public void aFolderAddedInASubfolderIsNotShownInItsParent() throws Exception {
        // Runs once in list form and once in grid form, each pass with a different user.
        for (int viewType = 0; viewType < 2; viewType++) {
            final String me = logIn(viewType == 0 ? "ada" : "ann");
            FolderNodeActivity tools = toolsWithSeeds(me, viewType);
            ActivityController<FolderNodeActivity> inSeeds = Robolectric.buildActivity(FolderNodeActivity.class,
                    FolderNodeActivity.getLauncher(seeds).setViewType(viewType).getIntent()).setup();
            waitForText(inSeeds.get(), "Add");
            // the server answers the new folder only after the user went back to Tools
            synchronized (server) {
                // Inside the lock, Seeds' screen is destroyed and Tools comes back before the
                // server answers the add, so the answer arrives while only Tools is showing.
                ChooseNodeTypeDialogSupportFragmentTest.addFrom(inSeeds.get(), ChooseNodeTypeDialogFragment.FOLDER_TYPE);
                inSeeds.pause().stop().destroy();
                returnTo(tools);
            }
            final String folder = seeds;
            waitFor(() -> server.getNodeJson(folder, me).contains("New folder"));
            // its placeholder is gone once the app has the answer
            waitFor(() -> !NodeStore.getInstance().getWithToken(folder).getChildren().toString().contains("_pending_"));
            // Advances the main looper's clock by 100 ms so any late update to Tools runs before
            // the check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertFalse(visibleTexts(tools).contains("New folder"));
        }
    }

    @Test
    public void aFailedUploadIntoASubfolderLeavesTheGridAsItIs() throws Exception {
        FolderNodeActivity tools = toolsWithSeeds(logIn("ada"), 1);
        ActivityController<FolderNodeActivity> inSeeds = Robolectric.buildActivity(FolderNodeActivity.class,
                FolderNodeActivity.getLauncher(seeds).setViewType(1).getIntent()).setup();
        waitForText(inSeeds.get(), "Add");
        // DEVICE_TYPE starts a file pick. The test answers it with a content URI that reads as
        // "hello", which queues an upload into Seeds.
        ChooseNodeTypeDialogSupportFragmentTest.addFrom(inSeeds.get(), ChooseNodeTypeDialogFragment.DEVICE_TYPE);
        ShadowActivity.IntentForResult pick = shadowOf(inSeeds.get()).getNextStartedActivityForResult();
        Uri picked = Uri.parse("content://com.example.files/notes.txt");
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("hello".getBytes("UTF-8")));
        shadowOf(inSeeds.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        inSeeds.pause().stop().destroy();
        returnTo(tools);

        // the network is gone when the upload runs
        PassportServer.setServerString("http://127.0.0.1:1");
        // The upload runs only after the address is broken, so it fails.
        runStartedService(UploadService.class);
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected, reading "Upload failed". The test then checks that
        // Tools' grid still shows Seeds.
        waitFor(() -> notices.getActiveNotifications().length == 1
                && "Upload failed".equals(shadowOf(notices.getActiveNotifications()[0].getNotification()).getContentText()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(visibleTexts(tools).contains("Seeds"));
    }

    @Test
    public void anUploadFinishingWhileAFolderLoadsLetsItShow() throws Exception {
        for (int viewType = 0; viewType < 2; viewType++) {
            String me = logIn(viewType == 0 ? "ada" : "ann");
            String tools = server.addNode(server.addPod(me, "Garden", true), me, "FOLDER", "Tools", null);
            server.addNode(tools, me, "LINK", "Seeds", "http://example.com/seeds");
            final FolderNodeActivity screen;
            // The folder's load is held by the server lock while the upload-finished broadcast is
            // sent and idled through. Once the lock is released, the folder's children must still
            // show.
            synchronized (server) {
                screen = show(FolderNodeActivity.class, FolderNodeActivity.getLauncher(tools).setViewType(viewType).getIntent());
                // an upload elsewhere is done before the folder has come
                LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(UploadService.BM_UPLOAD_FINISHED).putExtra("message", "upload complete"));
                shadowOf(Looper.getMainLooper()).idle();
            }
            waitFor(() -> visibleTexts(screen).contains("Seeds"));
        }
    }
}
