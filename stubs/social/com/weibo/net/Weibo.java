/*
 * Stand-in for the Sina Weibo SDK (com.weibo.net), written from this app's calls
 * (WeiboShareActivity, PhotoView, MCUShare); not the published SDK. No network:
 * posts are kept in memory (getPosts()); profile pictures come from the loopback
 * PictureHost.
 */
package com.weibo.net;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

import standin.PictureHost;

/**
 * The Weibo session: the app key, the signed-in account and the posts the service accepted.
 * In this stand-in an access token names the account it was issued for, so the signed-in
 * user's id is the token itself.
 */
public class Weibo {
	/** Base of the API urls; AsyncWeiboRunner serves the paths under it in memory. */
	public static final String SERVER = "https://api.weibo.com/2/";
	private static final String APP_KEY = "mcu-weibo-standin";

	private static Weibo sInstance;
	private static final AtomicLong sNextId = new AtomicLong(1);
	private static final List<Post> sPosts = Collections.synchronizedList(new ArrayList<Post>());

	private volatile String mAccessToken;

	/** A post the service accepted. */
	public static final class Post {
		public final long id;
		/** Account that posted. */
		public final String uid;
		public final String text;
		/** Path of the uploaded picture, or null for a text-only post. */
		public final String picture;
		/** The answer returned to the app (JSON). */
		public final String answer;

		Post(long id, String uid, String text, String picture, String answer) {
			this.id = id;
			this.uid = uid;
			this.text = text;
			this.picture = picture;
			this.answer = answer;
		}
	}

	public static synchronized Weibo getInstance() {
		if (sInstance == null)
			sInstance = new Weibo();
		return sInstance;
	}

	public static String getAppKey() {
		return APP_KEY;
	}

	/** Signs an account in (token = account id in this stand-in); null signs out. */
	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	/** Id of the signed-in account. */
	public String getUserId(Context context) throws WeiboException {
		String token = mAccessToken;
		if (token == null || token.length() == 0)
			throw new WeiboException("auth faild: no account signed in", 21301);
		return token;
	}

	/** Profile of an account: id, name, screen_name, profile_image_url. */
	public JSONObject getUserInfo(Context context, String uid) throws WeiboException {
		getUserId(context);
		if (uid == null || uid.length() == 0)
			throw new WeiboException("User does not exists!", 20003);
		try {
			JSONObject json = new JSONObject();
			json.put("id", uid);
			json.put("name", uid);
			json.put("screen_name", uid);
			json.put("profile_image_url", PictureHost.url("weibo/avatar/" + uid));
			return json;
		} catch (JSONException | IOException e) {
			throw new WeiboException(e.getMessage(), 10001);
		}
	}

	/** The posts accepted so far, oldest first. */
	public static List<Post> getPosts() {
		synchronized (sPosts) {
			return new ArrayList<Post>(sPosts);
		}
	}

	/** Records an accepted post and returns it with its JSON answer. */
	static Post accept(String uid, String text, String picture) throws JSONException {
		long id = sNextId.getAndIncrement();
		JSONObject user = new JSONObject();
		user.put("id", uid);
		user.put("name", uid);
		JSONObject answer = new JSONObject();
		answer.put("id", id);
		answer.put("created_at", new java.util.Date().toString());
		answer.put("text", text);
		answer.put("source", APP_KEY);
		answer.put("user", user);
		if (picture != null)
			answer.put("original_pic", picture);
		Post post = new Post(id, uid, text, picture, answer.toString());
		sPosts.add(post);
		return post;
	}
}
