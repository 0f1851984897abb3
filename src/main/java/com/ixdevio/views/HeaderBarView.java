/*
 * Builds a horizontal bar in code from three parts: a left button row, a title that takes the
 * leftover width and a right button row, with a background picked by type. Screens add buttons
 * made by the static factories, which share one text style and one image style and fill the bar's
 * height. Some factories wire their own click action; others leave it to the caller.
 */
package com.ixdevio.views;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdevio.activity.bases.IxdevioActivity;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.model.node.Node;
import com.ixdevio.sharers.NodeSharer;
import com.ixdevio.slidingmenu.MySlidingMenu;
import com.ixdevio.util.LikeUtils;

/**
 * The bar at the top of every screen: buttons on the left, the title, buttons on the right. The
 * static factories make the buttons the screens put into it.
 */
public class HeaderBarView extends LinearLayout {

    public enum HeaderBarTypes { STANDARD, POD }

    private final LinearLayout leftViews;
    private final TextView titleView;
    private final LinearLayout rightViews;

    public HeaderBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        leftViews = new LinearLayout(context);
        leftViews.setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(context);
        titleView.setTextColor(getResources().getColor(R.color.header_bar_text));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setPadding(dp(context, 8), 0, dp(context, 2), 0);
        rightViews = new LinearLayout(context);
        rightViews.setGravity(Gravity.CENTER_VERTICAL);
        addView(leftViews, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Width 0 with weight 1 gives the title all the width the side rows leave, so a long title
        // is cut with an ellipsis instead of pushing the buttons off.
        addView(titleView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addView(rightViews, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Every bar starts with the standard background until a screen calls setType.
        setType(HeaderBarTypes.STANDARD);
    }

    public void setType(HeaderBarTypes type) {
        // POD gives the pod colour; any other type gives the standard colour.
        setBackgroundResource(type == HeaderBarTypes.POD ? R.color.header_bar_pod : R.color.header_bar_standard);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    public void addViewToLeft(View view) {
        leftViews.addView(view);
    }

    public void addViewToRight(View view) {
        rightViews.addView(view);
    }

    /**
     * Only the right row has a clear; left buttons stay once added.
     */
    public void clearRightViews() {
        rightViews.removeAllViews();
    }

    /**
     * Leaves the screen as Back does.
     */
    public View makeBackButton(final Activity activity) {
        View button = makeTextButton(activity, R.string.header_back);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the activity's own back handling, so any override of onBackPressed applies.
                activity.onBackPressed();
            }
        });
        return button;
    }

    public static View makeCancelButton(final Activity activity) {
        View button = makeTextButton(activity, R.string.header_cancel);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish closes the screen directly, skipping the back handling that onBackPressed
                // goes through.
                activity.finish();
            }
        });
        return button;
    }

    public static View makeAcceptButton(Activity activity) {
        // No click listener is set; the caller adds the accept action.
        return makeTextButton(activity, R.string.header_accept);
    }

    /**
     * Opens and closes the screen's sliding menu.
     */
    public static View makePulloutMenuButton(final IxdevioActivity activity) {
        View button = makeTextButton(activity.getActivity(), R.string.header_pullout);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MySlidingMenu menu = activity.getSlidingMenu();
                // When getSlidingMenu gives null, the tap does nothing.
                if (menu != null) {
                    menu.toggle();
                }
            }
        });
        return button;
    }

    public static View makeMenuButton(Activity activity, Object unused, int alsoUnused) {
        return makeTextButton(activity, R.string.header_menu);
    }

    public static View makeImageButton(Activity activity, int drawableRes) {
        ImageView button = new ImageView(activity);
        button.setImageResource(drawableRes);
        // CENTER_INSIDE only shrinks an icon larger than the bar and never enlarges it.
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setClickable(true);
        int padding = dp(activity, 4);
        button.setPadding(padding, 0, padding, 0);
        // LayoutParams here is LinearLayout's, which the left and right rows expect; MATCH_PARENT
        // makes the touch area as tall as the bar.
        button.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return button;
    }

    public static View makePostButton(Activity activity, String userUuid, int requestCode) {
        return makeImageButton(activity, R.drawable.btn_post_hb);
    }

    public static View makeEditButton(Activity activity, int stringRes) {
        return makeTextButton(activity, stringRes);
    }

    public static View makeInfoButton(Activity activity) {
        return makeTextButton(activity, R.string.info);
    }

    public static View makeAddButton(Activity activity, int stringRes) {
        return makeTextButton(activity, stringRes);
    }

    public static View makeShareButton(final Activity activity, final String scid) {
        View button = makeImageButton(activity, R.drawable.header_new_share);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sharer object is not kept; a new one is made on each tap.
                new NodeSharer(scid, activity);
            }
        });
        // A long press names the button with the share string.
        setOnLongClickListener(button, R.string.share, activity);
        return button;
    }

    /**
     * A button made of a layout; with showsHint, a long press names it.
     */
    public static View makeCustomViewButton(Activity activity, int layoutRes, int hintRes, boolean showsHint) {
        // Inflated with no parent, so the layout's own root params are dropped; the params set
        // below replace them.
        View button = activity.getLayoutInflater().inflate(layoutRes, null);
        button.setClickable(true);
        button.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Without showsHint, hintRes is not used.
        if (showsHint) {
            setOnLongClickListener(button, hintRes, activity);
        }
        return button;
    }

    /**
     * A heart with the node's like count; a tap likes or unlikes the node.
     */
    public static View makeCustomLikeButton(Activity activity, int layoutRes, int hintRes, boolean showsHint, final Node node) {
        final View button = makeCustomViewButton(activity, layoutRes, hintRes, showsHint);
        // The layout must hold like_button_background and like_count_text for showLike to find;
        // the button starts from the node's current state.
        showLike(button, node.getIsLiked(), node.getLikes());
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is the opposite of the node's, read at tap time. An unliked node
                // with 4 likes becomes liked and shows the count likeNode returns after it changes
                // the node locally and sends the request.
                boolean like = !node.getIsLiked();
                showLike(button, like, LikeUtils.likeNode(node, like));
            }
        });
        return button;
    }

    /**
     * Picks the filled or empty heart by liked and shows the count as text.
     */
    private static void showLike(View button, boolean liked, int count) {
        ((ImageView) button.findViewById(R.id.like_button_background))
                .setImageResource(liked ? R.drawable.header_new_heart_ : R.drawable.header_new_heart);
        ((TextView) button.findViewById(R.id.like_count_text)).setText(Integer.toString(count));
    }

    /**
     * A long press shows what the view does.
     */
    public static void setOnLongClickListener(View view, final int hintRes, final Activity activity) {
        // Replaces any earlier long-click listener on the view.
        view.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(activity, hintRes, Toast.LENGTH_SHORT).show();
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }

    private static TextView makeTextButton(Activity activity, int stringRes) {
        TextView button = new TextView(activity);
        button.setText(stringRes);
        button.setTextColor(activity.getResources().getColor(R.color.header_bar_text));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setGravity(Gravity.CENTER);
        button.setClickable(true);
        int padding = dp(activity, 5);
        button.setPadding(padding, 0, padding, 0);
        // Uses the same full-height params as the image buttons, so both line up in a row.
        button.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return button;
    }

    private static int dp(Context context, int dp) {
        // Converts dp to pixels for the screen's density and drops any fraction: 5 dp at density
        // 1.5 is 7.5, which gives 7 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
