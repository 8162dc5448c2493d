package com.elnolin.forwatch.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;

public class ZmImageUtil {

    // longest side of a chat picture and the size its JPEG aims at
    private static final int CHAT_PIC_MAX_SIDE = 1024;
    private static final int CHAT_PIC_MAX_BYTES = 100 * 1024;

    // the bitmap re-encoded as JPEG, lowering the quality until it fits maxBytes (or the lowest
    // quality is reached); null when there is no bitmap or it cannot be encoded
    public static Bitmap compressBitmap(Bitmap bitmap, long maxBytes) {
        if (bitmap == null) {
            return null;
        }
        byte[] data = toJpeg(bitmap, maxBytes, 100);
        if (data == null || data.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    // reads the picture at a URL such as "file:///sdcard/x.jpg", scales it down and returns it as
    // JPEG bytes for a chat message
    public static byte[] decodeFile(String uri) throws IOException {
        byte[] raw = ZmFileUtil.readAll(new URL(uri).openStream());
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(raw, 0, raw.length, opts);
        int sample = 1;
        while (Math.max(opts.outWidth, opts.outHeight) / sample > CHAT_PIC_MAX_SIDE) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length, opts);
        if (bitmap == null) {
            throw new IOException("not a picture: " + uri);
        }
        byte[] data = toJpeg(bitmap, CHAT_PIC_MAX_BYTES, 90);
        bitmap.recycle();
        if (data == null) {
            throw new IOException("cannot encode: " + uri);
        }
        return data;
    }

    private static byte[] toJpeg(Bitmap bitmap, long maxBytes, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
            return null;
        }
        while (out.size() > maxBytes && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return out.toByteArray();
    }
}
