/*
 * Drives MCUMap under Robolectric after a Host login, reading the map's state straight from the
 * MapView overlays: a PointsOverlay with fixed points and vehicles, and a LinesOverlay with the
 * track. setUp sets the GPS period property before the platform is started and waits until a
 * VehicleItem is on the map; tearDown takes the activity down before logging out and clears the
 * property. Gestures are MotionEvents sent to the MapView at pixels projected from map points, and
 * the tooltip is read through its TextViews by id.
 */
package com.selravia.mcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import client.ClientRes;
import client.DomainNode;
import client.PeerUnit;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;
import com.selravia.lib.map.FixedPointItem;
import com.selravia.lib.map.LinesOverlay;
import com.selravia.lib.map.PointOverlayItem;
import com.selravia.lib.map.PointsOverlay;
import com.selravia.lib.map.VehicleItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import platform.PlatformServer;

/**
 * The map (issue 8): log in as Login does, open MCUMap as the Map tab does, and use it: fixed
 * points and the patrol car driving (GPS frames from the stand-in), its tooltip, track, lock,
 * search by name, and a camera of the tooltip.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/**
	 * The car's device id, from which the expected parent_id and IV extras of the live-view intent
	 * are built.
	 */
	private static final String CAR = "151000000000000002";

	private PlatformServer server;
	private ActivityController<MCUMap> controller;
	private MCUMap map;
	private MapView mapView;

	@Before
	public void setUp() throws Exception {
		Host.phone();
		// Set before the platform is started so it can read it; cleared in tearDown so later tests
		// get the default.
		System.setProperty("dispatch.gps.period", "100");
		server = Host.platform(0);
		Host.login(server, "MapTest");
		// setup() runs create, start and resume, so the points start loading here.
		controller = Robolectric.buildActivity(MCUMap.class).setup();
		map = controller.get();
		mapView = map.findViewById(R.id.atmapsView);
		// Every test needs the car on the map, so setUp waits until the points overlay holds a
		// VehicleItem.
		Host.waitFor(() -> vehicle() != null);
	}

	@After
	public void tearDown() {
		// Pause, stop and destroy run in that order, all before logout.
		controller.pause().stop().destroy();
		Host.logout(server);
		System.clearProperty("dispatch.gps.period");
	}

	/**
	 * Returns the first overlay of that type, or null; vehicle() relies on a PointsOverlay being
	 * there.
	 */
	private <T> T overlay(Class<T> type) {
		for (Overlay o : mapView.getOverlays())
			if (type.isInstance(o))
				return type.cast(o);
		return null;
	}

	private PointsOverlay points() {
		return overlay(PointsOverlay.class);
	}

	private LinesOverlay locus() {
		return overlay(LinesOverlay.class);
	}

	private VehicleItem vehicle() {
		PointsOverlay points = points();
		for (int i = 0; i < points.size(); i++)
			if (points.getItem(i) instanceof VehicleItem)
				return (VehicleItem) points.getItem(i);
		return null;
	}

	/**
	 * Uses the current center and zoom, so the result shifts once the map is dragged.
	 */
	private Point pixel(GeoPoint p) {
		return mapView.getProjection().toPixels(p, null);
	}

	/** A finger on the map at (x, y), moved to (x + dx, y + dy), lifted. */
	private void touch(int x, int y, int dx, int dy) {
		long t = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Every event uses the same time t; a drag is split into four even steps, e.g. dx 300 from
		// x 10 gives 85, 160, 235, 310, and zero offsets send only down and up, a tap.
		if (dx != 0 || dy != 0)
			for (int i = 1; i <= 4; i++)
				mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	private boolean inView(PointOverlayItem item) {
		Point p = pixel(item.getPoint());
		// Bounds are half-open: a pixel at x == width is outside.
		return p.x >= 0 && p.y >= 0 && p.x < mapView.getWidth() && p.y < mapView.getHeight();
	}

	private void tapVehicle() {
		tap(vehicle());
	}

	private void tap(PointOverlayItem item) {
		Point p = pixel(item.getPoint());
		touch(p.x, p.y, 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));     // the tooltip settles (the map moves to show it)
	}

	private String text(int id) {
		return ((TextView) map.findViewById(id)).getText().toString();
	}

	@Test
	public void theMapShowsFixedPointsAndTheDrivingCarWithItsTooltip() throws Exception {
		List<String> fixed = new ArrayList<String>();
		for (int i = 0; i < points().size(); i++)
			if (points().getItem(i) instanceof FixedPointItem)
				fixed.add(points().getItem(i).getTitle());
		assertEquals(List.of("Gate encoder"), fixed);
		assertEquals("Patrol car 7", vehicle().getTitle());
		GeoPoint first = vehicle().getPoint();
		// The car leaving its first position shows GPS frames keep arriving.
		Host.waitFor(() -> !vehicle().getPoint().equals(first));
		// The cast takes the gate to be the overlay's first item.
		FixedPointItem gate = (FixedPointItem) points().getItem(0);
		Host.waitFor(() -> gate.getPosition().position != null);     // looked up on the app's addPosition thread
		tap(gate);       // the fixed point: an address worked out from its position
		// A fixed point's position line is built from the tooltip's own fields, in the form "lat°N
		// lon°E".
		assertEquals(text(R.id.vehicle_lat) + "°N " + text(R.id.vehicle_lon) + "°E", text(R.id.vehicle_position));

		tapVehicle();
		assertEquals("36.00km/h", text(R.id.vehicle_speed));
		assertTrue(text(R.id.vehicle_direction), text(R.id.vehicle_direction).matches("[A-Za-z]+ \\d+°"));
		assertTrue(text(R.id.vehicle_time), text(R.id.vehicle_time).matches("\\d\\d:\\d\\d"));
		assertEquals(map.getString(R.string._stt_normal), text(R.id.vehicle_status));
		// Coordinates are checked within 0.01 degrees since the car keeps moving between frames.
		assertEquals(121.485, Double.parseDouble(text(R.id.vehicle_lon)), 0.01);
		assertEquals(31.223, Double.parseDouble(text(R.id.vehicle_lat)), 0.01);

		// a camera of the tooltip opens the live view
		TextView camera = map.findViewById(R.id.camera_name);
		assertEquals("Dashboard camera", camera.getText().toString());
		camera.performClick();
		// The camera click starts SelviVia; parent_id comes from PeerUnit.generateId and IV from
		// ClientRes.generateId with type "IV" and channel "0", both from CAR.
		Intent live = shadowOf(map).getNextStartedActivity();
		assertEquals(SelviVia.class.getName(), live.getComponent().getClassName());
		assertEquals(PeerUnit.generateId(CAR), live.getStringExtra("parent_id"));
		assertEquals(ClientRes.generateId(CAR, "IV", "0"), live.getStringExtra("IV"));
	}

	@Test
	public void trackDrawsThePathAndLockKeepsTheCarInView() throws Exception {
		tapVehicle();
		map.findViewById(R.id.vehicle_show_locus).performClick();
		// Once tracking is on the button reads _stopTrack; the wait for three more segments shows
		// the line grows as frames arrive.
		assertEquals(map.getString(R.string._stopTrack), text(R.id.vehicle_show_locus));
		int drawn = locus().size();
		Host.waitFor(() -> locus().size() >= drawn + 3);

		// drag the map away: unlocked, it stays there; locked, it comes back to the car
		touch(10, 400, 300, 0);
		Host.waitFor(() -> true);
		GeoPoint away = mapView.getMapCenter();
		Thread.sleep(500);
		Host.waitFor(() -> true);
		assertEquals(away, mapView.getMapCenter());
		assertFalse(inView(vehicle()));
		// With lock on, the map follows the car's next frames until it is in view again.
		map.findViewById(R.id.vehicle_lock).performClick();
		assertEquals(map.getString(R.string._stopLock), text(R.id.vehicle_lock));
		Host.waitFor(() -> inView(vehicle()));
	}

	@Test
	public void searchByNameFindsTheCarOrNothing() throws Exception {
		TextView search = map.findViewById(R.id.searchDevice);
		ListView list = map.findViewById(R.id.searchList);
		search.requestFocus();
		shadowOf(map).setCurrentFocus(search);      // Robolectric keeps the activity's focus apart
		// The upper-case query still matches "Patrol car 7"; the single row is a map keyed by
		// device_name.
		search.setText("PATROL");
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Patrol car 7", ((Map<?, ?>) list.getAdapter().getItem(0)).get("device_name"));
		// No match hides the list and shows the searchResult view in its place.
		search.setText("no such device");
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, map.findViewById(R.id.searchResult).getVisibility());

		search.setText("car");
		// Tapping the result closes the list and opens the car's tooltip, known by its speed text.
		shadowOf(list).performItemClick(0);
		assertEquals(View.GONE, list.getVisibility());
		assertEquals("36.00km/h", text(R.id.vehicle_speed));       // its tooltip
	}

	@Test
	public void pausedWhileThePointsLoadTheMapStaysEmptyThenLoadsAgain() throws Exception {
		controller.pause();
		DomainNode.getInstance().cleanChildren();     // the device tree was refreshed: the map asks the platform again
		controller.resume().pause();                  // another tab while the points load
		// Pausing right after resume leaves the thread named AddPoints to finish while the map is
		// paused; joining it, up to 20 s per thread, makes the empty overlay check wait for that
		// load to end.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("AddPoints"))
				t.join(20000);
		assertEquals(0, points().size());
		// Resuming loads the points again, so the car comes back.
		controller.resume();
		Host.waitFor(() -> vehicle() != null);
	}
}
