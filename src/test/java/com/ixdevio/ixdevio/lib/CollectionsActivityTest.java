/*
 * Tests for the pods home screen, run against the fake server and helpers that AppHarness
 * provides. Each test logs a user in, seeds pods or follows on the server, opens
 * CollectionsActivity and waits for the rows it fetches. The tests then act on the screen and
 * check what it shows or which screen it starts next: a refresh after the server data changes,
 * taps on authors, pods and "See all", the one-time hint, banner and rate prompt, and creating a
 * pod. The helper seeAll finds a row by its title and taps that row's "See all" control.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeLauncherActivity;
import com.ixdevio.stuff_from_passport_lib.util.PersistedData;
import com.ixdevio.testing.AppHarness;
import com.ixdevio.views.IxdevioCollectionsView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The Pods home: rows of pods and categories from GET /collections.
 */
public class CollectionsActivityTest extends AppHarness {

    @Test
    public void showsBothRowTypesRefreshesAndOpensPodsAuthorsAndLists() throws Exception {
        String ada = logIn("ada");
        String bob = server.addUser("bob", "secret", "bob@example.com", "Bob");
        server.addPod(ada, "Garden", true);
        // Bob's pod is followed by Ada, so it is listed under Pods I Follow with Bob shown as its
        // author.
        server.followPod(ada, server.addPod(bob, "Bikes", true), true);

        CollectionsActivity home = show(CollectionsActivity.class, new Intent());
        // each row loads on its own request
        waitForText(home, "Bikes");
        waitForText(home, "Garden");
        waitForText(home, "Arts");
        assertTrue(visibleTexts(home).toString(), visibleTexts(home).containsAll(java.util.Arrays.asList(
                "My Pods", "Create Pod", "Garden", "0 followers", "Pods I Follow", "Bikes", "Bob", "Categories", "Arts", "Other")));

        // Kitchen is added after the first load, so it can only show up through the refresh. The
        // test calls onRefresh directly instead of using a pull gesture.
        server.addPod(ada, "Kitchen", true);
        ((IxdevioCollectionsView) home.findViewById(R.id.cv_root)).onRefresh();
        waitForText(home, "Kitchen");

        clickText(home, "Bob");
        // Tapping an author's name starts the profile screen with that user's id in the uuid
        // extra.
        assertEquals(bob, nextStarted(UserProfileActivity.class).getStringExtra("uuid"));
        seeAll(home, "Categories");
        nextStarted(CategoriesActivity.class);
        seeAll(home, "My Pods");
        // The My Pods grid does its own fetch, so it must list Kitchen, which exists only since
        // the refresh, along with its follower count.
        PodListActivityCollections grid = next(PodListActivityCollections.class);
        waitForText(grid, "Kitchen");
        assertTrue(visibleTexts(grid).contains("0 followers"));
        // A pod opens through NodeLauncherActivity, which then starts the pod's home screen
        // showing its title.
        clickText(home, "Bikes");
        next(NodeLauncherActivity.class);
        waitForText(next(PodHomeScreenActivity.class), "Bikes");
    }

    @Test
    public void aRefreshWithFewerRowsDropsTheStaleOnes() throws Exception {
        String ada = logIn("ada");
        String garden = server.addPod(ada, "Garden", true);
        CollectionsActivity home = show(CollectionsActivity.class, new Intent());
        waitForText(home, "Garden");
        // Garden also fills the row of its category, the last row
        assertEquals(4, ((ViewGroup) home.findViewById(R.id.rcs_collections)).getChildCount());

        Node.delete(garden);
        // The refresh must not start until the server has dropped the pod; otherwise it could
        // still return Garden and the row count would stay at 4.
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return server.getNodeJson(garden, ada) == null;
            }
        });
        final IxdevioCollectionsView rows = (IxdevioCollectionsView) home.findViewById(R.id.cv_root);
        rows.onRefresh();
        // With its only pod gone, the category row has nothing to show. The refresh must remove
        // that row and leave 3, rather than keep the stale one.
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return ((ViewGroup) rows.findViewById(R.id.rcs_collections)).getChildCount() == 3;
            }
        });
        assertFalse(visibleTexts(home).contains("Garden"));
    }

    @Test
    public void secondOpenShowsTheAddPodHintAndLaterTheRatePrompt() throws Exception {
        logIn("ada");
        // Opening and finishing the screen once makes the next open a repeat visit, which is the
        // case the test name ties to the add-pod hint.
        show(CollectionsActivity.class, new Intent()).finish();
        // The app_rater preferences are seeded with nine launches and a first launch six days
        // back, so the rating dialog comes up on this open. Its OK button then opens a
        // play.google.com link.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_rater", 0).edit()
                .putInt("launches", 9).putLong("first_launch", System.currentTimeMillis() - 6 * 24 * 3600 * 1000L).commit();

        CollectionsActivity home = show(CollectionsActivity.class, new Intent());
        waitForText(home, "Create and publish your\nfirst pod, then make\nmore any time.");
        assertTrue(PersistedData.makePersistedData().getHintHasSeenAddPod());

        waitForDialog("Rate This App");
        pressDialogOk();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString().contains("play.google.com"));
    }

    @Test
    public void theBannerShowsUntilClosed() throws Exception {
        logIn("ada");
        CollectionsActivity home = show(CollectionsActivity.class, new Intent());
        waitForText(home, "Pull down to refresh the pods.");
        clickText(home, "Close");
        assertFalse(visibleTexts(home).contains("Pull down to refresh the pods."));
        assertTrue(PersistedData.makePersistedData().getBannerDismissed());
        home = show(CollectionsActivity.class, new Intent());
        // Waiting for Categories makes sure the reopened screen has loaded. Without it, the
        // banner's absence would also hold on a screen that is still empty.
        waitForText(home, "Categories");
        assertFalse(visibleTexts(home).contains("Pull down to refresh the pods."));
    }

    @Test
    public void aPodCreatedHereJoinsMyPods() throws Exception {
        String ada = logIn("ada");
        server.addPod(ada, "Garden", true);
        CollectionsActivity home = show(CollectionsActivity.class, new Intent());
        waitForText(home, "Garden");
        clickText(home, "Create Pod");
        EditNodeActivity editor = next(EditNodeActivity.class);
        ((EditText) editor.findViewById(R.id.node_title)).setText("Birds");
        clickText(editor, "Done");

        final PodHomeScreenActivity pod = next(PodHomeScreenActivity.class);
        waitForText(pod, "Birds");
        // The home screen, still open underneath, must pick up the new pod without a manual
        // refresh.
        waitForText(home, "Birds");
    }

    /**
     * Taps "See all" of the row with this name.
     */
    static void seeAll(Activity screen, String rowName) {
        ViewGroup rows = (ViewGroup) screen.findViewById(R.id.rcs_collections);
        // Rows are matched by the text of their cv_name view. Only the first match is tapped, and
        // a missing row fails the test with an AssertionError.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (rowName.equals(((TextView) row.findViewById(R.id.cv_name)).getText().toString())) {
                row.findViewById(R.id.see_all_parent_view).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + rowName);
    }
}
