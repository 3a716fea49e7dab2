/*
 * Process-wide singleton that receives CRClient error notifications and moves them to the
 * Handler's thread. There it calls whichever NotifyCallback is set at that moment, if any, and
 * then closes the CRClient singleton. The Handler is created with the first getInstance call, so
 * that call must run on a thread with a Looper.
 */
package com.selravia.mcu.util;

import android.os.Handler;

import client.CRClient;

public class NotifyRunnable implements CRClient.ClientCallback {
	Handler			handler			= new Handler();
	NotifyCallback	callback;

	private static volatile NotifyRunnable sNotifyRunnable;
	
	public static synchronized NotifyRunnable getInstance() {
		if (sNotifyRunnable == null) {
			sNotifyRunnable = new NotifyRunnable();
		} 
		return sNotifyRunnable;
	}
	
	private NotifyRunnable() {
	}
	
	public void setCallback(NotifyCallback callback) {
		this.callback = callback;
	}

	@Override
	public boolean onNCError(final int errno) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				// The callback is read when the task runs, so a callback set after the error
				// arrived still receives it.
				NotifyCallback cb = callback;
				if (cb != null) {
					cb.onError(errno);
				}
				CRClient client = CRClient.singleton();
				client.close();
			}
		});
		return false;
	}

	public interface NotifyCallback {
		void onError(int errno);
	}
}
