/*
 * Configures the stand-alone variant: a fixed server address, which BaseApplication hands to
 * PassportServer at startup, the Apps sliding menu, and no login settings widget.
 */
package com.ixdevio.applications;

import com.ixdevio.activity.bases.IxdevioActivity;
import com.ixdevio.slidingmenu.AppsSlidingMenu;
import com.ixdevio.slidingmenu.MySlidingMenu;

public abstract class AppsApplication extends BaseApplication {



	@Override
	public String getServerString() {
		return "https://www.server.example";
	}

	@Override
	public MySlidingMenu makeSlidingMenu(IxdevioActivity a) {
		return new AppsSlidingMenu(a);
	}

	@Override
	public boolean hasLoginSettingsWidget() {
		return false;
	}

	@Override
	public boolean isStandAlone() {
		return true;
	}

}
