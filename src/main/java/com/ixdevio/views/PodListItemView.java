/*
 * Shows one pod as a list row: title, follower count, a thumbnail with a privacy badge, and a
 * follow toggle that is hidden for the logged-in user's own pods. setData fills the widgets from
 * the node and scid fields that come from NodeViewBase. Checking the toggle follows the pod at
 * once. Unchecking it opens a confirmation dialog that is not cancelable and locks the screen
 * orientation until the user answers. The answer then either unfollows the pod and redraws the
 * row, or restores the toggle. The orientation lock uses activity, which only the Activity
 * constructor sets.
 */
package com.ixdevio.views;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.node.Node;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.ixdevio.lib.UnfollowDialogFragment;
import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.util.FollowUtils;
import com.ixdevio.util.ImageUrlBuilder;
import com.squareup.picasso.Picasso;

public class PodListItemView extends NodeViewBase implements UnfollowDialogFragment.UnfollowDialogFragmentListener {
    TextView podTitle;
    TextView followCount;
    BadgableImageView thumb;
    ToggleButton followButton;
    PodListItemController controller = null;
    /**
     * Kept so showUnfollowDialog can cast it to Activity and reach its fragment manager.
     */
    Context context = null;
    /**
     * Set only by the Activity constructor; disableRotation and enableRotation both read it.
     */
    Activity activity;

    public PodListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.row_pod_list_item, this, true);
        podTitle = (TextView) findViewById(R.id.pl_title);
        followCount = (TextView) findViewById(R.id.pl_count);
        thumb = (BadgableImageView) findViewById(R.id.pl_thumb);

        followButton = (ToggleButton) findViewById(R.id.pl_follow);
        followButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A ToggleButton flips its checked state before onClick runs, so isChecked here is
                // the state the user just chose.
                ToggleButton tb = (ToggleButton)v;
                if(tb.isChecked()) {
                    // Redrawing after the follow refreshes the count and the toggle from the
                    // follow state.
                    FollowUtils.followPod(node, tb.isChecked());
                    setData();
                } else {
                    // The toggle stays unchecked while the dialog is open; onPodNegativeClick
                    // flips it back if the user declines.
                    showUnfollowDialog();
                }

            }
        });

        // Whole-row taps go to the controller only once a node is set; setController also switches
        // whether the row is clickable.
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (controller != null && node != null) {
                    controller.rOnViewClicked(node);
                }
            }
        });
    }

    /**
     * The two-argument constructor runs first and builds the widgets, then activity is stored for
     * the rotation lock.
     */
    public PodListItemView(Activity context) {
        this(context, null);
        this.activity = context;
    }

    @Override
    public void recycle() {}

    @Override
    protected void setData() {
        podTitle.setText(node.getTitle());

        // The count appears as a prefix and is also passed as the plural quantity and format
        // argument. For example, 3 gives "3 " followed by the plural string filled with 3.
        String followStr = node.getFollowerCount() + " " +
                getResources().getQuantityString(R.plurals.UsersFollowingUser,
                node.getFollowerCount(), node.getFollowerCount());
        followCount.setText(followStr);
        // Hides the follow button when the node's owner UUID equals the logged-in user's UUID.
        if (node.getUserUuid().equals(PassportUser.getLoggedInUserUuid())) {
            followButton.setVisibility(GONE);
        } else {
            // The checked state comes from FollowUtils, looked up by this row's scid rather than
            // read from the node.
            followButton.setChecked(FollowUtils.amFollowingPod(this.scid));
            followButton.setVisibility(VISIBLE);
        }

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
            // centerCrop fills the square thumbnail, cutting off any overflow.
            Picasso.with(BaseApplication.getContext())
                    .load(thumbUrl)
                    .resizeDimen(R.dimen.album_thumbnail_size, R.dimen.album_thumbnail_size)
                    .centerCrop()
                    .into(thumb);
        }
        if (node.isPublic()) {
            thumb.setShowBadge(false);
        } else {
            thumb.setShowBadge(true);
        }
    }

    public PodListItemView setController(PodListItemController controller) {
        this.controller = controller;
        // The row is clickable only while a controller is set.
        setClickable(controller != null);
        return this;
    }

    public PodListItemView setHasFollowButton(boolean yes) {
        // setData sets the button's visibility again every time it runs, so this choice lasts only
        // until the next setData.
        followButton.setVisibility(yes ? VISIBLE : GONE);
        return this;
    }

    public void showUnfollowDialog() {
        UnfollowDialogFragment dialog = UnfollowDialogFragment.newInstance(UnfollowDialogFragment.POD_TYPE, node.getTitle());
        // Not cancelable, so the dialog closes only through its buttons, whose pod callbacks
        // restore rotation.
        dialog.setCancelable(false);
        dialog.setListener(this);
        dialog.show(((Activity)context).getFragmentManager(), "UnfollowDialogFragment");

        // The orientation stays locked until onPodPositiveClick or onPodNegativeClick runs.
        disableRotation();
    }

    /**
     * Only the pod callbacks act in this row; both user callbacks do nothing.
     */
    @Override
    public void onUserPositiveClick(DialogFragment dialog) {
        //nothing to do here
    }

    @Override
    public void onUserNegativeClick(DialogFragment dialog) {
        //nothing to do here
    }

    @Override
    public void onPodPositiveClick(DialogFragment dialog) {
        // Unfollows, then redraws so the count and the toggle show the new state.
        FollowUtils.followPod(node, false);
        setData();
        enableRotation();
    }

    @Override
    public void onPodNegativeClick(DialogFragment dialog) {
        // The click had unchecked the toggle, so flipping it restores the checked state.
        followButton.setChecked(!followButton.isChecked());
        enableRotation();
    }

    // Locks the activity to its current orientation while the dialog is shown.
    private void disableRotation() {
        // Each display rotation maps to the fixed orientation that matches it, for example
        // ROTATION_90 to LANDSCAPE and ROTATION_180 to REVERSE_PORTRAIT. Any other value leaves
        // the requested orientation unchanged.
        int rotation = this.activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Surface.ROTATION_90:
                this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_180:
                this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case Surface.ROTATION_270:
                this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            default:
                break;
        }
    }

    private void enableRotation() {
        // UNSPECIFIED returns the choice of orientation to the system.
        this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }


    public interface PodListItemController {
        public void rOnViewClicked(Node node);
    }

}
