/*
 * Downloads one stored file into the snapshot directory by writing a .tmp file and renaming it on
 * success. startTrans opens the temp file and starts a NewDownLoadStreamFetcher. Its callbacks
 * write each received package's payload and call finish on the end flag, on a status error or on a
 * channel error. finish acts only once: it closes the file, keeps or deletes the result, and then
 * on the main thread closes the fetcher and shows the outcome, opening the picture after a
 * success.
 */
package com.selravia.mcu.storage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import c7.CRChannel;

import client.ClientRes;
import client.NewDownLoadStreamFetcher;
import client.NewStreamFetcher;
import client.StoredFileInfo;

import com.selravia.mcu.R;
import com.selravia.mcu.util.Common;
import com.selravia.mcu.util.DisplayFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 下载平台/设备上的抓拍图片到/sdcard/MobileMonitor/Snapshot，完成后打开
 */
public class RemoteFileDownloader implements FileTransfer {
	private static final String SNAPSHOT_DIR = "/sdcard/MobileMonitor/Snapshot";
	private static final int STORAGE_HEAD_LENGTH = 12;

	private final Context mContext;
	private final StoredFileInfo mFile;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private NewDownLoadStreamFetcher mFetcher;
	private FileOutputStream mOut;
	private File mTemp;
	/**
	 * volatile so the fetcher's threads see that finish has run and stop writing.
	 */
	private volatile boolean mDone;

	public RemoteFileDownloader(Context context, StoredFileInfo file) {
		mContext = context;
		mFile = file;
	}

	@Override
	public void startTrans(Context context) {
		Common.createDirectorys(SNAPSHOT_DIR);
		// Data goes to name.tmp, so a partial download never carries the final file name.
		mTemp = new File(SNAPSHOT_DIR, mFile.name + ".tmp");
		try {
			mOut = new FileOutputStream(mTemp);
		} catch (IOException e) {
			e.printStackTrace();
			// If the temp file cannot be opened, nothing is started and no fetcher is created.
			Toast.makeText(context, R.string._check_sd_card, Toast.LENGTH_SHORT).show();
			return;
		}
		Toast.makeText(context, R.string._preparing_download, Toast.LENGTH_SHORT).show();

		final NewDownLoadStreamFetcher fetcher = new NewDownLoadStreamFetcher(mFile);
		fetcher.setStatusCallback(new NewStreamFetcher.StatusCallback() {
			@Override
			public int onStatusFetched(ClientRes res, byte status, int ecode) {
				// Any non-zero status code ends the download as a failure with that code.
				if (ecode != 0) finish(ecode);
				return 0;
			}
		});
		fetcher.setStreamCallback(fetcher.new StreamFetcherCallback() {
			@Override
			public int onPakageFetched(CRChannel theChannel, ByteBuffer buf) {
				// A buffer with zero capacity is the end flag.
				if (buf.capacity() == 0) {
					// 结束标志
					finish(0);
				} else if (!mDone) {
					try {
						// The payload follows a 12-byte storage header at the buffer's position:
						// position 0 and limit 112 write 100 bytes starting at offset 12. array()
						// requires a heap-backed buffer.
						int pos = buf.position() + STORAGE_HEAD_LENGTH;
						mOut.write(buf.array(), pos, buf.limit() - pos);
					} catch (IOException e) {
						e.printStackTrace();
						// A write failure ends the download with -1, and the temp file is deleted.
						finish(-1);
					}
				}
				return 0;
			}

			@Override
			public void onErrorFetched(CRChannel dataChannel, int errorCode) {
				finish(errorCode);
			}
		});
		mFetcher = fetcher;
		fetcher.start();
	}

	/**
	 * The lock and mDone make the status and stream callbacks finish the download only once,
	 * however many of them fire.
	 */
	private synchronized void finish(final int ecode) {
		if (mDone) return;
		mDone = true;
		try {
			mOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The rename is tried only when ecode is 0; a failed rename also counts as a failure and
		// deletes the temp file.
		final boolean ok = ecode == 0 && mTemp.renameTo(new File(SNAPSHOT_DIR, mFile.name));
		if (!ok) mTemp.delete();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Closing happens in the posted task on the main thread, after finish has returned
				// to the fetcher's callback.
				mFetcher.close();
				if (ok) {
					Toast.makeText(mContext, R.string._download_complete, Toast.LENGTH_SHORT).show();
					Common.openDownloadPicture(mContext, mFile);
				} else {
					Toast.makeText(mContext, mContext.getString(R.string._download_unsuccessed,
							DisplayFilter.translate(mContext, ecode)), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
