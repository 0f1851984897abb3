package com.ixdevio.getters;

import android.app.Activity;
import android.os.AsyncTask;

import com.ixdevio.model.FeedArticle;
import com.ixdevio.model.RssFeed;
import com.ixdevio.util.IxdevioServer;
import com.ixdevio.util.RssWatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the articles of a feed off the main thread, then tells the watcher. A feed that can't be
 * read is flagged invalid and left empty.
 */
public class RssGetter extends AsyncTask<RssFeed, Void, Void> {
    private final Activity activity;
    private final RssWatcher watcher;

    public RssGetter(Activity activity, RssWatcher watcher) {
        this.activity = activity;
        this.watcher = watcher;
    }

    @Override
    protected Void doInBackground(RssFeed... feeds) {
        RssFeed feed = feeds[0];
        List<FeedArticle> articles = null;
        try {
            articles = new IxdevioServer(activity).downloadFeedArticles(feed.getUrl());
        } catch (Exception e) {
        }
        if (articles == null) {
            feed.setInvalidUrl(true);
            articles = new ArrayList<FeedArticle>();
        }
        feed.setArticles(articles);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        watcher.RssIsHere();
    }
}
