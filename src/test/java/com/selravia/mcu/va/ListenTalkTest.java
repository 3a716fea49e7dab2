/*
 * Opens the live-view activity for one device per test and drives its listen, talk and call
 * buttons, checking what reaches the speaker and the dispatch server. Every AudioTrack write is
 * gathered into played, the microphone yields a generated 440 Hz tone paced in real time, and
 * video goes to a fake decoder that does nothing. open() keeps the controller so tearDown can
 * destroy it before unhooking audio, codecs and the session.
 */
package com.selravia.mcu.va;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.selravia.mcu.CheckableImageView;
import com.selravia.mcu.Host;
import com.selravia.mcu.R;
import com.selravia.mcu.SelviVia;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import platform.DispatchServer;
import platform.PlatformServer;

/** Listen, talk and call on the live-view screen (issue 5), against the stand-in platform. */
@RunWith(RobolectricTestRunner.class)
public class ListenTalkTest {
	/**
	 * Resource ids of the two devices, used as they stand.
	 */
	private static final String GATE = "151000000000000001", PATROL_CAR = "151000000000000002";

	private PlatformServer server;
	private ActivityController<SelviVia> controller;
	/**
	 * The speaker listener appends and the tests copy it out, each under a lock on this stream.
	 */
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	private final ShadowAudioTrack.OnAudioDataWrittenListener speaker =
			(AudioTrack track, byte[] data, AudioFormat format) -> {
				synchronized (played) {
					played.write(data, 0, data.length);
				}
			};

	@Before
	public void setUp() throws Exception {
		Host.phone();
		server = Host.platform(0);
		Host.login(server, "ListenTalkTest");
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> { }));
		ShadowAudioTrack.addAudioDataListener(speaker);
		// the microphone hears a 440 Hz tone, in real time
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			// Sample index kept across reads, so the tone's phase runs on without a jump.
			private int n;

			@Override
			public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
				try {
					Thread.sleep(len / 16);                 // 20 ms per 320 bytes
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				// Little-endian 16-bit samples, low byte first; an odd trailing byte is left
				// unwritten.
				for (int i = 0; i + 1 < len; i += 2, n++) {
					// Amplitude 8000 at an 8000 Hz sample rate, e.g. n = 0 gives 0.
					short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 8000));
					buf[off + i] = (byte) s;
					buf[off + i + 1] = (byte) (s >> 8);
				}
				return len;
			}
		});
	}

	@After
	public void tearDown() {
		// Null when setUp failed before any test opened a camera.
		if (controller != null)
			controller.pause().stop().destroy();
		ShadowAudioRecord.clearSource();
		ShadowAudioTrack.removeAudioDataListener(speaker);
		ShadowMediaCodec.clearCodecs();
		Host.logout(server);
	}

	private SelviVia open(String puid) {
		controller = Host.openCamera(puid, 0);
		return controller.get();
	}

	private static CheckableImageView button(SelviVia sv, int id) {
		// The toggle buttons are looked up inside the toolbar view.
		return sv.findViewById(R.id.toolbar_realtime_render).findViewById(id);
	}

	@Test
	public void listenPlaysTheDevicesSpeech() throws Exception {
		SelviVia sv = open(GATE);
		button(sv, R.id.bt_startia).performClick();
		Host.waitFor(() -> played.size() >= 16000);      // a second of 8 kHz 16-bit PCM
		byte[] pcm;
		synchronized (played) {
			pcm = played.toByteArray();
		}
		int peak = 0;
		for (int i = 0; i + 1 < pcm.length; i += 2)
			peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8))));
		// Silence would give a peak of 0.
		assertTrue("speech expected, peak " + peak, peak > 1000);
	}

	@Test
	public void talkWhileHoldingThenCall() throws Exception {
		SelviVia sv = open(GATE);
		Button hold = sv.findViewById(R.id.btn_hold_to_talk);
		CheckableImageView talk = button(sv, R.id.bt_starttalk);
		talk.performClick();
		assertEquals(View.VISIBLE, hold.getVisibility());
		Host.waitFor(() -> played.size() > 0);           // the device is heard, the phone not until the button is held
		// Gives the phone time to send; with the button not held, nothing must have reached the
		// server.
		Thread.sleep(300);
		assertTrue(server.dispatch().received().isEmpty());
		touch(hold, MotionEvent.ACTION_DOWN);
		assertEquals(sv.getString(R.string.release_to_listen), hold.getText().toString());
		Host.waitFor(() -> server.dispatch().received().size() >= 5);
		// Index 2 skips the first frames received.
		byte[] frame = server.dispatch().received().get(2);
		assertEquals(2, frame[4]);                       // an audio frame: heads, then one AMR 12.2 kbit/s frame
		assertEquals(20 + 32, frame.length);
		assertEquals(0x3C, frame[20] & 0xFF);

		touch(hold, MotionEvent.ACTION_UP);              // released: nothing more goes up
		assertEquals(sv.getString(R.string.hold_to_talk), hold.getText().toString());
		// Lets frames in flight arrive, then the count must hold over the next 300 ms.
		Thread.sleep(200);
		int talked = server.dispatch().received().size();
		Thread.sleep(300);
		assertEquals(talked, server.dispatch().received().size());

		talk.performClick();
		assertEquals(View.GONE, hold.getVisibility());
		button(sv, R.id.bt_startoa).performClick();      // a call sends at once
		// With talk off, the call sends frames without holding any button.
		Host.waitFor(() -> server.dispatch().received().size() >= talked + 5);
	}

	@Test
	public void noSpeakerOrARefusedTalkShowsWhy() throws Exception {
		SelviVia sv = open(PATROL_CAR);                  // IV and IA, no OA
		button(sv, R.id.bt_startoa).performClick();
		assertEquals(sv.getString(R.string._no_usable_oa), ShadowToast.getTextOfLatestToast());
		assertFalse(button(sv, R.id.bt_startoa).isChecked());
		// Closed before open() reassigns controller, so tearDown handles only the second screen.
		controller.pause().stop().destroy();

		sv = open(GATE);
		Host.waitFor(() -> server.dispatch().commands().stream().anyMatch(c -> c.puid.equals(GATE))); // video let through
		// Marks the gate offline, so the talk request is refused.
		server.dispatch().setOnline(GATE, false);
		CheckableImageView talk = button(sv, R.id.bt_starttalk);
		talk.performClick();
		Host.waitFor(() -> !talk.isChecked());
		assertEquals(sv.getString(R.string._talk_error_detail, "Error " + DispatchServer.ERR_OFFLINE),
				ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, sv.findViewById(R.id.btn_hold_to_talk).getVisibility());
	}

	private static void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both now; the touch lands at (5, 5) in the view.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
	}
}
