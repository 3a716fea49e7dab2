/*
 * Stand-in for the Renren Connect SDK (com.renren.api.connect.android), written from
 * this app's calls (PhotoView); not the published SDK. No network: nothing here opens
 * a connection.
 */
package com.renren.api.connect.android.users;

/** users.getInfo request: the uids and the fields wanted. */
public class UsersGetInfoRequestParam {
	private final String[] mUids;
	private String mFields;

	public UsersGetInfoRequestParam(String[] uids) {
		mUids = uids == null ? new String[0] : uids.clone();
	}

	public void setFields(String fields) {
		mFields = fields;
	}

	public String getFields() {
		return mFields;
	}

	public String[] getUids() {
		return mUids.clone();
	}
}
