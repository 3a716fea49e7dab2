/*
 * Opens the launcher screen Login in Robolectric against a local PlatformServer. Host first sets
 * up the phone and saves one server entry with the server's port and the Host credentials. The
 * test then lays the window out at 480x800, prints every visible non-empty text indented by its
 * depth, and writes the drawn screen to target/screen.png.
 */
package com.selravia.mcu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selravia.mcu.util.ParamFilter;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.PlatformServer;

/**
 * The start command (README): MCUApplication, then the launcher Login, with the stand-in
 * platform server and a saved server entry pointing at it; prints the screen and draws it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Host.phone();
		// The port comes from the platform.port system property, for example -Dplatform.port=9000;
		// without it, PlatformServer.DEFAULT_PORT is used.
		PlatformServer server = Host.platform(Integer.getInteger("platform.port", PlatformServer.DEFAULT_PORT));
		Host.addServer(RuntimeEnvironment.getApplication(), server.port(), Host.USER, Host.PASSWORD);
		Login login = Robolectric.setupActivity(Login.class);
		View root = login.getWindow().getDecorView();
		System.out.println("== " + login.getClass().getSimpleName() + ", "
				+ ParamFilter.getServerCount(login) + " saved server(s), platform on 127.0.0.1:" + server.port());
		// The decor view must be measured and laid out at an exact size before it is printed or
		// drawn; otherwise its children keep zero bounds.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		print(root, "");
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream os = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		server.close();
	}

	/**
	 * Walks the tree depth first, adding two spaces of indent per level; an INVISIBLE or GONE view
	 * skips its whole subtree, so hidden texts under it are not printed.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + ((TextView) view).getText());
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				print(group.getChildAt(i), indent + "  ");
		}
	}
}
