/*
 * Stand-in for the AMap SDK (com.amap.mapapi), written from this app's calls
 * only. It draws no map tiles and never touches the network.
 */
package com.amap.mapapi.map;

import android.graphics.Point;

import com.amap.mapapi.core.GeoPoint;

/**
 * Pixel <-> position conversion for a MapView, as it was when
 * MapView.getProjection() was called: a spherical (Web) Mercator projection
 * of a world 256 * 2^zoom pixels wide, whose centre position sits at the
 * centre of the view. Pixels are relative to the view's top-left corner.
 */
public class Projection {
    /** Pixels of the whole world at zoom 0. */
    static final double TILE_SIZE = 256.0;
    /** Latitude limit of the Mercator square. */
    static final double MAX_LATITUDE = 85.05112878;

    private final double mCenterX;
    private final double mCenterY;
    private final double mWorldSize;
    private final int mHalfWidth;
    private final int mHalfHeight;

    Projection(GeoPoint center, int zoom, int width, int height) {
        mWorldSize = TILE_SIZE * Math.pow(2.0, zoom);
        mCenterX = worldX(center.getLongitudeE6() / 1E6);
        mCenterY = worldY(center.getLatitudeE6() / 1E6);
        mHalfWidth = width / 2;
        mHalfHeight = height / 2;
    }

    private double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * mWorldSize;
    }

    private double worldY(double latitude) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * mWorldSize;
    }

    /**
     * The view pixel of a position.
     *
     * @param out filled in and returned; a new Point if null
     */
    public Point toPixels(GeoPoint point, Point out) {
        if (out == null) {
            out = new Point();
        }
        double x = worldX(point.getLongitudeE6() / 1E6) - mCenterX + mHalfWidth;
        double y = worldY(point.getLatitudeE6() / 1E6) - mCenterY + mHalfHeight;
        out.set((int) Math.round(x), (int) Math.round(y));
        return out;
    }

    /** The position shown at a view pixel. */
    public GeoPoint fromPixels(int x, int y) {
        double wx = mCenterX + (x - mHalfWidth);
        double wy = mCenterY + (y - mHalfHeight);
        double longitude = wx / mWorldSize * 360.0 - 180.0;
        longitude = ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        double n = Math.PI * (1 - 2 * wy / mWorldSize);
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        latitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
    }
}
