/*
 * Position fix with latitude, longitude, precision and time kept as strings, plus position, type,
 * a time range and a list of extra time ranges. Getters parse the coordinates to Double, with 0 as
 * the empty fallback. GpsToBaiduGps rewrites the stored coordinates in place using the Baidu map
 * SDK converter, and LBSCurrent and LBSTrail call it for their points.
 */
package com.elnolin.forwatch.data;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.elnolin.forwatch.utils.ZmStringUtil;

import java.util.ArrayList;

/**
 * LBSGps（设备实时位置，表示位置坐标信息）
 **/
public class LBSGps extends BaseModel {

    private String precision;

    private String lgp;

    private String lat;

    private String loc_time;

    private int position;

    private String type;

    private String start_time;

    private String end_time;

    private String max_precision;

    private ArrayList<MoreTime> more_times;

    /**
     * Stores the boxed coordinates as their toString text, so a null latitude or longitude throws
     * NullPointerException. rediusBound becomes the precision and time becomes loc_time.
     */
    public LBSGps(Double latitude, Double longitude, String rediusBound, String time) {
        super();
        setLat(latitude.toString());
        setLgp(longitude.toString());
        precision = rediusBound;
        loc_time = time;
    }

    /**
     * An empty or null value gives 0, and non-numeric text throws NumberFormatException. getLat
     * below follows the same rule.
     */
    public Double getLgp() {
        return !ZmStringUtil.isEmpty(lgp) ? Double.valueOf(lgp) : 0;
    }

    public void setLgp(String lgp) {
        this.lgp = lgp;
    }

    public Double getLat() {
        return !ZmStringUtil.isEmpty(lat) ? Double.valueOf(lat) : 0;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    /**
     * Falls back to the string "0" when no precision is stored.
     */
    public String getPrecision() {
        return !ZmStringUtil.isEmpty(precision) ? precision : "0";
    }

    public void setPrecision(String precision) {
        this.precision = precision;
    }

    public String getTime() {
        return loc_time;
    }

    public void setTime(String loc_time) {
        this.loc_time = loc_time;
    }

    /**
     * Creates and keeps an empty list when none is set, so the result is never null.
     */
    public ArrayList<MoreTime> getMoreTimes() {
        if (more_times == null) {
            more_times = new ArrayList<MoreTime>();
        }
        return more_times;
    }

    public void setMoreTime(ArrayList<MoreTime> more_times) {
        this.more_times = more_times;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getMaxPrecision() {
        return max_precision;
    }

    public void setMaxPrecision(String max_precision) {
        this.max_precision = max_precision;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    /**
     * Upper-cases the stored type and appends a label, so "gps" gives "GPS定位模式". Empty, null or
     * exactly "unknown" give null. The check is case-sensitive, so "Unknown" still gets a label.
     */
    public String getType() {
        return !ZmStringUtil.isEmpty(type) && !type.equals("unknown") ? (type.toUpperCase() + "定位模式") : null;
    }

    public void setType(String type) {
        this.type = type;
    }

    public static class MoreTime extends BaseModel {

        private int more_position;

        private String more_start_time;

        private String more_end_time;

        private String precision;

        public String getMore_start_time() {
            return more_start_time;
        }

        public void setMore_start_time(String more_start_time) {
            this.more_start_time = more_start_time;
        }

        public String getMore_end_time() {
            return more_end_time;
        }

        public void setMore_end_time(String more_end_time) {
            this.more_end_time = more_end_time;
        }

        public String getPrecision() {
            return precision;
        }

        public void setPrecision(String precision) {
            this.precision = precision;
        }

        public int getMore_position() {
            return more_position;
        }

        public void setMore_position(int more_position) {
            this.more_position = more_position;
        }

    }

    /**
     * Treats the stored strings as GPS coordinates and replaces them with the converted latitude
     * and longitude. Unlike the getters, it has no empty fallback: a null coordinate throws
     * NullPointerException and an empty one NumberFormatException. It converts whatever is stored,
     * so calling it twice converts twice.
     */
    public void GpsToBaiduGps() {
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.GPS);
        LatLng sourceLatLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lgp));
        converter.coord(sourceLatLng);
        LatLng desLatLng = converter.convert();
        lat = Double.toString(desLatLng.latitude);
        lgp = Double.toString(desLatLng.longitude);
    }

}
