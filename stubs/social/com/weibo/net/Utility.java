/*
 * Stand-in for the Sina Weibo SDK (com.weibo.net), written from this app's calls
 * (WeiboShareActivity, PhotoView, MCUShare); not the published SDK. No network.
 */
package com.weibo.net;

/** Holds the authorization used by the next requests. */
public class Utility {
	private static volatile Oauth2AccessTokenHeader sAuthorization;

	public static void setAuthorization(Oauth2AccessTokenHeader authorization) {
		sAuthorization = authorization;
	}

	public static Oauth2AccessTokenHeader getAuthorization() {
		return sAuthorization;
	}
}
