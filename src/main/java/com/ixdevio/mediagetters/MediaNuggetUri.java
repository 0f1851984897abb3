package com.ixdevio.mediagetters;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.model.ImagePathStore;
import com.ixdevio.stuff_from_passport_lib.util.FileUtils;
import com.ixdevio.util.TempFileCreator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A medium picked on the device: a file:// Uri is used in place, any other Uri is copied to a
 * cache file under its own name the first time the file is asked for.
 */
public class MediaNuggetUri extends MediaNugget {
    private static final long serialVersionUID = 1L;

    private final String uri;
    private final String name;
    private String copyPath = null;

    /**
     * @throws MediaGetter.IncompatibleTypeException when the name does not fit the media type
     *         the picker asked for; that type is then left in ImagePathStore for the message
     */
    public MediaNuggetUri(Uri uri, MediaType mediaType) throws MediaGetter.IncompatibleTypeException {
        super(mediaType);
        this.uri = uri.toString();
        this.name = findName(uri);
        if (mediaType != null && !mediaType.pathIsOne(name)) {
            ImagePathStore.getInstance().setMediaType(mediaType);
            throw new MediaGetter.IncompatibleTypeException(mediaType.getShortError());
        }
    }

    /**
     * The display name the content provider gives, else the last path segment; with the
     * extension of its MIME type added when the name has none.
     */
    private static String findName(Uri uri) {
        String found = null;
        ContentResolver resolver = BaseApplication.getContext().getContentResolver();
        if (!"file".equals(uri.getScheme())) {
            Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    found = cursor.getString(0);
                }
                cursor.close();
            }
        }
        if (found == null) {
            found = uri.getLastPathSegment() == null ? "file" : uri.getLastPathSegment();
        }
        String mimeType = resolver.getType(uri);
        if (!found.contains(".") && mimeType != null) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (extension != null) {
                found += "." + extension;
            }
        }
        return found;
    }

    @Override
    protected String getName() {
        return name;
    }

    @Override
    public File getFile() {
        Uri parsed = Uri.parse(uri);
        if ("file".equals(parsed.getScheme())) {
            return new File(parsed.getPath());
        }
        if (copyPath == null || !new File(copyPath).exists()) {
            File copy = new TempFileCreator().setParentFolderName("picked").setImageName(name)
                    .createOutputMediaFile();
            try {
                InputStream in = BaseApplication.getContext().getContentResolver().openInputStream(parsed);
                try {
                    FileUtils.copyInputStreamToFile(in, copy);
                } finally {
                    in.close();
                }
                copyPath = copy.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return new File(copyPath);
    }
}
