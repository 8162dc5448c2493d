// Stand-in for Baidu map SDK's Projection: Web Mercator, 256 px tiles, 2^zoom tiles across the world.
package com.baidu.mapapi.map;

import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;

public final class Projection {
    private final BaiduMap map;

    Projection(BaiduMap map) {
        this.map = map;
    }

    /** Pixels from the status' centre, y upwards, as OpenGL draws them. */
    public PointF toOpenGLLocation(LatLng latLng, MapStatus status) {
        double size = worldSize(status.zoom);
        return new PointF((float) ((x(latLng.longitude) - x(status.target.longitude)) * size),
                (float) ((y(status.target.latitude) - y(latLng.latitude)) * size));
    }

    /** Point in the map view (pixels, y downwards) for a position under the map's current status. */
    PointF toScreen(LatLng latLng, int width, int height) {
        PointF gl = toOpenGLLocation(latLng, map.getMapStatus());
        return new PointF(width / 2f + gl.x, height / 2f - gl.y);
    }

    /** Position under a point of the map view (pixels, y downwards) for the map's current status. */
    LatLng fromScreen(float sx, float sy, int width, int height) {
        MapStatus status = map.getMapStatus();
        double size = worldSize(status.zoom);
        double wx = x(status.target.longitude) + (sx - width / 2f) / size;
        double wy = y(status.target.latitude) + (sy - height / 2f) / size;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
        return new LatLng(lat, wx * 360 - 180);
    }

    private static double worldSize(float zoom) {
        return 256 * Math.pow(2, zoom);
    }

    /** 0..1 from west to east. */
    private static double x(double lng) {
        return (lng + 180) / 360;
    }

    /** 0..1 from north to south. */
    private static double y(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }
}
