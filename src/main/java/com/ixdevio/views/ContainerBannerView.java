/*
 * Inflates the banner layout into itself and fills it from a Node. It shows the title, a summary
 * that is hidden when empty, and the node's image loaded by Picasso, or a default background when
 * the node has no image url.
 */
package com.ixdevio.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.model.node.Node;
import com.ixdevio.util.ImageUrlBuilder;
import com.squareup.picasso.Picasso;

/**
 * The banner over a pod or folder: its picture, title and summary.
 */
public class ContainerBannerView extends FrameLayout {
    private final ImageView image;
    private final TextView title;
    private final TextView summary;

    public ContainerBannerView(Context context) {
        this(context, null);
    }

    public ContainerBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot true makes the layout's views children of this frame, so the findViewById
        // calls below find them.
        LayoutInflater.from(context).inflate(R.layout.view_container_banner, this, true);
        image = (ImageView) findViewById(R.id.cb_image);
        title = (TextView) findViewById(R.id.cb_title);
        summary = (TextView) findViewById(R.id.cb_summary);
    }

    public void setNode(Node node) {
        title.setText(node.getTitle());
        summary.setText(node.getSummary());
        // TextUtils.isEmpty treats null as empty, so a null summary hides the view too.
        summary.setVisibility(TextUtils.isEmpty(node.getSummary()) ? View.GONE : View.VISIBLE);
        if (node.getAbsoluteImageUrl().isEmpty()) {
            image.setImageResource(R.drawable.background_banner);
        } else {
            // The url asks the server for banner_height pixels as both width and height; fit and
            // centerCrop then scale the image to fill the view, with the default background shown
            // while it loads.
            Picasso.with(BaseApplication.getContext())
                    .load(ImageUrlBuilder.makeBuilder(node.getAbsoluteImageUrl()).setImageSizeResource(R.dimen.banner_height).build())
                    .placeholder(R.drawable.background_banner)
                    .fit()
                    .centerCrop()
                    .into(image);
        }
    }
}
