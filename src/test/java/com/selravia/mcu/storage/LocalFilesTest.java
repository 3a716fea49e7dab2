/*
 * Tests the recorded-file screens on real files under /sdcard/MobileMonitor. record() writes a 3 s
 * recording through StreamWriter: 75 video frames, each ending with its index, plus the same AMR
 * frame on two audio channels. The replay tests register a video/avc decoder with ShadowMediaCodec
 * and an AudioTrack listener, so the lists they fill show which frames and sound reach the
 * outputs. The browse tests build small trees under DIR and drive LocalStorageFiles through taps,
 * long presses, context menus and confirm dialogs. tearDown removes the recording, its config and
 * DIR after every test.
 */
package com.selravia.mcu.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import c7.DCAssist;
import c7.Frame;

import com.selravia.mcu.CheckableImageView;
import com.selravia.mcu.Host;
import com.selravia.mcu.LocalStorageFiles;
import com.selravia.mcu.R;
import com.selravia.mcu.Replayer;
import com.selravia.mcu.util.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import selvivia.AVIStreamManager;

import zenlero.FileConfig;
import zenlero.StreamWriter;

/**
 * Local files (issue 6): replay a recorded .avi in Replayer, browse, detail and
 * delete in LocalStorageFiles. Files live in the machine's real /sdcard/MobileMonitor.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {
	private static final String NAME = "LocalFilesTest";
	private static final File AVI = new File("/sdcard/MobileMonitor/Storage/" + NAME + ".avi");
	private static final File XML = new File("/sdcard/MobileMonitor/StorageConfig/" + NAME + ".xml");
	private static final File DIR = new File("/sdcard/MobileMonitor/" + NAME);
	/** 3 s at 25 fps, a key frame each second */
	private static final int FRAMES = 75, FRAME_MS = 40, GOP = 25, BASE_TS = 5000000;

	@After
	public void tearDown() {
		AVI.delete();
		XML.delete();
		// The recursive delete also clears the nested folders the browse tests make.
		deleteTree(DIR);
	}

	@Test
	public void replayPlaysSeeksAndPlaysAudioChannels() throws Exception {
		record();
		// the view's MediaCodec: note which frame each input is
		List<Integer> decoded = new CopyOnWriteArrayList<Integer>();
		List<Integer> sizes = new CopyOnWriteArrayList<Integer>();
		// Each input's last four little-endian bytes are the frame index written by h264(), so
		// decoded holds frame numbers in decode order; sizes holds each input's byte count.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(512000, 512000, (in, out) -> {
			sizes.add(in.remaining());
			decoded.add(in.order(ByteOrder.LITTLE_ENDIAN).getInt(in.limit() - 4));
		}));
		List<byte[]> played = new CopyOnWriteArrayList<byte[]>();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (AudioTrack track, byte[] data, AudioFormat format) -> played.add(data);
		ShadowAudioTrack.addAudioDataListener(listener);

		Intent intent = new Intent().setData(Uri.fromFile(AVI));
		ActivityController<Replayer> controller = Robolectric.buildActivity(Replayer.class, intent).setup();
		Replayer replayer = controller.get();
		try {
			CheckableImageView play = replayer.findViewById(R.id.toolbar_replay_render).findViewById(R.id.bt_startiv);
			play.performClick();
			// Three frames are awaited, which shows playback is running before the checks begin.
			Host.waitFor(() -> decoded.size() >= 3);
			assertEquals(0, (int) decoded.get(0));
			// The first input is exactly h264(0), so the 28 bytes video() puts before the H.264
			// never reach the decoder.
			assertEquals(h264(0).length, (int) sizes.get(0));
			assertTrue(replayer.findViewById(R.id.bt_channel1).isEnabled());
			assertTrue(replayer.findViewById(R.id.bt_channel2).isEnabled());

			// drag the seek bar to 2 s: the key frame there (frame 50) comes next
			SeekBar seekBar = replayer.findViewById(R.id.sb_process);
			// Worked: frame 74 is at 74*40 = 2960 ms, and its OA audio is at ts+2, so the maximum
			// is 2962.
			assertEquals((FRAMES - 1) * FRAME_MS + 2, seekBar.getMax()); // the last record: local audio
			SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
			drag.onStartTrackingTouch(seekBar);
			// 2*25*40 = 2000 ms, the timestamp of key frame 50.
			seekBar.setProgress(2 * GOP * FRAME_MS);
			drag.onProgressChanged(seekBar, 2 * GOP * FRAME_MS, true);
			drag.onStopTrackingTouch(seekBar);
			// Frame 53 shows decoding resumed from key frame 50. Frame 40 lies between where
			// playback stood and the seek target, so if it was never decoded, the frames in
			// between were skipped.
			Host.waitFor(() -> decoded.contains(2 * GOP + 3));
			assertFalse(decoded.contains(2 * GOP - 10));
			Host.waitFor(() -> seekBar.getProgress() >= 2 * GOP * FRAME_MS);

			// audio channel 1: the recorded AMR reaches the AudioTrack
			replayer.findViewById(R.id.bt_channel1).performClick();
			// Channel 1 maps to the IA stream, which was recorded at ts+1.
			assertTrue(AVIStreamManager.getInstance(AVI.getPath()).isStreamEnable(AVIStreamManager.StreamType.IA));
			Host.waitFor(() -> !played.isEmpty());

			// to the end of the file: the play button resets
			Host.waitFor(() -> !play.isChecked());
			// The last frame, 74, must have been decoded before the button reset.
			assertTrue(decoded.contains(FRAMES - 1));
		} finally {
			// The audio listener is registered globally and the stream manager is fetched per
			// path, so both are released even when an assert fails, leaving the next test clean.
			ShadowAudioTrack.removeAudioDataListener(listener);
			AVIStreamManager.getInstance(AVI.getPath()).stop();
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void browseDetailAndDelete() throws Exception {
		// Tree: DIR holds a.avi (10 bytes), b.jpg (2048 bytes) and the folder sub with c.jpg (1
		// byte).
		File sub = new File(DIR, "sub");
		assertTrue(sub.mkdirs());
		File avi = touch(new File(DIR, "a.avi"), 10);
		File jpg = touch(new File(DIR, "b.jpg"), 2048);
		touch(new File(sub, "c.jpg"), 1);
		LocalStorageFiles activity = Robolectric.buildActivity(LocalStorageFiles.class,
				new Intent().putExtra("File", DIR)).setup().get();
		ListView list = activity.findViewById(R.id.file_list);
		assertEquals(4, list.getCount()); // the folder head and three rows
		// Row 0 is the folder head; rows 1 to 3 are a.avi, b.jpg and sub, in that order.
		View row = rowOf(list, 1);
		assertEquals("a.avi", ((TextView) row.findViewById(R.id.f_title)).getText().toString());
		assertEquals(R.drawable.record, shadowOf(((ImageView) row.findViewById(R.id.f_icon)).getDrawable()).getCreatedFromResId());
		// Selection boxes stay hidden until multi-delete is chosen.
		assertEquals(View.GONE, row.findViewById(R.id.f_sel).getVisibility());

		// tap: the recording opens in Replayer, the folder in another list
		list.performItemClick(row, 1, 1);
		// Taping a.avi must start Replayer with the file's URI as data.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Replayer.class.getName(), next.getComponent().getClassName());
		assertEquals(Uri.fromFile(avi), next.getData());
		// Taping sub (row 3) opens another list, passing the subfolder as the "File" extra.
		list.performItemClick(rowOf(list, 3), 3, 3);
		assertEquals(sub, shadowOf(activity).getNextStartedActivity().getSerializableExtra("File"));

		// long press b.jpg, Detail
		contextMenu(list, 2, R.string._item_detail);
		AlertDialog detail = (AlertDialog) ShadowDialog.getLatestDialog();
		// The detail dialog must show the size exactly as Common.getFileSize formats 2048 bytes.
		assertEquals(Common.getFileSize(2048), ((TextView) detail.findViewById(R.id.f_size_value)).getText().toString());
		detail.dismiss();

		// long press the folder, Delete, OK: it goes with its file
		contextMenu(list, 3, R.string._item_delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The delete runs through the main looper, so it must idle before the files are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(sub.exists());
		assertTrue(jpg.exists());
		// Only the folder row is gone, leaving the head, a.avi and b.jpg.
		assertEquals(3, list.getCount());
	}

	@Test
	public void multiDelete() throws Exception {
		File a = touch(new File(DIR, "a.avi"), 1), b = touch(new File(DIR, "b.jpg"), 1), c = touch(new File(DIR, "c.txt"), 1);
		LocalStorageFiles activity = Robolectric.buildActivity(LocalStorageFiles.class,
				new Intent().putExtra("File", DIR)).setup().get();
		ListView list = activity.findViewById(R.id.file_list);
		// Choosing multi-delete on any row turns on selection mode: the bottom buttons appear, and
		// each row shows its box.
		contextMenu(list, 1, R.string._item_mul_delete);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttons_bottom).getVisibility());
		assertEquals(View.VISIBLE, rowOf(list, 1).findViewById(R.id.f_sel).getVisibility());
		((CheckBox) rowOf(list, 1).findViewById(R.id.f_sel)).performClick();
		((CheckBox) rowOf(list, 3).findViewById(R.id.f_sel)).performClick();
		// The boxes of rows 1 and 3 (a.avi and c.txt) are ticked; bt_del asks for confirmation
		// first.
		activity.findViewById(R.id.bt_del).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.exists());
		assertTrue(b.exists());
		assertFalse(c.exists());
		// Two rows remain, the head and b.jpg, and after the delete the screen leaves selection
		// mode, hiding the boxes again.
		assertEquals(2, list.getCount());
		assertEquals(View.GONE, rowOf(list, 1).findViewById(R.id.f_sel).getVisibility());
	}

	@Test
	public void missingFolderShowsItsMessage() {
		deleteTree(DIR);
		LocalStorageFiles activity = Robolectric.buildActivity(LocalStorageFiles.class,
				new Intent().putExtra("File", DIR)).setup().get();
		// A missing folder shows a toast with its absolute path and leaves the list empty, without
		// even a head row.
		assertEquals(String.format(activity.getString(R.string._directory_not_exist), DIR.getAbsolutePath()),
				ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) activity.findViewById(R.id.file_list)).getCount());
	}

	/** Records 3 s of video and of both audio channels as Replayer's record button does. */
	private static void record() throws Exception {
		// Old files are removed first, so the recording and its config are written new.
		AVI.delete();
		XML.delete();
		// Both folders must exist before StreamWriter creates its files; anything but 0 fails the
		// test.
		assertEquals(0, Common.createDirectorys(AVI.getParent()));
		assertEquals(0, Common.createDirectorys(XML.getParent()));
		FileConfig fc = new FileConfig();
		fc.path = XML.getPath();
		fc.objPath = AVI.getPath();
		fc.recordReasons.add(FileConfig.REASON_RECORD);
		fc.puid = "PU-1";
		fc.recoder = FileConfig.IRecoder.MCU_RECORD;
		fc.recordUtc = System.currentTimeMillis();
		fc.resIdx = 2;
		fc.resType = "IV";
		StreamWriter sw = StreamWriter.singleton();
		// The limit passed is 15 minutes in milliseconds, well above the 3 s written.
		assertEquals(0, sw.create(fc, 15 * 60 * 1000));
		byte[] amr = new byte[32];
		amr[0] = 0x3C; // one AMR-NB 12.2 kbit/s frame
		// Each step writes video at ts, IA at ts+1 and OA at ts+2, so the records stay in time
		// order and OA comes last.
		for (int i = 0; i < FRAMES; i++) {
			int ts = BASE_TS + i * FRAME_MS;
			byte[] h264 = h264(i);
			pump(sw, StreamWriter.FRAME_TYPE_IV, DCAssist.FRAME_TYPE_VIDEO, video(h264), ts, i % GOP == 0);
			pump(sw, StreamWriter.FRAME_TYPE_IA, DCAssist.FRAME_TYPE_AUDIO, amr, ts + 1, false);
			pump(sw, StreamWriter.FRAME_TYPE_OA, DCAssist.FRAME_TYPE_AUDIO, amr, ts + 2, false);
		}
		sw.close();
	}

	/** A frame as the data channel hands it over (channel head first); StreamWriter gets it from the storage head. */
	private static void pump(StreamWriter sw, byte swType, byte type, byte[] payload, int ts, boolean key) {
		// pumpFrame gets the bytes after CHANNEL_HEAD_LENGTH up to the limit; a nonzero result
		// fails the test.
		ByteBuffer frame = DCAssist.buildFrame(new Frame(type, payload, 0, payload.length, (byte) (key ? 1 : 0), ts));
		assertEquals(0, sw.pumpFrame(swType, frame.array(), DCAssist.CHANNEL_HEAD_LENGTH,
				frame.limit() - DCAssist.CHANNEL_HEAD_LENGTH));
	}

	/** Video head (352x288) and 12-byte label before the H.264 */
	private static byte[] video(byte[] h264) {
		// Width and height go in as little-endian shorts at bytes 0 to 3; bytes 4 to 27 stay zero,
		// the rest of the 16-byte head plus the 12-byte label; the H.264 starts at byte 28.
		ByteBuffer b = ByteBuffer.allocate(28 + h264.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) 352).putShort((short) 288);
		b.position(28);
		b.put(h264);
		return b.array();
	}

	/** H.264 of frame i (SPS, PPS, IDR on key frames), ending with the frame number */
	private static byte[] h264(int i) {
		// The key-frame head is 21 bytes (three units, each behind a 0,0,0,1 start code); the
		// other frames have a 5-byte head.
		byte[] head = i % GOP == 0
				? new byte[] { 0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x38, (byte) 0x80, 0, 0, 0, 1, 0x65 }
				: new byte[] { 0, 0, 0, 1, 0x41 };
		// The buffer is 8 bytes longer than the head: four zero bytes, then i as a little-endian
		// int. So h264(0) is 29 bytes and h264(1) is 13.
		ByteBuffer b = ByteBuffer.allocate(head.length + 8).order(ByteOrder.LITTLE_ENDIAN);
		b.put(head);
		b.position(b.capacity() - 4);
		b.putInt(i);
		return b.array();
	}

	private static View rowOf(ListView list, int position) {
		// Measuring and laying out makes the list create its row views. getChildAt counts from the
		// first visible row, so the adapter position is shifted by getFirstVisiblePosition.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Long press on a row and pick the item of its context menu. */
	private static void contextMenu(ListView list, int position, int title) {
		View row = rowOf(list, position);
		// The long press must be handled, which shows the context menu dialog.
		assertTrue(row.performLongClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(menu);
		String text = list.getContext().getString(title);
		ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); i++) {
			// Items are matched by their shown text, not by their index, so the menu order does
			// not matter.
			if (text.equals(items.getItemAtPosition(i).toString())) {
				shadowOf(items).performItemClick(i);
				// Idles so the chosen action and any dialog it opens run before the caller goes
				// on.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	private static File touch(File file, int size) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(file)) {
			// Writes size zero bytes, so the file's length is exactly size.
			os.write(new byte[size]);
		}
		return file;
	}

	private static void deleteTree(File file) {
		// listFiles gives null for a plain file or a missing path. Children are deleted first, so
		// each folder is empty by the time it is deleted.
		File[] files = file.listFiles();
		if (files != null) for (File f : files) deleteTree(f);
		file.delete();
	}

	@Test
	public void detailAndDeleteOfFoldersInFolders() throws Exception {
		// Row 1 will be folder a, whose only content is big.avi two levels down.
		File big = new File(DIR, "a/deep/big.avi");
		File other = touch(new File(DIR, "b/deep/c.jpg"), 1);
		assertTrue(big.getParentFile().mkdirs());
		try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
			f.setLength(3L << 30); // 3 GB, sparse: it takes no room
		}
		LocalStorageFiles activity = Robolectric.buildActivity(LocalStorageFiles.class,
				new Intent().putExtra("File", DIR)).setup().get();
		ListView list = activity.findViewById(R.id.file_list);
		contextMenu(list, 1, R.string._item_detail);
		TextView size = ShadowDialog.getLatestDialog().findViewById(R.id.f_size_value);
		// 3 << 30 bytes is 3072 MB, so the detail of folder a must total files in nested folders
		// and show 3072.00 (in the default locale's format).
		assertEquals(String.format("%.2fMB", 3072f), size.getText().toString());
		ShadowDialog.getLatestDialog().dismiss();

		// delete a, then b with the multi-delete: each goes with what it holds
		contextMenu(list, 1, R.string._item_delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The toast confirms that the folder delete succeeded.
		assertEquals(activity.getString(R.string._delete_directory_successed), ShadowToast.getTextOfLatestToast());
		// Folder a itself is gone, not only deep.
		assertFalse(big.getParentFile().getParentFile().exists());
		// With a gone, row 1 is now folder b.
		contextMenu(list, 1, R.string._item_mul_delete);
		((CheckBox) rowOf(list, 1).findViewById(R.id.f_sel)).performClick();
		activity.findViewById(R.id.bt_del).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(other.getParentFile().getParentFile().exists());
	}

	@Test
	public void aTapOnTheSeekBarGoesOnAndReplaysGiveTheirDecodersBack() throws Exception {
		record();
		List<Integer> decoded = new CopyOnWriteArrayList<Integer>();
		List<MediaFormat> formats = new CopyOnWriteArrayList<MediaFormat>();
		// Besides the frame index, this decoder records the format of each configure, which holds
		// the codec-specific data.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(512000, 512000, new ShadowMediaCodec.CodecConfig.Codec() {
			@Override
			public void process(ByteBuffer in, ByteBuffer out) {
				decoded.add(in.order(ByteOrder.LITTLE_ENDIAN).getInt(in.limit() - 4));
			}

			@Override
			public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
				formats.add(format);
			}
		}));
		List<byte[]> played = new CopyOnWriteArrayList<byte[]>();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (AudioTrack track, byte[] data, AudioFormat format) -> played.add(data);
		ShadowAudioTrack.addAudioDataListener(listener);
		ActivityController<Replayer> controller = Robolectric.buildActivity(Replayer.class, new Intent().setData(Uri.fromFile(AVI))).setup();
		Replayer replayer = controller.get();
		try {
			CheckableImageView play = replayer.findViewById(R.id.toolbar_replay_render).findViewById(R.id.bt_startiv);
			play.performClick();
			Host.waitFor(() -> decoded.size() >= 3);
			// the codec gets the key frame's SPS and PPS
			assertEquals(0x67, formats.get(0).getByteBuffer("csd-0").get(4));
			// Byte 4 comes just after the 0,0,0,1 start code of each unit taken from h264(0).
			assertEquals(0x68, formats.get(0).getByteBuffer("csd-1").get(4));

			// a tap on the seek bar that does not move it: the replay goes on to the end
			SeekBar seekBar = replayer.findViewById(R.id.sb_process);
			SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
			// A start and stop with no progress change must not count as a seek.
			drag.onStartTrackingTouch(seekBar);
			drag.onStopTrackingTouch(seekBar);
			Host.waitFor(() -> !play.isChecked());
			assertTrue(decoded.contains(FRAMES - 1));

			// played with sound once more than the audio library has decoders (16): each replay gives its one back
			for (int i = 0; i < 17; i++) {
				// Each round plays, turns channel 1 on, waits for sound and stops. Round 17 gets
				// sound only if the stopped replays gave their decoders back.
				played.clear();
				play.performClick();
				replayer.findViewById(R.id.bt_channel1).performClick();
				Host.waitFor(() -> !played.isEmpty());
				play.performClick();
			}
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
			AVIStreamManager.getInstance(AVI.getPath()).stop();
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void aConfigWithoutReasonsReadsBack() {
		assertEquals(0, Common.createDirectorys(XML.getParent()));
		FileConfig fc = new FileConfig();
		fc.path = XML.getPath();
		fc.objPath = AVI.getPath();
		fc.puid = "PU-1";
		fc.recoder = FileConfig.IRecoder.MCU_RECORD;
		fc.resType = "IV";
		assertEquals(0, fc.create());
		FileConfig read = FileConfig.fromFile(XML);
		assertEquals(AVI.getPath(), read.objPath);
		assertTrue(read.recordReasons.isEmpty());
	}
}
