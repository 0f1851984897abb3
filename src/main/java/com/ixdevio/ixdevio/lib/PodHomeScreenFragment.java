/*
 * Base class for home screen pages that share one scrolling banner with their host. When the host
 * is PodHomeScreenActivity, setupListView adds the banner and a tab spacer as list headers and
 * installs a PixelScrollDetector. Scroll deltas from the detector come back through onScroll and
 * go to the activity only from the page whose position matches the activity's current one, and
 * moveWithBanner shifts the list by the same amount from outside. onStart and onStop report to the
 * New Relic ApplicationStateMonitor.
 */
package com.ixdevio.ixdevio.lib;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;
import com.ixdevio.util.PixelScrollDetector;
import com.ixdevio.views.BanneredListView;

@Instrumented
public class PodHomeScreenFragment extends Fragment implements PixelScrollDetector.PixelScrollListener, TraceFieldInterface
{
    /**
     * Set through setPosition and compared with the activity's current position in translateView.
     */
    private int fragPosition;

    public void _nr_setTrace(Trace trace)
    {
    }

    public void comingOnScreen()
    {

    }

    public void setPosition(int position)
    {
        fragPosition = position;
    }

    private PixelScrollDetector pixelScrollDetector = null;
    private ListView list = null;

    protected View bottomPaddingInner = null;
    protected View bottomPadding = null;
    protected boolean footerSizeCalculated = false;

    protected void setupListView(ListView view)
    {
        if(getActivity() instanceof PodHomeScreenActivity)
        {
            list = view;

            ((BanneredListView)list).setBannerView(View.inflate(getActivity(), R.layout.list_header_scrolling_tech, null), null, false);

            View topPadding = View.inflate(getActivity(), R.layout.list_header_fake_tab, null);
            list.addHeaderView(topPadding, null, false);

            pixelScrollDetector = new PixelScrollDetector(this, getActivity());
            list.setOnScrollListener(pixelScrollDetector);
        }
    }

    protected void translateView(int verticalTranslation)
    {
        // Casts the host to PodHomeScreenActivity; this is reached through onScroll, whose
        // detector is installed only when the host is that activity.
        if(fragPosition == ((PodHomeScreenActivity)getActivity()).getCurrentFragPosition())
            ((PodHomeScreenActivity)getActivity()).rOnTranslateBanner(verticalTranslation);
    }

    public void moveWithBanner(int deltaY)
    {
        // Keeps the first visible item and moves it by deltaY, so a first child at top -40 with
        // deltaY 15 ends at -25, 15 pixels lower. At least one child must be on screen, since
        // getChildAt(0) is read directly.
        if(list != null)
        {
            int first = list.getFirstVisiblePosition();
            View c = list.getChildAt(0);
            int scrolly = c.getTop();
            list.setSelectionFromTop(first, scrolly+deltaY);
        }
    }

    @Override
    public void onScroll(AbsListView view, float deltaY)
    {
        translateView((int)deltaY);
    }

    public int getScrolledToPosition()
    {
        // Valid only after setupListView ran under PodHomeScreenActivity; otherwise the detector
        // is null.
        return (int)pixelScrollDetector.getScrolledToPosition();
    }

    public boolean atTopOfList()
    {
        // True only when position 0 is the first visible item and its top edge sits exactly at the
        // top of the list.
        return list != null &&
                list.getChildAt(0) != null &&
                list.getFirstVisiblePosition() == 0 &&
                list.getChildAt(0).getTop() == 0;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }

    interface RefreshListener
    {
        void fragmentRefreshed(Fragment fragment);
    }
}
