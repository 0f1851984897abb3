/*
 * Copies bytes into a file in 8 KB chunks until the input ends, and copyFileToFile opens the
 * source and hands it to copyInputStreamToFile. Each method closes only the stream it opened, even
 * when copying fails, so a caller's InputStream stays open.
 */
package com.ixdevio.stuff_from_passport_lib.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    public static void copyInputStreamToFile(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
        }
    }

    public static void copyFileToFile(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            copyInputStreamToFile(in, to);
        } finally {
            in.close();
        }
    }
}
