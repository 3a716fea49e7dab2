/*
 * Stand-in for the Tencent Weibo SDK (com.tencent.weibo), written from this app's calls
 * (TencentShareActivity, PhotoView, TencentDialog, MCUShare); not the published SDK.
 * No network: nothing here opens a connection.
 */
package com.tencent.weibo.oauthv1;

import com.tencent.weibo.beans.OAuth;

/** OAuth 1.0 credentials: a request token, then (after the user's verifier) an access token. */
public class OAuthV1 extends OAuth {
	private static final long serialVersionUID = 1L;
	private String mOauthToken;
	private String mOauthVerifier;

	public String getOauthToken() {
		return mOauthToken;
	}

	public void setOauthToken(String oauthToken) {
		mOauthToken = oauthToken;
	}

	public String getOauthVerifier() {
		return mOauthVerifier;
	}

	public void setOauthVerifier(String oauthVerifier) {
		mOauthVerifier = oauthVerifier;
	}
}
