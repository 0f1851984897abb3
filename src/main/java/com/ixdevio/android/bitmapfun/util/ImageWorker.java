/*
 * Holds the context and target size that subclasses read. Each url is loaded through the Picasso
 * that VolleyBall returns, resized so it fits inside a square of imageSize, and faded in unless
 * that is turned off.
 */
package com.ixdevio.android.bitmapfun.util;

import android.content.Context;
import android.widget.ImageView;

import com.ixdevio.stuff_from_passport_lib.util.VolleyBall;
import com.squareup.picasso.RequestCreator;

/**
 * Loads images into ImageViews off the main thread, through the app's Picasso.
 */
public abstract class ImageWorker {
    protected final Context context;
    protected final int imageSize;
    private boolean fadeIn = true;

    protected ImageWorker(Context context, int imageSize) {
        this.context = context;
        this.imageSize = imageSize;
    }

    public void setImageFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    /**
     * An empty url clears the view.
     */
    public void loadImage(Object url, ImageView imageView) {
        // A null or empty url cancels any pending load, so a late image cannot land in a reused
        // view, and then clears the view.
        if (url == null || url.toString().isEmpty()) {
            VolleyBall.getInstance().getAPicasso().cancelRequest(imageView);
            imageView.setImageDrawable(null);
            return;
        }
        // The url is taken through toString, so any object whose text is the address will do.
        RequestCreator request = VolleyBall.getInstance().getAPicasso().load(url.toString())
                .resize(imageSize, imageSize).centerInside();
        if (!fadeIn) {
            request.noFade();
        }
        request.into(imageView);
    }
}
