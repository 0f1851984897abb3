/*
 * Builds, in code and without a layout file, a clickable vertical pair of centered text views: a
 * bold 18sp count line over a 12sp caption. setText joins the optional label and the count on the
 * top line. setEnabled fades the whole button to 40% opacity while it is disabled.
 */
package com.ixdevio.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdevio.ixdevio.lib.R;

/**
 * A profile button showing a count above its caption, e.g. "12" over "followers". Dimmed while
 * disabled.
 */
public class ProfileCountButton extends LinearLayout {
    private final TextView countView;
    private final TextView captionView;

    public ProfileCountButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setClickable(true);
        countView = new TextView(context);
        countView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        countView.setTypeface(Typeface.DEFAULT_BOLD);
        countView.setTextColor(getResources().getColor(R.color.black));
        captionView = new TextView(context);
        captionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        countView.setGravity(Gravity.CENTER_HORIZONTAL);
        captionView.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(countView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(captionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The label (may be empty) goes before the count; the caption goes under it.
     */
    public void setText(String label, int count, String caption) {
        // This is string concatenation, so label "" with count 12 gives "12", and label "+" gives
        // "+12".
        countView.setText(label + count);
        captionView.setText(caption);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The alpha changes together with the enabled state, so a disabled button looks dimmed as
        // well as ignoring taps.
        setAlpha(enabled ? 1f : 0.4f);
    }
}
