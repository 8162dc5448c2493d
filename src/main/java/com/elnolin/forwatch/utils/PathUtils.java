/*
 * Builds the app's folder paths on external storage and reads and writes the files under them.
 * Chat paths come from the signed-in user's id at each call, so they follow a change of user.
 * saveBitmap and createChatFile create the chat folder before writing and return the file path,
 * while the delete methods remove one chat's folder or the user's whole chat tree.
 * getImageAbsolutePath turns a picked picture's Uri into a file path, querying the media store
 * when needed.
 */
package com.elnolin.forwatch.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.elnolin.forwatch.talk.ChatMsg;
import com.elnolin.forwatch.user.UserManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Folders of the app on external storage. Chat media of the signed-in user lie under
 * <project>/chat/<app userid>/{group|friend}/<id>, voice clips in its "voice" subfolder.
 */
public class PathUtils {

    // the same folder as DownloadOption.BASE_PATH and the installers' hard-coded paths
    private static final String DOWNLOAD_DIR = "/sdcard/" + Global.APPDIR + "/download/";
    private static final String VOICE_DIR = "voice";
    // the extension ChatActivity gives its own recordings
    private static final String VOICE_EXT = ".zmfwatch";

    public static String getProjectDir() {
        return Environment.getExternalStorageDirectory().getPath() + File.separator + Global.APPDIR;
    }

    public static String getDownloadDir() {
        return DOWNLOAD_DIR;
    }

    // per app user and watch, with a trailing slash
    public static String getMiGuDownloadDir(String appUserid, String watchUserid) {
        // E.g. ids 12 and 7 end the path in /12/7/.
        return DOWNLOAD_DIR + "migu/" + appUserid + "/" + watchUserid + "/";
    }

    private static String getChatDir() {
        return getProjectDir() + File.separator + "chat" + File.separator + UserManager.instance().getUserid();
    }

    // chattype 0: group id, 1: friend's user id; no trailing slash
    public static String getFriendFilePath(int id, int chattype) {
        // Any chattype other than 0 is filed under friend; e.g. group 5 gives the chat folder plus
        // /group/5.
        return getChatDir() + File.separator + (chattype == 0 ? "group" : "friend") + File.separator + id;
    }

    public static void checkFile(String dir) {
        File file = new File(dir);
        if (!file.exists()) {
            // mkdirs also creates missing parent folders such as the user's chat folder.
            file.mkdirs();
        }
    }

    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    // stores a camera picture as JPEG in the chat's folder; null on failure
    public static String saveBitmap(Bitmap bitmap, String fileName, int userId, int chattype) {
        if (bitmap == null) {
            return null;
        }
        // userId is used as the chat id, so a group picture lands in that group's folder when
        // chattype is 0.
        String dir = getFriendFilePath(userId, chattype);
        checkFile(dir);
        File file = new File(dir, fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closed in finally so the stream is released on both success and failure.
            ZmFileUtil.closeQuietly(out);
        }
    }

    // stores a received picture or voice payload in the chat's folder; null on failure
    public static String createChatFile(byte[] data, String fileName, int id, int chattype, int msgtype) {
        String dir = getFriendFilePath(id, chattype);
        // Voice payloads go one level deeper and get the extension, e.g. fileName 123 becomes
        // voice/123.zmfwatch in the chat folder.
        if (msgtype == ChatMsg.MSG_TYPE_VOICE) {
            dir += File.separator + VOICE_DIR;
            fileName += VOICE_EXT;
        }
        checkFile(dir);
        File file = new File(dir, fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            out.flush();
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            ZmFileUtil.closeQuietly(out);
        }
    }

    public static void deleteFriendFile(int id, int chattype) {
        deleteRecursive(new File(getFriendFilePath(id, chattype)));
    }

    public static void deleteAllChatMsgFile() {
        deleteRecursive(new File(getChatDir()));
    }

    private static void deleteRecursive(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        // Deleted after its children because a folder is only deleted when it is empty.
        file.delete();
    }

    // file path of a picked picture (file:, content: or a documents Uri); null when it has none
    public static String getImageAbsolutePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // Document Uris exist from KitKat on; their id is split at the colon into a volume or type
        // and the rest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                if (split.length > 1 && "primary".equalsIgnoreCase(split[0])) {
                    // E.g. id primary:DCIM/a.jpg gives the external storage root plus /DCIM/a.jpg;
                    // ids on other volumes end in null.
                    return Environment.getExternalStorageDirectory() + File.separator + split[1];
                }
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
                // E.g. id image:42 looks up the media store row with _ID 42 and returns its data
                // column.
                return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media._ID + "=?", new String[] { split[1] });
            }
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // A plain content Uri is queried directly for its data column.
            return getDataColumn(context, uri, null, null);
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] args) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA },
                    selection, args, null);
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws when the provider lacks the column, and the catch
                // turns that into null.
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                // Closed on every path so the cursor is not left open.
                cursor.close();
            }
        }
        return null;
    }
}
