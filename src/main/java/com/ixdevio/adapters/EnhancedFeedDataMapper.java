package com.ixdevio.adapters;

import android.content.Context;

import com.ixdevio.model.node.News;

import java.util.List;

/**
 * Supplies the news of a feed to its adapter. The list is held by reference, so the adapter sees
 * every item the feed's requests add or clear.
 */
public class EnhancedFeedDataMapper implements DataSupplier {
    private final List<News> newsItems;

    public EnhancedFeedDataMapper(Context context, List<News> newsItems) {
        this.newsItems = newsItems;
    }

    @Override
    public int getCount() {
        return newsItems.size();
    }

    @Override
    public Object getItem(int position) {
        return newsItems.get(position);
    }
}
