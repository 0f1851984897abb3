/*
 * Renders one node as a tappable row. setNode fills in the title and type text and a thumbnail.
 * The thumbnail is loaded through Picasso when the node has an image URL; otherwise the type's
 * default thumb is shown. recycle clears the node and cancels any pending image load before the
 * view is reused. A tap reaches the controller only while both a controller and a node are set.
 */
package com.ixdevio.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.model.node.Node;
import com.ixdevio.util.ImageUrlBuilder;
import com.squareup.picasso.Picasso;

/**
 * A row showing one child of a pod or folder: its picture (or its type's picture), title and type.
 * Taps go to the controller.
 */
public class NodeListItemView extends LinearLayout implements View.OnClickListener {
    private final ImageView thumb;
    private final TextView title;
    private final TextView type;
    private NodeListItemViewController controller = null;
    private Node node = null;

    public NodeListItemView(Context context) {
        this(context, R.layout.view_node_list_item);
    }

    /**
     * This constructor is package-visible so subclasses such as the grid tile can inflate a
     * different layout that uses the same view ids.
     */
    NodeListItemView(Context context, int layout) {
        super(context);
        LayoutInflater.from(context).inflate(layout, this, true);
        thumb = (ImageView) findViewById(R.id.nli_thumb);
        title = (TextView) findViewById(R.id.nli_title);
        type = (TextView) findViewById(R.id.nli_type);
        setOnClickListener(this);
    }

    public void setController(NodeListItemViewController controller) {
        this.controller = controller;
    }

    public void setNode(Node node) {
        this.node = node;
        title.setText(node.getTitle());
        type.setText(node.getDisplayText(false));
        String imageUrl = node.getAbsoluteImageUrl();
        // An empty URL means the node has no picture of its own, so the default thumb is shown
        // without a network request.
        if (imageUrl.isEmpty()) {
            thumb.setImageResource(node.getDefaultThumb());
        } else {
            // The URL asks the server for the thumbnail size, and the default thumb shows until
            // the download arrives; resizing and center-cropping fit the image to the square
            // thumb.
            Picasso.with(BaseApplication.getContext())
                    .load(ImageUrlBuilder.makeBuilder(imageUrl).setImageSizeResource(R.dimen.list_thumbnail_size).build())
                    .placeholder(node.getDefaultThumb())
                    .resizeDimen(R.dimen.list_thumbnail_size, R.dimen.list_thumbnail_size)
                    .centerCrop()
                    .into(thumb);
        }
    }

    /**
     * Forgets the node before the view is bound to another.
     */
    public void recycle() {
        node = null;
        // Cancelling the request keeps a late download for the old node from landing in this
        // reused view.
        Picasso.with(BaseApplication.getContext()).cancelRequest(thumb);
    }

    @Override
    public void onClick(View v) {
        // The node is null after recycle, so a tap on a recycled row does nothing.
        if (controller != null && node != null) {
            controller.rOnItemClick(node);
        }
    }

    public interface NodeListItemViewController {
        void rOnItemClick(Node node);
    }
}
