/*
 * Shows a pull-to-refresh list of pod scids merged from the "mine_tab" and "my_editable" lists
 * held in UuidListList, minus one excluded pod. onCreateView builds the list, fills it at once
 * from whatever lists are already held, and then starts a load through
 * PodSelectorListFragmentRefreshListener. Each getter callback goes through listArrived, which
 * rebuilds the rows and stops the indicator. Row views report taps to this fragment, which casts
 * the host activity to PodListItemController and passes the node on, so the host must implement
 * that interface.
 */
package com.ixdevio.ixdevio.lib;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixdevio.getters.PodListGetter;
import com.ixdevio.model.UuidListList;
import com.ixdevio.model.node.Node;
import com.ixdevio.views.PodSelectorListItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * The pods the user may add to: their own ("mine_tab") and those shared with them for editing
 * ("my_editable"), loaded when shown and on pull to refresh. A tapped pod goes to the host
 * activity, which implements PodSelectorListItemView.PodListItemController.
 */
public class PodSelectorListFragment extends Fragment
        implements PodListGetter.PodListGetterListener, PodSelectorListItemView.PodListItemController {
    /**
     * Argument key under which newInstance stores the scid to leave out of the list.
     */
    private static final String EXCLUDED_SCID_ARG = "excluded_scid";

    private PullToRefreshListView listView;
    /**
     * The rows shown, shared with the adapter, which reads it directly. updateRows clears and
     * refills it, with "mine_tab" entries first, then "my_editable" ones.
     */
    private final List<String> scids = new ArrayList<String>();
    private final PodAdapter adapter = new PodAdapter();

    /**
     * @param excludedScid a pod not to offer, or null
     */
    public static PodSelectorListFragment newInstance(String excludedScid) {
        PodSelectorListFragment fragment = new PodSelectorListFragment();
        Bundle args = new Bundle();
        // Kept in the arguments Bundle, which the framework gives back when it recreates the
        // fragment. A null value means no pod is excluded.
        args.putString(EXCLUDED_SCID_ARG, excludedScid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pod_selector_list, container, false);
        listView = (PullToRefreshListView) rootView.findViewById(R.id.pod_selector_list);
        PodSelectorListFragmentRefreshListener refreshListener = new PodSelectorListFragmentRefreshListener(this);
        listView.setOnRefreshListener(refreshListener);
        listView.setAdapter(adapter);
        // Rows from lists loaded earlier appear before any network answer.
        updateRows();
        listView.setRefreshing(false);
        // The refresh listener is called directly here, so a load starts every time the view is
        // created, not only on a user pull.
        refreshListener.onRefresh(listView);
        return rootView;
    }

    /**
     * Rebuilds the rows from scratch on every call, so the list answering second still merges in.
     * Example: mine_tab [a, b], my_editable [b, c] and excluded c give [a, b]. Duplicates keep
     * their first position.
     */
    private void updateRows() {
        scids.clear();
        // With no arguments or no stored scid, excluded is null and scid.equals(null) is false, so
        // nothing is dropped.
        String excluded = getArguments() == null ? null : getArguments().getString(EXCLUDED_SCID_ARG);
        for (String key : new String[]{"mine_tab", "my_editable"}) {
            List<String> list = UuidListList.getInstance().getList(key);
            // A list that has not been loaded yet is skipped rather than treated as an error.
            if (list != null) {
                for (String scid : list) {
                    if (!scids.contains(scid) && !scid.equals(excluded)) {
                        scids.add(scid);
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Each of the two lists reports here; the first answer ends the refresh indicator.
     */
    private void listArrived() {
        // Before onCreateView there is no list view, and answers are ignored; onCreateView
        // rebuilds the rows from the stored lists anyway.
        if (listView != null) {
            updateRows();
            listView.onRefreshComplete();
        }
    }

    @Override
    public void pageDownloadSuccess(boolean wasFullPage) {
        listArrived();
    }

    @Override
    public void pageResetDownloadSuccess(boolean wasFullPage) {
        listArrived();
    }

    @Override
    public void pageDownloadError() {
        // An error still rebuilds the rows and ends the refresh, so the list shows what is held
        // and the spinner does not stay on.
        listArrived();
    }

    @Override
    public void rOnViewClicked(Node node) {
        ((PodSelectorListItemView.PodListItemController) getActivity()).rOnViewClicked(node);
    }

    private class PodAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return scids.size();
        }

        @Override
        public Object getItem(int position) {
            return scids.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so it is not stable across rebuilds.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PodSelectorListItemView row = (PodSelectorListItemView) convertView;
            // Only a new row gets the controller; a recycled row already has it.
            if (row == null) {
                row = new PodSelectorListItemView(getActivity());
                row.setController(PodSelectorListFragment.this);
            }
            // Set on every bind because a recycled row may have shown another pod.
            row.setScid(scids.get(position));
            return row;
        }
    }
}
