package com.squareup.picasso;

/**
 * Reaches Picasso's package-private memory cache, which is why it lives in Picasso's package.
 */
public class PicassoTools {

    public static void clearCache(Picasso picasso) {
        picasso.cache.clear();
    }
}
