// Stand-in for Baidu map SDK's Marker: an icon at a position.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
    private final LatLng position;
    private final BitmapDescriptor icon;
    private final boolean draggable;
    final float anchorX;
    final float anchorY;
    private float alpha = 1f;

    Marker(LatLng position, BitmapDescriptor icon, boolean draggable, float anchorX, float anchorY) {
        this.position = position;
        this.icon = icon;
        this.draggable = draggable;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    /**
     * Only stored: no marker is drawn here, so alpha changes nothing on screen.
     */
    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getAlpha() {
        return alpha;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isDraggable() {
        return draggable;
    }
}
