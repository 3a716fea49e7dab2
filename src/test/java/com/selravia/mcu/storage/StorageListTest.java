/*
 * Drives the StorageList activity under Robolectric as a user would, against the PlatformServer
 * logged into in setUp, through the helpers at the bottom. tap and query click a row (query also
 * fills the two date pickers), then wait until the list's adapter object is replaced or a toast
 * appears; back sends the back key, and contextMenu long-presses a row. Tests call back() to climb
 * out of a level before choosing another root row. The fake H.264 decoder records one entry per
 * input buffer in decoded, which the replay tests count. tearDown deletes the downloaded pictures
 * and the local picture and its config.
 */
package com.selravia.mcu.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import client.CRClient;
import client.StorageCell;
import client.StoredFileInfo;

import com.selravia.mcu.CheckableImageView;
import com.selravia.mcu.Host;
import com.selravia.mcu.R;
import com.selravia.mcu.Replayer;
import com.selravia.mcu.StorageList;
import com.selravia.mcu.util.DisplayFilter;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformServer;

import zenlero.FileConfig;

/**
 * Stored files (issue 7): browse the platform's and the devices' storage in StorageList, replay a
 * record in Replayer, download and open a picture, upload a local picture, delete, detail; against
 * the stand-in platform (its data: stubs/platform/platform.xml, records and pictures of 1 May 2024).
 */
@RunWith(RobolectricTestRunner.class)
public class StorageListTest {
	/**
	 * Queries run from one midnight to the next, so MAY_1 to MAY_2 spans a single day.
	 */
	private static final LocalDate MAY_1 = LocalDate.of(2024, 5, 1), MAY_2 = LocalDate.of(2024, 5, 2);
	/**
	 * download() expects each picture here under its remote name, and tearDown deletes those names
	 * from here.
	 */
	private static final File SNAPSHOTS = new File("/sdcard/MobileMonitor/Snapshot");
	private static final File LOCAL = new File(SNAPSHOTS, "StorageListTest.jpg");
	/**
	 * Path handed to FileConfig for LOCAL; tearDown deletes it along with LOCAL.
	 */
	private static final File LOCAL_CFG = new File("/sdcard/MobileMonitor/SnapshotConfig/StorageListTest.xml");
	/**
	 * Read once when the class loads, relative to the working directory; read() turns a missing
	 * file into an AssertionError, so class initialisation fails.
	 */
	private static final byte[] SAMPLE_JPG = read("stubs/platform/sample.jpg");

	private PlatformServer server;
	private StorageList activity;
	/**
	 * Names passed to download(), so tearDown can remove them from SNAPSHOTS.
	 */
	private final List<String> downloaded = new ArrayList<String>();
	/** what the "hardware" decoder (Robolectric's fake codec) was given */
	private final List<byte[]> decoded = new CopyOnWriteArrayList<byte[]>();

