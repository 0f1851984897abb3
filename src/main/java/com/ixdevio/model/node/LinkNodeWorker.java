/*
 * Link node type: its name string, the link picture, and a subtype from the content url's host,
 * e.g. YOUTUBE for youtu.be.
 */
package com.ixdevio.model.node;

import com.ixdevio.ixdevio.lib.R;

class LinkNodeWorker extends NodeWorker {

    @Override
    int getDisplayText(Node node, boolean generic) {
        return R.string.node_type_link;
    }

    @Override
    int getDefaultThumb(Node node) {
        return R.drawable.add_item_link;
    }

    @Override
    int getSubtype(Node node) {
        return subtypeOfHost(node);
    }
}
