// Stand-in for Baidu search SDK's GeoCoder: reverse geocoding from the run's registered places
// (RunPlaces): the nearest one within RunPlaces.NEAR_METRES gives the address and those near are the
// POIs; with none near, the address is the coordinates themselves. Answers on the main looper.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.RunPlaces;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeoCoder {
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void destroy() {
        listener = null;
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        final ReverseGeoCodeResult result = describe(option.location);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetReverseGeoCodeResult(result);
                }
            }
        });
        // Always true here, since no request can fail to go out; the real call reports whether the
        // request was sent.
        return true;
    }

    private static ReverseGeoCodeResult describe(LatLng point) {
        if (point == null) {
            return new ReverseGeoCodeResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null, null, null);
        }
        ReverseGeoCodeResult.AddressComponent address = new ReverseGeoCodeResult.AddressComponent();
        List<RunPlaces.Place> near = RunPlaces.near(point);
        if (near.isEmpty()) {
            address.city = String.format(Locale.US, "%s%.4f", point.latitude < 0 ? "南纬" : "北纬", Math.abs(point.latitude));
            address.district = String.format(Locale.US, "%s%.4f", point.longitude < 0 ? "西经" : "东经", Math.abs(point.longitude));
            address.street = "";
            address.streetNumber = "";
            return new ReverseGeoCodeResult(SearchResult.ERRORNO.NO_ERROR, point, address, null);
        }
        RunPlaces.Place nearest = near.get(0);
        address.city = nearest.city;
        address.district = nearest.district;
        address.street = nearest.street;
        address.streetNumber = nearest.streetNumber;
        List<PoiInfo> pois = new ArrayList<PoiInfo>();
        for (RunPlaces.Place place : near) {
            PoiInfo poi = new PoiInfo();
            poi.name = place.name;
            poi.location = place.location;
            pois.add(poi);
        }
        return new ReverseGeoCodeResult(SearchResult.ERRORNO.NO_ERROR, point, address, pois);
    }
}
