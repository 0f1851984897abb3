package com.ixdevio.mediagetters;

import java.io.File;

/**
 * A medium given by its web address; it has no local file.
 */
public class MediaNuggetUrl extends MediaNugget {
    private static final long serialVersionUID = 1L;

    private final String url;
    private String title = null;

    public MediaNuggetUrl(String url) {
        super(null);
        this.url = url;
    }

    public MediaNuggetUrl setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    protected String getName() {
        return url;
    }

    @Override
    public File getFile() {
        return null;
    }
}
