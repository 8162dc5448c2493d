/*
 * Computes an MD5 hex digest of a string.
 */
package com.elnolin.forwatch.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    // lower-case hex MD5 of the UTF-8 text
    public static String digest(String text) throws NoSuchAlgorithmException {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Each byte gives two hex digits, high nibble first, e.g. byte 0xAB gives ab and
                // 0x05 gives 05, so the result is always 32 characters.
                sb.append(Character.forDigit(b >> 4 & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
