/*
 * Stand-in for the AMap SDK (com.amap.mapapi), written from this app's calls
 * only. It draws no map tiles and never touches the network.
 */
package com.amap.mapapi.geocoder;

import android.content.Context;
import android.location.Address;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reverse geocoding. The real service asks AMap's servers; this stand-in
 * knows no place names and answers with the asked point itself, named by
 * its coordinates.
 */
public class Geocoder {
    private final Context mContext;

    public Geocoder(Context context) {
        mContext = context;
    }

    /**
     * Addresses near a raw GPS (WGS-84) position, nearest first, at most
     * maxResults: here one, at that position, its feature name built from
     * the coordinates ("31.2304°N 121.4737°E").
     */
    public List<Address> getFromRawGpsLocation(double latitude, double longitude, int maxResults) {
        List<Address> addresses = new ArrayList<Address>();
        if (maxResults > 0) {
            Address address = new Address(Locale.getDefault());
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            address.setFeatureName(String.format(Locale.US, "%.4f°%s %.4f°%s", Math.abs(latitude),
                    latitude < 0 ? "S" : "N", Math.abs(longitude), longitude < 0 ? "W" : "E"));
            addresses.add(address);
        }
        return addresses;
    }
}
