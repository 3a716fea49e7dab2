/*
 * Stand-in for the Tencent Weibo SDK (com.tencent.weibo), written from this app's calls
 * (TencentShareActivity, PhotoView, TencentDialog, MCUShare); not the published SDK.
 * No network: profile pictures come from the loopback PictureHost.
 */
package com.tencent.weibo.api;

import com.tencent.weibo.beans.OAuth;

import org.json.JSONObject;

import standin.PictureHost;

/** The signed-in user's profile. */
public class UserAPI {
	private final String mOauthVersion;

	public UserAPI(String oauthVersion) {
		mOauthVersion = oauthVersion;
	}

	/** {"ret":0,"data":{"name","nick","head"}} for the token's account; ret 3 without an access token. */
	public String info(OAuth oAuth, String format) throws Exception {
		String token = TAPI.accessToken(oAuth, mOauthVersion);
		if (token == null)
			return TAPI.error(3, "check sign error").toString();
		String name = TAPI.accountOf(token);
		JSONObject data = new JSONObject();
		data.put("name", name);
		data.put("nick", name);
		data.put("head", PictureHost.url("tencent/head/" + name));
		JSONObject json = new JSONObject();
		json.put("ret", 0);
		json.put("msg", "ok");
		json.put("data", data);
		return json.toString();
	}
}
