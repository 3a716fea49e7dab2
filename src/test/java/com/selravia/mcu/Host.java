package com.selravia.mcu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceView;

import c7.LoginInfo;

import client.CRClient;
import client.ClientRes;
import client.DomainNode;
import client.PeerUnit;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.selravia.mcu.util.Common;
import com.selravia.mcu.util.ParamFilter;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import platform.PlatformServer;

/**
 * What the phone and its user do around the app under Robolectric: grant READ_PHONE_STATE, let
 * ActivityGroup start its children on SDK 35, run the stand-in platform server, save a server entry.
 */
public class Host {
	public static final String USER = "admin", PASSWORD = "admin123";

	/** The phone: permission granted, ActivityGroup children allowed. */
	public static void phone() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// The flags class is read through its static FEATURE_FLAGS field, so the fake placed there
		// decides the flag. With the SDK-based context flag off, ActivityGroup can start its
		// children.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl();
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		Field field = Flags.class.getDeclaredField("FEATURE_FLAGS");
		field.setAccessible(true);
		field.set(null, flags);
	}

	public static PlatformServer platform(int port) throws Exception {
		PlatformServer server = new PlatformServer(new File("stubs/platform/platform.xml"), port);
		server.start();
		return server;
	}

	/** Saves a server entry as ParamEdit does; returns its index. */
	public static int addServer(Context context, int port, String user, String password) {
		ParamFilter pf = new ParamFilter(context);
		pf.serverName = "Stand-in platform";
		pf.address = "127.0.0.1";
		pf.port = port;
		pf.username = user;
		// Stored encoded as ParamEdit stores it. Readers call Common.pwdDecode.
		pf.password = Common.pwdEncode(password);
		pf.epid = "system";
		return ParamFilter.addServer(context, pf);
	}

	/** Runs the main looper until the condition holds (or fails after 20 s). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is wall time. Each round advances the looper clock by 20 ms, then sleeps 20
		// ms so background threads can post their results.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/** Logs in to the platform as Login does, then fetches the device tree and the devices. */
	public static void login(PlatformServer server, String dvcId) throws Exception {
		CRClient client = CRClient.singleton();
		// The client is tied to the index of the entry just saved, as Login does for the tapped
		// row.
		client.setId(addServer(RuntimeEnvironment.getApplication(), server.port(), USER, PASSWORD));
		LoginInfo li = new LoginInfo();
		li.addr = "127.0.0.1";
		li.port = server.port();
		li.user = USER;
		li.password = PASSWORD;
		li.epid = "system";
		li.dvcId = dvcId;
		// Each of these calls returns 0 on success. Any other code fails the test here.
		assertEquals(0, client.create(li, "1.0", "test", "aMCU"));
		DomainNode domain = DomainNode.getInstance();
		assertEquals(0, domain.getDomainNodes());
		assertEquals(0, Common.queryAllPeerUnits(domain));
	}

	public static void logout(PlatformServer server) {
		// Same order as LoginTest.tearDown: client, then device tree, then server.
		CRClient.singleton().close();
		DomainNode.getInstance().cleanChildren();
		server.close();
	}

	/** Opens a device and one of its cameras in SelviVia as ResourcesList does; the video surface comes up. */
	public static ActivityController<SelviVia> openCamera(String puid, int idx) {
		PeerUnit pu = (PeerUnit) DomainNode.getInstance().findById(PeerUnit.generateId(puid));
		assertEquals(0, pu.getPeerUnitRes());
		// The extras match the ones ResourcesList passes. The camera id is built from the device
		// id, "IV" and the index, and the device's own id goes in as parent.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelviVia.class)
				.putExtra("Type", 0)
				.putExtra("IV", ClientRes.generateId(puid, "IV", String.valueOf(idx)))
				.putExtra("stream_type", 0)
				.putExtra("parent_id", pu.id());
		ActivityController<SelviVia> controller = Robolectric.buildActivity(SelviVia.class, intent).setup();
		// The fake holder sends no surface change by itself, so a 176x144 RGB_565 size is reported
		// as a laid-out view would report it.
		shadowOf((SurfaceView) controller.get().findViewById(R.id.realtime_render)).getFakeSurfaceHolder()
				.emitSurfaceChanged(PixelFormat.RGB_565, 176, 144);
		return controller;
	}
}
