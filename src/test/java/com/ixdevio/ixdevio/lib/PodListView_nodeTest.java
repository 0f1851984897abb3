/*
 * Tests the pod lists reached from a user's profile: the pods a user owns and the pods a user
 * follows. It covers paging, refresh, opening a pod, and the follow toggle with its confirm
 * dialog. It also checks that pods made or followed in the app merge with what the server sends,
 * so each appears once. openList opens the profile and presses one of its count buttons, row finds
 * a row among the list's visible children, and createPodFromThePodsHome goes through the Pods home
 * and the editor. UuidListList keys such as mine_tab, and pfbup_ followed by a uuid, hold the
 * loaded lists the tests compare.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.ixdevio.model.UuidListList;
import com.ixdevio.model.node.NodeLauncherActivity;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.testing.AppHarness;
import com.ixdevio.util.FollowUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;

/**
 * A user's pods and the pods a user follows, from the profile.
 */
public class PodListView_nodeTest extends AppHarness {

    @Test
    public void aUsersPodsPageAndTheFollowedPodsRefresh() throws Exception {
        String ada = logIn("ada");
        String bob = server.addUser("bob", "secret", "bob@example.com", "Bob");
        // Twelve pods, loaded as the list is scrolled.
        for (int i = 0; i < 12; i++) {
            server.addPod(bob, "Pod " + i, true);
        }
        final PodListView_node pods = openList(bob, R.id.podsBTN);
        final ListView list = (ListView) pods.findViewById(R.id.nll_list);
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                // the last pod, as the pending row below it cannot be selected
                list.setSelection(list.getCount() - 2);
                // Twelve data rows once every page is in.
                return list.getAdapter().getCount() == 12;
            }
        });
        // Scrolls back to the top so the Pod 11 row is among the visible children that row
        // searches.
        list.setSelection(0);
        waitForText(pods, "Pod 11");
        row(pods, "Pod 11").performClick();
        assertEquals("Pod 11", new JSONObject(server.getNodeJson(
                nextStarted(NodeLauncherActivity.class).getStringArrayExtra("com.ixdevio.arrayExtra")[0], ada)).getString("title"));

        PodListView_node followed = openList(ada, R.id.podsFollowedBTN);
        // None is shown while the user follows no pod.
        waitForText(followed, "None");
        server.followPod(ada, server.addPod(bob, "Bikes", true), true);
        // A refresh picks up a follow made on the server.
        followed.onRefresh();
        waitForText(followed, "Bikes");
    }

    @Test
    public void podsFollowedInTheAppShowOnceEach() throws Exception {
        final String ada = logIn("ada");
        String bob = server.addUser("bob", "secret", "bob@example.com", "Bob");
        // Waits until the followed list has loaded, so the follows below happen after it.
        waitFor(() -> UuidListList.getInstance().getList("pfbup_" + ada) != null);
        for (int i = 1; i <= 12; i++) {
            String ride = server.addPod(bob, "Ride " + i, true);
            // Each pod is added to NodeStore from the server's JSON and followed through
            // FollowUtils, as a tap on follow would do.
            FollowUtils.followPod(NodeStore.getInstance().getWithToken(NodeStore.getInstance().addNode(new JSONObject(server.getNodeJson(ride, ada)))), true);
        }
        // The server has recorded all twelve follows.
        waitFor(() -> server.getUserJson(ada, ada).contains("\"followed_layout_count\":12"));
        PodListView_node followed = openList(ada, R.id.podsFollowedBTN);
        final ListView list = (ListView) followed.findViewById(R.id.nll_list);
        // Exactly twelve rows: a pod that is both followed locally and returned by the server is
        // not shown twice.
        waitFor(() -> {
            list.setSelection(list.getCount() - 2);
            return list.getAdapter().getCount() == 12;
        });
    }

    @Test
    public void myPodsShowOnceEachWhenOneWasMadeInTheAppBeforeTheListLoaded() throws Exception {
        String ada = logIn("ada");
        String old = server.addPod(ada, "Old", true);
        // Birds is made in the app before the list has ever loaded.
        String birds = createPodFromThePodsHome("Birds");
        waitFor(() -> server.getNodeJson(birds, ada) != null);
        // made after Birds elsewhere, e.g. on the web
        String kites = server.addPod(ada, "Kites", true);

        final ListView list = (ListView) openList(ada, R.id.podsBTN).findViewById(R.id.nll_list);
        // Waits until the mine_tab list exists and the adapter shows all of its rows.
        waitFor(() -> UuidListList.getInstance().getList("mine_tab") != null
                && list.getAdapter().getCount() == UuidListList.getInstance().getList("mine_tab").size());
        // The stored list must equal the three scids in sorted order with no repeats, which is the
        // order a TreeSet gives.
        assertEquals(new ArrayList<String>(new TreeSet<String>(Arrays.asList(old, birds, kites))),
                UuidListList.getInstance().getList("mine_tab"));
    }

    @Test
    public void aPodMadeInTheAppJoinsMyPodsListedBefore() throws Exception {
        String ada = logIn("ada");
        server.addPod(ada, "Old", true);
        // The list is loaded before the new pod is made.
        waitForText(openList(ada, R.id.podsBTN), "Old");
        String birds = createPodFromThePodsHome("Birds");
        // The new pod joins the list that was already loaded.
        waitFor(() -> UuidListList.getInstance().getList("mine_tab").contains(birds));
    }

    @Test
    public void followsAtOnceUnfollowsOnlyAfterAskingAndCountsFollow() throws Exception {
        final String ada = logIn("ada");
        String bob = server.addUser("bob", "secret", "bob@example.com", "Bob");
        final String bikes = server.addPod(bob, "Bikes", true);
        PodListView_node pods = openList(bob, R.id.podsBTN);
        waitForText(pods, "0 followers");
        ToggleButton follow = (ToggleButton) row(pods, "Bikes").findViewById(R.id.pl_follow);

        // Following takes effect at once in the row and locally; the server count catches up
        // later.
        follow.performClick();
        assertTrue(visibleTexts(pods).contains("1 follower"));
        assertTrue(FollowUtils.amFollowingPod(bikes));
        waitFor(new Condition() {
            @Override
            public boolean holds() throws Exception {
                return new JSONObject(server.getNodeJson(bikes, ada)).getInt("follower_count") == 1;
            }
        });

        follow.performClick();
        // Unfollowing asks first; the negative answer leaves the toggle on and the pod followed.
        answerUnfollow(pods, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(follow.isChecked());
        assertTrue(FollowUtils.amFollowingPod(bikes));

        follow.performClick();
        // The positive answer unfollows, and the row count drops back.
        answerUnfollow(pods, AlertDialog.BUTTON_POSITIVE);
        assertFalse(follow.isChecked());
        assertTrue(visibleTexts(pods).contains("0 followers"));
        waitFor(new Condition() {
            @Override
            public boolean holds() throws Exception {
                return new JSONObject(server.getNodeJson(bikes, ada)).getInt("follower_count") == 0;
            }
        });
    }

    /** Makes a pod through the Pods home's Create Pod; returns its scid. */
    private static String createPodFromThePodsHome(String title) throws Exception {
        // Runs the user-facing path: Pods home, Create Pod, a title in the editor, Done, then the
        // new pod's home.
        CollectionsActivity home = show(CollectionsActivity.class, new Intent());
        waitForText(home, "Create Pod");
        clickText(home, "Create Pod");
        EditNodeActivity editor = next(EditNodeActivity.class);
        ((EditText) editor.findViewById(R.id.node_title)).setText(title);
        clickText(editor, "Done");
        // The pod's home carries the new scid in scid_extra.
        return next(PodHomeScreenActivity.class).getIntent().getStringExtra("scid_extra");
    }

    /**
     * The profile of the user, then the list behind one of its count buttons.
     */
    private static PodListView_node openList(String uuid, final int button) throws Exception {
        final UserProfileActivity profile = show(UserProfileActivity.class, new Intent().putExtra("uuid", uuid));
        // Waits until the button is in the profile's layout before clicking it.
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return profile.findViewById(button) != null;
            }
        });
        profile.findViewById(button).performClick();
        return next(PodListView_node.class);
    }

    private static View row(PodListView_node pods, String title) {
        ListView list = (ListView) pods.findViewById(R.id.nll_list);
        // Only visible children are searched, so the row must be on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (visibleTexts(list.getChildAt(i)).contains(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static void answerUnfollow(PodListView_node pods, int button) {
        // Idling the main looper lets the dialog fragment be added before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment ask = (DialogFragment) pods.getFragmentManager().findFragmentByTag("UnfollowDialogFragment");
        ((AlertDialog) ask.getDialog()).getButton(button).performClick();
        // Idling again lets the button's effects settle before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