	@Before
	public void setUp() throws Exception {
		Host.phone();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The server is started and logged into before setupActivity builds StorageList, which
		// opens on the root list.
		server = Host.platform(0);
		Host.login(server, "StorageListTest");
		// Each input buffer adds a zero-filled array of its length; the tests only count entries.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
				(ByteBuffer in, ByteBuffer out) -> decoded.add(new byte[in.remaining()])));
		activity = Robolectric.setupActivity(StorageList.class);
	}

	@After
	public void tearDown() {
		// The deletes ignore a missing file, so tests that wrote or fetched nothing tear down the
		// same way.
		Host.logout(server);
		ShadowMediaCodec.clearCodecs();
		for (String name : downloaded)
			new File(SNAPSHOTS, name).delete();
		LOCAL.delete();
		LOCAL_CFG.delete();
	}

	@Test
	public void browsePlatformAndDeviceStorage() throws Exception {
		// The root level holds these six rows in this order; the string ids are used as they
		// stand.
		assertEquals(List.of(text(R.string._platform_record), text(R.string._platform_snapshot),
				text(R.string._divece_record), text(R.string._device_snapshot), text(R.string._local_record),
				text(R.string._local_snapshot)), rows());

		// platform records of Gate camera 1 on 1 May, and one's detail
		tap(text(R.string._platform_record));
		// containsAll, since this level may list more rows than these three.
		assertTrue(rows().containsAll(List.of("Gate encoder", "Patrol car 7", "branch")));
		tap("Gate encoder");
		assertEquals(List.of("Gate camera 1", "Gate camera 2"), rows());
		query("Gate camera 1", MAY_1, MAY_2);
		assertEquals(List.of("20240501-100000.avi", "20240501-113000.avi"), rows());
		// Row 1 is the later record; after its detail opens, the row's f_sel marker stays GONE.
		contextMenu(1, R.string._item_detail);
		assertEquals(View.GONE, list().getChildAt(1).findViewById(R.id.f_sel).getVisibility());
		AlertDialog detail = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Alarm: barrier forced", ((TextView) detail.findViewById(R.id.f_reason_value)).getText().toString());
		assertEquals(text(R.string._record_reason), ((TextView) detail.findViewById(R.id.f_reason)).getText().toString());
		detail.dismiss();
		back();
		// With no records on that day, no new list appears and query() ends on the toast.
		query("Gate camera 1", MAY_2, MAY_2.plusDays(1));
		assertEquals(text(R.string._no_remote_file), ShadowToast.getTextOfLatestToast());
		back();
		back();
		back();

		// the encoder's own records and pictures of camera 1 on 1 May
		tap(text(R.string._divece_record));
		tap("Gate encoder");
		query("Gate camera 1", MAY_1, MAY_2);
		assertEquals(2, rows().size());
		// file() works only on a file level, where each row's itemEx is a StoredFileInfo.
		StoredFileInfo record = file(1);
		// beginTime and endTime are decimal epoch seconds; utc() gives 12:00:00 and 12:00:04 UTC,
		// a four-second record.
		assertEquals(utc(MAY_1, 12, 0, 0), Long.parseLong(record.beginTime));
		assertEquals(utc(MAY_1, 12, 0, 4), Long.parseLong(record.endTime));
		assertEquals("motion detected", record.reason);
		back();
		back();
		back();
		tap(text(R.string._device_snapshot));
		tap("Gate encoder");
		query("Gate camera 1", MAY_1, MAY_2);
		assertEquals(3, rows().size());
		assertEquals("manual snapshot", file(2).reason);
		back();
		back();

		// a car has no storage of its own
		tap("Patrol car 7");
		query("Dashboard camera", MAY_1, MAY_2);
		// Querying the car's camera ends on this toast instead of a file list.
		assertEquals(text(R.string._no_usable_storage_unit), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void replayPlatformAndDeviceRecords() throws Exception {
		tap(text(R.string._platform_record));
		tap("Gate encoder");
		query("Gate camera 1", MAY_1, MAY_2);
		ActivityController<Replayer> first = replay(0);
		Replayer replayer = first.get();
		SeekBar seekBar = replayer.findViewById(R.id.sb_process);
		// The bar's maximum for the first platform record is 60.
		assertEquals(60, seekBar.getMax());
		// Waits until frames are being decoded, so the seek hits a running replay.
		Host.waitFor(() -> decoded.size() >= 5);
		// drag to 57 s: the last seconds come, then the end
		SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
		// setProgress alone does not call the touch callbacks, so the start and stop of a drag are
		// called by hand around it.
		drag.onStartTrackingTouch(seekBar);
		seekBar.setProgress(57);
		drag.onStopTrackingTouch(seekBar);
		Host.waitFor(() -> seekBar.getProgress() >= 57);
		Host.waitFor(() -> text(R.string._replay_end).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// Once the end toast is shown, the play button is unchecked.
		assertFalse(((CheckableImageView) replayer.findViewById(R.id.bt_startiv)).isChecked());
		// The first Replayer is torn down before the second one opens.
		first.pause().stop().destroy();

		// a record on the encoder's own storage
		back();
		back();
		back();
		tap(text(R.string._divece_record));
		tap("Gate encoder");
		query("Gate camera 1", MAY_1, MAY_2);
		// Clears the first replay's end toast, so the next wait needs a fresh one.
		ShadowToast.reset();
		// Baseline, so only frames of the second replay are counted.
		int before = decoded.size();
		ActivityController<Replayer> second = replay(1);
		Host.waitFor(() -> text(R.string._replay_end).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals(40, decoded.size() - before);     // 4 s at 10 frames a second, each shown before the end
		second.pause().stop().destroy();
	}

	@Test
	public void downloadAndOpenPictures() throws Exception {
		tap(text(R.string._platform_snapshot));
		tap("Gate encoder");
		query("Gate camera 1", MAY_1, MAY_2);
		assertEquals(List.of("20240501-100030.jpg", "20240501-113005.jpg"), rows());
		// download() checks the saved bytes against SAMPLE_JPG, so both the platform and the
		// device serve that sample.
		download(0);
		back();
		back();
		back();
		tap(text(R.string._device_snapshot));
		tap("Gate encoder");
		query("Gate camera 1", MAY_1, MAY_2);
		download(1);
	}

	@Test
	public void uploadALocalPictureThenDeleteFiles() throws Exception {
		// The local picture and its FileConfig together make it show under local snapshots.
		Files.write(LOCAL.toPath(), SAMPLE_JPG);
		FileConfig fc = new FileConfig();
		fc.path = LOCAL_CFG.getPath();
		fc.objPath = LOCAL.getPath();
		fc.recordReasons.add(FileConfig.REASON_SNAPSHOT);
		fc.puid = "151000000000000001";
		fc.resType = "IV";
		fc.resIdx = 0;
		fc.recoder = FileConfig.IRecoder.MCU_SNAPSHOT;
		// recordUtc is in milliseconds while utc() gives seconds, hence * 1000; 09:00:00 UTC
		// reappears in the uploaded file's name.
		fc.recordUtc = utc(MAY_2, 9, 0, 0) * 1000;
		// create() returns 0 here.
		assertEquals(0, fc.create());

		// the user has looked at the camera's pictures of 2 May: none
		tap(text(R.string._platform_snapshot));
		tap("Gate encoder");
		query("Gate camera 1", MAY_2, MAY_2.plusDays(1));
		assertEquals(text(R.string._no_remote_file), ShadowToast.getTextOfLatestToast());
		back();
		back();
		back();

		tap(text(R.string._local_snapshot));
		// indexOf gives -1 if the picture is not listed, and contextMenu then finds no row.
		contextMenu(rows().indexOf(LOCAL.getName()), R.string._upload_to_server);
		Host.waitFor(() -> text(R.string._upload_complete).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		back();

		// listed on the platform; delete it
		tap(text(R.string._platform_snapshot));
		tap("Gate encoder");
		query("Gate camera 1", MAY_2, MAY_2.plusDays(1));
		assertEquals(List.of("20240502-090000.jpg"), rows());
		// size is the byte count as a decimal string, equal to the uploaded file's length.
		assertEquals(String.valueOf(SAMPLE_JPG.length), file(0).size);
		contextMenu(0, R.string._delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> text(R.string._delete_file_successed).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// The deleted row leaves the shown list without a new query.
		assertEquals(List.of(), rows());
		back();
		query("Gate camera 1", MAY_2, MAY_2.plusDays(1));
		assertEquals(text(R.string._no_remote_file), ShadowToast.getTextOfLatestToast());
		back();

		// a file someone else deleted meanwhile
		query("Gate camera 1", MAY_1, MAY_2);
		StoredFileInfo gone = file(0);
		// Deletes the file through CRClient behind the list's back, so the row is still shown; 0
		// is the expected result.
		assertEquals(0, CRClient.singleton().deleteFile((StorageCell) gone.storageRes, gone));
		contextMenu(0, R.string._delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The expected toast uses the same format and the same translation of the not-found code
		// as the app, so the texts match exactly.
		String failed = activity.getString(R.string._delete_file_error_detail,
				DisplayFilter.translate(activity, PlatformServer.ERR_NOT_FOUND));
		Host.waitFor(() -> failed.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// After the failed delete, both rows are still listed.
		assertEquals(2, rows().size());
	}

	@Test
	public void stoppingAReplayClosesItsDataChannel() throws Exception {
		tap(text(R.string._platform_record));
		tap("Gate encoder");
		query("Gate camera 1", MAY_1, MAY_2);
		Replayer replayer = replay(0).get();
		Host.waitFor(() -> decoded.size() >= 5);
		// A click on the checked play button stops the replay.
		replayer.findViewById(R.id.bt_startiv).performClick();
		// the stand-in serves the record until the link closes
		Host.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().equals("dispatch-channel")));
	}

	// ---------------------------------------------------------------- the user's steps

	private ListView list() {
		// The first child of the content view is the list; tap and query notice a new level by a
		// new adapter object.
		return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		// Both the adapter and its items are StorageListWrapper; name() is the row's shown text.
		StorageListWrapper adapter = (StorageListWrapper) list().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add(((StorageListWrapper) adapter.getItem(i)).name());
		return rows;
	}

	private StoredFileInfo file(int row) {
		return (StoredFileInfo) ((StorageListWrapper) list().getAdapter().getItem(row)).itemEx();
	}

	/** Taps the row and waits for the next list. */
	private void tap(String row) throws Exception {
		Object before = list().getAdapter();
		// No row view is passed; a missing row gives index -1.
		list().performItemClick(null, rows().indexOf(row), 0);
		// Compares identity, since a new level means a new adapter object.
		Host.waitFor(() -> list().getAdapter() != before);
	}

	private void back() {
		activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
	}

	/** Taps a camera, picks from..to (local midnights) and waits for the files (or a message). */
	private void query(String camera, LocalDate from, LocalDate to) throws Exception {
		Object before = list().getAdapter();
		// Reset so a toast from an earlier step cannot end the wait.
		ShadowToast.reset();
		list().performItemClick(null, rows().indexOf(camera), 0);
		// The first dialog asks for the begin date; the second pick() sets the end.
		assertEquals(text(R.string._select_begin_date),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv1)).getText().toString());
		pick(from);
		pick(to);
		// Ends on a new list or on a toast such as no file or no storage.
		Host.waitFor(() -> list().getAdapter() != before || ShadowToast.getTextOfLatestToast() != null);
	}

	/** Sets the picker's date (00:00) and taps Next. */
	private static void pick(LocalDate day) {
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		((DatePicker) dlg.findViewById(R.id.dp)).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		TimePicker tp = dlg.findViewById(R.id.tp);
		tp.setHour(0);
		tp.setMinute(0);
		dlg.findViewById(R.id.bt_date_time_picker_next).performClick();
		// Runs the main looper so the next dialog or the query is under way before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long press on a row and pick the item of its context menu. */
	private void contextMenu(int position, int title) {
		ListView list = list();
		// Rows become child views only after measure and layout; 480 x 800 gives room for them.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		// Child views are indexed from the first visible row, not from the adapter's start.
		assertTrue(list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (text(title).equals(items.getItemAtPosition(i).toString())) {
				shadowOf(items).performItemClick(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no menu item " + text(title));
	}

	/** Taps a record: Replayer opens with it and its video surface comes up (it then plays). */
	private ActivityController<Replayer> replay(int row) {
		list().performItemClick(null, row, 0);
		// The started Intent is checked, then the test builds Replayer from it itself.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Replayer.class.getName(), intent.getComponent().getClassName());
		assertEquals(file(row).name, ((StoredFileInfo) intent.getSerializableExtra("File")).name);
		ActivityController<Replayer> controller = Robolectric.buildActivity(Replayer.class, intent).setup();
		// Emits a 176 x 144 RGB_565 surface change on Replayer's render view.
		shadowOf((SurfaceView) controller.get().findViewById(R.id.realtime_render)).getFakeSurfaceHolder()
				.emitSurfaceChanged(PixelFormat.RGB_565, 176, 144);
		return controller;
	}

	/** Taps a picture: it is downloaded to the Snapshot folder, then shown. */
	private void download(int row) throws Exception {
		StoredFileInfo picture = file(row);
		File local = new File(SNAPSHOTS, picture.name);
		downloaded.add(picture.name);
		// Deleted first so a file left by an earlier run cannot pass the byte check.
		local.delete();
		list().performItemClick(null, row, 0);
		Intent[] view = new Intent[1];
		// A one-element array lets the lambda hand back the Intent it found.
		Host.waitFor(() -> (view[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, view[0].getAction());
		assertEquals(Uri.fromFile(local), view[0].getData());
		assertEquals(text(R.string._download_complete), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(SAMPLE_JPG, Files.readAllBytes(local.toPath()));
	}

	private String text(int id) {
		return activity.getString(id);
	}

	private static long utc(LocalDate day, int h, int m, int s) {
		// Epoch seconds of that wall time at UTC, e.g. 12:00:04 on MAY_1 is four more than
		// 12:00:00.
		return ZonedDateTime.of(day.atTime(h, m, s), ZoneOffset.UTC).toEpochSecond();
	}

	private static byte[] read(String path) {
		try {
			return Files.readAllBytes(new File(path).toPath());
		} catch (java.io.IOException e) {
			// A missing stub file fails loudly instead of yielding null.
			throw new AssertionError(e);
		}
	}

	@Test
	public void aRecordOver2GBShowsItsSize() throws Exception {
		tap(text(R.string._platform_record));
		tap("Gate encoder");
		query("Gate camera 2", LocalDate.of(2024, 5, 6), LocalDate.of(2024, 5, 10));
		contextMenu(0, R.string._item_detail);   // the rows are drawn first
		TextView size = ShadowDialog.getLatestDialog().findViewById(R.id.f_size_value);
		// 2,359,180,800 bytes is above Integer.MAX_VALUE; / 1024f / 1024f is 2249.89013671875,
		// shown as "2249.89MB".
		assertEquals(String.format("%.2fMB", 2359180800L / 1024f / 1024f), size.getText().toString());
		ShadowDialog.getLatestDialog().dismiss();
		back();
		back();
		back();
		// the encoder's own four-day record, its size worked out from its rate
		tap(text(R.string._divece_record));
		tap("Gate encoder");
		query("Gate camera 2", LocalDate.of(2024, 5, 6), LocalDate.of(2024, 5, 10));
		// 4 * 86400 * 128 is 44,236,800 in int; * 64L makes it long, giving 2,831,155,200, past
		// the int range.
		assertEquals(4 * 86400 * 128 * 64L, file(0).length());
	}
}
