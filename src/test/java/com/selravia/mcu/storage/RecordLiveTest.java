/*
 * Logs in to a local PlatformServer through Host and opens the live view of camera 0 on GATE. It
 * records about 3 s with sound on, then finds the new .avi in Storage by comparing folder listings
 * before and after, and checks its XML config. It then replays the file through the
 * LocalStorageFiles rows into Replayer. One video/avc decoder copies every input into decoded for
 * both the live checks and the replay checks, and the list is cleared between them. tearDown
 * removes the recorded files, clears the codecs and logs out.
 */
package com.selravia.mcu.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.selravia.mcu.CheckableImageView;
import com.selravia.mcu.Host;
import com.selravia.mcu.LocalStorageFiles;
import com.selravia.mcu.R;
import com.selravia.mcu.Replayer;
import com.selravia.mcu.SelviVia;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;

import platform.PlatformServer;

import selvivia.AVIStreamManager;

import zenlero.FileConfig;

/**
 * Record live video (and the sound listened to) on the live-view screen, find the file and its config,
 * and replay it (issue 6). Files live in the machine's real /sdcard/MobileMonitor.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordLiveTest {
	private static final String GATE = "151000000000000001";
	private static final File STORAGE = new File("/sdcard/MobileMonitor/Storage");

	private PlatformServer server;
	/** what the view's MediaCodec was given */
	private final List<byte[]> decoded = new CopyOnWriteArrayList<byte[]>();
	private File avi, xml;

	@Before
	public void setUp() throws Exception {
		Host.phone();
		server = Host.platform(0);
		Host.login(server, "RecordLiveTest");
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> {
			byte[] frame = new byte[in.remaining()];
			in.get(frame);
			decoded.add(frame);
		}));
	}

	@After
	public void tearDown() {
		if (avi != null)
			avi.delete();
		if (xml != null)
			xml.delete();
		ShadowMediaCodec.clearCodecs();
		Host.logout(server);
	}

	@Test
	public void recordLiveVideoThenReplayIt() throws Exception {
		ActivityController<SelviVia> live = Host.openCamera(GATE, 0);
		SelviVia sv = live.get();
		// Recording starts only after the live view has decoded three frames.
		Host.waitFor(() -> decoded.size() >= 3);
		// The names already present are saved, so the one file the recording adds can be told
		// apart.
		List<String> before = Arrays.asList(STORAGE.list());
		CheckableImageView record = sv.findViewById(R.id.toolbar_realtime_render).findViewById(R.id.bt_record);
		sv.findViewById(R.id.toolbar_realtime_render).findViewById(R.id.bt_startia).performClick(); // with sound
		record.performClick();
		// The wait goes through Host.waitFor until 3 s pass, so endTime can be checked against
		// recordUtc + 3000.
		long end = System.currentTimeMillis() + 3000;
		Host.waitFor(() -> System.currentTimeMillis() > end);
		record.performClick();

		// If more than one new name showed up, the last one listed would be taken.
		for (String name : STORAGE.list())
			if (!before.contains(name))
				avi = new File(STORAGE, name);
		assertTrue(avi.getName(), avi.getName().startsWith("Gate camera 1-") && avi.getName().endsWith(".avi"));
		// The config has the recording's name with .xml in place of .avi, in the StorageConfig
		// folder.
		xml = new File("/sdcard/MobileMonitor/StorageConfig/" + avi.getName().replace(".avi", ".xml"));
		FileConfig cfg = FileConfig.fromPath(xml.getPath());
		assertEquals(avi.getPath(), cfg.objPath);
		assertEquals(GATE, cfg.puid);
		assertTrue(cfg.endTime >= cfg.recordUtc + 3000);

		// the picture manager button, the Storage folder, the recording: Replayer plays it
		sv.findViewById(R.id.bt_picmanage).performClick();
		Intent lsf = shadowOf(sv).getNextStartedActivity();
		// The live view is closed before the replay, and decoded is cleared after that, so only
		// replay frames are counted.
		live.pause().stop().destroy();
		// The first tap opens the picture manager's list and picks the Storage folder; the second
		// opens Storage and picks the recording, giving Replayer's intent.
		Intent replay = tap(tap(lsf, STORAGE), avi);
		assertEquals(Uri.fromFile(avi), replay.getData());
		decoded.clear();
		ActivityController<Replayer> controller = Robolectric.buildActivity(Replayer.class, replay).setup();
		try {
			controller.get().findViewById(R.id.toolbar_replay_render).findViewById(R.id.bt_startiv).performClick();
			Host.waitFor(() -> decoded.size() >= 10);
			// Byte 4 follows the first unit's start code, so the replay must begin at a recorded
			// key frame.
			assertEquals(0x67, decoded.get(0)[4]);       // from the recorded key frame's SPS on
			assertTrue(controller.get().findViewById(R.id.bt_channel1).isEnabled());     // the sound was recorded
		} finally {
			// The stream manager for this path is stopped even if an assert fails.
			AVIStreamManager.getInstance(avi.getPath()).stop();
			controller.pause().stop().destroy();
		}
	}

	/** Opens LocalStorageFiles as the intent says and taps the row of that file; returns what it starts. */
	private static Intent tap(Intent intent, File file) {
		LocalStorageFiles activity = Robolectric.buildActivity(LocalStorageFiles.class, intent).setup().get();
		ListView list = activity.findViewById(R.id.file_list);
		// Starts at 1 to skip the folder head; each row's item is an LSFAdapter.SelFile, compared
		// by its file.
		for (int i = 1; i < list.getCount(); i++)
			if (((LSFAdapter.SelFile) list.getItemAtPosition(i)).file.equals(file)) {
				list.performItemClick(null, i, i);
				return shadowOf(activity).getNextStartedActivity();
			}
		throw new AssertionError("no row for " + file);
	}
}
