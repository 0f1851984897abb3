package com.ixdevio.slidingmenu;

import com.ixdevio.activity.bases.IxdevioActivity;

/**
 * The sliding menu of the stand-alone variant (AppsApplication).
 */
public class AppsSlidingMenu extends MySlidingMenu {

    public AppsSlidingMenu(IxdevioActivity screen) {
        super(screen);
    }
}
