/*
 * Stand-in for the Sina Weibo SDK (com.weibo.net), written from this app's calls
 * (WeiboShareActivity, PhotoView, MCUShare); not the published SDK. No network.
 */
package com.weibo.net;

/** An error answer of the Weibo service: a message and a Weibo status code (e.g. 20008 empty text). */
public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int mStatusCode;

	public WeiboException(String message, int statusCode) {
		super(message + " (" + statusCode + ")");
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}
