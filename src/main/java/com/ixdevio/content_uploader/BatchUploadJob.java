package com.ixdevio.content_uploader;

import com.ixdevio.mediagetters.MediaNugget;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The media of one upload, each with the scid of the placeholder node that stands for it until
 * the server answers. UploadService sends the items one by one.
 */
public abstract class BatchUploadJob {
    protected final List<MediaNugget> nuggets = new ArrayList<MediaNugget>();
    protected final List<String> pendingScids = new ArrayList<String>();

    public void addNugget(MediaNugget nugget, String note, String pendingScid) {
        nuggets.add(nugget);
        pendingScids.add(pendingScid);
    }

    public int size() {
        return nuggets.size();
    }

    /**
     * The bytes of all files of the job; at least 1, since the progress is divided by it.
     */
    public long getUploadSize() {
        long size = 0;
        for (MediaNugget nugget : nuggets) {
            File file = nugget.getFile();
            if (file != null) {
                size += file.length();
            }
        }
        return Math.max(size, 1);
    }

    abstract BatchUploadItem getBatchItem(int position);

    abstract void itemsUploaded();

    public abstract String getUploadTitle();
}
