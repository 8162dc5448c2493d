/*
 * Result message holding a track of LBSGps points, with a bulk conversion of every point to Baidu
 * coordinates.
 */
package com.elnolin.forwatch.data;

import java.util.ArrayList;

/**
 * LBSTrail（设备位置轨迹(百度地图经纬度),同时应用于温馨回家、电子围栏位置获取）
 **/
public class LBSTrail extends Common {

    private ArrayList<LBSGps> baidu_gps_trail;

    /**
     * Never returns null: an empty list is created and kept when none is set.
     */
    public ArrayList<LBSGps> getGpsTrail() {
        if (baidu_gps_trail == null) {
            baidu_gps_trail = new ArrayList<LBSGps>();
        }
        return baidu_gps_trail;
    }

    public void setGpsTrail(ArrayList<LBSGps> baidu_gps_trail) {
        this.baidu_gps_trail = baidu_gps_trail;
    }

    /**
     * Converts the points in order. An exception from one point stops the loop, leaving earlier
     * points converted and later ones not.
     */
    public void arrayGpsToBaiduGps() {
        if (baidu_gps_trail != null) {
            for (int i = 0; i < baidu_gps_trail.size(); i++) {
                baidu_gps_trail.get(i).GpsToBaiduGps();
            }
        }

    }
}
