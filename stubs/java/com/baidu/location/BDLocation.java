// Stand-in for Baidu location SDK's BDLocation: a position fix (or a failed one) from LocationClient.
package com.baidu.location;

public class BDLocation {
    /** Located from the network (the run's position). */
    public static final int TypeNetWorkLocation = 161;
    /** No position could be found (the run gave none). */
    public static final int TypeCriteriaException = 62;

    private double latitude = Double.MIN_VALUE;
    private double longitude = Double.MIN_VALUE;
    private float radius;
    private int locType;
    private String city;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getRadius() {
        return radius;
    }

    public int getLocType() {
        return locType;
    }

    /** The city of the position; null unless the option asked for the address and it is known. */
    public String getCity() {
        return city;
    }

    void set(int locType, float radius, String city) {
        this.locType = locType;
        this.radius = radius;
        this.city = city;
    }
}
