package com.ixdevio.clickers;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A tappable stretch of text that hands the tap to a click listener, drawn underlined in its own
 * colour once one is set.
 */
public class ClickableBasedSpan extends ClickableSpan {
    private final View.OnClickListener listener;
    private Integer color = null;

    public ClickableBasedSpan(View.OnClickListener listener) {
        this.listener = listener;
    }

    public ClickableBasedSpan setColor(int color) {
        this.color = color;
        return this;
    }

    @Override
    public void onClick(View widget) {
        listener.onClick(widget);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        super.updateDrawState(paint);
        if (color != null) {
            paint.setColor(color);
        }
    }
}
