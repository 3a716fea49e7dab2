/*
 * Stand-in for the AMap SDK (com.amap.mapapi), written from this app's calls
 * only. It draws no map tiles and never touches the network.
 */
package com.amap.mapapi.map;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.amap.mapapi.core.GeoPoint;

/**
 * Something drawn over the map. MapView draws its overlays in list order and
 * offers touches and taps to them in reverse order (topmost first).
 */
public abstract class Overlay {

    /** Draws the overlay; pixel coordinates come from mapView.getProjection(). */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** Every touch event on the map; return true to consume it. */
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        return false;
    }

    /** A tap at a map position; return true if handled (later overlays are then not asked). */
    public boolean onTap(GeoPoint point, MapView mapView) {
        return false;
    }
}
