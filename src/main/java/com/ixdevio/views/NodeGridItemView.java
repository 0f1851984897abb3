package com.ixdevio.views;

import android.content.Context;

import com.ixdevio.ixdevio.lib.R;

/**
 * NodeListItemView laid out as a grid tile: the picture above the title.
 */
public class NodeGridItemView extends NodeListItemView {

    public NodeGridItemView(Context context) {
        super(context, R.layout.view_node_grid_item);
    }
}
