package com.ixdevio.stuff_from_passport_lib.util;

import android.content.Context;

import java.io.File;

/**
 * Files of downloaded urls in one cache folder, named after the url.
 */
public class DiskLruCache {
    private final File directory;

    private DiskLruCache(File directory) {
        this.directory = directory;
    }

    public static File getDiskCacheDir(Context context, String uniqueName) {
        return new File(context.getCacheDir(), uniqueName);
    }

    /**
     * maxByteSize is not enforced: files stay until the system clears the app's cache.
     */
    public static DiskLruCache openCache(Context context, File cacheDir, long maxByteSize) {
        cacheDir.mkdirs();
        return new DiskLruCache(cacheDir);
    }

    public boolean containsKey(String url) {
        return new File(createFilePath(url)).exists();
    }

    /**
     * The same url always gives the same path; the url's extension is kept so the file's type
     * can be told from its name.
     */
    public String createFilePath(String url) {
        String name = url.replaceFirst("[?#].*", "");
        String extension = "";
        int dot = name.lastIndexOf('.');
        if (dot > name.lastIndexOf('/')) {
            extension = name.substring(dot);
        }
        return new File(directory, "cache_" + Integer.toHexString(url.hashCode()) + extension).getAbsolutePath();
    }
}
