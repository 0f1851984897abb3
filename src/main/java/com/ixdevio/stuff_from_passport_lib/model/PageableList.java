package com.ixdevio.stuff_from_passport_lib.model;

import com.ixdevio.stuff_from_passport_lib.util.PassportServer;

import java.util.ArrayList;
import java.util.List;

/**
 * User uuids loaded page by page. The url is the next page to fetch: the first page's api until a
 * page says otherwise, null once the last page is in.
 */
public class PageableList {
    private final String firstPageApi;
    private String nextPageUrl;
    private final List<String> uuids = new ArrayList<String>();

    public PageableList(String api) {
        firstPageApi = api;
        nextPageUrl = api;
    }

    /**
     * Absolute, or null when there are no more pages.
     */
    public String getUrl() {
        return PassportServer.addServerIfNeeded(nextPageUrl);
    }

    public void setNextPageUrl(String url) {
        nextPageUrl = url;
    }

    /**
     * Empties the list and starts paging again from the first page.
     */
    public void clear() {
        uuids.clear();
        nextPageUrl = firstPageApi;
    }

    public int size() {
        return uuids.size();
    }

    public String get(int index) {
        return uuids.get(index);
    }

    public void add(String uuid) {
        if (!uuids.contains(uuid)) {
            uuids.add(uuid);
        }
    }

    public void remove(String uuid) {
        uuids.remove(uuid);
    }
}
