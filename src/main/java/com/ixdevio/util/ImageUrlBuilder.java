package com.ixdevio.util;

import android.net.Uri;
import android.text.TextUtils;

import com.ixdevio.applications.BaseApplication;

/**
 * Asks the server for an image at a size: the size goes into the url's query. Empty, null and
 * local file urls come back unchanged.
 */
public class ImageUrlBuilder {
    private final String url;
    private int width = 0;
    private int height = 0;
    private boolean full = false;

    private ImageUrlBuilder(String url) {
        this.url = url;
    }

    public static ImageUrlBuilder makeBuilder(String url) {
        return new ImageUrlBuilder(url);
    }

    public ImageUrlBuilder setImageSizeResource(int dimenRes) {
        int size = BaseApplication.getContext().getResources().getDimensionPixelSize(dimenRes);
        return setImageSizePixels(size, size);
    }

    public ImageUrlBuilder setImageSizePixels(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /**
     * The whole image scaled to the size, instead of a square crop.
     */
    public ImageUrlBuilder setImageFull(boolean full) {
        this.full = full;
        return this;
    }

    public String build() {
        if (TextUtils.isEmpty(url) || url.startsWith("file:") || width <= 0 || height <= 0) {
            return url;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon()
                .appendQueryParameter("width", Integer.toString(width))
                .appendQueryParameter("height", Integer.toString(height));
        if (full) {
            builder.appendQueryParameter("full", "1");
        }
        return builder.build().toString();
    }
}
