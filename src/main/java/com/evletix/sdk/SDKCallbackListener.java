package com.evletix.sdk;

/**
 * Result callback of the SDK. Codes: 10000 init ok, -20000 no network, 0 payment request sent,
 * -1 failed, -2 cancelled, -1000 WeChat not installed.
 */
public interface SDKCallbackListener<T> {
    void callback(int code, T data);
}
