/*
 * Lists the users following one node. onCreate requests the node for the scid argument, and on
 * success hands its followers to the UserListFragment base as users and starts paging with the
 * followers header; a failed request is ignored and the list stays empty. comingOnScreen refreshes
 * the paging adapter each time the page comes on screen.
 */
package com.ixdevio.ixdevio.lib;

import android.os.Bundle;

import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.stuff_from_passport_lib.model.Store;

public class PodHomeScreenFollowersListFragment extends UserListFragment
{
    static final String SCID_EXTRA = "scid_extra";
    String scid;
    NodeStoreListener listener = null;

    public static PodHomeScreenFollowersListFragment newInstance(String scid)
    {
        PodHomeScreenFollowersListFragment f = new PodHomeScreenFollowersListFragment();

        Bundle b = new Bundle();
        b.putString(SCID_EXTRA, scid);
        f.setArguments(b);

        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        scid = getArguments().getString(SCID_EXTRA);

        listener = new NodeStoreListener();
        // The request starts in onCreate, before any view exists; its result reaches the list only
        // through users and startPaging.
        NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 0), listener);
    }

    @Override
    public void comingOnScreen()
    {
        pagingAdapter.notifyDataSetChanged();
    }


    class NodeStoreListener implements Store.StoreListener<Node>
    {
        @Override
        public void requestSuccess(Node item)
        {
            users = item.getUsersFollowing();
            startPaging(UserListAdapterPaging.ACCEPT_HEADER_FOLLOWERS);
        }

        @Override
        public void requestFailed(int errorCode)
        {
        }
    }
}
