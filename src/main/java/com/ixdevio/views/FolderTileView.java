/*
 * Inflates the grid item layout into itself and shows the node's default thumbnail and title in
 * it.
 */
package com.ixdevio.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdevio.ixdevio.lib.R;

/**
 * A tile for one folder of a pod, loaded by scid: its type's picture and its title.
 */
public class FolderTileView extends NodeViewBase {
    private final ImageView thumb;
    private final TextView title;
    private int index;
    private NodeGridItemViewController controller = null;

    public FolderTileView(Context context) {
        // Built in code only, so attrs are null.
        super(context, null);
        LayoutInflater.from(context).inflate(R.layout.view_node_grid_item, this, true);
        thumb = (ImageView) findViewById(R.id.nli_thumb);
        title = (TextView) findViewById(R.id.nli_title);
    }

    /**
     * The tile's place among its pod's folders.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    public void setController(NodeGridItemViewController controller) {
        this.controller = controller;
    }

    @Override
    public void recycle() {
        // Drops the node; setData reads node without a check, so a new node must be set before it
        // runs again.
        node = null;
    }

    @Override
    protected void setData() {
        // Uses the node type's built-in picture, never a loaded image.
        thumb.setImageResource(node.getDefaultThumb());
        title.setText(node.getTitle());
    }

    public interface NodeGridItemViewController {
        void addFolderClicked();
    }
}
