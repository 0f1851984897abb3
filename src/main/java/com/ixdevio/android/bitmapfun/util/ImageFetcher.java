package com.ixdevio.android.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixdevio.util.IxdevioServer;

import java.io.File;

/**
 * An ImageWorker that can also fetch a bitmap on the calling thread, scaled down to about its
 * size, through the server's file download (and its disk cache when asked).
 */
public class ImageFetcher extends ImageWorker {
    private boolean useCache = false;

    public ImageFetcher(Context context, int imageSize) {
        super(context, imageSize);
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    /**
     * Null when the download or the decoding fails. Must not run on the main thread.
     */
    public Bitmap getBitmap(String url) {
        IxdevioServer server = new IxdevioServer(context);
        server.setUseCache(useCache);
        File file = server.downloadFile(url);
        if (file == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= imageSize
                && options.outHeight / (options.inSampleSize * 2) >= imageSize) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
