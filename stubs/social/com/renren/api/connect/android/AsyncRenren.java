/*
 * Stand-in for the Renren Connect SDK (com.renren.api.connect.android), written from
 * this app's calls (PhotoView); not the published SDK. No network: nothing here opens
 * a connection.
 */
package com.renren.api.connect.android;

import com.renren.api.connect.android.common.AbstractRequestListener;
import com.renren.api.connect.android.exception.RenrenError;
import com.renren.api.connect.android.users.UserInfo;
import com.renren.api.connect.android.users.UsersGetInfoRequestParam;
import com.renren.api.connect.android.users.UsersGetInfoResponseBean;

import java.util.ArrayList;
import java.util.List;

/** Runs Renren calls on a thread of their own. */
public class AsyncRenren {
	private final Renren mRenren;

	public AsyncRenren(Renren renren) {
		mRenren = renren;
	}

	/** Answers one UserInfo per requested numeric uid; an unusable uid is a RenrenError. */
	public void getUsersInfo(final UsersGetInfoRequestParam param,
			final AbstractRequestListener<UsersGetInfoResponseBean> listener) {
		new Thread("AsyncRenren") {
			@Override
			public void run() {
				try {
					if (mRenren == null)
						throw new RenrenError("no Renren session");
					List<UserInfo> infos = new ArrayList<UserInfo>();
					String fields = param.getFields() == null ? "" : param.getFields();
					for (String uid : param.getUids()) {
						long id;
						try {
							id = Long.parseLong(uid);
						} catch (NumberFormatException e) {
							throw new RenrenError("invalid uid: " + uid);
						}
						infos.add(new UserInfo(id, fields.contains("name") ? "renren_" + id : null));
					}
					listener.onComplete(new UsersGetInfoResponseBean(infos));
				} catch (RenrenError e) {
					listener.onRenrenError(e);
				} catch (RuntimeException e) {
					listener.onFault(e);
				}
			}
		}.start();
	}
}
