package com.ixdevio.model.node;

import com.ixdevio.ixdevio.lib.R;

class PodNodeWorker extends NodeWorker {

    @Override
    int getDisplayText(Node node, boolean generic) {
        return R.string.node_type_pod;
    }

    @Override
    int getDefaultThumb(Node node) {
        return R.drawable.missing_pod_icon;
    }

    /**
     * Loaded with its children: only a reply that carries "children" sets them.
     */
    @Override
    boolean isComplete(Node node) {
        return node.getChildren() != null;
    }
}
