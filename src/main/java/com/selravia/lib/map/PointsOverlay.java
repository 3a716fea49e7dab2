/*
 * Map overlay holding a locked list of point items: it draws each title below its marker and sends
 * taps to the hit item or, when none is hit, to HitTestCallback. Every list change calls
 * populate() under the same lock that size() and createItem() take, so the base class re-reads a
 * consistent list. The constructor's marker is kept in a static field shared by all instances.
 */
package com.selravia.lib.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.ItemizedOverlay;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Projection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

public class PointsOverlay extends ItemizedOverlay<PointOverlayItem>
{
	private static final String tag = "PointsOverlay";
	
	private List<PointOverlayItem> pointItems = new ArrayList<PointOverlayItem>();
	
	private static Drawable sMarker = null;
	
	public HitTestCallback mHitTestCallback;
	
	private GestureDetector mGD;
	
	/**
	 * Between onSingleTapUp and onSingleTapConfirmed, onTap(int) may set this to true, and the
	 * confirmation then skips the callback and leaves the flag true.
	 */
	boolean mOnTaped = false;

	public static Drawable getMarker()
	{
		return sMarker;
	}
	
	public PointsOverlay(Drawable ic, EmapHandler handler)
	{
		super(ic);
		// mTextPaint's field initialiser runs after super(ic) returns and before this line, so the
		// paint already exists here even though it is declared below.
		mTextPaint.setColor(Color.rgb(83, 83, 83));
		mTextPaint.setTextSize(20);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		sMarker = ic;
		this.populate();
		
		mGD = new GestureDetector(new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// 判断为单击操作之后再进行一次判断。
				// 单击操作执行之后，属性值为false；
				// 当点击到点时，值为true
				mOnTaped = false;
				return super.onSingleTapUp(e);
			}
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				
				// 没有点中任何点时，交给回调处理
				if(mOnTaped == false && null != mHitTestCallback)
				{
					mHitTestCallback.onHit(e);
				}
				
				mOnTaped = true;
				return super.onSingleTapConfirmed(e);
			}
		});

	}
	private Paint mTextPaint = new Paint();
	@Override
	public void draw(android.graphics.Canvas canvas,
			MapView mapView, boolean shadow)
	{
		Projection proj = mapView.getProjection();
		synchronized(this)
		{
			for(int i = size() - 1;i >= 0;i--)
			{
				PointOverlayItem item = getItem(i);
				
				String text = item.getTitle() ;
				Point tp = proj.toPixels(item.getPoint(),null);
				// With a 40 px tall marker and ascent plus descent magnitudes of 23 px, the title
				// baseline sits 20 + 23 = 43 px below the item's projected point.
				float offset = Math.abs(mTextPaint.ascent() ) + Math.abs(mTextPaint.descent());
				Rect bounds = sMarker.getBounds();
				int height = bounds.height();
				// 标题绘制在图标下方
				canvas.drawText(text, tp.x, tp.y + height/2 + offset, mTextPaint);
			}
		}
		
		// The base class draws the markers after the titles, so markers paint over any overlapping
		// text.
		super.draw(canvas, mapView, shadow);
	}
	
	@Override
	public PointOverlayItem createItem(int index)
	{
		synchronized(this)
		{
			return pointItems.get(index);
		}
	}

	@Override
	public boolean hitTest(PointOverlayItem item, Drawable marker, int hitX,
			int hitY)
	{
		return super.hitTest(item, marker, hitX, hitY);
	}

	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView)
	{
		return super.onSnapToItem(x, y, snapPoint, mapView);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mv)
	{
		// 交给手势检测器识别单击
		return mGD.onTouchEvent(e);
	}
	
	
	@Override
	public int size()
	{
		synchronized(this)
		{
			return pointItems.size();
		}
	}

	public void addPoint(PointOverlayItem point)
	{
		synchronized(this)
		{
			pointItems.add(point);
			this.populate();
		}
	}
	
	/**
	 * 移除同一GPS对象对应的旧车辆点，再加入新的车辆点。
	 * @param vi
	 */
	public void movePoint(final VehicleItem vi) {
		synchronized (this) {
			Iterator<PointOverlayItem> it = pointItems.iterator();
			while(it.hasNext()) {
				PointOverlayItem poi = it.next();
				if(poi instanceof VehicleItem) {
					//接口不一致。那么只能强制转换了
					VehicleItem v = (VehicleItem) poi;
					// Matches by GPS reference identity, not equals; only the first match is
					// removed, and vi is appended even when nothing matched.
					if (v.getGps() == vi.getGps() ) {
						it.remove();
						break;
					}
				}
			}
			pointItems.add(vi);
			this.populate();
		}
	}

	public void removePoint(OverlayItem point)
	{
		synchronized(this)
		{
			// junit Assert throws AssertionFailedError when the item is absent, which also skips
			// populate().
			Assert.assertTrue( pointItems.remove(point) );
			this.populate();
		}
	}
	
	public void removeAll() {
		synchronized(this)
		{
			pointItems.clear();
			this.populate();
		}
	}
	
	public interface HitTestCallback
	{
		boolean onHit(MotionEvent e);
	}
	@Override
	protected boolean onTap(int i)
	{
		mOnTaped = true;
		PointOverlayItem point = createItem(i);
		return point.onTap();
	}
	
}
