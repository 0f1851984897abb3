package com.ixdevio.util;

import com.ixdevio.android.bitmapfun.util.ImageFetcher;
import com.ixdevio.android.bitmapfun.util.ImageWorker;
import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.R;

/**
 * Makes the image workers of list rows and profile pictures; their images share Picasso's memory
 * cache.
 */
public class MyImageCache {

    public static ImageWorker makeImageFetcher() {
        BaseApplication context = BaseApplication.getContext();
        return new ImageFetcher(context, context.getResources().getDimensionPixelSize(R.dimen.content_image_size));
    }
}
