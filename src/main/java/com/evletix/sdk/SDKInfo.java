package com.evletix.sdk;

/**
 * Information the SDK holds about itself (EvletixSDK.getInfo()); nothing fills it yet.
 */
public class SDKInfo {
}
