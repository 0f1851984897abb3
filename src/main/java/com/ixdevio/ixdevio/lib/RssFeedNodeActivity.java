/*
 * Shows the articles of the RSS feed that belongs to a node identified by an scid.
 * ActivityLauncher builds the intent with the scid and title extras, and onCreate shows a
 * full-screen progress layout. onStart asks NodeStore for the node; on success NodeStoreListener
 * builds an RssFeed from the node's title and content URL and starts an RssGetter with this
 * activity as its watcher. RssIsHere then swaps in the list layout backed by
 * SingleFeedDataSupplier. Tapping a row opens FullScreenRssViewPagerActivity with every article
 * link, starting at the tapped row.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.ixdevio.activity.bases.BaseListActivity;
import com.ixdevio.adapters.DataSupplier;
import com.ixdevio.adapters.DataSupplierBasedAdapter;
import com.ixdevio.android.bitmapfun.util.ImageWorker;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.getters.RssGetter;
import com.ixdevio.model.RssFeed;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.util.MyImageCache;
import com.ixdevio.util.RssWatcher;
import com.ixdevio.view_creators.ViewCreatorForRss;
import com.ixdevio.views.HeaderBarView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RssFeedNodeActivity extends BaseListActivity
        implements
        RssWatcher,
        PopupMenu.OnMenuItemClickListener,
        DeleteConfirmationDialogFragment.DeleteConfirmationDialogFragmentListener
{
    /**
     * Keys for the extras that ActivityLauncher writes and onCreate reads.
     */
    private static final String SCID_EXTRA = "scid_extra";
    private static final String TITLE_EXTRA = "title_extra";

    private String scid;
    private RssFeed feed;
    private ImageWorker imageWorker;
    private NodeStoreListener listener = null;

    /**
     * Builds the launching intent: the scid is required, the title defaults to empty, and setTitle
     * returns the launcher so calls can be chained.
     */
    public static class ActivityLauncher {
        private final String scid;
        private String title = "";

        public ActivityLauncher(final String scid){ this.scid = scid; }

        public ActivityLauncher setTitle(String title) { this.title = title; return this; }

        public Intent getIntent(){
            Intent i = new Intent(BaseApplication.getContext(), RssFeedNodeActivity.class);
            i.putExtra(SCID_EXTRA, scid);
            i.putExtra(TITLE_EXTRA, title);
            return i;
        }

        public void launch(Activity launchingActivity){
            launchingActivity.startActivity(getIntent());
        }
    }

    public static ActivityLauncher getLauncher(final String scid){
        return new ActivityLauncher(scid);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {

        headerBarType = HeaderBarView.HeaderBarTypes.POD;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.fullscreen_progress_bar);
        Bundle extras = getIntent().getExtras();
        // Without extras, scid stays null and imageWorker is never made, and onStart passes that
        // null scid to NodeStore.
        if(extras != null){
            setTitle(extras.getString(TITLE_EXTRA));
            imageWorker = MyImageCache.makeImageFetcher();
            scid = extras.getString(SCID_EXTRA);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Each start issues a fresh node request with a new listener; the listener clears this
        // field itself once the request succeeds or fails.
        listener = new NodeStoreListener();
        NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 1), listener);
    }


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // start rss viewer activity
        FullScreenRssViewPagerActivity.ActivityLauncher launcher = FullScreenRssViewPagerActivity.getLauncher();
        // Every article link goes to the pager so it can page through the whole feed, and the
        // tapped position picks the first page. Tapping the third row of a five-article feed
        // passes five URLs with starting index 2.
        for ( int i = 0; i < getFeed().size(); i++) {
            launcher.addUrl(getFeed().getArticle(i).getLink());
        }

        launcher.setStartingIndex(position);
        launcher.setTitle(feed.getTitle());
        launcher.launch(this);
    }

    @Override
    public void RssIsHere() {

        // Nothing changes until the feed exists; after that, the progress layout gives way to the
        // list layout. The empty URL is checked before the invalid flag, so a feed with both
        // conditions gets the empty-feed message.
        if (getFeed() != null) {
            setContentView(R.layout.feed_list_activity);
            setTitle(getFeed().getTitle());
            if(getFeed().getUrl().isEmpty()) {
                setEmptyView(R.string.empty_feed_message);
            }else if (getFeed().isInvalidUrl()) {
                setEmptyView(R.string.invalid_rss);
            }
            SingleFeedDataSupplier ds = new SingleFeedDataSupplier();
            DataSupplierBasedAdapter adapter = new DataSupplierBasedAdapter(ds, new ViewCreatorForRss(ds, imageWorker));
            setListAdapter(adapter);

            getHeaderBar().clearRightViews();

        }
    }

    private RssFeed getFeed() {
        return feed;
    }

    /**
     * Called only from requestSuccess right after feed is assigned, so the getter always receives
     * a non-null feed and reports back to this activity as its RssWatcher.
     */
    private void getRss() {
        RssGetter getter = new RssGetter(this, this);

        getter.execute(getFeed());


    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.module_popup_edit) {

        } else if (item.getItemId() == R.id.module_popup_delete){
        }

        return false;
    }

    @Override
    public void DeleteConfirmed(DialogFragment dialog) {

    }

    @Override
    public void DeleteCanceled(DialogFragment dialog) {

    }

    /**
     * Each call reads the current feed by index, so indexes must lie between 0 and size minus 1.
     * The same object serves both as the adapter's data source and as the row mapper for
     * ViewCreatorForRss.
     */
    public class SingleFeedDataSupplier implements DataSupplier, ViewCreatorForRss.DataMapper {
        @Override
        public int getCount() {
            return getFeed().size();
        }

        @Override
        public Object getItem(int index) {
            return getFeed().getArticle(index);
        }

        @Override
        public String getItemsDisplayString(int index) {
            return getFeed().getArticle(index).getTitle();
        }

        @Override
        public String getItemsThumbUrlString(int index) {
            return getFeed().getArticle(index).getThumbUrl();
        }

        @Override
        public String getItemsSummaryString(int index) {
            return getFeed().getArticle(index).getSummary();
        }

        @Override
        public String getItemsDateString(int index) {
            // Formats in English as month/day/two-digit year, then 12-hour time with an AM/PM
            // marker and the time zone, with no leading zeros on month, day or hour; a missing
            // date gives an empty string.
            SimpleDateFormat df = new SimpleDateFormat("M/d/yy, h:mm a zzz", Locale.ENGLISH);
            Date d = getFeed().getArticle(index).getDate();

            if (d != null) {
                return df.format(d);
            } else {
                return "";
            }
        }

        @Override
        public boolean showsSummary(int index){
            // The index is ignored, so a titles-only feed hides the summary on every row.
            return !getFeed().isTitlesOnly();
        }

        @Override
        public String getRssTitleString(int index){
            return "";
        }
    }

    class NodeStoreListener implements Store.StoreListener<Node> {

        @Override
        public void requestSuccess(Node item) {
                // The feed starts with only the node's title and absolute content URL; its
                // articles are fetched by getRss.
                feed = RssFeed.newFeedWithTitleandUrl(item.getTitle(), item.getAbsoluteContentUrl());
            getRss();
            listener = null;
        }

        @Override
        public void requestFailed(int errorCode) {
            // On failure no feed is built and no fetch starts, so the progress layout from
            // onCreate stays on screen.
            listener = null;
        }
    }

}
