package com.evletix.sdk;

/**
 * Data of a quick ("faster") payment; EvletixSDK only keeps a field of this type.
 */
public class FasterInfo {
}
