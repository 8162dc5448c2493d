package com.elnolin.forwatch.utils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Byte helpers for the socket frames: ints are little-endian, strings are UTF-8 (the platform
 * default the rest of the frame code writes with getBytes()) in fixed, zero-padded slots.
 */
public class FormatTransfer {

    private static final Charset CHARSET = Charset.forName("UTF-8");

    // int to 4 bytes, low byte first
    public static byte[] toLH(int n) {
        byte[] b = new byte[4];
        b[0] = (byte) (n & 0xff);
        b[1] = (byte) (n >> 8 & 0xff);
        b[2] = (byte) (n >> 16 & 0xff);
        b[3] = (byte) (n >> 24 & 0xff);
        return b;
    }

    // little-endian int at the absolute position pos; the buffer's position is left alone
    public static int getIntFromByteBuffer(ByteBuffer buf, int pos) {
        return (buf.get(pos) & 0xff)
                | (buf.get(pos + 1) & 0xff) << 8
                | (buf.get(pos + 2) & 0xff) << 16
                | (buf.get(pos + 3) & 0xff) << 24;
    }

    public static byte[] getBytesFromByteBuffer(ByteBuffer buf, int pos, int len) {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            b[i] = buf.get(pos + i);
        }
        return b;
    }

    // len bytes at pos as text; the zero padding of a fixed slot (from the first NUL on) is dropped
    public static String getStringFromByteBuffer(ByteBuffer buf, int pos, int len) {
        byte[] b = getBytesFromByteBuffer(buf, pos, len);
        int end = 0;
        while (end < len && b[end] != 0) {
            end++;
        }
        return new String(b, 0, end, CHARSET);
    }

    // writes s into a slot of exactly len bytes at the buffer's position: cut at a character
    // boundary when too long, zero-padded when short; null gives an empty slot
    public static void putStringToByteBuffer(ByteBuffer buf, String s, int len) {
        byte[] b = s == null ? new byte[0] : s.getBytes(CHARSET);
        int n = Math.min(b.length, len);
        if (n < b.length) {
            // do not split a multi-byte UTF-8 character
            while (n > 0 && (b[n] & 0xc0) == 0x80) {
                n--;
            }
        }
        buf.put(b, 0, n);
        for (int i = n; i < len; i++) {
            buf.put((byte) 0);
        }
    }
}
