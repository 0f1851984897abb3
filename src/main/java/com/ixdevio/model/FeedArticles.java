/*
 * Lazily creates one shared instance on the first getFeeds call; it holds a map of articles by
 * string key that starts empty.
 */
package com.ixdevio.model;

import java.util.HashMap;
import java.util.Map;

public class FeedArticles {
    private static FeedArticles _articles = null;
    private Map<String, FeedArticle> feedArticles = new HashMap<String, FeedArticle>();

    public static FeedArticles getFeeds()
    {
        if(_articles == null)
            _articles = new FeedArticles();

        return _articles;
    }

    private FeedArticles() {

    }

}
