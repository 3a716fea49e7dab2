/*
 * Uploads one local recording or snapshot to platform storage on a background thread. upload()
 * describes the file in a StoredFileInfo, requests a token, announces the upload and opens a
 * channel. It then reads the file in 1024-byte chunks, queues each chunk as a data frame, adds an
 * empty end frame and drives readWriteStream until the channel's queue is empty. The result code
 * is posted to the main thread as a toast, with 0 meaning success.
 */
package com.selravia.mcu.storage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import c7.DCAssist;

import client.StorageRes;
import client.StoredFileInfo;

import com.selravia.mcu.R;
import com.selravia.mcu.util.DisplayFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import zenlero.FileConfig;

/**
 * 把本地录像/抓拍文件上传到平台存储
 */
public class RomoteFileUploader implements FileTransfer, Runnable {
	/** 每帧携带的文件字节数：加上20字节帧头须装进一个包(1392) */
	private static final int CHUNK = 1024;

	private final FileConfig mConfig;
	private final StorageRes mStorage;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set on the calling thread before the worker starts, so Thread.start makes it visible to
	 * run().
	 */
	private Context mContext;

	public RomoteFileUploader(FileConfig cfg, StorageRes storage) {
		mConfig = cfg;
		mStorage = storage;
	}

	@Override
	public void startTrans(Context context) {
		mContext = context;
		Toast.makeText(context, R.string._preparing_upload, Toast.LENGTH_SHORT).show();
		// Each call starts a new thread, and startTrans returns at once.
		new Thread(this, "RomoteFileUploader").start();
	}

	@Override
	public void run() {
		final int ecode = upload();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (ecode == 0) {
					Toast.makeText(mContext, R.string._upload_complete, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, mContext.getString(R.string._upload_unsuccessed,
							DisplayFilter.translate(mContext, ecode)), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private int upload() {
		File file = new File(mConfig.objPath);
		StoredFileInfo sfi = new StoredFileInfo();
		sfi.name = file.getName();
		// The size is the byte length as a decimal string, and it is "0" if the file does not
		// exist.
		sfi.size = String.valueOf(file.length());
		sfi.type = mConfig.recoder2FileType();
		// recordUtc is in milliseconds and is sent in whole seconds: 90500 becomes "90".
		sfi.beginTime = String.valueOf(mConfig.recordUtc / 1000);
		// An endTime of 0 falls back to the begin time, which gives a zero-length range.
		sfi.endTime = String.valueOf((mConfig.endTime != 0 ? mConfig.endTime : mConfig.recordUtc) / 1000);
		sfi.objPuid = mConfig.puid;
		sfi.objResType = mConfig.resType;
		sfi.objResIdx = mConfig.resIdx;
		sfi.storageRes = mStorage;
		mStorage.setDstFile(sfi);

		// The three steps run in order and stop at the first non-zero code; on failure the channel
		// is closed and that code is returned.
		int nRet = mStorage.requestOneToken();
		if (nRet == 0) nRet = mStorage.requestUpLoadFile(sfi);
		if (nRet == 0) nRet = mStorage.createUploadChannel();
		if (nRet != 0) {
			mStorage.closeDC();
			return nRet;
		}

		long begin = System.currentTimeMillis();
		byte[] buffer = new byte[CHUNK];
		int count = 0;
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				int len;
				while (nRet == 0 && (len = in.read(buffer)) > 0) {
					// Each frame is stamped with the milliseconds since the upload began, and
					// frames are numbered from 0.
					nRet = pump(buffer, len, System.currentTimeMillis() - begin, count++);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A read error gives -1, skips the end frame and still closes the channel below.
			nRet = -1;
		}
		// 空帧为结束标志
		if (nRet == 0) nRet = pump(buffer, 0, System.currentTimeMillis() - begin, count);
		// Keeps reading and writing until the queue is empty or an error occurs, so every queued
		// frame gets its turn before closeDC.
		while (nRet == 0 && !mStorage.isDCEmpty()) {
			nRet = mStorage.readWriteStream();
		}
		mStorage.closeDC();
		return nRet;
	}

	/** 放入发送队列，队列满时先发送 */
	private int pump(byte[] buffer, int len, long tmStamp, int count) {
		int nRet = 0;
		// A negative result means the queue did not take the frame; one readWriteStream round
		// gives it room, and the frame is retried until it is accepted or an error stops the loop.
		while (mStorage.punmpPackage(buffer, 0, len, tmStamp, DCAssist.FRAME_TYPE_DATA, count) < 0) {
			nRet = mStorage.readWriteStream();
			if (nRet != 0) break;
		}
		return nRet;
	}
}
