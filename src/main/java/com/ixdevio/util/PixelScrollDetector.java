package com.ixdevio.util;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;

/**
 * Turns a list's scroll callbacks into pixels: the listener hears how far the content moved
 * (positive = down), and getScrolledToPosition tells how far it is scrolled from the top.
 */
public class PixelScrollDetector implements AbsListView.OnScrollListener {
    private final PixelScrollListener listener;
    private int lastFirst = -1;
    private int lastTop = 0;
    private int lastHeight = 0;
    private float scrolledTo = 0;

    public PixelScrollDetector(PixelScrollListener listener, Context context) {
        this.listener = listener;
    }

    public float getScrolledToPosition() {
        return scrolledTo;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View first = view.getChildAt(0);
        if (first == null) {
            return;
        }
        int top = first.getTop();
        float deltaY = 0;
        // The move is known when the same row is first, or its neighbour took its place.
        if (firstVisibleItem == lastFirst) {
            deltaY = top - lastTop;
        } else if (firstVisibleItem == lastFirst + 1) {
            deltaY = top - (lastTop + lastHeight);
        } else if (firstVisibleItem == lastFirst - 1) {
            deltaY = top + first.getHeight() - lastTop;
        }
        lastFirst = firstVisibleItem;
        lastTop = top;
        lastHeight = first.getHeight();
        scrolledTo = firstVisibleItem == 0 ? view.getPaddingTop() - top : scrolledTo - deltaY;
        if (deltaY != 0) {
            listener.onScroll(view, deltaY);
        }
    }

    public interface PixelScrollListener {
        void onScroll(AbsListView view, float deltaY);
    }
}
