/*
 * Tests ActivitiesActivity, the signed-in user's feed, against the stub server. The feed's entries
 * are read from the list that ActivityItemListsStore keeps under the user's uuid, and the waits
 * below watch that list grow or change. Covered are paging at 7 items, an upload-complete
 * broadcast putting newer items on top, pull to refresh, a refresh that fails, the empty feed, and
 * what each kind of row opens, follows or deletes.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixdevio.adapters.ActivityAdapter;
import com.ixdevio.model.ActivityItemListsStore;
import com.ixdevio.model.node.News;
import com.ixdevio.model.node.NodeLauncherActivity;
import com.ixdevio.stuff_from_passport_lib.util.PersistedData;
import com.ixdevio.testing.AppHarness;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The logged-in user's activity feed.
 */
public class ActivitiesActivityTest extends AppHarness {

    @Test
    public void laterRunShowsTheFeedPageByPageWithNewerItemsOnTop() throws Exception {
        String ada = logIn("ada");
        for (int i = 1; i <= 9; i++) {
            server.addPod(ada, "Pod " + i, true);
        }
        // The run count is raised before HomeScreenActivity shows, so it is taken as a later run
        // and goes on to the feed that next() expects.
        PersistedData.makePersistedData().incrementRunCount().commit();
        show(HomeScreenActivity.class, new Intent());
        final ActivitiesActivity feed = next(ActivitiesActivity.class);
        // A reference to the live store list, so the waits below see it grow in place.
        final List<News> news = ActivityItemListsStore.getInstance().getActivityListAtKey(ada);
        final ListView list = (ListView) feed.findViewById(R.id.feed_list);
        // pages of 7: the next one when the end of the list shows, older than the last item
        waitFor(() -> visibleTexts(feed).contains("Pod 9"));
        // Nine pods, but the first page holds only 7 items.
        assertEquals(7, news.size());
        // Selecting row 6, the last of the 7, brings the list's end into view and fetches the 2
        // older items: 7 + 2 = 9.
        list.setSelection(6);
        waitFor(() -> news.size() == 9);

        // an upload ends: the newer items go on top
        server.addPod(ada, "Pod 10", true);
        // On the "upload-complete-event" broadcast the feed fetches what is newer than its top
        // item, so 9 + 1 = 10 with Pod 10 first.
        LocalBroadcastManager.getInstance(feed).sendBroadcast(new Intent("upload-complete-event"));
        waitFor(() -> news.size() == 10);
        assertEquals("Pod 10", news.get(0).getNodeScidItem().getTitle());

        // pull to refresh: the newest 10 again
        server.addPod(ada, "Pod 11", true);
        // A refresh reloads the newest page: of 11 pods it keeps 10, topped by Pod 11.
        pullToRefresh(feed.findViewById(R.id.nll_swiper));
        waitFor(() -> "Pod 11".equals(news.get(0).getNodeScidItem().getTitle()));
        assertEquals(10, news.size());
    }

    @Test
    public void aRefreshThatFailsStopsItsSpinner() throws Exception {
        String ada = logIn("ada");
        server.addPod(ada, "Pod 1", true);
        final ActivitiesActivity feed = show(ActivitiesActivity.class, feedOf(ada));
        waitFor(() -> visibleTexts(feed).contains("Pod 1"));
        final SwipeRefreshLayout swiper = (SwipeRefreshLayout) feed.findViewById(R.id.nll_swiper);
        // the pull shows the spinner while the server cannot be reached
        swiper.setRefreshing(true);
        server.stop();
        pullToRefresh(swiper);
        waitFor(() -> !swiper.isRefreshing());
        assertTrue(visibleTexts(feed).contains("Pod 1"));
    }

    /**
     * Takes the next activity the application was asked to start; each call consumes one. The
     * click checks below therefore read it right after each click.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The extras a feed screen reads: the Logged parsing mode and the uuid of the user whose feed
     * it is.
     */
    static Intent feedOf(String uuid) {
        return new Intent().putExtra("parse_type", ActivityAdapter.ParsingFor.Logged).putExtra("uuid", uuid);
    }

    @Test
    public void anEmptyFeedSaysSo() throws Exception {
        final ActivitiesActivity feed = show(ActivitiesActivity.class, feedOf(logIn("ada")));
        // A user with no pods and no follows gets the no_activity text and not a blank list.
        waitFor(() -> visibleTexts(feed).contains(feed.getString(R.string.no_activity)));
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void rowsOpenFollowShareAndDeleteWhatTheyName() throws Exception {
        String ada = logIn("ada");
        String bob = server.addUser("bob", "secret", "bob@example.com", "Bob");
        server.followUser(ada, bob, true);
        String bobsPod = server.addPod(bob, "Bob's pod", true);
        String photo = server.addNode(bobsPod, bob, "PHOTO", "Beach", "/images/user_group.png");
        String mine = server.addPod(ada, "Mine", true);
        final ActivitiesActivity feed = show(ActivitiesActivity.class, feedOf(ada));
        final ListView list = (ListView) feed.findViewById(R.id.feed_list);
        waitFor(() -> list.getChildCount() == 4);
        // newest first: Mine, Beach added to Bob's pod, Bob's pod, ada follows Bob; rows that add
        // items are a view type of their own
        assertEquals(list.getAdapter().getItemViewType(0), list.getAdapter().getItemViewType(2));
        assertNotEquals(list.getAdapter().getItemViewType(0), list.getAdapter().getItemViewType(1));

        ((ViewGroup) list.getChildAt(1).findViewById(R.id.ai_children)).getChildAt(0).performClick();
        assertEquals(FullScreenNodeViewPagerActivity.class.getName(), started().getComponent().getClassName());
        list.getChildAt(2).findViewById(R.id.ai_node).performClick();
        assertEquals(NodeLauncherActivity.class.getName(), started().getComponent().getClassName());
        // In the follow row the node opens bob's profile and the avatar opens ada's, the one who
        // followed.
        list.getChildAt(3).findViewById(R.id.ai_node).performClick();
        assertEquals(bob, started().getStringExtra("uuid"));
        list.getChildAt(3).findViewById(R.id.ai_avatar).performClick();
        assertEquals(ada, started().getStringExtra("uuid"));
        // Row 0 is ada's own pod, so comment, edit and share all work on it. Share goes through
        // the system chooser.
        list.getChildAt(0).findViewById(R.id.ai_comment_btn).performClick();
        assertEquals(CommentActivity.class.getName(), started().getComponent().getClassName());
        list.getChildAt(0).findViewById(R.id.ai_edit_btn).performClick();
        assertEquals(EditNodeActivity.class.getName(), started().getComponent().getClassName());
        list.getChildAt(0).findViewById(R.id.ai_share_btn).performClick();
        assertEquals(Intent.ACTION_CHOOSER, started().getAction());

        list.getChildAt(2).findViewById(R.id.ai_follow).performClick();
        // Following from bob's pod row must reach the server, seen as is_following for ada.
        waitFor(() -> server.getNodeJson(bobsPod, ada).contains("\"is_following\":true"));

        // Row 1 is bob's photo, so ada gets no delete button on it.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.ai_delete_btn).getVisibility());
        list.getChildAt(0).findViewById(R.id.ai_delete_btn).performClick();
        // Runs the main looper so the confirm dialog the delete click posts is shown.
        shadowOf(feed.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.getNodeJson(mine, ada) == null);
        // Only the confirmed pod is deleted; bob's photo in another pod stays.
        assertTrue(server.getNodeJson(photo, ada) != null);
    }
}
