/*
 * Draws the image, then draws a lock drawable over its top right corner when showBadge is set.
 */
package com.ixdevio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixdevio.ixdevio.lib.R;

/**
 * An image with an optional lock badge in its top right corner, used for pods that are not
 * public.
 */
public class BadgableImageView extends ImageView {
    private boolean showBadge = false;
    private final Drawable badge;

    public BadgableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        badge = context.getResources().getDrawable(R.drawable.settings_lock);
    }

    public void setShowBadge(boolean showBadge) {
        // Only a change triggers a redraw, which runs onDraw again with the new flag.
        if (this.showBadge != showBadge) {
            this.showBadge = showBadge;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showBadge) {
            // The badge is a square a third of the view's width: a 90 px wide view gets a 30 px
            // badge from x 60 to 90 and y 0 to 30.
            int size = getWidth() / 3;
            badge.setBounds(getWidth() - size, 0, getWidth(), size);
            badge.draw(canvas);
        }
    }
}
