/*
 * Stand-in for the Renren Connect SDK (com.renren.api.connect.android), written from
 * this app's calls (PhotoView); not the published SDK. No network: nothing here opens
 * a connection.
 */
package com.renren.api.connect.android;

import android.os.Bundle;

import java.io.IOException;
import java.net.HttpURLConnection;

/** Connections to Renren hosts: the stand-in has no network, so none is ever opened. */
public class Util {
	public static HttpURLConnection openConn(String url, String method, Bundle params) throws IOException {
		throw new IOException("Renren stand-in: no network, not opening " + method + " " + url);
	}
}
