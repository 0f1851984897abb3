/*
 * Photo node type: its name string, the photo picture, and a subtype from the original filename's
 * extension, so ".tiff" gives TIFF.
 */
package com.ixdevio.model.node;

import com.ixdevio.ixdevio.lib.R;

class PhotoNodeWorker extends NodeWorker {

    @Override
    int getDisplayText(Node node, boolean generic) {
        return R.string.node_type_photo;
    }

    @Override
    int getDefaultThumb(Node node) {
        return R.drawable.module_photo;
    }

    @Override
    int getSubtype(Node node) {
        return subtypeOfExtension(node);
    }
}
