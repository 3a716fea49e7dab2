/*
 * Small standalone helpers: one returns the kernel's CPU description read from /proc/cpuinfo as
 * text, one returns the app's versionName from the PackageManager, and one reports whether the
 * active network is connected.
 */
package android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.FileInputStream;
import java.io.IOException;

public class ACommonMethod {
	/** /proc/cpuinfo的内容 */
	public static String getCPUInfo() {
		// On an IOException the text read so far is returned, which may be empty; each chunk of up
		// to 1024 bytes is decoded with the platform default charset.
		StringBuilder sb = new StringBuilder();
		try {
			FileInputStream is = new FileInputStream("/proc/cpuinfo");
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) > 0)
				sb.append(new String(buffer, 0, len));
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	public static String getVersion(Context context) {
		try {
			// Flags 0 asks for no extra package data; null is returned only when the package name
			// is not found.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean isNetWorkConnect(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and having no active network both give false.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
