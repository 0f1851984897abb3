package com.ixdevio.ixdevio.lib;

import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;

/**
 * Picks the pod an item is moved to; a pod the item sits in directly is not offered.
 */
public class DestinationSelectorActivity_Move extends DestinationSelectorActivity {
    private static final String MOVED_SCID_EXTRA = "moved_scid_extra";

    public static ActivityLauncher getLauncher(String scidBeingMoved) {
        return new ActivityLauncher(DestinationSelectorActivity_Move.class)
                .putExtra(MOVED_SCID_EXTRA, scidBeingMoved);
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.move_to_title;
    }

    @Override
    protected String getExcludedScid() {
        Node moved = NodeStore.getInstance().getWithToken(getIntent().getStringExtra(MOVED_SCID_EXTRA));
        return moved == null ? null : moved.getParentScid();
    }
}
