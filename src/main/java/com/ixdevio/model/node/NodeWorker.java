package com.ixdevio.model.node;

import android.net.Uri;

import java.util.Locale;

/**
 * What differs between node types: the type's name, its default picture, its subtype and when a
 * node of it is fully loaded. One shared, stateless instance per type (see Node.getWorker).
 */
abstract class NodeWorker {

    /**
     * A string resource naming the type.
     */
    abstract int getDisplayText(Node node, boolean generic);

    /**
     * A drawable resource standing in for the node's own picture.
     */
    abstract int getDefaultThumb(Node node);

    int getDefaultThumbSmall(Node node) {
        return getDefaultThumb(node);
    }

    int getDefaultThumbLarge(Node node) {
        return getDefaultThumb(node);
    }

    int getSubtype(Node node) {
        return Node.NO_SUBTYPE;
    }

    boolean isComplete(Node node) {
        return true;
    }

    /**
     * The subtype of a link by the host of its content url, e.g. YOUTUBE for youtu.be.
     */
    static int subtypeOfHost(Node node) {
        String host = Uri.parse(node.getAbsoluteContentUrl()).getHost();
        if (host == null) {
            return Node.NO_SUBTYPE;
        }
        host = host.toLowerCase(Locale.US);
        if (host.contains("youtube.com") || host.equals("youtu.be")) return Node.YOUTUBE;
        if (host.contains("vimeo.com")) return Node.VIMEO;
        if (host.contains("dropbox.com")) return Node.DROPBOX;
        if (host.contains("drive.google.com") || host.contains("docs.google.com")) return Node.DRIVE;
        if (host.contains("soundcloud.com")) return Node.SOUNDCLOUD;
        if (host.contains("twitter.com")) return Node.TWITTER;
        return Node.NO_SUBTYPE;
    }

    /**
     * The subtype of a file by the extension of its original name, e.g. WORD for ".docx".
     */
    static int subtypeOfExtension(Node node) {
        String name = node.getOriginalFilename().toLowerCase(Locale.US);
        String extension = name.substring(name.lastIndexOf('.') + 1);
        if (extension.equals("doc") || extension.equals("docx")) return Node.WORD;
        if (extension.equals("xls") || extension.equals("xlsx")) return Node.EXCEL;
        if (extension.equals("ppt") || extension.equals("pptx")) return Node.POWERPOINT;
        if (extension.equals("key")) return Node.KEYNOTE;
        if (extension.equals("pages")) return Node.PAGES;
        if (extension.equals("numbers")) return Node.NUMBERS;
        if (extension.equals("psd")) return Node.PSD;
        if (extension.equals("bmp")) return Node.BMP;
        if (extension.equals("icns")) return Node.ICNS;
        if (extension.equals("tif") || extension.equals("tiff")) return Node.TIFF;
        if (extension.equals("pct") || extension.equals("pict")) return Node.PCT;
        if (extension.equals("ico")) return Node.ICO;
        return Node.NO_SUBTYPE;
    }
}
