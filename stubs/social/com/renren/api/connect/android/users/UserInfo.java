/*
 * Stand-in for the Renren Connect SDK (com.renren.api.connect.android), written from
 * this app's calls (PhotoView); not the published SDK. No network: nothing here opens
 * a connection.
 */
package com.renren.api.connect.android.users;

/** One user of a users.getInfo answer. */
public class UserInfo {
	private final long mUid;
	private final String mName;

	public UserInfo(long uid, String name) {
		mUid = uid;
		mName = name;
	}

	public long getUid() {
		return mUid;
	}

	public String getName() {
		return mName;
	}
}
