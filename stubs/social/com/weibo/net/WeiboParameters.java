/*
 * Stand-in for the Sina Weibo SDK (com.weibo.net), written from this app's calls
 * (WeiboShareActivity, PhotoView, MCUShare); not the published SDK. No network.
 */
package com.weibo.net;

import java.util.LinkedHashMap;
import java.util.Map;

/** The parameters of a Weibo request, in the order they were added. */
public class WeiboParameters {
	private final Map<String, String> mValues = new LinkedHashMap<String, String>();

	public void add(String key, String value) {
		mValues.put(key, value);
	}

	/** The value added under key, or null. */
	public String getValue(String key) {
		return mValues.get(key);
	}
}
