package com.ixdevio.model.node;

import com.ixdevio.ixdevio.lib.R;

class VideoNodeWorker extends NodeWorker {

    @Override
    int getDisplayText(Node node, boolean generic) {
        return R.string.node_type_video;
    }

    @Override
    int getDefaultThumb(Node node) {
        return R.drawable.module_video;
    }

    /**
     * A video on a site (YOUTUBE, VIMEO) rather than an uploaded file (NO_SUBTYPE).
     */
    @Override
    int getSubtype(Node node) {
        return subtypeOfHost(node);
    }
}
