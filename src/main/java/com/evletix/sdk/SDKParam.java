package com.evletix.sdk;

/**
 * Optional init parameters of EvletixSDK.initSDK; the app passes null.
 */
public class SDKParam {
}
