/*
 * Shows one pod, named by the scid in the launch intent, as a banner over a ViewPager of three
 * pages whose fragments are recorded in pages as the adapter creates or restores them. The pod is
 * requested from NodeStore on each onStart. NodeStoreListener then fills the title, banner and
 * header buttons, and it shows at most one notice per activity instance. rOnTranslateBanner slides
 * the banner by a given amount, and onPageSelected pulls it back to match the new page. The upload
 * indicator appears through rOnUploadStarted and hides when UploadService's finished broadcast
 * arrives. An edit result reloads the node, and other results go to the content page.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdevio.activity.bases.FragmentBasedIxdevioActivity;
import com.ixdevio.adapters.ActivityAdapter;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.content_uploader.UploadService;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.ixdevio.util.ViewTouchFader;
import com.ixdevio.views.ContainerBannerView;
import com.ixdevio.views.HeaderBarView;
import com.squareup.otto.Subscribe;

/**
 * A pod's home: a banner over three swiped pages, the pod's content, its activity feed and its
 * followers. Scrolling a page's list moves the banner with it. The header buttons are built once the
 * pod arrives from the store.
 */
public class PodHomeScreenActivity extends FragmentBasedIxdevioActivity implements ViewPager.OnPageChangeListener {

    /**
     * Extra keys written only by ActivityLauncher.getIntent and read back in onCreate.
     */
    private static final String SCID_EXTRA = "scid_extra";
    private static final String TITLE_EXTRA = "title_extra";
    private static final int REQUEST_EDIT_POD = 1025;
    /**
     * Page positions, also the indexes into pages and, by order, into tabs.
     */
    private static final int CONTENT_PAGE = 0;
    private static final int FEED_PAGE = 1;
    private static final int FOLLOWERS_PAGE = 2;

    private String scid;
    private Node node = null;
    /**
     * Replaced with a fresh listener on each request and set to null in onStop.
     */
    private NodeStoreListener listener = null;
    /**
     * Kept for this instance only, so a reload after an edit does not repeat the notice, while a
     * recreated activity starts with it false again.
     */
    private boolean noticeShown = false;
    /**
     * An entry stays null until PagesAdapter.instantiateItem has produced that page.
     */
    private final PodHomeScreenFragment[] pages = new PodHomeScreenFragment[3];
    private ViewPager pager;
    private View bannerLayout;
    private ContainerBannerView banner;
    private TextView[] tabs;
    private View uploading;

