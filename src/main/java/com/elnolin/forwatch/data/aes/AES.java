/*
 * Encrypts and decrypts bytes with AES/CBC/PKCS7Padding, and wraps that for strings: a text key to
 * bytes, text to hex ciphertext, and hex back to text. encrypt and decrypt call aes_encrypt or
 * aes_decrypt and convert through toHex, toByte or ZmStringUtil.str2HexStr. They catch every
 * exception, log it and return null. Each cipher call builds its own Cipher, so the methods share
 * nothing but constants.
 */
package com.elnolin.forwatch.data.aes;

import com.elnolin.forwatch.utils.Log;
import com.elnolin.forwatch.utils.ZmStringUtil;

import java.util.Arrays;
import java.util.LinkedHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {
    private static final String TAG = AES.class.getName();
    /**
     * Only the first 16 bytes of key are used, and a shorter key makes the spec constructors
     * throw. The output array matches the padded ciphertext length exactly, so doFinal fills it
     * completely.
     */
    public static byte[] aes_encrypt(byte[] input, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        byte [] new_key = key;
        IvParameterSpec iv_params = new IvParameterSpec(new_key, 0, 16);
        String type = "AES";
        SecretKeySpec key_spec = new SecretKeySpec(new_key, 0, 16, type);
        cipher.init(Cipher.ENCRYPT_MODE, key_spec, iv_params);

        // output buffer rounded up to the next full 16-byte block
        int nRetLen = input.length;
        // Padding always adds bytes: 20 bytes round up to 32, and an exact 16 gains a full block
        // to make 32.
        if (nRetLen%16 != 0)
        {
            nRetLen += (16 - nRetLen % 16);
        }
        else
        {
            nRetLen += 16;
        }
        byte [] ret_byte = new byte[nRetLen];

        cipher.doFinal(input, 0, input.length, ret_byte,0);

        return ret_byte;
    }

    /**
     * Input must be whole 16-byte blocks produced with the same key, or doFinal throws.
     */
    public static byte[] aes_decrypt(byte[] input, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        byte [] new_key = key;
        IvParameterSpec iv_params = new IvParameterSpec(new_key, 0, 16);
        String type = "AES";
        SecretKeySpec key_spec = new SecretKeySpec(new_key, 0, 16, type);
        cipher.init(Cipher.DECRYPT_MODE, key_spec, iv_params);

        int nRetLen = input.length;
        if (nRetLen%16 != 0)
        {
            nRetLen += (16 - nRetLen % 16);
        }
        else
        {
            nRetLen += 16;
        }
        byte [] ret_byte = new byte[nRetLen];

        int nOutLen = cipher.doFinal(input, 0, input.length, ret_byte, 0);

        // Example: 32 bytes of ciphertext get a 48-byte buffer, and for 20 bytes of text doFinal
        // returns 20, which copyOf keeps.
        return Arrays.copyOf(ret_byte, nOutLen);
    }

    /**
     * Key and text are turned into bytes with the platform default charset, and the hex comes from
     * ZmStringUtil rather than toHex.
     */
    public static String encrypt(String seed, String cleartext) {
        String result = null;
        try {
            byte[] rawKey = (seed).getBytes();
            byte[] enc_str=aes_encrypt(cleartext.getBytes(),rawKey);
            result = ZmStringUtil.str2HexStr(enc_str);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            Log.i(TAG,"encrypt():"+ex.getMessage());
        }
        return result;
    }

    /**
     * Hex-encodes with toHex, giving two upper-case digits per byte.
     */
    public static String encrypt(String seed, byte[] cleartext) {
        String result = null;
        try {
            byte[] rawKey = (seed).getBytes();
            byte[] enc_str=aes_encrypt(cleartext,rawKey);

            result = toHex(enc_str);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            Log.i(TAG,"encrypt():"+ex.getMessage());
        }
        return result;
    }

    /**
     * Bad hex or a bad ciphertext is caught and gives null.
     */
    public static String decrypt(String seed, String encrypted) {
        String result = null;
        try {
            byte[] rawKey = (seed).getBytes();
            byte [] enc = toByte(encrypted);
            byte[] enc_str = aes_decrypt(enc, rawKey);

            result = new String(enc_str);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            Log.i(TAG,"decrypt():"+ex.getMessage());
        }
        return result;
    }

    public static String toHex(String txt) {
        return toHex(txt.getBytes());
    }
    public static String fromHex(String hex) {
        return new String(toByte(hex));
    }

    public static byte[] toByte(String hexString) {
        int len = hexString.length()/2;
        byte[] result = new byte[len];
        // byteValue keeps the low 8 bits, so "FF" is stored as -1; an odd last character is
        // dropped.
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
        return result;
    }

    /**
     * A null array gives an empty string.
     */
    public static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2*buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }
    private final static String HEX = "0123456789ABCDEF";
    private static void appendHex(StringBuffer sb, byte b) {
        // Masking undoes sign extension: byte -1 shifted right is still -1, masked it becomes 15,
        // so 0xFF prints as "FF".
        sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
    }
    /**
     * Each call builds a new one-entry map, so a change made by one caller doesn't reach the next.
     */
    public static LinkedHashMap<String, String> encryptVersion() {
        LinkedHashMap<String, String> paramData = new LinkedHashMap<String, String>();
        paramData.put("encrypt-version", "1.0");
        return paramData;
    }
}
