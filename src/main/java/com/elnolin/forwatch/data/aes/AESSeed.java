package com.elnolin.forwatch.data.aes;

/**
 * aes encrypt key
 */
public class AESSeed {
    public static final String AES_SEED ="AES_SEED_16BYTES";
}
