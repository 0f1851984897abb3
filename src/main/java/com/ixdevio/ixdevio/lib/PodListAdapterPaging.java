package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.ixdevio.getters.PodListGetter;

import java.lang.ref.WeakReference;

/**
 * Provides the EndlessAdapter for use with a GridView on a Ixdevio pod portal activity. Keeps track
 * of the pod page size, and pages in more pods through a PodListGetter.
 */
class PodListAdapterPaging extends EndlessAdapter implements PodListGetter.PodListGetterListener {
    private PodListGetter getter;
    private final String baseApiUrl;
    private final String storageListKey;

    private Activity  activity   = null;
    private EmptyListHandler emptyListHandler = null;
    private String userUuid = null;

    //negative until computed from the grid size
    private int podsPerRequest = -1;//pods per request for this adapter/portal

    /**
     * Held through a weak reference so the listener is not kept alive by the adapter.
     * May be null.
     */
    WeakReference<RefreshListener> refresher = null;

    /**
     * Acts just like superclass constructor, with two additional arguments used to
     * create the PodListGetter that loads the pages.
     * @param wrapped the adapter being wrapped
     * @param baseApiUrl the api url the pods are requested from
     * @param storageListKey the key of the list in the storage system
     */
    public PodListAdapterPaging(BaseAdapter wrapped, String baseApiUrl, String storageListKey) {
        super(wrapped);
        this.baseApiUrl = baseApiUrl;
        this.storageListKey = storageListKey;
        this.getter = new PodListGetter(storageListKey, baseApiUrl);
        this.getter.setListener(this);
        // cacheInBackground runs on the calling thread; pages arrive through the getter's listener
        // callbacks, not through appendCachedData, which stays empty.
        this.setRunInBackground(false);

    }

    public PodListAdapterPaging setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public PodListAdapterPaging setUserUuid(String uuid) {
        this.userUuid = uuid;
        this.getter.setUserUuid(this.userUuid);
        return this;
    }

    public PodListAdapterPaging setEmptyListHandler(EmptyListHandler emptyListHandler) {
        this.emptyListHandler = emptyListHandler;
        return this;
    }

    /**
     * Number of pods to request per page, computed once from the grid size;
     * 10 when no grid is available.
     */
    private int getPodsPerRequest() {
        // The value is cached only once it is positive; the fallback of 10 is not cached, so a
        // later call retries once the grid exists.
        if (0 < podsPerRequest)//instead use last value
            return podsPerRequest;
        GridView view = null;
        if (activity != null)
            view = (GridView)activity.findViewById(R.id.gridview);

        if (view != null) {
            int numCols = view.getNumColumns();

            Display display = activity.getWindowManager().getDefaultDisplay();
            Point outSize = new Point();
            display.getSize(outSize);

            int rowHeight =(int)activity.getResources().getDimension(R.dimen.pod_grid_item_hieght);
            // Integer division, so only whole rows that fit the display height are counted.
            int rows = outSize.y / rowHeight;


            // Worked example: 3 columns, a 1920 px tall display and 480 px rows give 4 rows, so 3
            // * 2 * 4 = 24 pods per request.
            podsPerRequest = numCols * 2 * rows;//show at least two screen at a time
            return podsPerRequest;
        }
        //else
        return 10;
    }

    /**
     * Method to retrieve the count from the EndlessAdapter, notifying the empty list handler
     * when there are no items
     * @return the count of items
     */
    @Override
    public int getCount() {
        int value = super.getCount();
        // getCount can be called many times, so the empty handler may fire repeatedly while the
        // list is empty.
        if (0 == value) {
            if (emptyListHandler != null) {
                emptyListHandler.listIsEmpty();
            }

        }
        return value;
    }

    /**
     * Requests the next page of pods from the getter
     * @return always true
     */
    @Override
    protected boolean cacheInBackground() throws Exception {
        getter.setPodsPerPage(getPodsPerRequest());
        getter.getPage(false);
        // Always true, so appending continues; stopping is decided in pageDownloadSuccess when a
        // page comes back short.
        return true;
    }

    @Override
    protected void appendCachedData() {

    }
    /**
     * Uses a ProgressBar as the pending view at the end of the list
     */

    @Override
    protected View getPendingView(ViewGroup parent) {

        // Uses the activity as context, so setActivity must be called before the list shows the
        // pending row.
        return new ProgressBar(activity);
    }

    /**
     * Must be called to reset the pods to the beginning
     * From the first page of results
     * @param refresher an interface RefreshListener
     */
    public void reset(RefreshListener refresher) {
        // A null refresher clears the previous one, so no refresh-done callback is made for this
        // reset.
        if (refresher == null) {
            this.refresher = null;
        } else {
            this.refresher = new WeakReference<>(refresher);
        }

        getter.setPodsPerPage(getPodsPerRequest());
        // Passing true asks the getter for the first page; the result comes through
        // pageResetDownloadSuccess.
        getter.getPage(true);
    }

    @Override
    public void pageDownloadSuccess(boolean wasFullPage) {
        // A short page means there is nothing more to load, so the pending row stops being
        // appended.
        if (!wasFullPage) {
            this.stopAppending();
        }
        onDataReady(); // this calls notifyDataSetChanged() at minimum
    }

    @Override
    public void pageResetDownloadSuccess(boolean wasFullPage) {
        refreshDone();
        // After a reset, appending is restarted only if the first page was full.
        if (wasFullPage) {
            this.restartAppending();
        }
        //Set the PodList adapter to refresh the top view
        this.notifyDataSetChanged();
    }

    /**
     * A page or a reset failed: the refresh spinner stops and the pending row goes; appending stays
     * off until a reset brings a full first page.
     */
    @Override
    public void pageDownloadError() {
        refreshDone();
        this.stopAppending();
        onDataReady();
    }

    private void refreshDone() {
        // The refresher is weakly held and may be gone, so get() is checked before use.
        if (refresher != null && refresher.get() != null) {
            refresher.get().onRefreshDone();
        }
    }


    /**
     * Interface notified when a reset has finished, for the pull to refresh view.
     */
    public interface RefreshListener {
        public void onRefreshDone();
    }

    /**
     * interface that is notified when the list is empty
     */
    public interface EmptyListHandler {
        public void listIsEmpty();
    }

}
