/*
 * Leaves the server, client and analytics settings to concrete subclasses while fixing the menu
 * and the stand-alone flag for them.
 */
package com.ixdevio.applications;

import com.ixdevio.activity.bases.IxdevioActivity;
import com.ixdevio.slidingmenu.MySlidingMenu;
import com.ixdevio.slidingmenu.IxdevioSlidingMenu;

/**
 * Non-stand-alone variant that uses the Ixdevio sliding menu.
 */
public abstract class IxdevioAppApplication extends BaseApplication {



	@Override
	public MySlidingMenu makeSlidingMenu(IxdevioActivity a) {
		return new IxdevioSlidingMenu(a);
	}

	@Override
	public boolean isStandAlone() {
		return false;
	}
}
