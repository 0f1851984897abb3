/*
 * Tests the search screen reached from the activity feed's menu. A query typed and submitted with
 * the keyboard search action fills a result list of pods and people, whose rows open the matching
 * screens. A further page of results loads when the last row is selected.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.ixdevio.model.node.NodeLauncherActivity;
import com.ixdevio.testing.AppHarness;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Searching pods and people.
 */
public class SearchResultsActivity_newTest extends AppHarness {

    /**
     * Submits the way the keyboard's search key does, through the field's editor action.
     */
    private static void search(SearchResultsActivity_new screen, String words) {
        EditText query = (EditText) screen.findViewById(R.id.search_query);
        query.setText(words);
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void theMenuLeadsToSearchWhichFindsPodsAndPeopleAndOpensThem() throws Exception {
        String ada = logIn("ada");
        String bob = server.addUser("bob", "secret", "bob@example.com", "Bob Smith");
        server.addPod(bob, "Bobsled", true);
        ActivitiesActivity feed = show(ActivitiesActivity.class, ActivitiesActivityTest.feedOf(ada));
        clickText(feed, "Menu");
        // Item 3 of the feed menu is taken to be search.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        final SearchResultsActivity_new screen = next(SearchResultsActivity_new.class);

        search(screen, "bob");
        final ListView list = (ListView) screen.findViewById(R.id.search_results);
        // Bob the user and his pod Bobsled both match "bob"; the pod is expected at row 0 and the
        // user at row 1.
        waitFor(() -> list.getChildCount() == 2);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(bob, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("uuid"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        // A pod row goes through the node launcher, which then starts the pod's home screen.
        next(NodeLauncherActivity.class);
        next(PodHomeScreenActivity.class);

        search(screen, "nothing like it");
        waitFor(() -> visibleTexts(screen).contains("No results."));
        assertEquals(0, list.getCount());
    }

    @Test
    public void moreResultsComeWhenTheListEndShows() throws Exception {
        logIn("ada");
        // Twelve matches against a page of ten: the first load shows 10, and selecting the last
        // row, index 9, fetches the remaining 2.
        for (int i = 1; i <= 12; i++) {
            server.addUser("fan" + i, "secret", "fan" + i + "@example.com", "Fan " + i);
        }
        final SearchResultsActivity_new screen = show(SearchResultsActivity_new.class, new Intent());
        search(screen, "fan");
        final ListView list = (ListView) screen.findViewById(R.id.search_results);
        waitFor(() -> list.getCount() == 10);
        list.setSelection(9);
        waitFor(() -> list.getCount() == 12);
    }
}
