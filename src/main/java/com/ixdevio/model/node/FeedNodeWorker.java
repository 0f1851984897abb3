/*
 * Feed node type: its name string and the RSS add-item picture as default thumbnail.
 */
package com.ixdevio.model.node;

import com.ixdevio.ixdevio.lib.R;

class FeedNodeWorker extends NodeWorker {

    @Override
    int getDisplayText(Node node, boolean generic) {
        return R.string.node_type_feed;
    }

    @Override
    int getDefaultThumb(Node node) {
        return R.drawable.add_item_rss;
    }
}
