package com.elnolin.forwatch.utils;

import com.elnolin.forwatch.data.aes.AES;

public class ZmStringUtil {

    // null or ""
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    // 6 to 16 English letters, digits or symbols (printable ASCII without the space)
    public static boolean isVaildPassword(String password) {
        return password != null && password.matches("[\\x21-\\x7e]{6,16}");
    }

    // upper-case hex, the form AES.decrypt parses back
    public static String str2HexStr(byte[] b) {
        return AES.toHex(b);
    }
}
