/*
 * Stand-in for the AMap SDK (com.amap.mapapi), written from this app's calls
 * only. It draws no map tiles and never touches the network.
 */
package com.amap.mapapi.core;

/** A geographic position in micro-degrees (degrees * 1E6). */
public class GeoPoint {
    private final int mLatitudeE6;
    private final int mLongitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        mLatitudeE6 = latitudeE6;
        mLongitudeE6 = longitudeE6;
    }

    public int getLatitudeE6() {
        return mLatitudeE6;
    }

    public int getLongitudeE6() {
        return mLongitudeE6;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GeoPoint)) {
            return false;
        }
        GeoPoint p = (GeoPoint) o;
        return p.mLatitudeE6 == mLatitudeE6 && p.mLongitudeE6 == mLongitudeE6;
    }

    @Override
    public int hashCode() {
        return 31 * mLatitudeE6 + mLongitudeE6;
    }

    @Override
    public String toString() {
        return mLatitudeE6 + "," + mLongitudeE6;
    }
}
