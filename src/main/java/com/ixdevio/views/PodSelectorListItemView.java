/*
 * Shows one pod as a selectable list row: title, owner name, thumbnail, and a lock icon for pods
 * that are not public. The layout's follow button is hidden. setData fills the widgets from the
 * node held by NodeViewBase, and a row tap passes that node to the controller. The row is
 * clickable only while a controller is set.
 */
package com.ixdevio.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.node.Node;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.util.ImageUrlBuilder;
import com.squareup.picasso.Picasso;

public class PodSelectorListItemView extends NodeViewBase {
    TextView podTitle;
    TextView author;
    ImageView thumb;
    ImageView lock;

    PodListItemController controller = null;
    Context context = null;
    Activity activity;

    public PodSelectorListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.row_pod_selector_list_item, this, true);
        podTitle = (TextView) findViewById(R.id.pl_title);
        // In this row the pl_count view holds the owner's display name rather than a count.
        author = (TextView) findViewById(R.id.pl_count);
        thumb = (ImageView) findViewById(R.id.pl_thumb);
        lock = (ImageView) findViewById(R.id.private_lock);
        // The shared row layout has a follow button, which this selector row always hides.
        findViewById(R.id.pl_follow).setVisibility(View.GONE);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller != null && node != null) {
                    controller.rOnViewClicked(node);
                }
            }
        });
    }

    public PodSelectorListItemView(Activity context) {
        this(context, null);
        // The two-argument constructor builds the widgets first; activity is only stored here.
        this.activity = context;
    }

    @Override
    public void recycle() {}

    @Override
    protected void setData() {
        podTitle.setText(node.getTitle());
        author.setText(node.getUserDisplayName());

        String imageUrl = node.getAbsoluteImageUrl();
        // Cancelling any pending load into thumb keeps an earlier row's image from replacing the
        // placeholder.
        if (imageUrl.isEmpty()) {
            Picasso.with(BaseApplication.getContext()).cancelRequest(thumb);
            thumb.setImageResource(R.drawable.missing_pod_icon);
        } else {
            String thumbUrl = ImageUrlBuilder.makeBuilder(imageUrl)
                    .setImageSizeResource(R.dimen.album_thumbnail_size)
                    .build();
            Picasso.with(BaseApplication.getContext())
                    .load(thumbUrl)
                    .resizeDimen(R.dimen.album_thumbnail_size, R.dimen.album_thumbnail_size)
                    .centerCrop()
                    .into(thumb);
        }
        // INVISIBLE rather than GONE keeps the lock's space, so public and private rows line up.
        if (!node.isPublic()) {
            lock.setVisibility(View.VISIBLE);
        } else {
            lock.setVisibility(View.INVISIBLE);
        }
    }

    public PodSelectorListItemView setController(PodListItemController controller) {
        this.controller = controller;
        setClickable(controller != null);
        return this;
    }

    /**
     * Kept separate from PodListItemView's interface of the same shape, so a controller for one
     * row type does not fit the other.
     */
    public interface PodListItemController {
        public void rOnViewClicked(Node node);
    }

}
