// Stand-in for FileDownloader's FileDownloadUtils: the task id made from url and path.
package com.liulishuo.filedownloader.util;

import java.security.MessageDigest;

public class FileDownloadUtils {

    /** The same url and path always give the same id; it is never 0 (0 means "no task"). */
    public static int generateId(String url, String path) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest((url + "\n" + path).getBytes("UTF-8"));
            int id = ((d[0] & 0xff) << 24) | ((d[1] & 0xff) << 16) | ((d[2] & 0xff) << 8) | (d[3] & 0xff);
            return id != 0 ? id : 1;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
