// Stand-in only (no such class in Baidu's SDK): the places a run registers, from which the stand-in
// GeoCoder, SuggestionSearch and LocationClient answer. Tests and the start call add()/clear().
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class RunPlaces {
    /** A reverse geocode lists the registered places within this distance. */
    public static final double NEAR_METRES = 1000;
    private static final double EARTH_RADIUS = 6378137.0;

    public static final class Place {
        public final String name, city, district, street, streetNumber;
        public final LatLng location;

        Place(String name, String city, String district, String street, String streetNumber, LatLng location) {
            this.name = name;
            this.city = city;
            this.district = district;
            this.street = street;
            this.streetNumber = streetNumber;
            this.location = location;
        }
    }

    private static final List<Place> PLACES = new ArrayList<Place>();

    public static synchronized void add(String name, String city, String district, String street,
                                        String streetNumber, double lat, double lng) {
        PLACES.add(new Place(name, city, district, street, streetNumber, new LatLng(lat, lng)));
    }

    public static synchronized void clear() {
        PLACES.clear();
    }

    /** The registered places within NEAR_METRES of the point, nearest first. */
    public static synchronized List<Place> near(final LatLng point) {
        List<Place> result = new ArrayList<Place>();
        for (Place place : PLACES) {
            if (distance(point, place.location) <= NEAR_METRES) {
                result.add(place);
            }
        }
        Collections.sort(result, new Comparator<Place>() {
            @Override
            public int compare(Place a, Place b) {
                return Double.compare(distance(point, a.location), distance(point, b.location));
            }
        });
        return result;
    }

    /** The registered places whose name contains the keyword, those of the given city first. */
    public static synchronized List<Place> matching(String keyword, String city) {
        List<Place> inCity = new ArrayList<Place>();
        List<Place> others = new ArrayList<Place>();
        if (keyword == null || keyword.trim().length() == 0) {
            return inCity;
        }
        String key = keyword.trim().toLowerCase(Locale.ROOT);
        for (Place place : PLACES) {
            if (place.name != null && place.name.toLowerCase(Locale.ROOT).contains(key)) {
                boolean sameCity = city != null && city.length() > 0 && place.city != null
                        && (place.city.startsWith(city) || city.startsWith(place.city));
                (sameCity ? inCity : others).add(place);
            }
        }
        inCity.addAll(others);
        return inCity;
    }

    /** Great-circle distance in metres. */
    public static double distance(LatLng a, LatLng b) {
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.latitude))
                * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
