/*
 * One-method contract: startTrans begins a platform storage transfer, such as an upload or a
 * download, with the given Context.
 */
package com.selravia.mcu.storage;

import android.content.Context;

/**
 * 文件传输（平台存储的上传、下载）
 */
public interface FileTransfer {
	void startTrans(Context context);
}
