/*
 * Opens a grid of pods whose scids are kept in UuidListList under the api base given at launch.
 * The activity checks its extras, sets the title and adds FirstFragment once. The fragment reads
 * the extras back from the activity's intent and wraps GridAdapter, which reads the stored list on
 * each call, in PodListAdapterPaging. Pulling to refresh calls adapter.reset, and onRefreshDone
 * stops the spinner and clears the empty message, which the empty-list handler picked by the
 * is-mine flag may set again. Tile clicks open the node launcher or the author's profile.
 */
package com.ixdevio.ixdevio.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.ixdevio.activity.bases.FragmentBasedIxdevioActivity;
import com.ixdevio.activity.bases.IxdevioActivity;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.UuidListList;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeLauncherActivity;
import com.ixdevio.stuff_from_passport_lib.util.PersistedData;
import com.ixdevio.views.PodGridItemView;

import java.util.ArrayList;

/**
 * "See all" of a row of pods: a grid of the pods at an api base that pages in more as it scrolls.
 */
public class PodListActivityCollections extends FragmentBasedIxdevioActivity {
    /**
     * Extra keys written only by ActivityLauncher.getIntent.
     */
    private static final String API_BASE_EXTRA = "api_base_extra";
    private static final String TITLE_EXTRA = "title_extra";
    private static final String IS_MINE_EXTRA = "is_mine_extra";

