// Stand-in for Baidu map SDK's CoordinateConverter: a plain pass-through, the coordinates come out as
// they went in (the stand-in map, geocoder and location client all use the same datum).
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {

    public enum CoordType {
        GPS
    }

    private LatLng coord;

    public CoordinateConverter from(CoordType from) {
        // Every source type passes through unchanged.
        return this;
    }

    public CoordinateConverter coord(LatLng coord) {
        this.coord = coord;
        return this;
    }

    public LatLng convert() {
        return coord == null ? null : new LatLng(coord.latitude, coord.longitude);
    }
}
