package com.ixdevio.model.node;

import com.ixdevio.ixdevio.lib.R;

class FolderNodeWorker extends NodeWorker {

    @Override
    int getDisplayText(Node node, boolean generic) {
        return R.string.node_type_folder;
    }

    @Override
    int getDefaultThumb(Node node) {
        return R.drawable.add_item_folder;
    }

    /**
     * Loaded with its children: only a reply that carries "children" sets them.
     */
    @Override
    boolean isComplete(Node node) {
        return node.getChildren() != null;
    }
}
