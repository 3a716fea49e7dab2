/*
 * Plays live video in SelviVia under Robolectric against a PlatformServer and its DispatchServer,
 * whose commands() lists what the client sent. setUp logs the CRClient singleton in directly,
 * loads the domain tree and all peer units, and registers a fake video/avc decoder whose callback
 * copies each input buffer into decoded. open loads the device's resources before start builds the
 * intent extras and raises the render surface at 176x144 RGB565; start alone is used when the test
 * has loaded the device itself. Tests check decoded, the rendered bitmap, toasts and the recorded
 * commands; tearDown destroys the activity before closing the client, clearing the tree, closing
 * the server and removing the fake codec.
 */
package com.selravia.mcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import c7.LoginInfo;

import client.CRClient;
import client.ClientNode;
import client.ClientRes;
import client.DomainNode;
import client.OutputDigitalLine;
import client.OutputDigitalLine.ODLStatus;
import client.PeerUnit;

import com.selravia.mcu.util.Common;
import com.selravia.mcu.va.RealtimeRenderView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import platform.DispatchServer;
import platform.PlatformServer;

/**
 * Live video (issue 4): log in as Login does, fetch the device tree, open a camera in SelviVia
 * with the extras ResourcesList sends, and use the screen. Native graphics: the soft decoders'
 * RGB565 pictures go through Bitmap.copyPixelsFromBuffer, which legacy graphics lacks.
 */
@RunWith(RobolectricTestRunner.class)
public class SelviViaTest {
	/**
	 * Device ids: the gate's cameras play, and the warehouse is the device the tests expect to be
	 * offline.
	 */
	private static final String GATE = "151000000000000001", WAREHOUSE = "151000000000000003";

	private PlatformServer server;
	private DispatchServer dispatch;
	/**
	 * Null until start runs; tearDown checks it so tests that never open the screen skip the
	 * activity teardown.
	 */
	private ActivityController<SelviVia> controller;
	/** what the "hardware" decoder (Robolectric's fake codec) was given */
	private final List<byte[]> decoded = new CopyOnWriteArrayList<byte[]>();

