/*
 * Package-private class whose constructor takes a DownloaderConfiguration and stores none of it.
 */
package com.elnolin.download.core;

class DownloaderEngine {

    public DownloaderEngine(DownloaderConfiguration configuration) {
    }

}
