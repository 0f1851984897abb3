/*
 * Makes a file in a named subfolder of the disk cache directory, either under a fixed name or as a
 * new unique temp file. The setters return this so they can be chained before
 * createOutputMediaFile or getOutputMediaFileUri.
 */
package com.ixdevio.util;

import android.net.Uri;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.stuff_from_passport_lib.util.DiskLruCache;

import java.io.File;
import java.io.IOException;

public class TempFileCreator {
	private String imageName = null;
	/**
	 * Used verbatim by createTempFile, which adds no dot, so the default gives names ending in
	 * "tmp".
	 */
	private String suffix = "tmp";
	private String parentFolderName = "segamikrow";

	public Uri getOutputMediaFileUri() {
        return Uri.fromFile(createOutputMediaFile());
	}

	public TempFileCreator setImageName(String imageName) {
		this.imageName = imageName;
		return this;
	}

	public TempFileCreator setSuffix(String suffix) {
		this.suffix = suffix;
		return this;
	}

	public TempFileCreator setParentFolderName(String parentFolderName) {
		this.parentFolderName = parentFolderName;
		return this;
	}

	public File createOutputMediaFile() {
		File imageFile = new File(getImagePath());

		// A temp file already exists because createTempFile made it. A fixed name that already
		// exists is reused as it is, not emptied.
		if (!imageFile.exists()) {
			try {
				imageFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return imageFile;
	}





	/**
	 * Returns null if the folder cannot be made or the temp file cannot be created. new File(null)
	 * in createOutputMediaFile then throws NullPointerException.
	 */
	private String getImagePath() {
        String imagePath = null;


        File parentDir = DiskLruCache.getDiskCacheDir(BaseApplication.getContext(), parentFolderName);

        if (parentDir.exists() || parentDir.mkdirs()) {
            if (imageName == null) {
                try {
                    File tempFile = File.createTempFile("ixdevioFile", suffix, parentDir);
                    imagePath = tempFile.getAbsolutePath();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                imagePath = parentDir.getAbsolutePath() + File.separator + imageName;
            }
        }
		return imagePath;
	}
}
