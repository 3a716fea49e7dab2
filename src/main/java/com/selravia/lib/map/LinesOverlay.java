/*
 * Draws each GPS's history points as a red polyline. All points live in one list where a GPS's
 * points stay contiguous and oldest first; addPoint and addLine keep that order and trim old
 * points, and draw relies on it to split the list into lines. Mutators lock items and then call
 * populate so the base overlay sees the new size.
 */
package com.selravia.lib.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import client.GPS;

import com.amap.mapapi.map.ItemizedOverlay;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Projection;

import common.GpsdataInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import junit.framework.Assert;

public class LinesOverlay extends ItemizedOverlay<HistoryPositionItem> {
	private static final String tag = LinesOverlay.class.getSimpleName();
	/**
	 * Per-GPS cap: addLine keeps the newest 50, while addPoint lets a run reach 51, trimming one
	 * only when the run already exceeds 50.
	 */
	private static final int LOCUS_POINTS_COUNT = 50;
	private List<HistoryPositionItem> items = new LinkedList<HistoryPositionItem>();
	/**
	 * Number of lines: raised when a new GPS run starts, lowered when removeLine finds one.
	 */
	private int count = 0;

	/**
	 * Only GPS objects passed to addLine are listed, so contain is false for a line started by
	 * addPoint.
	 */
	private List<GPS> gpsList = new ArrayList<GPS>();

	public LinesOverlay(Drawable marker) {
		super(marker);
		populate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection projection = mapView.getProjection();
		// Each drawLine returns how many items it consumed, at least 1, so the loop always
		// advances: items A, A, B give two lines with returns 2 and 1.
		for (int i = 0; i < size();) {
			i += drawLine(i, projection, canvas);
		}
	}

	private int drawLine(int begin_index, Projection projection, Canvas canvas) {
		Assert.assertTrue(begin_index < size());
		HistoryPositionItem first_point = null;

		int i = begin_index;
		int point_count = 0;
		for (; i < size(); i++) {
			HistoryPositionItem point = getItem(i);
			if (first_point == null) {
				first_point = point;
				Point ppoint = projection.toPixels(point.getPoint(), null);
				Paint paintCircle = new Paint();
				paintCircle.setColor(Color.RED);
				canvas.drawCircle(ppoint.x, ppoint.y,4, paintCircle);
				point_count++;
			} else {

				final GPS gps = first_point.getGpsData().getGps();
				// Identity comparison: a different GPS object ends the current line.
				if (point.getGpsData().getGps() == gps) {
					drawSegment(first_point, point, projection, canvas);
					first_point = point;
					point_count++;
				} else {
					break;
				}
			}
		}
		Assert.assertTrue(point_count > 0);
		return point_count;
	}

	private void drawSegment(HistoryPositionItem first_point,
			HistoryPositionItem second_point, Projection projection,
			Canvas canvas) {
		Point first = projection.toPixels(first_point.getPoint(), null);
		Point second = projection.toPixels(second_point.getPoint(), null);
		Paint paintLine = new Paint();
		paintLine.setColor(Color.RED);

		paintLine.setStrokeWidth(4);
		// A dot at the far end marks every vertex after the first.
		canvas.drawCircle(second.x, second.y,4, paintLine);
		canvas.drawLine(first.x, first.y, second.x, second.y, paintLine);
	}

	@Override
	protected HistoryPositionItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		synchronized (items) {
			return items.size();
		}
	}

	public int count() {
		return count;
	}

	@Override
	protected boolean onTap(int i) {
		HistoryPositionItem item = createItem(i);
		return item.onTap();
	}

	public void addPoint(HistoryPositionItem point) {
		boolean find = false;
		// Finds the first run of this GPS, moves past its end, drops the run's oldest item when
		// over the cap, and inserts there so the run stays contiguous; with no run the point is
		// appended as a new line.
		synchronized (items) {
			int i = 0;
			for (; i < size(); i++) {
				HistoryPositionItem item = items.get(i);
				if (item.getGpsData().getGps() == point.getGpsData().getGps()) {
					find = true;
					break;
				}
			}
			if (find) {
				int begin = i;
				for (; i < size(); i++) {
					HistoryPositionItem item = items.get(i);
					if (item.getGpsData().getGps() != point.getGpsData()
							.getGps()) {
						break;
					}
				}
				if (i - begin > LOCUS_POINTS_COUNT) {
					items.remove(begin);
					i--;
				}
				items.add(i, point);

			} else {
				items.add(point);
				count++;
			}
		}

		populate();
	}

	public void addLine(GPS gps) {
		EmapManager manager = EmapManager.singleton();
		int points_count = 0;
		// All of the GPS's fixes are copied under its lock; with 60 fixes, each add past the 50th
		// removes the item at begin, leaving the newest 50.
		synchronized (items) {
			int begin = items.size();
			synchronized (gps) {
				int size = gps.gpsDataSize();
				for (int i = 0; i < size; i++) {
					GpsdataInfo data = gps.gpsDataAt(i);
					HistoryPositionItem item = manager
							.constructLocusPointFromGpsInfo(data);
					points_count++;
					items.add(item);
					if (points_count > LOCUS_POINTS_COUNT) {
						points_count--;
						items.remove(begin);
					}
				}

			}
			gpsList.add(gps);

		}
		count++;
		populate();
	}

	public void removeLine(final GPS gps) {
		boolean find = false;
		synchronized (items) {
			Iterator<HistoryPositionItem> it = items.iterator();
			while (it.hasNext()) {
				HistoryPositionItem item = it.next();
				if (item.getGpsData().getGps() == gps) {
					find = true;
					it.remove();
				}
			}

			gpsList.remove(gps);
		}
		// count drops once per removed line, and only when some item belonged to that GPS.
		if (find) {
			count--;
			populate();
		}

	}

	public void removeAll() {
		synchronized (items) {
			items.clear();
			gpsList.clear();
		}
		count =0;
		populate();
	}
	public boolean contain(GPS gps){
		return gpsList.contains(gps);
	}
}
