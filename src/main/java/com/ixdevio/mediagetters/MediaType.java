/*
 * Describes one supported media kind: its file extensions, MIME pattern, node and album type
 * names, artwork resources, and the MediaGetter that acquires it. The public constructor fills
 * every field from a fixed table for each Type. The private constructor builds a generic fallback
 * with no extensions. newFromPath tries each Type in declaration order through pathIsOne and
 * returns the first match, or else the fallback. getShortError formats the extension list into a
 * localized unsupported-type message.
 */
package com.ixdevio.mediagetters;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.util.PictureGetter;

import java.util.Locale;

public class MediaType
{
    public enum Type { IMAGE, VIDEO, AUDIO, PDF }

    /**
     * Each entry keeps its leading dot. pathIsOne matches on the dot, and getShortError strips it
     * with substring(1).
     */
    private final
    String[] allowedExtensions;
    public String[] getAllowedExtensions(){ return allowedExtensions; }

    private final String nodeTypeName;
    /** @return This MediaType's primary node type. */
    public String getNodeTypeName(){ return nodeTypeName; }

    private final String genericMimeType;
    public String getGenericMimeType(){ return genericMimeType; }

    private final String shortName;
    public String getShortName(){ return shortName; }

    private final String preferredAlbumType;
    /** @return This MediaType's preferred album child node type. */
    public String getPreferredAlbumType(){ return preferredAlbumType; }

    private final int preferredButtonArt;
    public int getPreferredButtonArt() { return preferredButtonArt; }

    private final int preferredModuleArt;
    public int getPreferredModuleArt(){ return preferredModuleArt; }

    private final MediaGetter preferredMediaGetter;
    public MediaGetter getPreferredMediaGetter(){ return this.preferredMediaGetter; }

    public String getShortError() {
        StringBuilder extensionList = new StringBuilder();
        // Builds a readable list. One extension gives mp3, and two give mp4 or m4v. More than two
        // are joined with commas and a final or, so the image list ends png, bmp, psd, icns, tiff,
        // pct, or ico.
        if (this.allowedExtensions.length == 1)
        {
            extensionList.append(this.allowedExtensions[0].substring(1));
        }
        else if (this.allowedExtensions.length == 2)
        {
            extensionList.append(this.allowedExtensions[0].substring(1)).append(" or ")
                    .append(this.allowedExtensions[1].substring(1));
        }
        else
        {
            for (int i = 0; i < this.allowedExtensions.length -1; i++)
            {
                String realExtension = this.allowedExtensions[i].substring(1);
                extensionList.append(realExtension).append(", ");
            }
            extensionList.append("or ").append(this.allowedExtensions[this.allowedExtensions.length - 1].substring(1));
        }
        // Fills the template with the short name and the list, for example audio and mp3.
        return BaseApplication.getContext().getString(R.string.unsupported_type_template,
                this.shortName, extensionList.toString());
    }

    private Type type;
    public Type getType(){ return type; }

    /**
     * Assuming we had a path, try to figure out if we could use the MediaType known by you
     * @param path The path to the file.
     * @return A MediaType that is probably one of the ones known by you
     */
    public static MediaType newFromPath(String path)
    {
        // Order would matter only if two types shared an extension, and in this table none do.
        // Each attempt constructs a full MediaType, including a new getter.
        for(Type type : Type.values())
        {
            MediaType knownMediaType = new MediaType(type);
            if (knownMediaType.pathIsOne(path))
            {
                return knownMediaType;
            }
        }
        return new MediaType();
    }

    public MediaType(Type type)
    {
        this.type = type;
        // A null type throws NullPointerException at the switch. The default branch is reached
        // only by an enum constant that has no case here.
        switch (type)
        {
            case IMAGE:
                this.allowedExtensions = new String[] {".jpg", ".jpeg", ".gif", ".png",".bmp",
                        ".psd", ".icns", ".tiff", ".pct", ".ico" };
                this.preferredAlbumType = "IMAGE";
                this.preferredButtonArt = R.drawable.p2p_add_photo;
                this.preferredModuleArt = R.drawable.module_photo;
                this.preferredMediaGetter = new PictureGetter();
                this.nodeTypeName = "PHOTO";
                this.shortName = "image";
                this.genericMimeType = "image/*";
                break;
            case VIDEO:
                this.allowedExtensions = new String[] {".mp4", ".m4v"};
                this.preferredAlbumType = "VIDEO";
                this.preferredButtonArt = R.drawable.p2p_add_video;
                this.preferredModuleArt = R.drawable.module_video;
                this.preferredMediaGetter = new VideoGetter();
                this.nodeTypeName = "VIDEO";
                this.shortName = "video";
                this.genericMimeType = "video/*";
                break;
            case AUDIO:
                this.allowedExtensions = new String[] {".mp3"};
                this.preferredAlbumType = "AUDIO";
                this.preferredButtonArt = R.drawable.p2p_add_music;
                this.preferredModuleArt = R.drawable.module_music;
                this.preferredMediaGetter = new AudioGetter();
                this.nodeTypeName = "AUDIO";
                this.shortName = "audio";
                this.genericMimeType = "audio/*";
                break;
            case PDF:
                this.allowedExtensions = new String[] {".pdf"};
                // PDF uses WEB_GUIDE as its album type, unlike the other kinds, whose album type
                // equals their enum name.
                this.preferredAlbumType = "WEB_GUIDE";
                this.preferredButtonArt = R.drawable.p2p_add_document;
                this.preferredModuleArt = R.drawable.module_document;
                this.preferredMediaGetter = new PdfGetter();
                this.nodeTypeName = "PDF";
                this.shortName = "document";
                this.genericMimeType = "application/pdf";
                break;
            default: throw new IllegalArgumentException();
        }
    }
    /**
     * Callers must check for the null type, getter and MIME type, and for the -1 artwork ids,
     * before using them.
     */
    private MediaType()
    {
        this.type = null;
        this.allowedExtensions = new String[] {};
        this.preferredAlbumType = "";
        this.preferredButtonArt = -1;
        this.preferredModuleArt = -1;
        this.preferredMediaGetter = null;
        this.nodeTypeName = "FILE";
        this.shortName = "item";
        this.genericMimeType = null;
    }

    /* ------ *\
     *  APIs
    \* ------ */
    public boolean pathIsOne(String path)
    {
        // Lowercases with Locale.US so that names such as SONG.MP3 still match .mp3. An empty
        // extension list returns false without reading path; otherwise path must not be null.
        Boolean isGoodExtension = false;
        for (String extension : this.allowedExtensions)
        {
            isGoodExtension = path.toLowerCase(Locale.US).endsWith(extension);
            if (isGoodExtension) { break; }
        }
        return isGoodExtension;
    }
}
