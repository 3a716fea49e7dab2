/*
 * Stand-in for the Renren Connect SDK (com.renren.api.connect.android), written from
 * this app's calls (PhotoView); not the published SDK. No network: nothing here opens
 * a connection.
 */
package com.renren.api.connect.android.users;

import java.util.ArrayList;
import java.util.List;

/** users.getInfo answer. */
public class UsersGetInfoResponseBean {
	private final List<UserInfo> mUsersInfo;

	public UsersGetInfoResponseBean(List<UserInfo> usersInfo) {
		mUsersInfo = new ArrayList<UserInfo>(usersInfo);
	}

	public List<UserInfo> getUsersInfo() {
		return mUsersInfo;
	}
}
