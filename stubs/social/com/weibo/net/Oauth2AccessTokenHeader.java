/*
 * Stand-in for the Sina Weibo SDK (com.weibo.net), written from this app's calls
 * (WeiboShareActivity, PhotoView, MCUShare); not the published SDK. No network.
 */
package com.weibo.net;

/** The OAuth2 authorization header of a request: made from Weibo's access token when the request is sent. */
public class Oauth2AccessTokenHeader {
	/** The header value for the current access token, or null when no account is signed in. */
	public String getHeader() {
		String token = Weibo.getInstance().getAccessToken();
		return token == null ? null : "OAuth2 " + token;
	}
}
