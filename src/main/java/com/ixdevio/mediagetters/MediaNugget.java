package com.ixdevio.mediagetters;

import java.io.File;
import java.io.Serializable;

/**
 * One picked medium waiting to be uploaded. Serializable, so pending media survive in a saved
 * instance state; the media type is kept by its Type, as MediaType itself is not.
 */
public abstract class MediaNugget implements Serializable {
    private static final long serialVersionUID = 1L;

    private final MediaType.Type type;

    /**
     * @param mediaType the kind the picker asked for, or null to judge it by the file name
     */
    protected MediaNugget(MediaType mediaType) {
        type = mediaType == null ? null : mediaType.getType();
    }

    /**
     * @return the kind the picker asked for, or null
     */
    public MediaType getMediaType() {
        return type == null ? null : new MediaType(type);
    }

    /**
     * @return the node type to create: PHOTO, VIDEO, AUDIO, PDF or FILE
     */
    public String getNodeType() {
        MediaType mediaType = getMediaType();
        if (mediaType == null) {
            mediaType = MediaType.newFromPath(getName());
        }
        return mediaType.getNodeTypeName();
    }

    /**
     * @return the name of the medium, ending in its extension when it has one
     */
    protected abstract String getName();

    /**
     * @return a local file with the content, or null when there is none
     */
    public abstract File getFile();
}
