// Stand-in for Baidu map SDK's BaiduMap: keeps what the app draws (overlays), the map status and the
// listeners; a tap on its MapView goes to the marker under it or else to the map click listener. No tiles
// are drawn and no OpenGL frame is rendered, so the draw-frame callback is kept but never called.
package com.baidu.mapapi.map;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class BaiduMap {

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        boolean onMapPoiClick(MapPoi poi);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMapDrawFrameCallback {
        void onMapDrawFrame(GL10 gl, MapStatus drawingMapStatus);
    }

    private final MapView view;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection(this);
    private MapStatus status = new MapStatus(new LatLng(0, 0), 12f);
    private boolean myLocationEnabled;
    private boolean loaded;
    private boolean destroyed;
    private float downX, downY;

    private OnMapLoadedCallback mapLoadedCallback;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnMapTouchListener mapTouchListener;
    private OnMapDrawFrameCallback mapDrawFrameCallback;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.build();
        overlay.map = this;
        overlays.add(overlay);
        return overlay;
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
        overlay.map = null;
    }

    public void clear() {
        for (Overlay overlay : overlays) {
            overlay.map = null;
        }
        overlays.clear();
    }

    /** The overlays on the map, in drawing order (last on top). */
    public List<Overlay> getOverlays() {
        return Collections.unmodifiableList(new ArrayList<Overlay>(overlays));
    }

    public void setMapStatus(MapStatusUpdate update) {
        status = update.applyTo(status);
    }

    /** There is no animation to show: the new status applies at once. */
    public void animateMapStatus(MapStatusUpdate update) {
        status = update.applyTo(status);
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only the flag is kept; no location layer is drawn here, unlike the real map.
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        mapTouchListener = listener;
    }

    public void setOnMapDrawFrameCallback(OnMapDrawFrameCallback callback) {
        mapDrawFrameCallback = callback;
    }

    /** Called by the MapView once it is on screen: the map is loaded once. */
    void onLoaded() {
        if (loaded || destroyed) {
            return;
        }
        loaded = true;
        if (mapLoadedCallback != null) {
            mapLoadedCallback.onMapLoaded();
        }
    }

    void onDestroy() {
        destroyed = true;
        clear();
        mapLoadedCallback = null;
        markerClickListener = null;
        mapClickListener = null;
        mapTouchListener = null;
        mapDrawFrameCallback = null;
    }

    /** Touches on the MapView: every event to the touch listener, a tap to a marker or the map. */
    boolean onTouch(MotionEvent event) {
        if (destroyed) {
            return false;
        }
        if (mapTouchListener != null) {
            mapTouchListener.onTouch(event);
        }
        int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        // A drag past the touch slop does nothing: this map never pans or zooms under the finger
        // as the real one does, so the status changes only through setMapStatus or
        // animateMapStatus.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP
                && Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
            tap(event.getX(), event.getY());
        }
        return true;
    }

    private void tap(float x, float y) {
        int width = view.getWidth();
        int height = view.getHeight();
        if (markerClickListener != null) {
            for (int i = overlays.size() - 1; i >= 0; i--) {
                if (!(overlays.get(i) instanceof Marker)) {
                    continue;
                }
                Marker marker = (Marker) overlays.get(i);
                PointF p = projection.toScreen(marker.getPosition(), width, height);
                int w = marker.getIcon().getWidth(view.getContext());
                int h = marker.getIcon().getHeight(view.getContext());
                float left = p.x - marker.anchorX * w;
                float top = p.y - marker.anchorY * h;
                if (x >= left && x <= left + w && y >= top && y <= top + h) {
                    markerClickListener.onMarkerClick(marker);
                    return;
                }
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreen(x, y, width, height));
        }
    }
}
