package com.ixdevio.stuff_from_passport_lib.util;

import android.net.Uri;

import java.net.URI;

/**
 * Tells kinds of urls apart: typed text that is a link from text that is none, and links by their
 * host.
 */
public class UrlClassifier {

    /**
     * The typed text as a URI, or null when it is empty or no URI at all.
     */
    public static URI parseLink(String url) {
        if (url.isEmpty()) {
            return null;
        }
        try {
            return URI.create(url);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static boolean UriIsYouTube(Uri uri) {
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase();
        return host.equals("youtu.be") || host.equals("youtube.com") || host.endsWith(".youtube.com");
    }
}
