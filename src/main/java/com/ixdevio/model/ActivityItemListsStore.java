package com.ixdevio.model;

import com.ixdevio.model.node.News;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The loaded news of each activity feed, kept while the app runs so a feed shows again at once.
 */
public class ActivityItemListsStore {
    private static ActivityItemListsStore _instance = null;
    private final Map<String, List<News>> lists = new HashMap<String, List<News>>();

    public static ActivityItemListsStore getInstance() {
        if (_instance == null) {
            _instance = new ActivityItemListsStore();
        }
        return _instance;
    }

    public static void clearInstance() {
        _instance = null;
    }

    /**
     * The same list object every time for the same key; created empty the first time.
     */
    public List<News> getActivityListAtKey(String key) {
        List<News> list = lists.get(key);
        if (list == null) {
            list = new ArrayList<News>();
            lists.put(key, list);
        }
        return list;
    }
}
