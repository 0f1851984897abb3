package com.ixdevio.ixdevio.lib;

import android.view.View;

class PodListActivityCollections$FirstFragment$3 implements View.OnClickListener {
    final PodListActivityCollections.FirstFragment fragment;
    final View banner;

    PodListActivityCollections$FirstFragment$3(PodListActivityCollections.FirstFragment firstFragment, View view) {
        fragment = firstFragment;
        banner = view;
    }

    /**
     * The fragment dismisses the banner, and the banner view is hidden locally.
     */
    public void onClick(View view) {
        fragment.dismissBanner();
        banner.setVisibility(View.GONE);
    }
}
