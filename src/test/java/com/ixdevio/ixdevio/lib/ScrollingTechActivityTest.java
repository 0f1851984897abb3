/*
 * Checks that the scrolling screen moves its banner up as its pull-to-refresh list scrolls, by
 * reading the banner's top margin before and after.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixdevio.testing.AppHarness;

import org.junit.Test;

public class ScrollingTechActivityTest extends AppHarness {

    @Test
    public void theBannerScrollsAwayWithTheList() throws Exception {
        logIn("ada");
        ScrollingTechActivity screen = show(ScrollingTechActivity.class, new Intent());
        assertTrue(visibleTexts(screen).contains("January"));
        FrameLayout.LayoutParams banner = (FrameLayout.LayoutParams) screen.findViewById(R.id.ST_banner_layout).getLayoutParams();
        assertEquals(0, banner.topMargin);

        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.ST_list)).getRefreshableView();
        // Scrolls the inner list 30 pixels, then idles the main looper so that scroll callbacks
        // queued by the list run before the margin is read.
        list.scrollListBy(30);
        shadowOf(Looper.getMainLooper()).idle();

        banner = (FrameLayout.LayoutParams) screen.findViewById(R.id.ST_banner_layout).getLayoutParams();
        // Any negative margin passes; the exact offset per scrolled pixel is not pinned.
        assertTrue(banner.topMargin < 0);
    }
}
