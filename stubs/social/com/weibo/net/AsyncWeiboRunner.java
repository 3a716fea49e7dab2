/*
 * Stand-in for the Sina Weibo SDK (com.weibo.net), written from this app's calls
 * (WeiboShareActivity, PhotoView, MCUShare); not the published SDK. No network:
 * requests are answered in memory by this class, on a thread of their own.
 */
package com.weibo.net;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

/** Sends a request on its own thread and reports to a RequestListener. */
public class AsyncWeiboRunner {
	private static final int MAX_TEXT = 140;
	private final Weibo mWeibo;

	public interface RequestListener {
		void onComplete(String response);

		void onIOException(IOException e);

		void onError(WeiboException e);
	}

	public AsyncWeiboRunner(Weibo weibo) {
		mWeibo = weibo;
	}

	public void request(final Context context, final String url, final WeiboParameters params,
			final String httpMethod, final RequestListener listener) {
		new Thread("AsyncWeiboRunner") {
			@Override
			public void run() {
				String answer;
				try {
					// serve answers in memory without opening a connection, whereas the public
					// SDK's runner sends the request over HTTP to the Weibo API and reports the
					// server's answer.
					answer = serve(url, params, httpMethod);
				} catch (WeiboException e) {
					listener.onError(e);
					return;
				} catch (IOException e) {
					listener.onIOException(e);
					return;
				}
				listener.onComplete(answer);
			}
		}.start();
	}

	/** The service's answer to one request. */
	private String serve(String url, WeiboParameters params, String httpMethod) throws WeiboException, IOException {
		if (url == null || !url.startsWith(Weibo.SERVER))
			throw new IOException("stand-in serves only " + Weibo.SERVER + ": " + url);
		String path = url.substring(Weibo.SERVER.length());
		boolean upload = path.equals("statuses/upload.json");
		if (!upload && !path.equals("statuses/update.json"))
			throw new WeiboException("Request api not found: " + path, 10014);
		if (!"POST".equalsIgnoreCase(httpMethod))
			throw new WeiboException("HTTP method is not suported for this request", 10021);

		Oauth2AccessTokenHeader authorization = Utility.getAuthorization();
		if (authorization == null || authorization.getHeader() == null)
			throw new WeiboException("auth faild", 21301);
		if (!Weibo.getAppKey().equals(params.getValue("source")))
			throw new WeiboException("source paramter(appkey) is missing", 10006);
		String uid = mWeibo.getUserId(null);

		String status = params.getValue("status");
		if (status == null || status.trim().length() == 0)
			throw new WeiboException("content is null", 20008);
		if (status.length() > MAX_TEXT)
			throw new WeiboException("text too long, please input text less than 140 characters", 20012);

		String picture = null;
		if (upload) {
			picture = params.getValue("pic");
			File file = picture == null ? null : new File(picture);
			if (file == null || !file.isFile())
				throw new WeiboException("please make sure your picture was uploaded", 20007);
			if (!isPicture(file))
				throw new WeiboException("unsupported image type, only suport JPG, GIF, PNG", 20005);
		}
		try {
			return Weibo.accept(uid, status, picture).answer;
		} catch (JSONException e) {
			throw new WeiboException(e.getMessage(), 10001);
		}
	}

	/** JPEG, PNG or GIF, by the first bytes of the file. */
	private static boolean isPicture(File file) throws IOException {
		byte[] head = new byte[4];
		InputStream in = new FileInputStream(file);
		int n;
		try {
			n = in.read(head);
		} finally {
			in.close();
		}
		if (n >= 2 && (head[0] & 0xff) == 0xFF && (head[1] & 0xff) == 0xD8)
			return true;
		if (n >= 4 && (head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G')
			return true;
		return n >= 3 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F';
	}
}
