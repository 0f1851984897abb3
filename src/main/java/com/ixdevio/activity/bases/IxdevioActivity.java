package com.ixdevio.activity.bases;

import android.app.Activity;

import com.ixdevio.slidingmenu.MySlidingMenu;
import com.ixdevio.views.HeaderBarView;

/**
 * What every screen of the app offers, whichever Android base it stands on.
 */
public interface IxdevioActivity {

    /**
     * Shows a message over the screen's content, e.g. that a list is empty; 0 hides it.
     */
    void setEmptyView(int stringRes);

    Activity getActivity();

    HeaderBarView getHeaderBar();

    /**
     * Null when the screen has no sliding menu.
     */
    MySlidingMenu getSlidingMenu();

    /**
     * The user leaves the screen; by default it closes.
     */
    void handleUserExit();
}
