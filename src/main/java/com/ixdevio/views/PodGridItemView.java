/*
 * Shows one pod as a grid cell: a thumbnail with a privacy badge, a title, and a second line. For
 * the user's own pods the second line gives the follower count or a "Not Published" note, and for
 * other pods it gives the owner's name. setScid asks NodeStore for the node without waiting; the
 * inner listener stores the answer in node and calls displayData, which fills the widgets. Clicks
 * go to an optional controller, and only after a node has arrived. showAsMine is read only inside
 * displayData, so changing it after the cell is drawn has no effect until the next node is
 * displayed.
 */
package com.ixdevio.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.node.Node;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.ixdevio.lib.EditPodActivity;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.stuff_from_passport_lib.model.Store;
import com.ixdevio.util.ImageUrlBuilder;
import com.ixdevio.util.ViewTouchFader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class PodGridItemView extends LinearLayout {
    /**
     * Stays null until a request succeeds; every click handler checks it, so taps before then do
     * nothing.
     */
    private Node node = null;
    private String scid;
    private TextView title;
    private TextView author_followCount;
    private BadgableImageView image;
    private ImageView lock;
    /**
     * Marks the one outstanding request whose answer this cell accepts; NodeListener compares
     * itself to it by identity.
     */
    private NodeListener listener;
    private PodGridItemViewController controller = null;
    /**
     * Chooses the second line: follower count or publish status when true, the owner's name with a
     * clickable author link when false.
     */
    private boolean showAsMine = true;

    public PodGridItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupWidgets();
    }

    public PodGridItemView(Context context) {
        this(context, null);
    }

    public void setController(PodGridItemViewController controller) {
        this.controller = controller;
    }

    /**
     * Each call makes a new listener, so an answer still pending for an earlier scid fails the
     * identity check in NodeListener and is dropped. The request passes NodeStore.getGetter(scid,
     * 0) as its getter.
     */
    public void setScid(String scid) {
        this.scid = scid;
        listener = new NodeListener();
        NodeStore.getInstance().request(scid, NodeStore.getGetter(scid, 0), listener);
    }

    /**
     * scid and listener are kept, so a request still pending for the current scid can still set
     * node and redraw the cell afterwards.
     */
    public void recycleView() {
        //De-reference everything for quick garbage collection.
        controller = null;
        node = null;
    }

    public void setShowAsMine(boolean showAsMine) {
        this.showAsMine = showAsMine;
    }

    /**
     * The layout is inflated with this view as its attached root, so findViewById finds the
     * widgets on this view. The cell starts with the missing-pod icon until displayData replaces
     * it.
     */
    private void setupWidgets() {
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_pod_collections_grid_item, this, true);
        image = (BadgableImageView) findViewById(R.id.image_view);
        image.setImageResource(R.drawable.missing_pod_icon);
        ViewTouchFader.fadeViewOnTouch(image, 0.5f);
        image.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (controller != null && node != null) {
                    controller.iconClicked(node);
                }
            }
        });
        title = (TextView) findViewById(R.id.body_text_view);
        title.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (controller != null && node != null) {
                    controller.podTitleClicked(node);
                }
            }
        });
        // Until displayData swaps the listener for other users' pods, a tap on this line acts like
        // a tap on the image and calls iconClicked.
        author_followCount = (TextView) findViewById(R.id.pgi_auth_follow);
        author_followCount.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (controller != null && node != null) {
                   controller.iconClicked(node);
                }
            }
        });
        lock = (ImageView) findViewById(R.id.private_lock);
    }

    /**
     * Does nothing while node is null; it runs only from requestSuccess, after the node has been
     * stored.
     */
    private void displayData() {
        if (node != null) {
            if (!node.getAbsoluteImageUrl().isEmpty()) {
                // Asks for an image scaled to the explore_podThumbSize dimension so the server
                // size matches the view.
                String url = ImageUrlBuilder.makeBuilder(node.getAbsoluteImageUrl())
                        .setImageSizeResource(R.dimen.explore_podThumbSize)
                        .build();
                RequestCreator imageLoader = Picasso
                        .with(BaseApplication.getContext())
                        .load(url);
                // The placeholder shows while loading, and the image is resized to a square of the
                // same dimension and centered inside it without cropping.
                imageLoader.placeholder(R.drawable.missing_pod_icon)
                        .noFade()
                        .resizeDimen(R.dimen.explore_podThumbSize, R.dimen.explore_podThumbSize)
                        .centerInside();
                // Only URLs with the file: scheme get the PodIconTransformation from
                // EditPodActivity.
                if (url.startsWith("file:")) {
                    imageLoader.transform(new EditPodActivity.PodIconTransformation());
                }
                imageLoader.into(image);
            } else {
                // Cancelling any pending Picasso load into this view keeps a late image from an
                // earlier node from replacing the placeholder.
                Picasso.with(BaseApplication.getContext()).cancelRequest(image);
                image.setImageResource(R.drawable.missing_pod_icon);
            }
            title.setText(node.getTitle());
            // The badge is shown only for pods that are not public.
            if (node.isPublic()) {
                image.setShowBadge(false);
            } else {
                image.setShowBadge(true);
            }
            if (showAsMine) {
                String display;
                if (!node.isEnabled()) {
                    display = "Not Published";
                    author_followCount.setTextColor(getResources().getColor(
                            R.color.ixdevio_red));
                } else {
                    // The follower count is passed both to choose the plural form and as its
                    // format argument, so 1 selects the singular string and 3 selects the plural
                    // string filled with 3.
                    display = getResources().getQuantityString(
                            R.plurals.UsersFollowingPodWithNumber,
                            node.getFollowerCount(),
                            node.getFollowerCount());
                }
                author_followCount.setText(display);
            } else {
                author_followCount.setText(node.getUserDisplayName());
                // This replaces the iconClicked listener set in setupWidgets, so for other users'
                // pods a tap on the name calls authorNameClicked. node is read when the tap
                // happens.
                author_followCount.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (controller != null) {
                           controller.authorNameClicked(node);
                        }
                    }
                });
            }
            // The text lengths may have changed, so the cell asks for a new layout pass.
            requestLayout();

            //Queue incomplete own pods for a low-priority full load:
            if (showAsMine && !node.isComplete()) {
                // Queued by the cell's scid, only for own pods whose node is not complete.
                NodeStore.getInstance().addScidToSuperLowPriorityQueue(scid);
            }
        }
    }
    
    /**
     * The listener reference is dropped after either outcome of the current request; answers to
     * an earlier scid are ignored. On failure the node and the placeholder stay as they were.
     */
    private class NodeListener implements Store.StoreListener<Node> {

        @Override
        public void requestSuccess(Node item) {
            // A cell that was given another scid meanwhile ignores the older answer.
            if (listener == this) {
                node = item;
                displayData();
                listener = null;
            }
        }

        @Override
        public void requestFailed(int statusCode) {
            if (listener == this) {
                listener = null;
            }
        }
        
    };

     /**
      * Each callback receives the node loaded for this cell.
      */
     public static interface PodGridItemViewController {
        public void iconClicked(Node node);
        public void addPodClicked();
        public void podTitleClicked(Node node);
        public void authorNameClicked(Node node);
    }

}
