package com.ixdevio.ixdevio.lib;

import com.ixdevio.activity.bases.IxdevioActivity;

class PodListActivityCollections$FirstFragment$2 implements PodListAdapterPaging.EmptyListHandler {
    final PodListActivityCollections.FirstFragment fragment;

    PodListActivityCollections$FirstFragment$2(PodListActivityCollections.FirstFragment firstFragment) {
        fragment = firstFragment;
    }

    public void listIsEmpty() {
        // The hosting activity must be a IxdevioActivity; an empty list shows the no-featured
        // message.
        IxdevioActivity act = (IxdevioActivity)fragment.getActivity();
        act.setEmptyView(R.string.no_featured_pods);
    }
}
