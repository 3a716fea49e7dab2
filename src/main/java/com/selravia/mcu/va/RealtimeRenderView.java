/*
 * Plays a live or replayed video stream on a surface view. rend picks a live or replay stream
 * fetcher for the source, builds a RealtimeDecoder and routes each received buffer through
 * pumpDCFrame. From there a frame goes either into a bounded queue drained by the decoder's own
 * thread (hardware decoding) or straight to the base decoder's onFrameFetched. Frames reported
 * through the decode callback are offered to mRecycledFrame so acquireFrame can reuse their arrays
 * as receive buffers when memory is tight. Snapshots, recording, audio, PTZ commands and fling
 * navigation share this state; rend asserts no decoder is active, so rend and stopRend must
 * alternate.
 */
package com.selravia.mcu.va;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Debug;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.OAudioRunnable;
import android.util.VideoDecodeShell;
import android.util.VideoDecodeShell.VideoDecodeCallback2;
import android.util.VideoDecodeShell.VideoDecodeCallback3;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import c7.DC7;
import c7.DCAssist;
import c7.DC7.DC7Frame;
import c7.Frame;

import client.CRClient;
import client.ClientRes;
import client.InputVideo;
import client.NewReplayStreamFetcher;
import client.NewStreamFetcher;
import client.StoredFileInfo;

import com.selravia.mcu.util.Common;
import com.selravia.mcu.util.MyPtzController;
import com.selravia.mcu.util.ParamFilter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import libs.VideoDecoder;

import selvivia.RenderSurfaceView;

import zenlero.FileConfig;
import zenlero.StreamWriter;

