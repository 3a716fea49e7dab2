/*
 * Robolectric tests that drive the app's screens the way a user would, then check what the screens
 * leave behind in folders, preferences and saved server entries. Each test starts from Host.phone,
 * which grants the phone-state permission and swaps in feature flags so that tab activities can
 * start their children. Server entries are saved either directly through Host.addServer or by
 * filling in ParamEdit. Later checks read the entries back with ParamFilter, so they depend on the
 * screens having written them when saving or pausing.
 */
package com.selravia.mcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.selravia.mcu.util.Common;
import com.selravia.mcu.util.ParamFilter;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** App start, server entries and settings, through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	@Before
	public void setUp() throws Exception {
		Host.phone();
	}

	@Test
	public void startMakesFoldersAndLoginListsSavedServers() {
		Host.addServer(RuntimeEnvironment.getApplication(), 8866, "admin", "pw");
		Login login = Robolectric.setupActivity(Login.class);
		for (String dir : new String[] { MCUApplication.ROOT_LOG, MCUApplication.ROOT_SNAPSHOT, MCUApplication.ROOT_STORAGE,
				MCUApplication.ROOT_SNAPSHOT_CFG, MCUApplication.ROOT_STORAGE_CFG, MCUApplication.ROOT_MISC_CFG })
			assertTrue(dir, new File(dir).isDirectory());
		// The read's default is 0, so the value 1 must have been written during start-up.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(login).getInt("key_ffmpeg_decode_status", 0));
		ListView list = login.findViewById(R.id.param_list);
		assertEquals("admin@127.0.0.1:8866", ((Map<?, ?>) list.getAdapter().getItem(0)).get("format"));
	}

	@Test
	public void addServerChecksEachFieldThenOpensVideoParams() {
		ParamEdit edit = Robolectric.setupActivity(ParamEdit.class);
		assertEquals(edit.getString(R.string._address), ((EditText) edit.findViewById(R.id.et_address)).getHint().toString());
		int[] ids = { R.id.et_address, R.id.et_port, R.id.et_username, R.id.et_epid };
		String[] values = { "127.0.0.1", "8866", "admin", "system" };
		int[] messages = { R.string.ADDRESS_NOT_CORRECT, R.string.PORT_NOT_CORRECT, R.string.USERNAME_NOT_CORRECT,
				R.string.EPID_NOT_CORRECT };
		// Each pass clicks Save while the i-th field is still empty, expects that field's error,
		// and then fills the field. The order of ids must therefore match the order in which
		// ParamEdit checks its fields: address, port, user name, then EPID.
		for (int i = 0; i < ids.length; i++) {
			edit.findViewById(R.id.bn_save).performClick();
			assertEquals(edit.getString(messages[i]), message());
			((EditText) edit.findViewById(ids[i])).setText(values[i]);
		}
		((EditText) edit.findViewById(R.id.et_password)).setText("pw");
		edit.findViewById(R.id.bn_save).performClick();

		Intent next = shadowOf(edit).getNextStartedActivity();
		assertEquals(Setter.class.getName(), next.getComponent().getClassName());
		ParamFilter pf = ParamFilter.getServer(edit, next.getIntExtra("server_index", -1));
		// The entry stores the password encoded, so it is compared only after Common.pwdDecode.
		assertEquals("pw", Common.pwdDecode(pf.password));

		Setter setter = Robolectric.buildActivity(Setter.class, next).setup().get();
		((android.preference.ListPreference) setter.findPreference(Setter.KEY_STREAM_LIST)).setValue(setter.getString(R.string._realtime));
		// The entry is read only after onPause, the point where Setter is expected to write its
		// choice into the entry. Index 0 is read because this test saves the only entry.
		setter.onPause();
		assertEquals(ParamFilter.StreamType.REALTIME, ParamFilter.getServer(edit, 0).streamType);
	}

	@Test
	public void editServerInTabsThenDeleteFromLogin() {
		Host.addServer(RuntimeEnvironment.getApplication(), 8866, "admin", "pw");
		Login login = Robolectric.setupActivity(Login.class);
		ListView list = login.findViewById(R.id.param_list);

		Intent edit = new Intent(login, ParamActivityContainer.class).putExtra(Login.SERVER_INDEX, 0);
		ParamActivityContainer tabs = Robolectric.buildActivity(ParamActivityContainer.class, edit).setup().get();
		// Runs the container's queued main-looper work so that its first tab activity exists
		// before it is fetched.
		ShadowLooper.idleMainLooper();
		ParamEdit paramEdit = (ParamEdit) tabs.getLocalActivityManager().getCurrentActivity();
		assertEquals("admin", ((TextView) paramEdit.findViewById(R.id.et_username)).getText().toString());
		((EditText) paramEdit.findViewById(R.id.et_username)).setText("guard");
		paramEdit.findViewById(R.id.bn_save).performClick();
		assertEquals("guard", ParamFilter.getServer(login, 0).username);
		// Selecting position 1 of the switch bar moves the container to its second tab, which must
		// be Setter.
		tabs.onItemClick(tabs.findViewById(R.id.switch_bar), null, 1, 1);
		assertEquals(Setter.class, tabs.getLocalActivityManager().getCurrentActivity().getClass());

		login.initListData();
		// No long press happens here, so the menu item itself supplies an AdapterContextMenuInfo
		// for position 0. After the deletion no entries remain, and Login hides the emptied list.
		login.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(Login.MENU_ITEM_DELETE) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return new android.widget.AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		});
		assertEquals(0, ParamFilter.getServerCount(login));
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void settingsOpenAboutSystemSettingAndHelp() {
		Settings settings = Robolectric.setupActivity(Settings.class);
		settings.onPreferenceClick(settings.findPreference(Settings.KEY_ABOUT));
		About about = Robolectric.buildActivity(About.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		assertEquals("1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());

		settings.onPreferenceClick(settings.findPreference(Settings.KEY_SYSTEM_SETTING));
		SystemSetting system = Robolectric.buildActivity(SystemSetting.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		android.preference.CheckBoxPreference soft = (android.preference.CheckBoxPreference) system.findPreference("key_use_soft_decoder");
		soft.setChecked(true);
		// Checking the box writes the preference at once, with no pause or save step before the
		// read.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(system).getBoolean("key_use_soft_decoder", false));

		SystemHelp help = Robolectric.setupActivity(SystemHelp.class);
		assertEquals("file:///android_asset/help.html", shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	/**
	 * Returns the message text of the most recently shown dialog, cast to AlertDialog, which is
	 * how each field error above is read.
	 */
	private static String message() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}
}
