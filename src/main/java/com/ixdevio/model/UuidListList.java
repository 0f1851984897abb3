package com.ixdevio.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Named lists of uuids and scids shared by the screens, e.g. the pods a user follows.
 */
public class UuidListList {
    private static UuidListList _instance = null;
    private final Map<String, ArrayList<String>> lists = new HashMap<String, ArrayList<String>>();

    public static UuidListList getInstance() {
        if (_instance == null) {
            _instance = new UuidListList();
        }
        return _instance;
    }

    public static void clearList() {
        _instance = null;
    }

    /**
     * Null when no list is registered under key.
     */
    public ArrayList<String> getList(String key) {
        return lists.get(key);
    }

    /**
     * Registers this list object itself: later changes through either reference are shared.
     */
    public void addList(String key, ArrayList<String> list) {
        lists.put(key, list);
    }

    /**
     * Inserts item in sorted position, once. Without a registered list nothing is added: the
     * list's first load brings the item with the rest.
     */
    public void addItemToListSorted(String key, String item) {
        ArrayList<String> list = lists.get(key);
        if (list == null) {
            return;
        }
        int position = Collections.binarySearch(list, item);
        if (position < 0) {
            list.add(-position - 1, item);
        }
    }
}