public class RealtimeRenderView extends MCURenderSurfaceView implements
		View.OnTouchListener {
	
	public final static String tag="RealtimeRenderView";
    /**
     * Volatile because fetcher and decoder threads read it; assigned only after start succeeds,
     * and null means not rendering.
     */
    protected volatile RealtimeDecoder mDecoder;
    protected RenderCallback mCallback;

    private InputVideo mIV;
    private StoredFileInfo mStoredFile;
    /**
     * Set when the fetcher releases a null frame; with an empty frame list it triggers
     * onEndFetched.
     */
    protected boolean mEOFFetched;
    private boolean mIsAudioEnable;
    private OAudioRunnable mAudioWriter;
    /**
     * Pending hardware-mode snapshot target, consumed and cleared by pumpDCFrame at the next key
     * frame.
     */
    private File mHWSnapshotFile;

    private RenderCallback2 mCallback2;

	/**
	 * Style codes below run consecutively from 0, so each matches exactly one case in ptzCtrl.
	 */
	public final static int PTZ_TURN = 0;
	public final static int PTZ_ZOOM = PTZ_TURN;
	public final static int PTZ_TURN_UP = 0;
	public final static int PTZ_TURN_DOWN = PTZ_TURN_UP + 1;
	public final static int PTZ_TURN_LEFT = PTZ_TURN_DOWN + 1;
	public final static int PTZ_TURN_RIGHT = PTZ_TURN_LEFT + 1;
	public final static int PTZ_ZOOM_IN = PTZ_TURN_RIGHT + 1;
	public final static int PTZ_ZOOM_OUT = PTZ_ZOOM_IN + 1;
	public final static int PTZ_STOP_TURN = PTZ_ZOOM_OUT + 1; // 同时停止(PTZ_TURN_UP
																// PTZ_TURN_DOWN
																// PTZ_TURN_LEFT
																// PTZ_TURN_RIGHT)
	public final static int PTZ_STOP_ZOOM = PTZ_STOP_TURN + 1; // 停止(PTZ_ZOOM_IN
																// PTZ_ZOOM_OUT)
	public final static int PTZ_PULL_IN = PTZ_STOP_ZOOM + 1;
	public final static int PTZ_PULL_OUT = PTZ_PULL_IN + 1;
	public final static int PTZ_APERTURE_OPEN = PTZ_PULL_OUT + 1;
	public final static int PTZ_APERTURE_CLOSE = PTZ_APERTURE_OPEN + 1;
	public final static int PTZ_STOP_PULL = PTZ_APERTURE_CLOSE + 1;
	public final static int PTZ_STOP_APPERTURE = PTZ_STOP_PULL + 1;

    /**
     * Pool of decoded frames whose data arrays acquireFrame reuses; created per rend with room for
     * 10000 and cleared by stopRend.
     */
    private BlockingQueue<Frame> mRecycledFrame;
    private RecordCallback mRecordCallback;
    
    /**
     * With hardware decoding the snapshot is deferred: the file is stored and null returned now,
     * and the path arrives later through SnapshotCallback. In software mode super writes the image
     * and an XML sidecar follows.
     */
    @Override
	protected File doSnapshot(File file) {
		boolean bHWDecode = hwDecodeEnable();
		File theFile = null;
		if(bHWDecode){
			this.mHWSnapshotFile=file;
		}else{
			theFile=super.doSnapshot(file);
			if(theFile!=null){
				mackConfigFile(theFile);
			}
		}
		return theFile;
	}
    
	/**
	 * Writes a FileConfig XML under cfgPath named after the image, e.g. "cam1.jpg" gives cfgPath +
	 * "cam1.xml"; recordUtc and endTime are equal because a snapshot is instantaneous.
	 */
	private void mackConfigFile(File theFile) {

		FileConfig fc = new FileConfig();
		fc.objPath = theFile.getPath();
		String objName = theFile.getName();
		// Only the last extension is removed, so "a.b.jpg" becomes "a.b".
		int dot = objName.lastIndexOf('.');
		if (dot != -1) {
			objName = objName.substring(0, dot);
		}
		fc.path = cfgPath + objName + ".xml";
		fc.recordReasons.add("MCU抓拍");
		// Prefers the live source's ids and falls back to the stored file, so one of them must be
		// set, as it is between rend and stopRend.
		fc.puid = mIV != null ? mIV.puid() : mStoredFile.objPuid;
		fc.recoder = FileConfig.IRecoder.MCU_SNAPSHOT;
		fc.recordUtc = System.currentTimeMillis();
		fc.endTime=fc.recordUtc;
		fc.resIdx = mIV != null ? mIV.resIdx() : mStoredFile.objResIdx;
		fc.resType = "IV";
		// 生成配置文件
		fc.create();
	}

	/**
	 * Returns each decoded frame to the recycle pool; offer never blocks and drops the frame if
	 * the pool is full.
	 */
	class RealtimeDecodeFrameCallback implements VideoDecodeCallback3 {

		@Override
		public void onDecodeFrame(int result, Frame frame) {
			mRecycledFrame.offer(frame);
		}

	}

	/**
	 * Adds replay progress in whole units of 1000 timestamp ticks since the first frame: first
	 * 5000 and frame 12500 give (12500-5000)/1000 = 7.
	 */
	class ReplayDecodeFrameCallback extends RealtimeDecodeFrameCallback {

		@Override
		public void onDecodeFrame(int result, Frame frame) {
			super.onDecodeFrame(result, frame);
			StoredFileInfo info = mStoredFile;
			if (info != null) {
				long firstTimeStamp = info.firstFrameTimeStamp;
				// The first frame only sets the baseline; a stored value of 0 counts as unset, so
				// a stream starting at 0 takes its baseline from the next frame.
				if (firstTimeStamp == 0) {
					info.firstFrameTimeStamp = frame.timeStamp;
				} else {
					ReplayCallback c = (ReplayCallback) mCallback;
					// checkTimestamp suppresses progress unless timestamps strictly increase;
					// total is passed as -1.
					if (c != null && checkTimestamp(frame.timeStamp)) {
						int cur = (int) ((frame.timeStamp - firstTimeStamp) / 1000);
						c.onProcessFetched(cur, -1);
					}
				}
			}
		}

	}

	/**
	 * Notified with the writer's error code whenever recording a frame fails.
	 */
	public interface RecordCallback {
		public void onPumpFrameError(int errCode);
	}

	/**
	 * -1 until the first video frame; pumpDCFrame uses -1 to size the surface once, and stopRend
	 * restores it.
	 */
	protected long mLastTimestamp = -1;
	/**
	 * 0 means no decoded timestamp yet, as checkTimestamp expects.
	 */
	private long mLastDecodedTimestamp;

	/**
	 * The default status handling enlarges the fetcher's receive buffer to 512 KiB once the data
	 * channel connects; an override that skips super loses this.
	 */
	public abstract class RenderCallback implements NewStreamFetcher.StatusCallback {

		@Override
		public int onStatusFetched(ClientRes clientRes, byte status, int errorCode) {
			if (status == STT_DC_CONNECTED) {
				RealtimeDecoder decoder = mDecoder;
				if (decoder != null) {
					NewStreamFetcher fether = decoder.mFether;
					if (fether != null) {
						fether.setReceiveBufferSize(512 * 1024);
					}
				}
			}
			return 0;
		}

	}

	/**
	 * Navigation hooks reached through rendPrev and rendNext, which flings trigger.
	 */
	public interface RenderCallback2 {

		void rendPrev(RealtimeRenderView v);

		void rendNext(RealtimeRenderView v);
	}

	/**
	 * Required when rendering a StoredFileInfo, because the replay callbacks cast mCallback to
	 * this type.
	 */
	public abstract class ReplayCallback extends RenderCallback {

		public abstract void onProcessFetched(int cur, int total);

		public abstract void onEndFetched();
	}

	public RealtimeRenderView(Context context) {
		this(context, null);
	}
	
	ActivityManager mAM;
	/**
	 * The ActivityManager supplies the memory class and process PSS that acquireFrame checks;
	 * touches go to onTouch.
	 */
	public RealtimeRenderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mAM = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		setLongClickable(true);
		setOnTouchListener(this);
	}
	
	private boolean mPTZControlEnable = true;
	
	public void setPtzControlEnable(boolean enable){
		this.mPTZControlEnable = enable;
	}
	
	public boolean isPtzControlEnable() {
		return this.mPTZControlEnable;
	}

	/**
	 * Callbacks are cleared first so in-flight threads stop notifying. The writer is detached
	 * while mDecoder is still set, because setStreamWriter asserts it is non-null. mDecoder is
	 * nulled before close so fetcher callbacks stop pumping into a closing decoder.
	 */
	@Override
	public void stopRend() {

		mCallback = null;
		mCallback2 = null;
		mIV = null;
		mStoredFile = null;
		mSnapshotCallback = null;

		RealtimeDecoder decoder = mDecoder;
		if (decoder != null) {
			setStreamWriter(null);

			mDecoder = null;
			decoder.close();
		}
		BlockingQueue<Frame> recyclFrames = mRecycledFrame;
		if (recyclFrames != null) {
			mRecycledFrame = null;
			recyclFrames.clear();
		}

		OAudioRunnable audioRunnable = mAudioWriter;
		if (audioRunnable != null) {
			mAudioWriter = null;
			audioRunnable.stop();
		}

		// Resetting these lets the next rend detect its first frame and start without an
		// end-of-stream flag.
		mIsAudioEnable = false;
		mLastTimestamp = -1;
		mLastDecodedTimestamp = 0;
		mEOFFetched = false;

		super.stopRend();
		System.gc();
	}

	/**
	 * The callback must be set before rend(Object), which hands mCallback to the fetcher as its
	 * status callback.
	 */
	public int rend(InputVideo iv, RenderCallback callback) {
		this.mCallback = callback;
		return rend(iv);
	}

	public int rend(StoredFileInfo file, RenderCallback callback) {
		this.mCallback = callback;
		this.mEOFFetched = false;
		return rend(file);
	}

	/**
	 * Throws if no server parameters exist for the client id, aborting rend before any stream
	 * starts; mMaxDelay becomes the fixed value passed to pumpVideoFrame.
	 */
	private void setDecoderFixedValue(RealtimeDecoder decoder) {
		CRClient client = CRClient.singleton();
		ParamFilter serverFilter = ParamFilter.getServer(this.getContext(),
				client.id());
		if (serverFilter == null) {
			throw new RuntimeException(String.format(
					"id:%s's param not found!", client.id()));
		}
		decoder.setFixedValue(serverFilter.mMaxDelay);
	}

	/**
	 * Requires no active decoder and returns the start() error code; mDecoder is published only
	 * when that code is 0.
	 */
	public int rend(Object obj) {
		Assert.assertNull(mDecoder);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
		// Hardware decoding is the default unless the soft-decoder preference is set.
		boolean hwDecode = !prefs.getBoolean("key_use_soft_decoder", false);
		setHWDecodeEnable(hwDecode);
		boolean isffmpegSupported = Common.isFFMPEGSupported(getContext());
		int errCode = 0;
		mMyPTZController.setPtz(null);
		
		if (obj instanceof InputVideo) {
			InputVideo iv = (InputVideo) obj;
			iv.setProfile(isffmpegSupported ? InputVideo.TranscodeProfile.high
					: InputVideo.TranscodeProfile.baseline);
			mIV = iv;
			mMyPTZController.setPtz(iv.getPtz());
			pictrueName = iv.name();
			
		}

		RealtimeDecoder decoder = new RealtimeDecoder(
				isffmpegSupported ? VideoDecodeShell.VERSION_FFMPEG : VideoDecodeShell.VERSION_COMMON, VideoDecodeShell.TYPE_H264);
		setDecoderFixedValue(decoder);
		mRecycledFrame = new ArrayBlockingQueue<Frame>(10000);
		NewStreamFetcher sf = null;
		// A ClientRes gets a live fetcher and a StoredFileInfo gets a replay fetcher with the
		// extra flow-control callback.
		if (obj instanceof ClientRes) {
			sf = new NewStreamFetcher((ClientRes) obj) {

				@Override
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
					super.run();
				}

			};
			
			decoder.setCallback3(new RealtimeDecodeFrameCallback());
		} else if (obj instanceof StoredFileInfo) {
			mStoredFile = (StoredFileInfo) obj;
			sf = new NewReplayStreamFetcher((StoredFileInfo) obj) {

				@Override
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
					super.run();
				}

			};
			decoder.setCallback2(new VideoDecodeCallback2() {

				@Override
				public int onFrameListSizeFetched(
						VideoDecodeShell decoder, int recordSize) {
					// In hardware mode the replay fetcher is never paused; this only detects the
					// end, when the list is empty after EOF.
					if (hwDecodeEnable()) {
						if (recordSize == 0) {
							if (recordSize == 0 && mEOFFetched) {
								ReplayCallback c = (ReplayCallback) mCallback;
								if(c!=null){
									c.onEndFetched();
								}
							}
						}
					} else {
						RealtimeDecoder rd = (RealtimeDecoder) decoder;
						NewReplayStreamFetcher srsf = (NewReplayStreamFetcher) rd.mFether;
						if (srsf != null) {

							// Buffer limit by width: over 1000 gives 10, over 512 gives 20, else
							// 50. At 1280 wide the fetcher pauses above 10 queued frames and
							// resumes below 10/3 = 3; the gap keeps it from toggling on every
							// frame.
							int maxSize = mVideoWidth > 1000 ? 10 : mVideoWidth > 512 ? 20 : 50;
							if (recordSize > maxSize) {
								srsf.pauseOrResume(true);
							} else if (recordSize < maxSize / 3) {
								srsf.pauseOrResume(false);
								if (recordSize == 0) {
									if (recordSize == 0 && mEOFFetched) {
										ReplayCallback c = (ReplayCallback) mCallback;
										if(c!=null){
											c.onEndFetched();
										}
									}
								}
							}
						}
					}

					return 1;
				}

			});
			decoder.setCallback3(new ReplayDecodeFrameCallback());
		}

		// Runs on the fetcher thread: acquireFrame supplies receive buffers and releaseFrame hands
		// filled ones to the decoder.
		sf.setStreamCallback(sf.new NewStreamFetcherCallback() {

			// memoryClass is in MB and dalvikPss in KB, so 820 KB per MB is about 80% of the heap
			// class; a class of 64 gives 52480.
			final int mAvailable = mAM.getMemoryClass() * 82 * 10;
			
			@Override
			public void releaseFrame(DC7 dc, DC7Frame frame) {
				super.releaseFrame(dc, frame);

				// A null frame marks the end of the stream.
				if (frame == null) {
					mEOFFetched = true;
				} else {
					RealtimeDecoder decoder = mDecoder;
					if (decoder != null) {
						try {
							// May block while the hardware queue is full; on interrupt the flag is
							// restored for the fetcher loop.
							decoder.pumpDCFrame(frame);
						} catch (InterruptedException e) {
							e.printStackTrace();
							Thread.currentThread().interrupt();
						}
					}
				}

			}

			// Tries a recycled frame first. Failing that, under memory pressure it waits for one,
			// but only while the decoder still holds queued frames that will be recycled;
			// otherwise it allocates, since waiting on an empty pipeline would never end.
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
            public DC7Frame acquireFrame(DC7 dc,
                    DC7Frame convertFrame, int cap) throws InterruptedException {

				Frame frame = mRecycledFrame.poll();

				if (frame == null) {
					RealtimeDecoder decoder = mDecoder;
					if (decoder == null) {
						return null;
					}
					Queue<Frame> frames = decoder.mFrames;
					boolean isFrameEmpty = frames != null ? frames.isEmpty() : decoder.isEmpty();
					Debug.MemoryInfo[] mis = mAM.getProcessMemoryInfo(new int[]{ Process.myPid() });
					Debug.MemoryInfo mi = mis[0];
					if(frames != null){
						Log.e(RealtimeRenderView.tag, String.format("mRecycledFrame, pss:%d, size :%d", mi.dalvikPss, mRecycledFrame.size() + frames.size()));
					}
					if(mi.dalvikPss > mAvailable && !isFrameEmpty){
						if(mRecycledFrame.isEmpty()){
							Log.e("View", "receive thread will block here due to insufficient memory!");
						}
						// Blocks until the decode callback offers a frame back.
						frame = mRecycledFrame.take();
					}else {
						// Growing an existing frame copies and drops its old buffer, hence the
						// explicit collection.
						boolean needGC = convertFrame != null;
						convertFrame = createFrame(dc, convertFrame, cap);
						if(needGC){
							Runtime.getRuntime().gc();
						}
						return convertFrame;
					}
				}

				// A recycled array smaller than cap cannot be used; a fresh buffer is allocated
				// and the recycled frame is dropped.
				if (frame.data == null || frame.data.length < cap) {
					// 回收的帧容量不足, 重新分配
					boolean needGC = convertFrame != null;
					convertFrame = createFrame(dc, convertFrame, cap);
					if(needGC){
						Runtime.getRuntime().gc();
					}
				} else {
					// Wraps the recycled array; an existing frame's remaining bytes are copied to
					// its start, and writing continues after them.
					if (convertFrame == null) {
						convertFrame = dc.new DC7Frame(0);
						convertFrame.mBuffer = ByteBuffer.wrap(frame.data);

					} else {
						ByteBuffer old = convertFrame.mBuffer;
						ByteBuffer target = ByteBuffer
								.wrap(frame.data);
						target.put(old);
						convertFrame.mBuffer = target;
					}
				}
				return convertFrame;
			}

			// Allocates a frame of cap bytes, or grows an existing one by copying its remaining
			// bytes into a new buffer; put throws BufferOverflowException if they exceed cap.
			private DC7.DC7Frame createFrame(DC7 dc,
					DC7.DC7Frame convertFrame, int cap) {
				DC7.DC7Frame final_frame = null;
				if (convertFrame == null) {
					final_frame = dc.new DC7Frame(cap);
				} else {
					ByteBuffer old = convertFrame.mBuffer;
					ByteBuffer target = ByteBuffer.allocate(cap);
					target.put(old);
					final_frame = convertFrame;
					convertFrame.mBuffer = target;
				}
				return final_frame;
			}

		});

		sf.setStatusCallback(mCallback);
		// The fetcher must be attached before start, which starts it.
		decoder.setStreamFetcher(sf);
		errCode = decoder.start();
		if (errCode == 0) {
			// Until mDecoder is assigned, releaseFrame drops incoming frames.
			decoder.setCallback(this);
			mDecoder = decoder;
			
		}
		return errCode;
	}

	@Override
	public boolean isRending() {
		return mDecoder != null;
	}

	/**
	 * Reads the 32-bit timestamp 4 bytes past the channel header in the buffer's current byte
	 * order (pumpDCFrame sets little-endian) and wraps all remaining bytes, header included.
	 */
	public Frame dc7Frame2Frame(DC7Frame dcFrame) {
		ByteBuffer buffer = dcFrame.mBuffer;
		int pos = buffer.position();
		long timeStamp = buffer.getInt(pos + DCAssist.CHANNEL_HEAD_LENGTH + 4);
		// 时间戳为无符号32位
		timeStamp = timeStamp < 0 ? timeStamp + (1L << 32) : timeStamp;
		return VideoDecodeShell.data2CommonFrame(VideoDecodeShell.FRAME_TYPE_IV, timeStamp,
				buffer.array(), pos, buffer.remaining());
	}

	/**
	 * Same layout for the ffmpeg decoder, but the timestamp is passed exactly as read.
	 */
	public Frame dc7Frame2FFMPEGFrame(DC7Frame dcFrame) {
		ByteBuffer buffer = dcFrame.mBuffer;
		int pos = buffer.position();
		long timeStamp = buffer.getInt(pos + DCAssist.CHANNEL_HEAD_LENGTH + 4);
		return VideoDecodeShell.data2FfmpegFrame(VideoDecodeShell.FRAME_TYPE_IV, timeStamp,
				buffer.array(), pos, buffer.remaining());
	}

	/**
	 * If hardware decoding is enabled at construction, frames go to mFrames and its own run loop
	 * drains them; otherwise pumpDCFrame feeds the base decoder through onFrameFetched.
	 */
	class RealtimeDecoder extends VideoDecodeShell {
		/**
		 * Bound on queued hardware frames; put in pumpDCFrame blocks the receive thread when all
		 * are used.
		 */
		private final static int CAPACITY = 80; // 4 * 20;

		private NewStreamFetcher mFether;
		private StreamWriter mWtreamWriter;
		private BlockingQueue<Frame> mFrames = null;
		/** 0 - 未读取 1 - 读取非关键帧 2 - 读取关键帧 */
		private volatile byte mFrameFetchedFlag = 0;
		/**
		 * Width and height written by decodeFrame for snapshots.
		 */
		private int mRealSize[] = new int[2];

		public RealtimeDecoder(int version, int type) {
			super(version, type);
			if (hwDecodeEnable()) {
				mFrames = new LinkedBlockingQueue<Frame>(CAPACITY);
			}
		}
		
		/**
		 * The fetcher starts only after the decoder starts successfully, so no frames arrive
		 * before it is ready.
		 */
		@Override
		public int start() {
			int errCode = super.start();
			if (errCode == 0) {
				if (mFether != null) {
					mFether.start();
				}
				Thread.yield();
			}

			return errCode;
		}

		/**
		 * Loops while currentThread is non-null; the 100 ms poll timeout lets it notice shutdown
		 * and keep reporting an empty list.
		 */
		@Override
		public void run() {
			BlockingQueue<Frame> frames = mFrames;
			if (frames != null) {

				Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);

				int count = 0;
				while (currentThread != null) {
					try {
						if(frames.isEmpty()){
							Log.e("View", "render thread will block here due to no available frame!");
						}
						Frame frame = frames.poll(100, TimeUnit.MILLISECONDS);
						VideoDecodeCallback2 cb2 = mCallback2;
						if (frame == null) {
							// none came: report the empty list again, so an end fetched after the last frame is seen
							if (cb2 != null) {
								cb2.onFrameListSizeFetched(this, 0);
							}
							continue;
						}
						// How far this frame trails the latest received one: latest 9000 and this
						// frame 8600 give 400, passed with mFixedValue.
						long diff = mLastTimestamp;
						diff -= frame.timeStamp;
						pumpVideoFrame(frame, diff, mFixedValue);
						VideoDecodeCallback3 cb3 = mCallback3;
						if (cb3 != null) {
							cb3.onDecodeFrame(0, frame);
						}
						count = frames.size();
						if (cb2 != null) {
							cb2.onFrameListSizeFetched(this, count);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
					}
				}
				return;
			}
			Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
			super.run();
		}

		@Override
		public int onFrameFetched(Object decoder,
				int dcType, long timeStamp,
				byte data[], final int offset, final int len) {
			return super.onFrameFetched(decoder, dcType, timeStamp, data, offset,
					len);
		}

		/**
		 * Strips the channel header before recording; a nonzero result is logged and passed to
		 * RecordCallback.
		 */
		private void maySave2AVI(int type, byte[] data, final int offset, final int len) {
			StreamWriter writer = mWtreamWriter;
			if (writer != null) {
				int errCode = writer.pumpFrame((byte) type, data, offset + DCAssist.CHANNEL_HEAD_LENGTH,
						len - DCAssist.CHANNEL_HEAD_LENGTH);
				if (errCode != 0) {
					Log.i("VideoDecodeShell", "return pumpframe=" + errCode);
					RecordCallback recordCallback = mRecordCallback;
					if (recordCallback != null) {
						recordCallback.onPumpFrameError(errCode);
					}
				}
			}
		}

		public void setStreamFetcher(NewStreamFetcher fether) {
			mFether = fether;
		}

		/**
		 * The fetcher closes first so no more frames are pumped; the queue and key-frame flag are
		 * reset so the next session waits for a key frame.
		 */
		@Override
		public void close() {
			NewStreamFetcher fether = mFether;
			if (fether != null) {
				mFether = null;
				fether.close();
			}
			super.close();
			
			BlockingQueue<Frame> frames = mFrames;
			if (frames != null) {
				mFrames = null;
				frames.clear();
			}
			mFrameFetchedFlag = 0;
		}

		/**
		 * Runs on the fetcher thread. Layout: frame type at pos+4, timestamp 4 bytes past the
		 * channel header, width and height as shorts after the storage header, key-frame flag at
		 * pos+16. setFixedSize is posted because views must change on the UI thread.
		 */
		public void pumpDCFrame(DC7Frame frame) throws InterruptedException {
			ByteBuffer buffer = frame.mBuffer;
			int pos = buffer.position();
			byte type = buffer.get(pos + 4);
			if (type == DCAssist.FRAME_TYPE_VIDEO) {
				// Multi-byte fields are little-endian; single-byte reads are unaffected.
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				long timeStamp = buffer.getInt(pos + DCAssist.CHANNEL_HEAD_LENGTH + 4);
				if (mLastTimestamp == -1) {
					final short width = buffer.getShort(pos + DCAssist.CHANNEL_HEAD_LENGTH + DCAssist.STORAGE_HEAD_LENGTH);
					final short height = buffer
							.getShort(pos + DCAssist.CHANNEL_HEAD_LENGTH + DCAssist.STORAGE_HEAD_LENGTH + 2);

					post(new Runnable() {
						@Override
						public void run() {
							setFixedSize(width, height);
						}
					});
				}
                timeStamp = timeStamp < 0 ? timeStamp + (1L << 32) : timeStamp;
                mLastTimestamp = timeStamp;
				byte keyFrame = buffer.get(pos + 16);
				if (mFrameFetchedFlag != 2) {
					if (keyFrame == 1) {
						mFrameFetchedFlag = 2;
						if (hwDecodeEnable()) {
							// The hardware codec is configured from the first key frame.
							Frame firstFrame = dc7Frame2Frame(frame);
							initMediaCodec(firstFrame);
						}
					} else {
						if (mFrameFetchedFlag == 0) {
							mFrameFetchedFlag = 1;
						}
						dc7Frame2Frame(frame);
						return;
					}
				}else if(keyFrame == 1){
					String targetPath = null;
					File targetFile = mHWSnapshotFile;
					if (targetFile != null) {
						mHWSnapshotFile = null;
						Frame frame2;
						if(decoder instanceof VideoDecoder){
							frame2 = dc7Frame2FFMPEGFrame(frame);
						}else{
							frame2 = dc7Frame2Frame(frame);
						}
						int imgLen = frame2.width * frame2.height * 2;
						byte[] imgRGB = new byte[imgLen];
						int errCode = decoder.decodeFrame(frame2, imgRGB, mRealSize);
						if(errCode == 0){
							Bitmap bmp = Bitmap.createBitmap(
									mRealSize[0],
									mRealSize[1], Bitmap.Config.RGB_565);
							if (bmp != null) {
								ByteBuffer bfPixels = ByteBuffer.wrap(imgRGB);
								bmp.copyPixelsFromBuffer(bfPixels);

								boolean bSuccess = false;
								try {
									FileOutputStream out = new FileOutputStream(
											targetFile);
									bSuccess = bmp.compress(Bitmap.CompressFormat.JPEG,
											100, out);
									try {
										bmp.recycle();
										out.close();
									} catch (IOException e) {
										bSuccess = false;
										e.printStackTrace();
									}
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
								Runtime.getRuntime().gc();
								if (bSuccess) {
									targetPath = targetFile.getPath();
								}
							}
							if (targetPath != null) {
								mackConfigFile(targetFile);
							}
						}
							// The callback fires even when decoding or saving fails, then with a
							// null path.
							RenderSurfaceView.SnapshotCallback ssCallback = mSnapshotCallback;
							if (ssCallback != null) {
								mSnapshotCallback = null;
								ssCallback.onSnapshot(targetPath);
							}
					}
					
				}

				// Recording receives every video frame from the first key frame on.
				maySave2AVI(StreamWriter.FRAME_TYPE_IV, buffer.array(),
						buffer.position(), buffer.remaining());
				// In hardware mode the frame is copied and queued, blocking at capacity; otherwise
				// it goes straight to the base decoder with the unsigned timestamp.
				BlockingQueue<Frame> frames = mFrames;
				if (frames != null) {
					if(frames.remainingCapacity() == 0){
						Log.e("View", "receive thread will block here due to full cache");
					}
					Frame frame2 = dc7Frame2Frame(frame);
					frames.put(frame2);
				} else {
					onFrameFetched(this, FRAME_TYPE_IV, mLastTimestamp,
							buffer.array(), buffer.position(), buffer.remaining());
				}

			} else if (type == DCAssist.FRAME_TYPE_AUDIO) {
				byte[] data = buffer.array();
				final int pos2 = buffer.position() + DCAssist.CHANNEL_HEAD_LENGTH;
				final int len2 = buffer.remaining() - DCAssist.CHANNEL_HEAD_LENGTH;
				OAudioRunnable audioWriter = mAudioWriter;
				if (mIsAudioEnable && audioWriter != null) {

					audioWriter.pumpAudioFrame(data, pos2,
							len2);
				}

				maySave2AVI(StreamWriter.FRAME_TYPE_IA, data, pos2, len2);
			}

		}

		public void setStreamWriter(StreamWriter writer) {
			mWtreamWriter = writer;
		}
	}

	/**
	 * setStreamWriter clears this, so set it afterwards.
	 */
	public void setRecordCallback(RecordCallback recordCallback) {
		mRecordCallback = recordCallback;
	}
	
	public void rendPrev() {
		RenderCallback2 c2 = mCallback2;
		if(c2 != null){
			c2.rendPrev(this);
		}
	}

	public void setCallback2(RenderCallback2 callback2) {
		this.mCallback2 = callback2;
	}

	public void rendNext() {
		RenderCallback2 c2 = mCallback2;
		if(c2 != null){
			c2.rendNext(this);
		}
	}

	public void ptzContrl(int control, int style, long duration) {

		if (control == PTZ_TURN) {
			switch (style) {
			case PTZ_TURN_DOWN:
			case PTZ_TURN_LEFT:
			case PTZ_TURN_RIGHT:
			case PTZ_TURN_UP:
				break;
			}
		} else if (control == PTZ_ZOOM) {
			switch (style) {
			case PTZ_ZOOM_IN:
			case PTZ_ZOOM_OUT:
				break;
			}
		}

	}

	/**
	 * Maps a style code to a controller command name; unknown codes send nothing.
	 */
	public void ptzCtrl(int style) {
		String opt = null;
		switch (style) {
		case PTZ_TURN_UP:
			opt = "CTL_PTZ_StartTurnUp";
			break;
		case PTZ_TURN_DOWN:
			opt = "CTL_PTZ_StartTurnDown";
			break;
		case PTZ_TURN_LEFT:
			opt = "CTL_PTZ_StartTurnLeft";
			break;
		case PTZ_TURN_RIGHT:
			opt = "CTL_PTZ_StartTurnRight";
			break;
		case PTZ_ZOOM_IN:
			opt = "CTL_PTZ_ZoomInPicture";
			break;
		case PTZ_ZOOM_OUT:
			opt = "CTL_PTZ_ZoomOutPicture";
			break;
		case PTZ_STOP_TURN:
			opt = "CTL_PTZ_StopTurn";
			break;
		case PTZ_STOP_ZOOM:
			opt = "CTL_PTZ_StopPictureZoom";
			break;
		case PTZ_PULL_IN:
			opt = "CTL_PTZ_MakeFocusNear";
			break;
		case PTZ_PULL_OUT:
			opt = "CTL_PTZ_MakeFocusFar";
			break;
		case PTZ_APERTURE_OPEN:
			opt = "CTL_PTZ_AugmentAperture";
			break;
		case PTZ_APERTURE_CLOSE:
			opt = "CTL_PTZ_MinishAperture";
			break;
		case PTZ_STOP_PULL:
			opt = "CTL_PTZ_StopFocusMove";
			break;
		case PTZ_STOP_APPERTURE:
			opt = "CTL_PTZ_StopApertureZoom";
			break;
		}
		if (opt != null) {
			mMyPTZController.ptzContrl(opt);
		}
	}

	/**
	 * -1 until the first video frame arrives after rend.
	 */
	public long getLatestTimestamp() {
		return mLastTimestamp;
	}

	/**
	 * Requires an active decoder; null detaches recording. The record callback is cleared each
	 * call.
	 */
	public void setStreamWriter(StreamWriter writer) {
		Assert.assertNotNull(mDecoder);

		mDecoder.setStreamWriter(writer);
		mRecordCallback = null;
	}

	/**
	 * Stores every timestamp and returns true for the first and for any value strictly above the
	 * previous: 100, 200, 150, 160 give true, true, false, true.
	 */
	private boolean checkTimestamp(long timeStamp) {
		boolean flag = true;
		if (mLastDecodedTimestamp == 0) {
			mLastDecodedTimestamp = timeStamp;
		} else {
			long last = mLastDecodedTimestamp;
			mLastDecodedTimestamp = timeStamp;
			flag = timeStamp > last;
		}
		return flag;
	}

	/**
	 * Uses the shared audio writer; frames reach it only after setAudioEnable(true).
	 */
	public int initAudio() {
		mAudioWriter = OAudioRunnable.singleton();
		return mAudioWriter.start();
	}

	public RenderCallback getCallback() {
		return mCallback;
	}

	public void setCallback(RenderCallback callback) {
		mCallback = callback;
	}

	public void setAudioEnable(boolean audioEnable) {
		mIsAudioEnable = audioEnable;
	}
	
	/**
	 * PTZ touch handling maps gestures against the current render area.
	 */
	private final MyPtzController mMyPTZController = new MyPtzController() {

		@Override
		public boolean getRenderRect(Rect rect) {
			rect.set(rendArea);
			return true;
		}

	};
	
	/**
	 * A horizontal fling faster than 200 px/s goes next when leftward (negative) and previous when
	 * rightward.
	 */
	private final GestureDetector mFlingDetector = new GestureDetector(this.getContext(), new GestureDetector.SimpleOnGestureListener() {
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return super.onSingleTapUp(e);
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			Log.d(tag, velocityX + "");
			if(Math.abs(velocityX) > 200){
				if(velocityX < .0f){
					rendNext();
				}else{
					rendPrev();
				}
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	});

	/**
	 * Touches drive the PTZ controller while PTZ control is enabled, otherwise only fling
	 * navigation.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(!mPTZControlEnable){
			return mFlingDetector.onTouchEvent(event);
		}
		return mMyPTZController.onMyTouch(v, event);
	}
}
