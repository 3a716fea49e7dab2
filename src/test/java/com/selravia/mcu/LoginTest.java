/*
 * Drives the Login screen and the main container under Robolectric against a PlatformServer
 * started in setUp for each test and closed in tearDown. The login helper saves a server entry,
 * taps it and returns the OperationActivityContainer built from the intent Login started, or null
 * when an error dialog shows first. Tests reach the shown ResourcesList through current, which
 * also copies the group's child into the Robolectric shadow, and read its rows and header straight
 * from the list's adapter and tag. tearDown also closes the CRClient singleton and clears the
 * DomainNode tree, because both outlive a single test.
 */
package com.selravia.mcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.HeaderViewListAdapter;

import client.CRClient;
import client.DomainNode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformServer;

/** Log in to the stand-in platform and browse it, as a user does from Login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * Replaced in aSubDomainOfASubDomainIsListedUnderIt by a server built from edited data, so
	 * tearDown closes whichever one is current.
	 */
	private PlatformServer server;

	@Before
	public void setUp() throws Exception {
		Host.phone();
		// The tests never assume a port; addServer and the rest read it back through
		// server.port().
		server = Host.platform(0);
	}

	@After
	public void tearDown() {
		// The client and the domain tree are shared singletons; left as they are, the next test
		// would start with this test's session and device tree.
		CRClient.singleton().close();
		DomainNode.getInstance().cleanChildren();
		server.close();
	}

	/** Taps the saved server and returns the main screen Login opens. */
	private OperationActivityContainer login(String password) throws Exception {
		// The tap on row 0 below relies on this entry being the first row Login lists.
		Host.addServer(RuntimeEnvironment.getApplication(), server.port(), Host.USER, password);
		Login login = Robolectric.setupActivity(Login.class);
		ListView list = login.findViewById(R.id.param_list);
		shadowOf(list).performItemClick(0);
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda hand the started intent out; the wait also ends
		// when failed() sees an error dialog, so a wrong password returns null instead of waiting
		// for an intent that never comes.
		Host.waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null || failed());
		if (next[0] == null)
			return null;
		assertEquals(OperationActivityContainer.class.getName(), next[0].getComponent().getClassName());
		// Built from the very intent Login started, so the container gets the extras Login put in
		// it.
		OperationActivityContainer main = Robolectric.buildActivity(OperationActivityContainer.class, next[0]).setup().get();
		// Returns only once the group has a current child, which the tests then cast to
		// ResourcesList.
		Host.waitFor(() -> current(main) != null);
		return main;
	}

	/** The child the group shows (Robolectric's ActivityGroup shadow keeps its own current activity: keep it in step). */
	private static android.app.Activity current(OperationActivityContainer main) {
		// Null until the group has started a child; login waits on that before returning.
		android.app.Activity child = main.getLocalActivityManager().getCurrentActivity();
		shadowOf(main).setCurrentActivity(child);
		return child;
	}

	/**
	 * Skips the header row: the list's adapter is a HeaderViewListAdapter, and each wrapped row
	 * map is read by its "device" key. While no adapter is set it returns an empty list, so waits
	 * on rows() can poll before the list is filled.
	 */
	private static List<String> rows(ResourcesList rl) {
		ListView list = rl.findViewById(R.id.resources_list);
		List<String> rows = new ArrayList<String>();
		if (list.getAdapter() == null)
			return rows;
		SimpleAdapter adapter = (SimpleAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add((String) ((Map<?, ?>) adapter.getItem(i)).get("device"));
		return rows;
	}

	/**
	 * The header view is kept as the list's tag under the item layout id; its device_name text is
	 * the title of the level shown, e.g. "Test Platform(2/3)" at the top.
	 */
	private static String header(ResourcesList rl) {
		ListView list = rl.findViewById(R.id.resources_list);
		return ((TextView) ((View) list.getTag(R.layout.resourcelist_item)).findViewById(R.id.device_name)).getText().toString();
	}

	/** Taps row i (after the header) and waits for the list to change. */
	private static void open(ResourcesList rl, int row) throws Exception {
		String before = header(rl);
		ListView list = rl.findViewById(R.id.resources_list);
		// Position row + 1 skips the header at position 0, so row is an index into rows(); the
		// level has changed once the header text differs from the one read before the click.
		list.performItemClick(null, row + 1, 0);
		Host.waitFor(() -> !header(rl).equals(before));
	}

	@Test
	public void loginShowsTabsAndTheDeviceTree() throws Exception {
		OperationActivityContainer main = login(Host.PASSWORD);
		GridView tabs = main.findViewById(R.id.switch_bar);
		assertEquals(4, tabs.getAdapter().getCount());
		ResourcesList rl = (ResourcesList) current(main);
		assertEquals("Test Platform(2/3)", header(rl));
		assertTrue(rows(rl).containsAll(List.of("branch", "Gate encoder", "Patrol car 7", "Warehouse encoder")));

		open(rl, rows(rl).indexOf("Gate encoder"));
		assertEquals(List.of("Gate camera 1", "Gate camera 2"), rows(rl));

		// Tab position 1 swaps the group's child for a ResourcesList started with Type 1; the
		// default 0 given to getIntExtra makes a missing extra fail the check.
		main.onItemClick(tabs, null, 1, 1);
		assertEquals(1, ((ResourcesList) current(main)).getIntent().getIntExtra("Type", 0));
	}

	@Test
	public void logicGroupsShowGroupsNodesAndCameras() throws Exception {
		OperationActivityContainer main = login(Host.PASSWORD);
		main.onItemClick(main.findViewById(R.id.switch_bar), null, 1, 1);
		ResourcesList rl = (ResourcesList) current(main);
		// The logic-group tree loads after the tab switch, so this wait must come first: indexOf
		// would give -1, and open would tap position 0, the header.
		Host.waitFor(() -> rows(rl).contains("Entrances"));
		open(rl, rows(rl).indexOf("Entrances"));
		assertTrue(rows(rl).containsAll(List.of("Night watch", "Gate camera 1", "Lobby camera")));
	}

	@Test
	public void refreshAndSearchFromTheMenu() throws Exception {
		OperationActivityContainer main = login(Host.PASSWORD);
		ResourcesList rl = (ResourcesList) current(main);
		// Menu item 1 refreshes; the wait needs both the rows back and the latest dialog no longer
		// showing.
		main.onOptionsItemSelected(new RoboMenuItem(1));
		Host.waitFor(() -> rows(rl).contains("Gate encoder") && !ShadowDialog.getLatestDialog().isShowing());
		main.onOptionsItemSelected(new RoboMenuItem(2));
		TextView filter = rl.findViewById(R.id.searchDevice);
		assertEquals(View.VISIBLE, ((View) filter.getParent()).getVisibility());
		// The filter is checked right after setText with no wait, and the lower-case "patrol" must
		// match "Patrol car 7".
		filter.setText("patrol");
		assertEquals(List.of("Patrol car 7"), rows(rl));
		filter.setText("zzz");
		assertEquals(rl.getString(R.string._resource_not_found), ((TextView) rl.findViewById(R.id.searchResult)).getText().toString());
	}

	@Test
	public void loginErrorsShowTheirMessages() throws Exception {
		// A wrong password gives null because the wait in login ends on the error dialog, not on a
		// started activity.
		assertEquals(null, login("wrong"));
		assertEquals("Wrong password.", message());

		server.close();
		Login login = Robolectric.setupActivity(Login.class);
		shadowOf((ListView) login.findViewById(R.id.param_list)).performItemClick(0);
		// The "Wrong password." dialog is still the latest AlertDialog, so failed() alone would
		// end the wait at once; the message prefix makes it wait for the new dialog.
		Host.waitFor(() -> failed() && message().startsWith("Cannot connect"));

		// With no active network the message is asserted with no wait, so this check happens
		// before any connection is tried.
		shadowOf(login.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		shadowOf((ListView) login.findViewById(R.id.param_list)).performItemClick(0);
		assertEquals(login.getString(R.string._unvailable_network), message());
	}

	@Test
	public void tappingTheSameServerReusesTheSession() throws Exception {
		// This first login leaves the CRClient singleton connected until tearDown, which the
		// second tap reuses.
		login(Host.PASSWORD);
		Login login = Robolectric.setupActivity(Login.class);
		shadowOf((ListView) login.findViewById(R.id.param_list)).performItemClick(0);
		// at once, with no login thread in between
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(OperationActivityContainer.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void connectionLostReturnsToLogin() throws Exception {
		ResourcesList rl = (ResourcesList) current(login(Host.PASSWORD));
		// Closing the server drops the session: the list screen starts another activity and shows
		// the connection-break toast.
		server.close();
		Host.waitFor(() -> shadowOf(rl).getNextStartedActivity() != null);
		assertEquals(rl.getString(R.string._connection_break), ShadowToast.getTextOfLatestToast());
	}

	private static boolean failed() {
		// ProgressDialog is a subclass of AlertDialog, so it is ruled out: only a message dialog
		// counts as a failure.
		return ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
	}

	private static String message() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Fails when no dialog was shown; a dialog without a message view gives an empty string.
		assertNotNull(dialog);
		TextView text = dialog.findViewById(android.R.id.message);
		return text == null ? "" : text.getText().toString();
	}

	/** A platform whose sub-domain has its own sub-domain ("yard.branch"): both are in the tree. */
	@Test
	public void aSubDomainOfASubDomainIsListedUnderIt() throws Exception {
		server.close();
		File data = File.createTempFile("platform", ".xml");
		data.deleteOnExit();
		String xml = new String(Files.readAllBytes(new File("stubs/platform/platform.xml").toPath()), StandardCharsets.UTF_8);
		// Inserts a Domain named yard as the first child of the domain whose opening tag carries
		// the "Branch office" description, in a temporary copy of stubs/platform/platform.xml.
		Files.write(data.toPath(), xml.replace("Description=\"Branch office\">",
				"Description=\"Branch office\"><Domain Name=\"yard\"/>").getBytes(StandardCharsets.UTF_8));
		// Assigning the field keeps tearDown closing this server rather than the one closed above.
		server = new PlatformServer(data, 0);
		server.start();
		ResourcesList rl = (ResourcesList) current(login(Host.PASSWORD));
		open(rl, rows(rl).indexOf("branch"));
		// The rows are the failure message, so a missing entry shows what was listed instead.
		assertTrue(rows(rl).toString(), rows(rl).contains("yard"));
	}

	@Test
	public void backAtTheTopThenRefresh() throws Exception {
		OperationActivityContainer main = login(Host.PASSWORD);
		ResourcesList rl = (ResourcesList) current(main);
		// back goes down at the top level (the screen closes when it comes up)
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// The refresh after back must still fill this same ResourcesList, so the screen stays
		// usable at the top level.
		main.onOptionsItemSelected(new RoboMenuItem(1));
		Host.waitFor(() -> rows(rl).contains("Gate encoder") && !ShadowDialog.getLatestDialog().isShowing());
	}
}
