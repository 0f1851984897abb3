package com.ixdevio.ixdevio.lib;

import com.ixdevio.activity.bases.IxdevioActivity;

class PodListActivityCollections$FirstFragment$1 implements PodListAdapterPaging.EmptyListHandler {
    final PodListActivityCollections.FirstFragment fragment;

    PodListActivityCollections$FirstFragment$1(PodListActivityCollections.FirstFragment firstFragment) {
        fragment = firstFragment;
    }

    public void listIsEmpty() {
        // The hosting activity must be a IxdevioActivity; an empty list shows the not-following
        // message.
        IxdevioActivity act = (IxdevioActivity)fragment.getActivity();
        act.setEmptyView(R.string.not_following_pods);
    }
}
