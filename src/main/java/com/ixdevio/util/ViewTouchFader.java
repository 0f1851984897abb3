/*
 * Sets the view's alpha on touch down and sets it back to 1 on up or cancel.
 */
package com.ixdevio.util;

import android.view.MotionEvent;
import android.view.View;

/**
 * Dims a view while a finger is on it. The view's click handling is left as it is.
 */
public class ViewTouchFader implements View.OnTouchListener {
    private final float alpha;

    private ViewTouchFader(float alpha) {
        this.alpha = alpha;
    }

    public static void fadeViewOnTouch(View view, float alpha) {
        // Replaces any touch listener the view already had.
        view.setOnTouchListener(new ViewTouchFader(alpha));
    }

    public static void removeFader(View view) {
        view.setOnTouchListener(null);
        view.setAlpha(1f);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                view.setAlpha(alpha);
                break;
            case MotionEvent.ACTION_UP:
            // Cancel restores the alpha too, for example when a scrolling parent takes over the
            // gesture.
            case MotionEvent.ACTION_CANCEL:
                view.setAlpha(1f);
                break;
        }
        // Returning false leaves the event unconsumed, so the view still handles it, clicks
        // included.
        return false;
    }
}
