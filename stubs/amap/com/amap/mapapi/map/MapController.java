/*
 * Stand-in for the AMap SDK (com.amap.mapapi), written from this app's calls
 * only. It draws no map tiles and never touches the network.
 */
package com.amap.mapapi.map;

import com.amap.mapapi.core.GeoPoint;

/**
 * Moves and zooms a MapView. Call it on the UI thread. Animations are
 * instant here: animateTo moves the centre at once and runs its Runnable on
 * the UI thread afterwards, like the end of a (zero-length) animation.
 */
public class MapController {
    private final MapView mMapView;
    private Runnable mPendingEnd;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mMapView.setCenterInternal(point);
    }

    public void animateTo(GeoPoint point) {
        animateTo(point, null);
    }

    /** Moves to point, then posts onFinished (if not null) to the UI thread. */
    public void animateTo(GeoPoint point, final Runnable onFinished) {
        stopAnimation(false);
        mMapView.setCenterInternal(point);
        if (onFinished != null) {
            mPendingEnd = new Runnable() {
                @Override
                public void run() {
                    if (mPendingEnd == this) {
                        mPendingEnd = null;
                    }
                    onFinished.run();
                }
            };
            mMapView.post(mPendingEnd);
        }
    }

    /**
     * Stops the running animation. jumpToFinish: whether the animation's end
     * action still runs (now); otherwise it is dropped.
     */
    public void stopAnimation(boolean jumpToFinish) {
        Runnable end = mPendingEnd;
        mPendingEnd = null;
        if (end != null) {
            mMapView.removeCallbacks(end);
            if (jumpToFinish) {
                end.run();
            }
        }
    }

    /** Sets the zoom level (clamped to the MapView's range); returns the level set. */
    public int setZoom(int zoomLevel) {
        return mMapView.setZoomInternal(zoomLevel);
    }
}
