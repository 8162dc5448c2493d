// Stand-in for Baidu search SDK's ReverseGeoCodeResult: the address of a position and the places near it.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {

    public static class AddressComponent {
        public String city;
        public String district;
        public String street;
        public String streetNumber;
    }

    private final LatLng location;
    private final AddressComponent addressDetail;
    private final List<PoiInfo> poiList;

    ReverseGeoCodeResult(ERRORNO error, LatLng location, AddressComponent addressDetail, List<PoiInfo> poiList) {
        this.error = error;
        this.location = location;
        this.addressDetail = addressDetail;
        this.poiList = poiList;
    }

    public LatLng getLocation() {
        return location;
    }

    public AddressComponent getAddressDetail() {
        return addressDetail;
    }

    /** The places near the position, nearest first; null when there are none. */
    public List<PoiInfo> getPoiList() {
        return poiList;
    }
}
