// Stand-in for Baidu location SDK's LocationClient: a phone with no location device here. start() reports
// once, on the main looper, the position the run gave with setRunLocation() (its city, when the option asks
// for the address, from the nearest registered RunPlaces place); with none given it reports a failed fix.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RunPlaces;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private static volatile double[] runLocation;   // lat, lng, radius

    /** The phone's position for this run (tests and the start only). */
    public static void setRunLocation(double lat, double lng, float radius) {
        runLocation = new double[]{lat, lng, radius};
    }

    /** The phone finds no position from now on. */
    public static void clearRunLocation() {
        runLocation = null;
    }

    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            BDLocation location = new BDLocation();
            double[] run = runLocation;
            if (run == null) {
                location.set(BDLocation.TypeCriteriaException, 0f, null);
            } else {
                location.setLatitude(run[0]);
                location.setLongitude(run[1]);
                String city = null;
                if (option.isNeedAddress) {
                    List<RunPlaces.Place> near = RunPlaces.near(new LatLng(run[0], run[1]));
                    city = near.isEmpty() ? null : near.get(0).city;
                }
                location.set(BDLocation.TypeNetWorkLocation, (float) run[2], city);
            }
            for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                listener.onReceiveLocation(location);
            }
        }
    };

    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        started = true;
        handler.post(report);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(report);
    }
}
