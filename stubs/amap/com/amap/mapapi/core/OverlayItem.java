/*
 * Stand-in for the AMap SDK (com.amap.mapapi), written from this app's calls
 * only. It draws no map tiles and never touches the network.
 */
package com.amap.mapapi.core;

import android.graphics.drawable.Drawable;

/** One point of an ItemizedOverlay: a position, a title, a snippet and an optional marker. */
public class OverlayItem {
    protected final GeoPoint mPoint;
    protected final String mTitle;
    protected final String mSnippet;
    protected Drawable mMarker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
        mTitle = title;
        mSnippet = snippet;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Sets the marker drawn for this item; its bounds are relative to the
     * item's point. Null means the overlay's default marker.
     */
    public void setMarker(Drawable marker) {
        mMarker = marker;
    }

    /** The item's own marker, or null (used by ItemizedOverlay). */
    public Drawable getMarker() {
        return mMarker;
    }
}
