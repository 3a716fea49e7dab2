/*
 * Stand-in for the AMap SDK (com.amap.mapapi), written from this app's calls
 * only. It draws no map tiles and never touches the network.
 */
package com.amap.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.amap.mapapi.core.GeoPoint;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The map view. It has no tiles: it paints a plain background, then its
 * overlays (in list order), then its child views, each placed at the
 * GeoPoint of its MapView.LayoutParams. A drag pans the map; a tap (no drag)
 * is offered to the overlays' onTap, topmost first, after every overlay has
 * seen the touch event through onTouchEvent.
 */
public class MapView extends ViewGroup {
    static final int MIN_ZOOM = 1;
    static final int MAX_ZOOM = 20;
    private static final int DEFAULT_ZOOM = 10;
    private static final int BACKGROUND = Color.rgb(0xEE, 0xEA, 0xE0);

    private final List<Overlay> mOverlays = new CopyOnWriteArrayList<Overlay>();
    private final MapController mController = new MapController(this);
    private volatile GeoPoint mCenter = new GeoPoint(0, 0);
    private volatile int mZoom = DEFAULT_ZOOM;
    private boolean mBuiltInZoomControls;

    private final int mTouchSlop;
    private float mDownX, mDownY, mLastX, mLastY;
    private boolean mDragging;
    private boolean mTracking;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setClickable(true);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Whether the built-in zoom buttons are wanted; the stand-in shows none. */
    public void setBuiltInZoomControls(boolean on) {
        mBuiltInZoomControls = on;
    }

    /** The live overlay list: add and remove overlays here. */
    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public MapController getController() {
        return mController;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    /** A projection of the map as it is now (centre, zoom and size). */
    public Projection getProjection() {
        return new Projection(mCenter, mZoom, getWidth(), getHeight());
    }

    void setCenterInternal(GeoPoint point) {
        if (point == null) {
            return;
        }
        mCenter = point;
        requestLayout();
        invalidate();
    }

    int setZoomInternal(int zoom) {
        mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        requestLayout();
        invalidate();
        return mZoom;
    }

    // ---------------------------------------------------------------- drawing

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        for (Overlay overlay : mOverlays) {
            // Each overlay is drawn once, with shadow false. The SDK's MapView also draws every
            // overlay in a shadow pass (shadow true) before this one, so any shadow an overlay
            // draws never appears with this stub.
            overlay.draw(canvas, this, false);
        }
    }

    // ----------------------------------------------------------------- layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        measureChildren(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Projection projection = getProjection();
        Point anchor = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.point != null) {
                projection.toPixels(lp.point, anchor);
            } else {
                anchor.set(0, 0);
            }
            anchor.offset(lp.x, lp.y);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int left;
            switch (lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                left = anchor.x - w / 2;
                break;
            case Gravity.RIGHT:
                left = anchor.x - w;
                break;
            default:
                left = anchor.x;
                break;
            }
            int top;
            switch (lp.alignment & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.CENTER_VERTICAL:
                top = anchor.y - h / 2;
                break;
            case Gravity.BOTTOM:
                top = anchor.y - h;
                break;
            default:
                top = anchor.y;
                break;
            }
            child.layout(left, top, left + w, top + h);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, null, 0, 0, Gravity.TOP | Gravity.LEFT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p.width, p.height, null, 0, 0, Gravity.TOP | Gravity.LEFT);
    }

    // ------------------------------------------------------------------ touch

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (int i = mOverlays.size() - 1; i >= 0; i--) {
            if (mOverlays.get(i).onTouchEvent(event, this)) {
                mTracking = false;
                return true;
            }
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = mLastX = x;
            mDownY = mLastY = y;
            mDragging = false;
            mTracking = true;
            return true;
        case MotionEvent.ACTION_MOVE:
            if (!mTracking) {
                return false;
            }
            if (!mDragging && Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) {
                mDragging = true;
            }
            if (mDragging) {
                GeoPoint center = getProjection().fromPixels(
                        Math.round(getWidth() / 2 - (x - mLastX)),
                        Math.round(getHeight() / 2 - (y - mLastY)));
                mLastX = x;
                mLastY = y;
                setCenterInternal(center);
            }
            return true;
        case MotionEvent.ACTION_UP:
            if (!mTracking) {
                return false;
            }
            mTracking = false;
            if (!mDragging) {
                GeoPoint point = getProjection().fromPixels(Math.round(x), Math.round(y));
                for (int i = mOverlays.size() - 1; i >= 0; i--) {
                    if (mOverlays.get(i).onTap(point, this)) {
                        break;
                    }
                }
                performClick();
            }
            return true;
        case MotionEvent.ACTION_CANCEL:
            mTracking = false;
            return true;
        default:
            return mTracking;
        }
    }

    /**
     * Where a child view goes: at point (or, if point is null, at the view's
     * top-left corner) moved by (x, y) pixels, the child's side or centre
     * given by alignment (Gravity bits, e.g. BOTTOM | CENTER_HORIZONTAL = 81)
     * on that spot.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public GeoPoint point;
        public int x;
        public int y;
        public int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
            super(width, height);
            this.point = point;
            this.x = x;
            this.y = y;
            this.alignment = alignment;
        }
    }
}