	@Before
	public void setUp() throws Exception {
		Host.phone();
		server = Host.platform(0);
		dispatch = server.dispatch();
		Application app = RuntimeEnvironment.getApplication();
		CRClient client = CRClient.singleton();
		// The client takes the id addServer returns for the saved entry.
		client.setId(Host.addServer(app, server.port(), Host.USER, Host.PASSWORD));
		// Login fields set by hand: the local address and server port, the test user and password,
		// and a device id of this class's name.
		LoginInfo li = new LoginInfo();
		li.addr = "127.0.0.1";
		li.port = server.port();
		li.user = Host.USER;
		li.password = Host.PASSWORD;
		li.epid = "system";
		li.dvcId = "SelviViaTest";
		// Each call returns 0 on success; create must succeed before the domain and peer-unit
		// queries, which fill DomainNode so device() can find the gates.
		assertEquals(0, client.create(li, "1.0", "test", "aMCU"));
		DomainNode domain = DomainNode.getInstance();
		assertEquals(0, domain.getDomainNodes());
		assertEquals(0, Common.queryAllPeerUnits(domain));
		// Input and output buffers of 64 * 1024 bytes; the callback copies the remaining bytes of
		// each input buffer, so decoded holds one array per buffer the screen fed the codec, read
		// by the test thread while frames arrive.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
				(ByteBuffer in, ByteBuffer out) -> {
					byte[] frame = new byte[in.remaining()];
					in.get(frame);
					decoded.add(frame);
				}));
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.pause().stop().destroy();
		CRClient.singleton().close();
		DomainNode.getInstance().cleanChildren();
		server.close();
		// Removes the fake decoder so the next setUp registers it afresh.
		ShadowMediaCodec.clearCodecs();
	}

	/** Opens a camera as ResourcesList does (the device opened first), and its surface comes up. */
	private SelviVia open(String puid, int idx, int streamType) {
		// The device's resources must load before the screen opens; start skips this for tests
		// that load them first.
		assertEquals(0, device(puid).getPeerUnitRes());
		return start(puid, idx, streamType);
	}

	private static PeerUnit device(String puid) {
		// Finds the device node by its generated id and casts it; an id not in the tree gives
		// null.
		return (PeerUnit) DomainNode.getInstance().findById(PeerUnit.generateId(puid));
	}

	private SelviVia start(String puid, int idx, int streamType) {
		PeerUnit pu = device(puid);
		// The camera is named by the IV extra built from puid, "IV" and the index, and its device
		// by the node id in parent_id.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelviVia.class)
				.putExtra("Type", 0)
				.putExtra("IV", ClientRes.generateId(puid, "IV", String.valueOf(idx)))
				.putExtra("stream_type", streamType)
				.putExtra("parent_id", pu.id());
		controller = Robolectric.buildActivity(SelviVia.class, intent).setup();
		SelviVia sv = controller.get();
		// Robolectric's SurfaceView has a fake holder; emitting surfaceChanged gives the render
		// view a 176x144 RGB565 surface, the size the bitmap checks expect.
		shadowOf((SurfaceView) sv.findViewById(R.id.realtime_render)).getFakeSurfaceHolder()
				.emitSurfaceChanged(PixelFormat.RGB_565, 176, 144);
		return sv;
	}

	/** The stream requests the platform got for that camera. */
	private List<DispatchServer.Command> streamRequests(String puid, int idx) {
		// A new list on each call, so a wait polling it sees requests as they arrive; idx is
		// compared as a string, e.g. 1 matches "1".
		List<DispatchServer.Command> l = new CopyOnWriteArrayList<DispatchServer.Command>();
		for (DispatchServer.Command c : dispatch.commands())
			if (c.optID.equals("CTL_SCHEDULER_StartStream") && c.puid.equals(puid) && c.idx.equals("" + idx))
				l.add(c);
		return l;
	}

	private boolean received(String optID, String param, String value) {
		// A null param matches any command with that optID; otherwise value.equals makes a missing
		// parameter a mismatch.
		for (DispatchServer.Command c : dispatch.commands())
			if (c.optID.equals(optID) && (param == null || value.equals(c.param.get(param))))
				return true;
		return false;
	}

	private static void soft(int ffmpegStatus) {
		// Turns the soft decoder on and stores the status that picks between the two soft
		// decoders; commit writes both before the activity is built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("key_use_soft_decoder", true).putInt("key_ffmpeg_decode_status", ffmpegStatus).commit();
	}

	@Test
	public void watchLiveVideoWithTheHardwareDecoder() throws Exception {
		// R.string._realtime as stream type must reach the platform as StreamType REALTIME.
		SelviVia sv = open(GATE, 0, R.string._realtime);
		Host.waitFor(() -> decoded.size() >= 5);
		// the first frame the codec gets is the key frame, from its SPS on
		assertEquals(0x67, decoded.get(0)[4]);
		assertEquals("REALTIME", streamRequests(GATE, 0).get(0).param.get("StreamType"));
		// The play button stays checked while the stream is on.
		assertTrue(((CheckableImageView) sv.findViewById(R.id.toolbar_realtime_render).findViewById(R.id.bt_startiv)).isChecked());
	}

	@Test
	public void watchLiveVideoWithTheSoftDecoder() throws Exception {
		soft(1);        // ffmpeg: libs.VideoDecoder
		SelviVia sv = open(GATE, 0, 0);
		RealtimeRenderView render = sv.findViewById(R.id.realtime_render);
		Bitmap[] picture = new Bitmap[1];
		Host.waitFor(() -> (picture[0] = render.getLatestBitmap()) != null);
		assertEquals(176, picture[0].getWidth());
		assertEquals(144, picture[0].getHeight());
		Set<Integer> colours = new HashSet<Integer>();
		// Samples every fourth pixel of row 20, 44 samples across 176 px; six or more distinct
		// colours shows a decoded picture, not a blank one.
		for (int x = 0; x < 176; x += 4)
			colours.add(picture[0].getPixel(x, 20));
		assertTrue(colours.toString(), colours.size() >= 6);       // the test pattern's colour bars
	}

	@Test
	public void snapshotWritesAJpegAndItsConfig() throws Exception {
		soft(0);        // Java: libs.H264Decoder
		SelviVia sv = open(GATE, 0, 0);
		RealtimeRenderView render = sv.findViewById(R.id.realtime_render);
		Host.waitFor(() -> render.getLatestBitmap() != null);
		sv.findViewById(R.id.bt_snapshot).performClick();
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// The toast is manual_snap with the path as its argument; formatting it with an empty
		// argument gives the prefix to cut, leaving the path.
		String prefix = sv.getString(R.string.manual_snap, "");
		String path = ShadowToast.getTextOfLatestToast().toString().substring(prefix.length());
		File jpeg = new File(path);
		// The config file sits in a SnapshotConfig folder under the JPEG's name with .xml in place
		// of .jpg.
		File config = new File("/sdcard/MobileMonitor/SnapshotConfig/" + jpeg.getName().replace(".jpg", ".xml"));
		// The files are deleted in finally so a failed check leaves no snapshots for the next run.
		try {
			assertTrue(path, jpeg.getPath().startsWith("/sdcard/MobileMonitor/Snapshot/Gate camera 1-"));
			byte[] data = Files.readAllBytes(jpeg.toPath());
			Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
			assertEquals(176, picture.getWidth());
			assertTrue(config.exists());
		} finally {
			jpeg.delete();
			config.delete();
		}
	}

	@Test
	public void ptzButtonsAndPresetPositions() throws Exception {
		SelviVia sv = open(GATE, 0, 0);
		RealtimeRenderView render = sv.findViewById(R.id.realtime_render);
		// Waits until the video is rendering before opening the PTZ bar.
		Host.waitFor(() -> render.isRending());
		sv.findViewById(R.id.bt_ptzctrl).performClick();
		assertEquals(View.VISIBLE, sv.findViewById(R.id.ptz_bar).getVisibility());
		View up = ((ViewGroup) sv.findViewById(R.id.buttons_ptz_contrl)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// Down, then up 300 ms later, on the bar's first button: the platform must get both a
		// start-turn-up and a stop command.
		up.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		up.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 5, 5, 0));
		Host.waitFor(() -> received("CTL_PTZ_StartTurnUp", null, null) && received("CTL_PTZ_StopTurn", null, null));

		sv.findViewById(R.id.bt_ptz_positions).performClick();
		View third = ((ViewGroup) sv.findViewById(R.id.ptz_preset_pos_buttons)).getChildAt(2);
		sv.findViewById(R.id.ptz_presetpos_mode).performClick();     // set, then move to, position 3
		third.performClick();
		// The third button is index 2 but position 3; setting it is confirmed by a toast at once,
		// and the second tap, still in the mode set above, moves to it.
		assertEquals(sv.getString(R.string._set_ptz_position_successed_detail, 3), ShadowToast.getTextOfLatestToast());
		third.performClick();
		// presets() is keyed device/channel/position, so this entry holds what the set stored.
		Host.waitFor(() -> "3".equals(dispatch.presets().get(GATE + "/0/3"))
				&& received("CTL_PTZ_MoveToPresetPos", "PresetPos", "3"));

		// a two-finger touch lifted unmoved, then a pinch spread from 100 to 130 px: zoom in
		pinch(render, 300, 300);
		pinch(render, 100, 130);
		// The first pinch sends no move; only the spread one must make the platform zoom in.
		Host.waitFor(() -> received("CTL_PTZ_ZoomInPicture", null, null));
	}

	@Test
	public void outputLineStatusIsReadAndSet() throws Exception {
		SelviVia sv = open(GATE, 0, 0);
		sv.findViewById(R.id.bt_odl).performClick();
		ViewGroup bar = sv.findViewById(R.id.odl_bar);
		// The two buttons are found by their tags in the ODL bar.
		View connect = bar.findViewWithTag("connect"), disconnect = bar.findViewWithTag("break");
		Host.waitFor(() -> disconnect.isSelected());        // the platform's line starts high (0)
		connect.performClick();
		Host.waitFor(() -> connect.isSelected() && !disconnect.isSelected());
		// Connect is sent as Status 1.
		assertTrue(received("CTL_ODL_SetStatus", "Status", "1"));
	}

	@Test
	public void flingGoesToTheNextAndPreviousCamera() throws Exception {
		SelviVia sv = open(GATE, 0, 0);
		RealtimeRenderView render = sv.findViewById(R.id.realtime_render);
		// A left fling moves to the next camera, index 1, and requests its stream.
		fling(render, -1);
		assertEquals("Gate camera 2", sv.getTitle().toString());
		Host.waitFor(() -> !streamRequests(GATE, 1).isEmpty());
		// The count of index-0 requests is taken before flinging back, so the wait needs a new
		// request and not the first one.
		int before = streamRequests(GATE, 0).size();
		fling(render, 1);
		assertEquals("Gate camera 1", sv.getTitle().toString());
		Host.waitFor(() -> streamRequests(GATE, 0).size() > before);
	}

	/** A quick horizontal swipe over the video: direction -1 to the left, 1 to the right. */
	private static void fling(View v, int direction) {
		long t = SystemClock.uptimeMillis();
		// Starts at 300 going left or 20 going right, moves 70 px per 10 ms step and lifts 280 px
		// away at 40 ms; e.g. left: 230, 160, 90, then up at 20.
		float x = direction < 0 ? 300 : 20;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
		for (int i = 1; i <= 3; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + direction * 70 * i, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + direction * 280, 100, 0));
	}

	@Test
	public void anOfflineCameraShowsWhyAndIsNotRequested() throws Exception {
		SelviVia sv = open(WAREHOUSE, 0, 0);
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(sv.getString(R.string._play_iv_unseccessed_detail, sv.getString(R.string._offline)),
				ShadowToast.getTextOfLatestToast());
		// An offline device's camera is never requested, and its play button ends unchecked.
		assertTrue(streamRequests(WAREHOUSE, 0).isEmpty());
		assertFalse(((CheckableImageView) sv.findViewById(R.id.toolbar_realtime_render).findViewById(R.id.bt_startiv)).isChecked());
	}

	@Test
	public void aRefusedStreamShowsWhyAndTheCameraCanBePlayedAgain() throws Exception {
		assertEquals(0, device(GATE).getPeerUnitRes());
		dispatch.setOnline(GATE, false);     // gone since the device was opened
		SelviVia sv = start(GATE, 0, 0);
		CheckableImageView play = sv.findViewById(R.id.toolbar_realtime_render).findViewById(R.id.bt_startiv);
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// A refused request shows "Error " plus the platform's code, not the offline text.
		assertEquals(sv.getString(R.string._play_iv_unseccessed_detail, "Error " + DispatchServer.ERR_OFFLINE),
				ShadowToast.getTextOfLatestToast());
		assertFalse(play.isChecked());

		dispatch.setOnline(GATE, true);
		play.performClick();
		Host.waitFor(() -> decoded.size() >= 3);
		// Two StartStream requests in all: the refused one and the replay.
		assertEquals(2, streamRequests(GATE, 0).size());
	}

	/** A pulse asked twice is sent twice; after the device is refreshed, High is sent though the line was left low. */
	@Test
	public void outputLinePulsesRepeatAndHighIsSentAfterARefresh() throws Exception {
		PeerUnit gate = device(GATE);
		assertEquals(0, gate.getPeerUnitRes());
		ClientRes camera = (ClientRes) gate.findById(ClientRes.generateId(GATE, "IV", "0"));
		OutputDigitalLine odl = (OutputDigitalLine) camera.getRelativeBrother(ClientNode.ODL);
		assertEquals(0, odl.setStatus(ODLStatus.Pulse));
		// A repeated pulse is sent again rather than skipped as unchanged.
		assertEquals(0, odl.setStatus(ODLStatus.Pulse));
		assertEquals(0, odl.setStatus(ODLStatus.Low));
		gate.cleanChildren();       // refreshed as ResourcesList does
		assertEquals(0, gate.getPeerUnitRes());
		// Looked up again since cleanChildren dropped the old nodes.
		camera = (ClientRes) gate.findById(ClientRes.generateId(GATE, "IV", "0"));
		assertEquals(0, ((OutputDigitalLine) camera.getRelativeBrother(ClientNode.ODL)).setStatus(ODLStatus.High));
		List<String> sent = new ArrayList<String>();
		for (DispatchServer.Command c : dispatch.commands())
			if (c.optID.equals("CTL_ODL_SetStatus"))
				sent.add(c.param.get("Status"));
		// Status values in order: Pulse twice as 2, Low as 1, then High as 0 after the refresh.
		assertEquals(List.of("2", "2", "1", "0"), sent);
	}

	/** The device answers the output line's status query with an error of its own: that error, not a crash. */
	@Test
	public void outputLineStatusOfAnOfflineDeviceIsItsError() throws Exception {
		PeerUnit gate = device(GATE);
		assertEquals(0, gate.getPeerUnitRes());
		ClientRes camera = (ClientRes) gate.findById(ClientRes.generateId(GATE, "IV", "0"));
		dispatch.setOnline(GATE, false);
		// The query returns the device's error code, here ERR_OFFLINE, in place of a status.
		assertEquals(DispatchServer.ERR_OFFLINE, ((OutputDigitalLine) camera.getRelativeBrother(ClientNode.ODL)).queryConnectionStatus());
	}

	/** Two fingers on the video 'from' px apart, moved to 'to' px apart, lifted. */
	private static void pinch(View v, int from, int to) {
		long t = SystemClock.uptimeMillis();
		// Pointer index 1 shifted into the action's index bits marks the second finger in
		// POINTER_DOWN and POINTER_UP.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 100, 0));
		v.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_DOWN | second, 20 + from));
		// The first finger stays at x 20 and the second at 20 + from; with to equal to from no
		// move is sent, so the touch is two fingers lifted unmoved.
		if (to != from)
			v.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_MOVE, 20 + to));
		v.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_UP | second, 20 + to));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 20, 100, 0));
	}

	private static MotionEvent fingers(long t, int action, float x1) {
		MotionEvent.PointerCoords first = new MotionEvent.PointerCoords(), second = new MotionEvent.PointerCoords();
		first.x = 20;
		first.y = second.y = 100;
		second.x = x1;
		// Two pointers with ids 0 and 1 at y 100; the rest are meta state 0, x and y precision 1,
		// and zero device id, edge flags, source and flags.
		return MotionEvent.obtain(t, t, action, 2, new int[] { 0, 1 }, new MotionEvent.PointerCoords[] { first, second },
				0, 1, 1, 0, 0, 0, 0);
	}
}
