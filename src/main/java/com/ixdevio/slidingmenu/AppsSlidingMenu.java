package com.ixdevio.slidingmenu;

import com.ixdevio.activity.bases.IxdevioActivity;

/**
 * The sliding menu of the stand-alone variant (AppsApplication): the same screens.
 */
public class AppsSlidingMenu extends IxdevioSlidingMenu {

    public AppsSlidingMenu(IxdevioActivity screen) {
        super(screen);
    }
}
