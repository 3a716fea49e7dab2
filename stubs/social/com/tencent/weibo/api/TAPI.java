/*
 * Stand-in for the Tencent Weibo SDK (com.tencent.weibo), written from this app's calls
 * (TencentShareActivity, PhotoView, TencentDialog, MCUShare); not the published SDK.
 * No network: nothing here opens a connection.
 */
package com.tencent.weibo.api;

import com.tencent.weibo.beans.OAuth;
import com.tencent.weibo.oauthv1.OAuthV1;
import com.tencent.weibo.oauthv1.OAuthV1Client;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/** Posting: add (text) and addPic (text and picture). Accepted posts are kept in memory (getPosts()). */
public class TAPI {
	private static final int MAX_TEXT = 140;
	private static final AtomicLong sNextId = new AtomicLong(1);
	private static final List<Post> sPosts = Collections.synchronizedList(new ArrayList<Post>());
	private final String mOauthVersion;

	/** A post the service accepted. */
	public static final class Post {
		public final long id;
		/** Account that posted. */
		public final String account;
		public final String text;
		/** Path of the picture, or null for a text-only post. */
		public final String picture;
		public final String clientIp;
		/** The answer returned to the app (JSON). */
		public final String answer;

		Post(long id, String account, String text, String picture, String clientIp, String answer) {
			this.id = id;
			this.account = account;
			this.text = text;
			this.picture = picture;
			this.clientIp = clientIp;
			this.answer = answer;
		}
	}

	public TAPI(String oauthVersion) {
		mOauthVersion = oauthVersion;
	}

	public String add(OAuth oAuth, String format, String content, String clientIp) throws Exception {
		return post(oAuth, format, content, clientIp, null);
	}

	public String addPic(OAuth oAuth, String format, String content, String clientIp, String picPath) throws Exception {
		if (picPath == null || !new File(picPath).isFile())
			return error(1, "pic is missing: " + picPath).toString();
		return post(oAuth, format, content, clientIp, picPath);
	}

	/** The posts accepted so far, oldest first. */
	public static List<Post> getPosts() {
		synchronized (sPosts) {
			return new ArrayList<Post>(sPosts);
		}
	}

	private String post(OAuth oAuth, String format, String content, String clientIp, String picture) throws Exception {
		if (!"json".equals(format))
			throw new IllegalArgumentException("the stand-in answers json only, not " + format);
		String token = accessToken(oAuth, mOauthVersion);
		if (token == null)
			return error(3, "check sign error").toString();
		if (content == null || content.trim().length() == 0)
			return error(1, "content is empty").toString();
		if (content.length() > MAX_TEXT)
			return error(1, "content is too long").toString();

		long id = sNextId.getAndIncrement();
		long time = System.currentTimeMillis() / 1000;
		JSONObject data = new JSONObject();
		data.put("id", String.valueOf(id));
		data.put("time", time);
		data.put("text", content);
		if (picture != null)
			data.put("image", picture);
		JSONObject answer = new JSONObject();
		answer.put("ret", 0);
		answer.put("errcode", 0);
		answer.put("msg", "ok");
		answer.put("data", data);
		String text = answer.toString();
		sPosts.add(new Post(id, accountOf(token), content, picture, clientIp, text));
		return text;
	}

	/** The access token of oAuth, or null when it holds none (OAuth 1.0 only). */
	static String accessToken(OAuth oAuth, String oauthVersion) {
		if (!"1.0".equals(oauthVersion) || !(oAuth instanceof OAuthV1))
			return null;
		String token = ((OAuthV1) oAuth).getOauthToken();
		return OAuthV1Client.isAccessToken(token) ? token : null;
	}

	/** The account a token belongs to (named after the token in this stand-in). */
	static String accountOf(String token) {
		return "qq_" + token.substring(OAuthV1Client.ACCESS_PREFIX.length(), OAuthV1Client.ACCESS_PREFIX.length() + 8);
	}

	static JSONObject error(int ret, String msg) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ret", ret);
		json.put("errcode", ret);
		json.put("msg", msg);
		return json;
	}
}
