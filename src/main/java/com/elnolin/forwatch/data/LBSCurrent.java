/*
 * Result message carrying one current position as an LBSGps.
 */
package com.elnolin.forwatch.data;

/**
 * LBSCurrent（实时定位）
 **/
public class LBSCurrent extends Common {

    private LBSGps baidu_gps;

    public LBSGps getBaiduGps() {
        return baidu_gps;
    }

    public void setBaidu_gps(LBSGps baidu_gps) {
        this.baidu_gps = baidu_gps;
    }

    /**
     * Converts the position in place to Baidu coordinates, or does nothing when none is set. Each
     * call converts again.
     */
    public void currentGpsToBaiduGps() {
        if (baidu_gps != null) {
            baidu_gps.GpsToBaiduGps();
        }

    }
}
