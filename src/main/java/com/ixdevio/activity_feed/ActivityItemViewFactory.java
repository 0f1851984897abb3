package com.ixdevio.activity_feed;

import android.content.Context;

/**
 * Makes the feed rows. Rows that add items (with a strip of their thumbnails) and all other rows
 * are two view types, recycled apart.
 */
public class ActivityItemViewFactory {
    private static final int ADDED_NODES_TYPE = 0;
    private static final int OTHER_TYPE = 1;

    public int getNumberOfViewTypes() {
        return 2;
    }

    public int getViewType(String newsType) {
        return "ADDED_NODES".equals(newsType) ? ADDED_NODES_TYPE : OTHER_TYPE;
    }

    public ActivityItem_NodeView makeView(Context context, String newsType) {
        return new ActivityItemView(context);
    }
}
