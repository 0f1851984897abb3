package com.ixdevio.slidingmenu;

import com.ixdevio.activity.bases.IxdevioActivity;

/**
 * The sliding menu of the app: feed, pods, own profile, search and settings.
 */
public class IxdevioSlidingMenu extends MySlidingMenu {

    public IxdevioSlidingMenu(IxdevioActivity screen) {
        super(screen);
    }
}
