package com.ixdevio.content_uploader;

import com.ixdevio.mediagetters.MediaNugget;

import java.io.File;

import org.json.JSONException;

/**
 * One medium of a batch: where it goes, the JSON sent with it and its file.
 */
public abstract class BatchUploadItem {
    protected final MediaNugget nugget;
    private final String pendingScid;

    public BatchUploadItem(MediaNugget nugget, String pendingScid) {
        this.nugget = nugget;
        this.pendingScid = pendingScid;
    }

    abstract String getApi();

    abstract String getJson() throws JSONException;

    public File getFile() {
        return nugget.getFile();
    }

    public String getPendingScid() {
        return pendingScid;
    }
}
