/*
 * Tests the paged grid of pods for an api base, here /pods/explore. Loading stops after a short
 * page, a refresh restarts it, and scrolling to the end loads further pages. An empty list shows a
 * message and a dismissible banner. A failed refresh stops its spinner and keeps what was shown.
 * Refreshes are triggered by calling the first fragment's onRefresh directly, and the loaded uuids
 * are read back from UuidListList under the api base key.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.GridView;

import com.ixdevio.model.UuidListList;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.PersistedData;
import com.ixdevio.testing.AppHarness;

import java.util.HashSet;

import org.junit.Test;

/**
 * "See all": the paged grid of the pods at an api base.
 */
public class PodListActivityCollectionsTest extends AppHarness {

    @Test
    public void gridStopsOnAShortPageRefreshesAndPagesOnScroll() throws Exception {
        logIn("ada");
        String bob = server.addUser("bob", "secret", "bob@example.com", "Bob");
        for (int i = 0; i < 3; i++) {
            server.addPod(bob, "Pod " + i, true);
        }
        PodListActivityCollections screen = open("/pods/explore");
        final GridView grid = (GridView) screen.findViewById(R.id.gridview);
        waitForText(screen, "Pod 2");
        // Three pods come back as one short page, so no further page is asked for.
        assertEquals(3, grid.getAdapter().getCount());

        for (int i = 3; i < 23; i++) {
            server.addPod(bob, "Pod " + i, true);
        }
        // Calling onRefresh directly stands in for a swipe.
        fragment(screen).onRefresh();
        // a full first page: paging goes on as the grid is scrolled, until a short page
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                // Selecting the last cell on each poll makes the grid ask for the next page.
                grid.setSelection(grid.getCount() - 1);
                return grid.getAdapter().getCount() == 23;
            }
        });
        // Twenty-three distinct uuids in the stored list show the refresh did not keep the first
        // three twice.
        assertEquals(23, new HashSet<String>(UuidListList.getInstance().getList("/pods/explore")).size());
    }

    @Test
    public void emptyListSaysSoUntilARefreshBringsPodsAndTheBannerGoes() throws Exception {
        logIn("ada");
        PodListActivityCollections screen = open("/pods/explore");
        waitForText(screen, "There are no featured pods.");
        // Close dismisses the banner, and the dismissal is saved in PersistedData.
        clickText(screen, "Close");
        assertFalse(visibleTexts(screen).contains("Close"));
        assertTrue(PersistedData.makePersistedData().getBannerDismissed());

        server.addPod(server.addUser("bob", "secret", "bob@example.com", "Bob"), "Bikes", true);
        fragment(screen).onRefresh();
        waitForText(screen, "Bikes");
        assertFalse(visibleTexts(screen).contains("There are no featured pods."));
        // A newly opened screen reads the saved dismissal and shows no banner.
        assertFalse(visibleTexts(open("/pods/explore")).contains("Close"));
    }

    @Test
    public void aRefreshWithNoNetworkStopsItsSpinnerAndALaterOneBringsThePods() throws Exception {
        logIn("ada");
        String bob = server.addUser("bob", "secret", "bob@example.com", "Bob");
        server.addPod(bob, "Bikes", true);
        PodListActivityCollections screen = open("/pods/explore");
        waitForText(screen, "Bikes");
        final SwipeRefreshLayout swiper = (SwipeRefreshLayout) screen.findViewById(R.id.plc_swiper);

        // Points at a port with no listener, so the refresh fails.
        PassportServer.setServerString("http://127.0.0.1:1");
        // A direct onRefresh does not turn the spinner on the way a swipe would, so it is switched
        // on here in order to watch it stop.
        swiper.setRefreshing(true);
        fragment(screen).onRefresh();
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return !swiper.isRefreshing();
            }
        });
        // The failed refresh keeps the pods already shown.
        assertTrue(visibleTexts(screen).contains("Bikes"));

        // Restoring the stub server's address lets the next refresh succeed.
        PassportServer.setServerString(server.getBaseUrl());
        server.addPod(bob, "Boats", true);
        fragment(screen).onRefresh();
        waitForText(screen, "Boats");
    }

    private static PodListActivityCollections open(String apiBase) {
        return show(PodListActivityCollections.class, PodListActivityCollections.getLauncher(apiBase).setTitle("Explore").getIntent());
    }

    private static PodListActivityCollections.FirstFragment fragment(FragmentActivity screen) {
        // The list fragment sits in fragment_container.
        return (PodListActivityCollections.FirstFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
