package com.ixdevio.stuff_from_passport_lib.util;

import android.net.Uri;

/**
 * Tells kinds of urls apart by their host.
 */
public class UrlClassifier {

    public static boolean UriIsYouTube(Uri uri) {
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase();
        return host.equals("youtu.be") || host.equals("youtube.com") || host.endsWith(".youtube.com");
    }
}
