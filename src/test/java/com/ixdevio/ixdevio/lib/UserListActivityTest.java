/*
 * Drives the follower and followed lists of a user against the stub server. It covers paging,
 * pull-to-refresh, opening a row's profile, a refresh that fails, and leaving before the person
 * has loaded. Each test seeds users and follow links on the server, then opens the list either
 * through a profile's buttons or straight from UserListActivity's launcher intent. It then waits
 * on the main looper for the replies.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.ixdevio.testing.AppHarness;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The people who follow someone, and the people someone follows.
 */
public class UserListActivityTest extends AppHarness {

    @Test
    public void followersComePageByPageRefreshAndOpenTheirProfiles() throws Exception {
        final String ada = logIn("ada");
        final String bob = server.addUser("bob", "secret", "bob@example.com", "Bob");
        for (int i = 1; i <= 12; i++) {
            // Each fan follows bob, so bob has twelve followers.
            server.followUser(server.addUser("fan" + i, "secret", "fan" + i + "@example.com", "Fan " + i), bob, true);
        }
        // Bob follows ada; this is the only entry of bob's followed list, checked at the end.
        server.followUser(bob, ada, true);
        final UserProfileActivity profile = show(UserProfileActivity.class, new Intent().putExtra("uuid", bob));
        waitFor(() -> visibleTexts(profile).contains("@bob"));

        profile.findViewById(R.id.followersBTN).performClick();
        final UserListActivity followers = next(UserListActivity.class);
        final ListView list = (ListView) followers.findViewById(R.id.nll_list);
        // pages of 10; the next one when the end of the list shows
        waitFor(() -> visibleTexts(followers).contains("Fan 1"));
        assertEquals(11, list.getCount());
        // Selecting row 9 brings the end of the first page into view, which is what makes the list
        // fetch the next page.
        list.setSelection(9);
        waitFor(() -> list.getCount() == 12);

        // Ada now follows bob, one follower more on the server; the refresh and a second scroll to
        // the end must bring the count one higher than before.
        server.followUser(ada, bob, true);
        pullToRefresh(followers.findViewById(R.id.nll_swiper));
        list.setSelection(9);
        waitFor(() -> list.getCount() == 13);

        list.setSelection(0);
        waitFor(() -> list.getFirstVisiblePosition() == 0);
        list.getChildAt(0).performClick();
        // Clicking a row only records the start of a profile screen; the recorded intent is read
        // and checked here.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), opened.getComponent().getClassName());

        profile.findViewById(R.id.peopleFollowedBTN).performClick();
        final UserListActivity followed = next(UserListActivity.class);
        // The display name comes from logIn, which names each user "Name of " plus the user name.
        waitFor(() -> visibleTexts(followed).contains("Name of ada"));
    }

    @Test
    public void aRefreshThatFailsStopsItsSpinner() throws Exception {
        final String ada = logIn("ada");
        final String bob = server.addUser("bob", "secret", "bob@example.com", "Bob");
        server.followUser(ada, bob, true);
        final UserListActivity followers = show(UserListActivity.class, UserListActivity.getLauncher(bob, false).getIntent());
        waitFor(() -> visibleTexts(followers).contains("Name of ada"));
        final SwipeRefreshLayout swiper = (SwipeRefreshLayout) followers.findViewById(R.id.nll_swiper);
        // With the server down the refresh request fails; the test passes only if the spinner
        // stops anyway.
        server.stop();
        pullToRefresh(swiper);
        waitFor(() -> !swiper.isRefreshing());
    }

    @Test
    public void backBeforeThePersonLoadedClosesTheList() throws Exception {
        logIn("ada");
        String bob = server.addUser("bob", "secret", "bob@example.com", "Bob");
        UserListActivity followers;
        // the server answers only after the user left
        synchronized (server) {
            followers = show(UserListActivity.class, UserListActivity.getLauncher(bob, false).getIntent());
            followers.onBackPressed();
        }
        // isFinishing is read as soon as the block ends, before any reply for bob could reach the
        // screen.
        assertTrue(followers.isFinishing());
    }
}
