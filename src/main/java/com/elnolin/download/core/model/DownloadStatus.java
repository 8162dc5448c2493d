/*
 * Enum of download states, plus two static valueOf overloads that map each state to and from a
 * fixed integer code, 0 to 5 in declaration order.
 */
package com.elnolin.download.core.model;

/**
 * 下载状态
 */
public enum DownloadStatus {

    /**
     * 等待下载
     */
    WATING,

    /**
     * 下载开始
     */
    STARTED,

    /**
     * 下载中
     */
    LOADING,

    /**
     * 下载成功
     */
    SUCCESS,

    PAUSE, FAILE;



    /**
     * Maps a code to the state's name string, for example 3 gives "SUCCESS"; any code outside 0 to
     * 5 falls to default and returns null.
     */
    public static String valueOf(int status) {
        String result = null;
        switch (status) {
            case 0:
                result = WATING.toString();
                break;
            case 1:
                result = STARTED.toString();
                break;
            case 2:
                result = LOADING.toString();
                break;
            case 3:
                result = SUCCESS.toString();
                break;
            case 4:
                result = PAUSE.toString();
                break;
            case 5:
                result = FAILE.toString();
                break;
            default:

                break;
        }
        return result;
    }

    /**
     * Inverse of the int overload: for example PAUSE gives 4. Every constant has a case, so -1 is
     * never returned for a non-null argument, and switching on a null argument throws
     * NullPointerException.
     */
    public static int valueOf(DownloadStatus status) {
        int result = -1;

        switch (status) {
            case WATING:
                result = 0;
                break;
            case STARTED:
                result = 1;
                break;
            case LOADING:
                result = 2;
                break;
            case SUCCESS:
                result = 3;
                break;
            case PAUSE:
                result = 4;
                break;
            case FAILE:
                result = 5;
                break;
            default:

                break;
        }
        return result;
    }

}