    public static ActivityLauncher getLauncher(String scid) {
        return new ActivityLauncher(scid);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launch without extras is rejected; ActivityLauncher always puts the scid and title
        // extras in.
        if (getIntent().getExtras() == null) {
            throw new IllegalAccessError("Use the launcher luke");
        }
        scid = getIntent().getStringExtra(SCID_EXTRA);
        setTitle(getIntent().getStringExtra(TITLE_EXTRA));
        // Counting only on a fresh create keeps rotations and restores from adding extra views.
        if (savedInstanceState == null) {
            Node.addToViewCount(scid);
        }
        setContentView(R.layout.activity_pod_home_screen);

        bannerLayout = findViewById(R.id.phs_banner_layout);
        banner = (ContainerBannerView) findViewById(R.id.phs_banner);
        uploading = findViewById(R.id.phs_uploading);
        tabs = new TextView[] {(TextView) findViewById(R.id.phs_tab_content),
                (TextView) findViewById(R.id.phs_tab_activity), (TextView) findViewById(R.id.phs_tab_followers)};
        for (int i = 0; i < tabs.length; i++) {
            // A final copy of i, because the anonymous listener can capture only final locals.
            final int page = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(page);
                }
            });
        }
        pager = (ViewPager) findViewById(R.id.phs_pager);
        // A limit of pages.length - 1, which is 2, keeps all three pages alive, so their entries
        // in pages stay valid while swiping.
        pager.setOffscreenPageLimit(pages.length - 1);
        pager.setAdapter(new PagesAdapter(getSupportFragmentManager()));
        pager.addOnPageChangeListener(this);
        // ViewPager does not call onPageSelected for the starting page, so the first tab is marked
        // by hand.
        markTab(pager.getCurrentItem());

        // Registered for the whole life of the activity, until onDestroy, so the indicator also
        // hides when an upload ends while the screen is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver, new IntentFilter(UploadService.BM_UPLOAD_FINISHED));
    }

    @Override
    public void onStart() {
        super.onStart();
        listener = new NodeStoreListener();
        // Each start loads the node through request; onActivityResult uses refresh instead after
        // an edit.
        NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 1), listener);
        VolleyBall.getInstance().getBus().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        VolleyBall.getInstance().getBus().unregister(this);
        listener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);
        // The feed receiver is registered only in instantiateItem, so it is unregistered only if
        // that page exists.
        if (pages[FEED_PAGE] != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(((ActivitiesFragment) pages[FEED_PAGE]).getBmReceiver());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_EDIT_POD is handled here; any other request code is forwarded to the
        // content page when it exists.
        if (requestCode == REQUEST_EDIT_POD) {
            // The edited pod is loaded again for the banner and the header.
            if (resultCode == Activity.RESULT_OK) {
                listener = new NodeStoreListener();
                NodeStore.getInstance().refresh(scid, NodeStore.getGetter(scid, 1), listener);
            }
        } else if (pages[CONTENT_PAGE] != null) {
            ((PodHomeScreenNodeListFragment) pages[CONTENT_PAGE]).handleOnActivityResult(requestCode, resultCode, data);
        }
    }

    @Subscribe
    public void oelNodeDeleted(Node.oeNodeDeleted event) {
        // A deletion event may name several scids; the screen closes only if this pod is among
        // them.
        if (event.scids.contains(scid)) {
            finish();
        }
    }

    public int getCurrentFragPosition() {
        return pager.getCurrentItem();
    }

    /**
     * Moves the banner and the tabs under it by dy, keeping the tabs on screen and the banner no
     * lower than its place.
     */
    public void rOnTranslateBanner(int dy) {
        // Example with bannerHeight 200: topMargin -50 and dy -180 give -230, clamped to -200;
        // topMargin -50 and dy 80 give 30, clamped to 0.
        int bannerHeight = (int) getResources().getDimension(R.dimen.banner_height);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bannerLayout.getLayoutParams();
        params.setMargins(0, Math.max(-bannerHeight, Math.min(0, params.topMargin + dy)), 0, 0);
        bannerLayout.setLayoutParams(params);
    }

    /**
     * An upload into the pod has started: the indicator shows until it is complete.
     */
    public void rOnUploadStarted() {
        uploading.setVisibility(View.VISIBLE);
    }

    private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any finished broadcast hides the indicator, whichever upload it was for.
            uploading.setVisibility(View.GONE);
        }
    };

    @Override
    public void onPageSelected(int position) {
        markTab(position);
        PodHomeScreenFragment page = pages[position];
        if (page != null) {
            page.comingOnScreen();
            // The banner comes back as far as the new page's list is scrolled up.
            int hidden = -((FrameLayout.LayoutParams) bannerLayout.getLayoutParams()).topMargin;
            int scrolled = page.atTopOfList() ? 0 : page.getScrolledToPosition();
            if (scrolled < hidden) {
                rOnTranslateBanner(hidden - scrolled);
            }
        }
    }

    /**
     * Required by OnPageChangeListener; scrolling needs no handling here.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void markTab(int position) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == position);
        }
    }

    /**
     * Needs node; called when the pod arrives from the store.
     */
    private void setupHeaderBar() {
        View headerMenu;
        // Editors get an edit button that opens EditPodActivity for a result; other users get an
        // info button.
        if (node.isCanEdit()) {
            headerMenu = HeaderBarView.makeEditButton(this, R.string.edit);
        } else {
            headerMenu = HeaderBarView.makeInfoButton(this);
        }
        ViewTouchFader.fadeViewOnTouch(headerMenu, 0.5f);
        headerMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice is made again at click time from the current node, which a later load
                // may have replaced.
                if (node.isCanEdit()) {
                    EditPodActivity.getLauncher().setPodScid(scid).launchForResult(PodHomeScreenActivity.this, REQUEST_EDIT_POD);
                } else {
                    NodeInfoActivity.getLauncher().setPodScid(scid).launch(PodHomeScreenActivity.this);
                }
            }
        });
        // Clearing first lets each load rebuild the buttons without duplicates; they are added in
        // the order menu, share, comment, like, then add.
        getHeaderBar().clearRightViews();
        getHeaderBar().addViewToRight(headerMenu);
        getHeaderBar().addViewToRight(HeaderBarView.makeShareButton(this, scid));

        View commentButton = HeaderBarView.makeCustomViewButton(this, R.layout.view_comment_button_hb_new, R.string.button_hint_post_comment, true);
        ViewTouchFader.fadeViewOnTouch(commentButton, 0.5f);
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentActivity.getLauncher(scid).launch(PodHomeScreenActivity.this);
            }
        });
        ((TextView) commentButton.findViewById(R.id.comment_count_text)).setText(Integer.toString(node.getCommentCount()));
        getHeaderBar().addViewToRight(commentButton);
        getHeaderBar().addViewToRight(HeaderBarView.makeCustomLikeButton(this, R.layout.view_like_button_hb_new, R.string.button_hint_like, true, node));

        // The add button exists only for users who can add to the pod.
        if (node.isCanAdd()) {
            View addButton = HeaderBarView.makeAddButton(this, R.string.add);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Network is checked at click time; without it a toast shows and no dialog
                    // opens.
                    if (!PassportServer.isNetworkAvailable()) {
                        Toast.makeText(PodHomeScreenActivity.this, "No network connection, please try again later.", Toast.LENGTH_SHORT).show();
                    } else if (pages[CONTENT_PAGE] != null) {
                        ChooseNodeTypeDialogSupportFragment frag = ChooseNodeTypeDialogSupportFragment.newInstance(pages[CONTENT_PAGE]);
                        frag.show(getSupportFragmentManager(), "choose type");
                        // As in FolderNodeActivity: the dialog exists at once and can take the keyboard.
                        getSupportFragmentManager().executePendingTransactions();
                        // The executePendingTransactions call above is what makes getDialog return
                        // the shown dialog here.
                        Dialog dlg = frag.getDialog();
                        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    }
                }
            });
            getHeaderBar().addViewToRight(addButton);
        }
    }

    private class NodeStoreListener implements Store.StoreListener<Node> {
        @Override
        public void requestSuccess(Node item) {
            // Every successful load, first or refreshed, replaces node and redoes the title,
            // banner and header.
            node = item;
            setTitle(node.getTitle());
            banner.setNode(node);
            setupHeaderBar();
            // One notice per screen: a private pod to a visitor, or a pod with nothing to see.
            if (!noticeShown) {
                noticeShown = true;
                // The private-pod notice wins. The empty-pod notice shows only for a pod that is
                // public or editable, has no children and cannot be added to.
                if (!node.isPublic() && !node.isCanEdit()) {
                    PrivatePodDialogFragment.newInstance().show(getFragmentManager(), "private pod");
                } else if (node.getChildren().isEmpty() && !node.isCanAdd()) {
                    EmptyPodDialogFragment.newInstance().show(getFragmentManager(), "empty pod");
                }
            }
        }

        /**
         * A failed load leaves the intent's title, an empty banner and no header buttons.
         */
        @Override
        public void requestFailed(int errorCode) {
        }
    }

    /**
     * Keeps the pages it makes or finds again after a restart, and gives each its position.
     */
    private class PagesAdapter extends FragmentPagerAdapter {
        PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Called only when no fragment exists yet for the position; position 2, and anything else,
         * gets the followers list.
         */
        @Override
        public Fragment getItem(int position) {
            if (position == CONTENT_PAGE) {
                return PodHomeScreenNodeListFragment.newInstance(scid, false);
            } else if (position == FEED_PAGE) {
                return ActivitiesFragment.newInstance(scid, ActivityAdapter.ParsingFor.App);
            }
            return PodHomeScreenFollowersListFragment.newInstance(scid);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page is either new from getItem or the one the FragmentManager kept; either way
            // it gets its position and is recorded.
            PodHomeScreenFragment page = (PodHomeScreenFragment) super.instantiateItem(container, position);
            page.setPosition(position);
            // Registering only when the feed fragment differs from the recorded one avoids a
            // second registration if the same page is instantiated again.
            if (position == FEED_PAGE && pages[FEED_PAGE] != page) {
                LocalBroadcastManager.getInstance(PodHomeScreenActivity.this).registerReceiver(
                        ((ActivitiesFragment) page).getBmReceiver(), new IntentFilter(UploadService.BM_UPLOAD_FINISHED));
            }
            pages[position] = page;
            return page;
        }

        @Override
        public int getCount() {
            return pages.length;
        }
    }

    /**
     * Builds the intent with the scid and title extras that onCreate requires.
     */
    public static class ActivityLauncher {
        private final String scid;
        private String title = "";

        public ActivityLauncher(String scid) {
            this.scid = scid;
        }

        public ActivityLauncher setTitle(String title) {
            this.title = title;
            return this;
        }

        public Intent getIntent() {
            // The application context only names the class; launch starts the intent from the
            // given activity.
            Intent intent = new Intent(BaseApplication.getContext(), PodHomeScreenActivity.class);
            intent.putExtra(SCID_EXTRA, scid);
            intent.putExtra(TITLE_EXTRA, title);
            return intent;
        }

        public void launch(Activity launchingActivity) {
            launchingActivity.startActivity(getIntent());
        }
    }
}
