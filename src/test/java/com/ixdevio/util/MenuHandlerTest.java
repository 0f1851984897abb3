/*
 * Clicks the home item on a profile screen and expects HomeScreenActivity started in a fresh task
 * with the profile finishing, then clicks the up item on a search screen and expects that screen
 * to finish.
 */
package com.ixdevio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixdevio.ixdevio.lib.HomeScreenActivity;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.ixdevio.lib.SearchResultsActivity_new;
import com.ixdevio.ixdevio.lib.UserProfileActivity;
import com.ixdevio.testing.AppHarness;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The options menu every screen has.
 */
public class MenuHandlerTest extends AppHarness {

    @Test
    public void homeRestartsAtTheLauncherAndUpCloses() throws Exception {
        logIn("ada");
        UserProfileActivity profile = show(UserProfileActivity.class, new Intent());
        shadowOf(profile).clickMenuItem(R.id.HomeScreen_id);
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
        // Masking the flags with both and comparing the result to both requires each flag to be
        // set while other flags may differ; together they clear the task, so home becomes its only
        // screen.
        int restart = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(restart, home.getFlags() & restart);
        assertTrue(profile.isFinishing());

        SearchResultsActivity_new search = show(SearchResultsActivity_new.class, new Intent());
        shadowOf(search).clickMenuItem(android.R.id.home);
        assertTrue(search.isFinishing());
    }
}
