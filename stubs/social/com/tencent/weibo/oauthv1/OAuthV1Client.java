/*
 * Stand-in for the Tencent Weibo SDK (com.tencent.weibo), written from this app's calls
 * (TencentShareActivity, PhotoView, TencentDialog, MCUShare); not the published SDK.
 * No network: nothing here opens a connection.
 */
package com.tencent.weibo.oauthv1;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The two token steps of OAuth 1.0. Request tokens are issued at random and remembered;
 * an access token is computed from a request token this service issued and the user's verifier.
 */
public class OAuthV1Client {
	static final String REQUEST_PREFIX = "rt";
	/** Every access token of this stand-in starts with this. */
	public static final String ACCESS_PREFIX = "at";
	private static final SecureRandom sRandom = new SecureRandom();
	private static final Set<String> sIssued = Collections.synchronizedSet(new HashSet<String>());

	public static OAuthV1 requestToken(OAuthV1 oAuth) throws Exception {
		byte[] bytes = new byte[8];
		sRandom.nextBytes(bytes);
		String token = REQUEST_PREFIX + hex(bytes);
		sIssued.add(token);
		oAuth.setOauthToken(token);
		oAuth.setOauthVerifier(null);
		return oAuth;
	}

	public static OAuthV1 accessToken(OAuthV1 oAuth) throws Exception {
		String token = oAuth.getOauthToken();
		String verifier = oAuth.getOauthVerifier();
		if (token == null || !sIssued.remove(token))
			throw new Exception("oauth_token is not a request token of this service: " + token);
		if (verifier == null || !verifier.matches("[0-9A-Za-z]{6}"))
			throw new Exception("bad oauth_verifier: " + verifier);
		byte[] digest = MessageDigest.getInstance("SHA-1").digest((token + ":" + verifier).getBytes("UTF-8"));
		oAuth.setOauthToken(ACCESS_PREFIX + hex(digest).substring(0, 24));
		return oAuth;
	}

	/** True when token is an access token of this service. */
	public static boolean isAccessToken(String token) {
		return token != null && token.matches(ACCESS_PREFIX + "[0-9a-f]{24}");
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
}
