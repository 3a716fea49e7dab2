/*
 * Stand-in for the AMap SDK (com.amap.mapapi), written from this app's calls
 * only. It draws no map tiles and never touches the network.
 */
package com.amap.mapapi.geocoder;

import android.content.Context;
import android.location.Address;

import java.util.ArrayList;
import java.util.List;

/**
 * Reverse geocoding. The real service asks AMap's servers; this stand-in
 * knows no address and answers every query with an empty list.
 */
public class Geocoder {
    private final Context mContext;

    public Geocoder(Context context) {
        mContext = context;
    }

    /**
     * Addresses near a raw GPS (WGS-84) position, nearest first, at most
     * maxResults. Always empty here.
     */
    public List<Address> getFromRawGpsLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<Address>();
    }
}
