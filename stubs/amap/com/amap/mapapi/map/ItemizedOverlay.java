/*
 * Stand-in for the AMap SDK (com.amap.mapapi), written from this app's calls
 * only. It draws no map tiles and never touches the network.
 */
package com.amap.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An overlay of markers. The subclass holds the items (size(), createItem(i))
 * and calls populate() after every change: populate() takes a snapshot of
 * the items, which getItem(i), draw and the tap handling use. Marker bounds
 * are relative to the item's point (e.g. (-w/2, -h/2, w/2, h/2) centres it).
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable mDefaultMarker;
    private volatile List<Item> mItems = Collections.emptyList();

    /** @param defaultMarker marker of items without their own; may be null */
    public ItemizedOverlay(Drawable defaultMarker) {
        mDefaultMarker = defaultMarker;
    }

    /** The subclass's item i, called by populate() for each i below size(). */
    protected abstract Item createItem(int i);

    public abstract int size();

    /** Takes the snapshot of the current items. */
    protected final void populate() {
        int n = size();
        List<Item> items = new ArrayList<Item>(n);
        for (int i = 0; i < n; i++) {
            items.add(createItem(i));
        }
        mItems = Collections.unmodifiableList(items);
    }

    /** Item i of the last populate(); an index past it asks createItem. */
    public final Item getItem(int i) {
        List<Item> items = mItems;
        return i < items.size() ? items.get(i) : createItem(i);
    }

    private Drawable markerOf(Item item) {
        Drawable marker = item.getMarker();
        return marker != null ? marker : mDefaultMarker;
    }

    /** Draws each item's marker at its point, in item order. */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        List<Item> items = mItems;
        Projection projection = mapView.getProjection();
        Point p = new Point();
        for (Item item : items) {
            Drawable marker = markerOf(item);
            if (marker == null || marker.getBounds().isEmpty()) {
                continue;
            }
            projection.toPixels(item.getPoint(), p);
            canvas.save();
            canvas.translate(p.x, p.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Whether a tap at (hitX, hitY), relative to the item's point, hits the
     * item: inside the marker's bounds.
     */
    protected boolean hitTest(Item item, Drawable marker, int hitX, int hitY) {
        if (marker == null) {
            return false;
        }
        Rect bounds = marker.getBounds();
        return bounds.contains(hitX, hitY);
    }

    /** Index of the topmost item hit at view pixel (x, y), or -1. */
    private int hitIndex(int x, int y, MapView mapView, Point itemPixel) {
        List<Item> items = mItems;
        Projection projection = mapView.getProjection();
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            projection.toPixels(item.getPoint(), itemPixel);
            if (hitTest(item, markerOf(item), x - itemPixel.x, y - itemPixel.y)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * If an item is hit at view pixel (x, y), puts its pixel in snapPoint
     * and returns true.
     */
    public boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView) {
        Point itemPixel = new Point();
        if (hitIndex(x, y, mapView, itemPixel) < 0) {
            return false;
        }
        if (snapPoint != null) {
            snapPoint.set(itemPixel.x, itemPixel.y);
        }
        return true;
    }

    /** Finds the topmost item under the tap and calls onTap(index). */
    @Override
    public boolean onTap(GeoPoint point, MapView mapView) {
        Point tap = mapView.getProjection().toPixels(point, null);
        int index = hitIndex(tap.x, tap.y, mapView, new Point());
        return index >= 0 && onTap(index);
    }

    /** An item was tapped; return true if handled. */
    protected boolean onTap(int index) {
        return false;
    }
}
