/*
 * Maps a file's extension to a MIME type, checking a local table of image types first and then the
 * platform's extension map.
 */
package com.elnolin.forwatch.utils;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

public class MimeUtil {

    private static final String[][] TYPES = {
            { "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" }, { "png", "image/png" },
            { "gif", "image/gif" }, { "bmp", "image/bmp" }, { "webp", "image/webp" } };

    // MIME type from the file's extension, "*/*" when unknown
    public static String getMIMEType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // No dot, or a trailing dot as in archive., leaves no extension.
        if (dot < 0 || dot == name.length() - 1) {
            return "*/*";
        }
        // Lower-cased so photo.JPG matches jpg and gives image/jpeg.
        String ext = name.substring(dot + 1).toLowerCase(Locale.US);
        for (String[] type : TYPES) {
            if (type[0].equals(ext)) {
                return type[1];
            }
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type != null ? type : "*/*";
    }
}
