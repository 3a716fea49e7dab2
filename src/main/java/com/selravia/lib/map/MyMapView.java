package com.selravia.lib.map;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.amap.mapapi.map.MapView;

/**
 * The map view of layout mapabc (id atmapsView). It remembers when it last
 * drew (CRMapActivity redraws only if the last draw is older than
 * MAP_REDRAW_INTERVAL) and whether the current touch tapped a map object
 * (set by CRMapActivity.onPointTaped, cleared when a new touch begins).
 */
public class MyMapView extends MapView {

	/** Whether the current touch tapped a point of the map. */
	public boolean mObjectTapped;

	private volatile long mLastDrawTime;

	public MyMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** System.currentTimeMillis() of the last draw, 0 before the first. */
	public long getLastDrawTime() {
		return mLastDrawTime;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mLastDrawTime = System.currentTimeMillis();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mObjectTapped = false;
		}
		return super.onTouchEvent(event);
	}
}
