package com.ixdevio.util;

/**
 * Told when a feed's articles have been fetched (or found missing).
 */
public interface RssWatcher {
    void RssIsHere();
}
