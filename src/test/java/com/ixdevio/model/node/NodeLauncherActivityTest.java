/*
 * Tests NodeLauncherActivity, which is started with one or more item ids and a starting index,
 * loads the item and then starts the screen for its type. Tests add a pod and items to the stub
 * server and start the launcher through its own launcher builder. nextStarted checks which
 * activity it started next. The load helper fills NodeStore directly, so a test controls what is
 * already stored before launching.
 */
package com.ixdevio.model.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ixdevio.ixdevio.lib.FolderNodeActivity;
import com.ixdevio.ixdevio.lib.FullScreenNodeViewPagerActivity;
import com.ixdevio.ixdevio.lib.PodHomeScreenActivity;
import com.ixdevio.ixdevio.lib.RssFeedNodeActivity;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.testing.AppHarness;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Opening an item: the launcher loads it, then opens the screen of its type.
 */
public class NodeLauncherActivityTest extends AppHarness {

    @Test
    public void opensEachTypeOnItsScreen() throws Exception {
        String me = logIn("ada");
        String pod = server.addPod(me, "Garden", true);
        // The last argument is a path for feeds and photos; a folder has none.
        String folder = server.addNode(pod, me, "FOLDER", "Seeds", null);
        String feed = server.addNode(pod, me, "FEED", "News", "/feeds/sample.xml");
        String photo = server.addNode(pod, me, "PHOTO", "Rose", "/images/user_group.png");

        // Each open shows the launcher for one id; nextStarted waits until the recorded start is
        // the expected screen for that type.
        open(pod);
        nextStarted(PodHomeScreenActivity.class);
        open(folder);
        nextStarted(FolderNodeActivity.class);
        open(feed);
        nextStarted(RssFeedNodeActivity.class);
        open(photo);
        nextStarted(FullScreenNodeViewPagerActivity.class);
    }

    @Test
    public void saysWhenTheItemCantBeLoaded() throws Exception {
        logIn("ada");
        // An id the server does not know ends in an alert whose message is "Could not load item".
        open("nosuchitem");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Could not load item", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aFolderOpensStraightAwayOnlyOnceItsChildrenAreStored() throws Exception {
        String me = logIn("ada");
        String folder = server.addNode(server.addPod(me, "Garden", true), me, "FOLDER", "Seeds", null);
        // A plain Activity to launch from, standing for any screen of the app.
        Activity from = show(Activity.class, new Intent());
        // At depth 0 the folder is stored without its children, so the launch still goes through
        // the launcher screen.
        load(folder, 0);
        NodeLauncherActivity.getLauncher().addScid(folder).launch(from);
        nextStarted(NodeLauncherActivity.class);
        // At depth 1 the children are stored too, and the same launch starts FolderNodeActivity
        // directly.
        load(folder, 1);
        NodeLauncherActivity.getLauncher().addScid(folder).launch(from);
        nextStarted(FolderNodeActivity.class);
    }

    @Test
    public void opensTheChosenItemWhenRecreatedWhileItLoads() throws Exception {
        String me = logIn("ada");
        String pod = server.addPod(me, "Garden", true);
        String folder = server.addNode(pod, me, "FOLDER", "Seeds", null);
        String photo = server.addNode(pod, me, "PHOTO", "Rose", "/images/user_group.png");
        // the second of a folder's items tapped, the screen turned while it loads
        final ActivityController<NodeLauncherActivity> launcher = Robolectric.buildActivity(NodeLauncherActivity.class,
                NodeLauncherActivity.getLauncher().addScid(folder).addScid(photo).setStartingIndex(1).getIntent()).setup();
        launcher.recreate();
        waitFor(() -> launcher.get().isFinishing());
        List<String> started = new ArrayList<String>();
        // Drains every recorded start, since the launcher may have started more than one screen
        // around the recreation.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(next.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(FullScreenNodeViewPagerActivity.class.getName()));
        // Opening the folder would mean the recreated launcher lost the starting index and fell
        // back to the first id.
        assertFalse(started.toString(), started.contains(FolderNodeActivity.class.getName()));
    }

    /**
     * Refreshes the id in NodeStore with a getter of the given depth and waits until the listener
     * receives the node. A failed request is ignored, so it ends only in waitFor's ten-second
     * timeout.
     */
    private static void load(String scid, int depth) throws Exception {
        final Node[] loaded = new Node[1];
        Store.StoreListener<Node> listener = new Store.StoreListener<Node>() {
            public void requestSuccess(Node item) {
                loaded[0] = item;
            }

            public void requestFailed(int error) {
            }
        };
        NodeStore.getInstance().refresh(scid, NodeStore.getGetter(scid, depth), listener);
        waitFor(() -> loaded[0] != null);
    }

    /**
     * Shows the launcher for a single id, with the default starting index.
     */
    private NodeLauncherActivity open(String scid) {
        return show(NodeLauncherActivity.class, NodeLauncherActivity.getLauncher().addScid(scid).getIntent());
    }
}
