/*
 * Android handler tied to an Emap; each message is passed to the base handler and otherwise
 * ignored.
 */
package com.selravia.lib.map;

import android.os.Handler;
import android.os.Message;

public class EmapHandler extends Handler {
	Emap emap;

	public EmapHandler(Emap emap) {
		this.emap = emap;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {

		default:
			break;
		}
	}
}