    public static ActivityLauncher getLauncher(String apiBase) {
        return new ActivityLauncher(apiBase);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getExtras() == null) {
            throw new IllegalAccessError("Use the launcher luke");
        }
        setTitle(getIntent().getStringExtra(TITLE_EXTRA));
        setContentView(R.layout.fragment_container);
        // Added only on a fresh create, because after a restore the FragmentManager brings the
        // fragment back and a second add would stack another grid.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new FirstFragment()).commit();
        }
    }

    public static class ActivityLauncher {
        private final String apiBase;
        private String title = "";
        private boolean isMineType = false;

        /**
         * Private, so getLauncher is the only way to build a launcher.
         */
        private ActivityLauncher(String apiBase) {
            this.apiBase = apiBase;
        }

        public ActivityLauncher setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * The user's own pods: tiles show follower counts, and an empty list says so.
         */
        public ActivityLauncher setIsMineType(boolean isMineType) {
            this.isMineType = isMineType;
            return this;
        }

        /**
         * isMineType stays false unless setIsMineType is called, which gives the featured style.
         */
        public Intent getIntent() {
            Intent intent = new Intent(BaseApplication.getContext(), PodListActivityCollections.class);
            intent.putExtra(API_BASE_EXTRA, apiBase);
            intent.putExtra(TITLE_EXTRA, title);
            intent.putExtra(IS_MINE_EXTRA, isMineType);
            return intent;
        }

        public void launch(Activity launchingActivity) {
            launchingActivity.startActivity(getIntent());
        }
    }

    /**
     * The grid, kept under the api base in UuidListList.
     */
    public static class FirstFragment extends Fragment implements PodGridItemView.PodGridItemViewController,
            PodListAdapterPaging.RefreshListener, SwipeRefreshLayout.OnRefreshListener {
        private String apiBase;
        private boolean isMine;
        private PodListAdapterPaging adapter;
        private SwipeRefreshLayout swiper;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Both values come from the activity's intent, not from fragment arguments.
            apiBase = getActivity().getIntent().getStringExtra(API_BASE_EXTRA);
            isMine = getActivity().getIntent().getBooleanExtra(IS_MINE_EXTRA, false);
            // A new screen starts from the first page.
            if (savedInstanceState == null) {
                UuidListList.getInstance().addList(apiBase, new ArrayList<String>());
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_pod_list_collections, container, false);
            View banner = view.findViewById(R.id.plc_banner);
            // The dismissal is stored in PersistedData, so once closed the banner stays hidden on
            // later screens; only a shown banner gets a close listener.
            if (PersistedData.makePersistedData().getBannerDismissed()) {
                banner.setVisibility(View.GONE);
            } else {
                banner.findViewById(R.id.plc_banner_close).setOnClickListener(new BannerCloseListener(this, banner));
            }
            swiper = (SwipeRefreshLayout) view.findViewById(R.id.plc_swiper);
            swiper.setColorSchemeResources(R.color.light_gray);
            swiper.setOnRefreshListener(this);

            // setActivity returns the paging adapter itself, so the call chains into the
            // assignment.
            adapter = new PodListAdapterPaging(new GridAdapter(), apiBase, apiBase).setActivity(getActivity());
            // The is-mine flag chooses which empty-list message the adapter can show.
            if (isMine) {
                adapter.setEmptyListHandler(new NotFollowingHandler(this));
            } else {
                adapter.setEmptyListHandler(new NoFeaturedHandler(this));
            }
            ((GridView) view.findViewById(R.id.gridview)).setAdapter(adapter);
            return view;
        }

        void dismissBanner() {
            // commit writes the flag; hiding the current banner view is left to
            // BannerCloseListener.
            PersistedData.makePersistedData().putBannerDismissed(true).commit();
        }

        /**
         * A static nested class, so it holds the fragment only through this explicit field.
         */
        static class NotFollowingHandler implements PodListAdapterPaging.EmptyListHandler {
            final PodListActivityCollections.FirstFragment fragment;

            NotFollowingHandler(PodListActivityCollections.FirstFragment firstFragment) {
                fragment = firstFragment;
            }

            public void listIsEmpty() {
                // The hosting activity must be a IxdevioActivity; an empty list shows the not-following
                // message.
                IxdevioActivity act = (IxdevioActivity)fragment.getActivity();
                act.setEmptyView(R.string.not_following_pods);
            }
        }

        static class NoFeaturedHandler implements PodListAdapterPaging.EmptyListHandler {
            final PodListActivityCollections.FirstFragment fragment;

            NoFeaturedHandler(PodListActivityCollections.FirstFragment firstFragment) {
                fragment = firstFragment;
            }

            public void listIsEmpty() {
                // The hosting activity must be a IxdevioActivity; an empty list shows the no-featured
                // message.
                IxdevioActivity act = (IxdevioActivity)fragment.getActivity();
                act.setEmptyView(R.string.no_featured_pods);
            }
        }

        static class BannerCloseListener implements View.OnClickListener {
            final PodListActivityCollections.FirstFragment fragment;
            final View banner;

            BannerCloseListener(PodListActivityCollections.FirstFragment firstFragment, View view) {
                fragment = firstFragment;
                banner = view;
            }

            /**
             * The fragment dismisses the banner, and the banner view is hidden locally.
             */
            public void onClick(View view) {
                // The flag is stored first, then the view is hidden, so the banner stays gone on
                // the next screen too.
                fragment.dismissBanner();
                banner.setVisibility(View.GONE);
            }
        }

        @Override
        public void onRefresh() {
            // Passes this fragment as the RefreshListener, so onRefreshDone follows when the
            // reload finishes.
            adapter.reset(this);
        }

        /**
         * The first page is back: an empty-list message goes until the grid says it is empty again.
         */
        @Override
        public void onRefreshDone() {
            // The spinner was started by the swipe gesture and stops only here.
            swiper.setRefreshing(false);
            ((IxdevioActivity) getActivity()).setEmptyView(0);
        }

        @Override
        public void iconClicked(Node node) {
            // A single scid with starting index 0, so the launcher opens just this pod.
            NodeLauncherActivity.ActivityLauncher launcher = NodeLauncherActivity.getLauncher();
            launcher.addScid(node.getScid());
            launcher.setStartingIndex(0);
            launcher.launch(getActivity());
        }

        @Override
        public void podTitleClicked(Node node) {
            // A title click behaves exactly like an icon click.
            iconClicked(node);
        }

        @Override
        public void authorNameClicked(Node node) {
            Intent intent = new Intent(getActivity(), UserProfileActivity.class);
            // The author's uuid goes in the "uuid" extra for the profile screen.
            intent.putExtra("uuid", node.getUserUuid());
            startActivity(intent);
        }

        @Override
        public void addPodClicked() {
            // The grid has no add-pod tile.
        }

        /**
         * Reads the stored list on every call, so notifyDataSetChanged shows new pages.
         */
        class GridAdapter extends BaseAdapter {
            /**
             * A missing list reads as empty, so getCount is 0 before any page arrives instead of
             * failing.
             */
            private ArrayList<String> scids() {
                ArrayList<String> list = UuidListList.getInstance().getList(apiBase);
                return list == null ? new ArrayList<String>() : list;
            }

            @Override
            public int getCount() {
                return scids().size();
            }

            @Override
            public Object getItem(int position) {
                return scids().get(position);
            }

            @Override
            public long getItemId(int position) {
                // The id is just the position.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A reused tile is cleared by recycleView, and the controller, mine flag and scid
                // are set again each time, since any tile may be reused at any position.
                PodGridItemView view = (PodGridItemView) convertView;
                if (view == null) {
                    view = new PodGridItemView(getActivity());
                } else {
                    view.recycleView();
                }
                view.setController(FirstFragment.this);
                view.setShowAsMine(isMine);
                view.setScid(scids().get(position));
                return view;
            }
        }
    }
}
