/*
 * Tests the tutorial card pager, opened as a tour from the login chooser or as a first-run screen.
 * The tour shows six cards with dots and a skip control that disappears on the last card. The
 * first-run variant shows a sign-in layout whose successful login opens collections.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ixdevio.testing.AppHarness;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class TutorialCardsActivityTest extends AppHarness {

    @Test
    public void tourFromTheChooser() throws Exception {
        LoginMethodActivity chooser = show(LoginMethodActivity.class, new Intent());
        chooser.findViewById(R.id.login_method_tour).performClick();
        TutorialCardsActivity tour = next(TutorialCardsActivity.class);
        ViewPager pager = (ViewPager) tour.findViewById(R.id.imagepager);
        // Six cards, so the valid positions are 0 to 5.
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, tour.findViewById(R.id.dots).getVisibility());
        assertEquals(View.GONE, tour.findViewById(R.id.first_run_layout).getVisibility());
        assertEquals(View.VISIBLE, tour.findViewById(R.id.skip_tutorial).getVisibility());

        // Paging one card at a time up to the last, position 5, is what hides the skip control.
        for (int card = 1; card < 6; card++) {
            pager.setCurrentItem(card);
        }
        assertEquals(View.GONE, tour.findViewById(R.id.skip_tutorial).getVisibility());
        tour.findViewById(R.id.get_started).performClick();
        assertTrue(tour.isFinishing());
    }

    @Test
    public void firstRunSignInOpensCollections() throws Exception {
        TutorialCardsActivity tour = show(TutorialCardsActivity.class,
                TutorialCardsActivity.getLauncher().setIsFirstRun(true).getIntent());
        assertEquals(View.VISIBLE, tour.findViewById(R.id.first_run_layout).getVisibility());
        tour.findViewById(R.id.sign_in_btn).performClick();
        ShadowActivity.IntentForResult login = shadowOf(tour).getNextStartedActivityForResult();
        assertEquals(LoginMethodActivity.class.getName(), login.intent.getComponent().getClassName());

        // Ada is logged in before the chooser's OK result is handed back to the tour.
        logIn("ada");
        shadowOf(tour).receiveResult(login.intent, Activity.RESULT_OK, null);
        nextStarted(CollectionsActivity.class);
        assertTrue(tour.isFinishing());
    }

    @Test
    public void cardsSwipedFarAwayLeaveThePager() throws Exception {
        TutorialCardsActivity tour = show(TutorialCardsActivity.class, TutorialCardsActivity.getLauncher().getIntent());
        ViewPager pager = (ViewPager) tour.findViewById(R.id.imagepager);
        int cardsAtStart = pager.getChildCount();
        // Swiping to card 4 and back twice checks that cards far from the current one are removed
        // from the pager instead of piling up as child views.
        for (int round = 0; round < 2; round++) {
            pager.setCurrentItem(4);
            pager.setCurrentItem(0);
        }
        assertEquals(cardsAtStart, pager.getChildCount());
    }
}
