/*
 * Decodes a stream of encoded video frames on a dedicated thread and hands the pixels to a
 * caller-supplied Bitmap. Producers call onFrameFetched or pumpFrame, which parse header fields
 * into a Frame and append it to the concurrent frames queue. The decode thread started by start()
 * polls that queue, waits for a key frame, paces itself from timestamps with calcDelayTime, and
 * decodes into the reused mImageBufferReuse buffer. The required order is construct, set
 * callbacks, start(), feed frames, then close(). close() stops and joins the thread before
 * releasing the decoder, queue and buffer.
 */
package android.util;

import android.graphics.Bitmap;

import c7.Frame;
import c7.FrameCallback;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import junit.framework.Assert;

import libs.CRVideoDecoder;
import libs.CRVideoDecoder6;
import libs.H264Decoder;
import libs.Mpeg4Decoder;
import libs.VideoDecoder;

import util.CommonMethod;

public class VideoDecodeShell implements FrameCallback, Runnable {
	public static final String tag = "VideoDecodeShell";
	public static final int VERSION_COMMON = 0; //普通版本
	public static final int VERSION_FFMPEG = 1; //支持FFMPEG版本

	public static final int TYPE_H264 = 0x0;
	public static final int TYPE_MPEG4 = 0x1;

	public static final int DECODE_ERROR_SUCCESS = 0x0;   
	public static final int DECODE_ERROR_CREATEBITMAP = 0x1; 
	public static final int DECODE_ERROR_AFRAME_ERROR = -1;
	public static final int DECODE_ERROR_COPYPIXEL = -2;	
	public static final int DECODE_ERROR_TOO_LARGE_FRAME = 1 << 15;

	protected static final int DECODE_SLEEP_TIME = 1000;
	public static final int DECODE_SLEEPSHORT_TIME = 10;
	public static final int DECODE_SLEEPSHORT_TIMEINTERVAL = 3000;
	/**
	 * Used both as the upper clamp in setFixedValue and as the divisor that scales buffer surplus
	 * in adjustShowVideoDelay.
	 */
	private static final int VIDEO_ADJUST_TIME_SCALE = 3000;
	private static final int VIDEO_ADJUST_BASE_RATIO = 1;
	private static final float VIDEO_BUFFER_ADJUST_RATIO = 0.2f;
	private static final float MIN_SYNC_VIDEO_FRAME_RATE = 1.0f;

	/**
	 * Acts as the run flag: run loops while it is non-null, and close sets it to null first;
	 * volatile so the decode thread sees that write.
	 */
	protected volatile Thread currentThread;
	/**
	 * In THROW mode, a queue longer than this makes run drop non-key frames up to the next key
	 * frame.
	 */
	protected int decode_capacity = 80;
	protected final ConcurrentLinkedQueue<Frame> frames = new ConcurrentLinkedQueue<Frame>();

	// 缓存mBuffer用于重复利用
	protected final ImageBuffer mImageBufferReuse = new ImageBuffer(); 
	/**
	 * Target buffered duration in ms for the pacing formula; setFixedValue keeps it within
	 * 1000..3000.
	 */
	protected int mFixedValue = DECODE_SLEEP_TIME;	
	protected VideoDecodeCallback mCallback;
	protected VideoDecodeCallback2 mCallback2;
	protected VideoDecodeCallback3 mCallback3;

	/**
	 * Working output buffer shared by run (which sizes it) and decodeFrame (which fills and copies
	 * it); it holds 2 bytes per pixel.
	 */
	public class ImageBuffer {
		public byte[] mBuffer;
		public int width;
		public int height;

		//判断是否匹配
		public boolean match(int w, int h) {
			// A buffer already allocated for equal or larger dimensions is kept for smaller
			// frames, so it is not reallocated on every size change.
			return this.width >= w && this.height >= h;
		}

		public void realloc(int w, int h) {
			this.width = w;
			this.height = h;
			// A zero area drops the array, which is how close releases it; otherwise, for example,
			// 640x480 allocates 614400 bytes.
			if (w * h == 0) {
				mBuffer = null;
			} else {
				mBuffer = new byte[w * h * 2];
			}
		}
	}

	protected CRVideoDecoder decoder;

	/**
	 * 自动选择系统一致的CPU架构
	 */
	public VideoDecodeShell() {
		super();
		String cpuString = ACommonMethod.getCPUInfo();
		if (cpuString != null) {
			cpuString = cpuString.toLowerCase(Locale.getDefault());
			if (cpuString.contains("armv7")) {
				decoder = new VideoDecoder();
			}
		}
		if (decoder == null) {
			decoder = new H264Decoder();
		}
	}

	/**
	 * Unknown version or type values fail the JUnit assertion, which throws instead of leaving
	 * decoder null.
	 */
	public VideoDecodeShell(int version, int type) {
		super();
		if (version == VERSION_COMMON) {
			if (type == TYPE_H264) {
				decoder = new H264Decoder();
			} else if (type == TYPE_MPEG4) {
				decoder = new Mpeg4Decoder();
			} else {
				Assert.assertTrue(false);
			}
		} else if (version == VERSION_FFMPEG) {
			decoder = new VideoDecoder();
		}
		else {
			Assert.assertTrue(false);
		}
	}

	@Override
	public void run() {//线程需要执行的具体代码写在这个方法里面
		// run must execute only on the thread created by start, never by a direct call.
		Assert.assertTrue(currentThread == Thread.currentThread());
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);

		/**
		 * 第一次必须解析I帧
		 */
		boolean bWaitIFrame = true;
		/**
		 * 记录上一次解码的时刻
		 */
		long lastDecodeTm = 0;
		long timestamp = 0;
		Frame aFrame;
		while (currentThread != null) {
			int overflowMode = 0;
			int nLen = frames.size();
			if (mCallback2 != null) {
				// Without callback2, overflowMode stays 0, which equals FRAME_OVERFLOW_THROW, so
				// dropping is on by default.
				overflowMode = mCallback2.onFrameListSizeFetched(this, nLen);
			}
			boolean bNeedMonitor = (overflowMode == VideoDecodeCallback2.FRAME_OVERFLOW_THROW);
			// listener 没有处理P帧时，帧数超过容量则丢弃P帧直到下一个I帧
			if (bNeedMonitor) {
				if (nLen > decode_capacity) {
					Log.d(tag, String.format("frames size is %d.", nLen));				
					// Example: with capacity 80, 85 queued frames and the first key frame behind
					// ten non-key frames, those ten are polled away and the key frame stays at the
					// head for the poll below; timestamp tracks the last dropped frame.
					do { 
						//寻找下一个I帧
						aFrame = frames.peek();
						if (aFrame == null || aFrame.isKeyFrame()) {
							break;
						}
						aFrame = pollFrame();
						if (aFrame == null)
							break;	
						timestamp = aFrame.timeStamp;

					} while (aFrame == null || !aFrame.isKeyFrame());
					// aFrame is null only when the queue ran empty during dropping, so decoding
					// must restart from a key frame.
					if (aFrame == null) {
						bWaitIFrame = true; //需要重新等待I帧
					}
				}
				else if (nLen > decode_capacity / 2) {
					long bufferInterval = timeStampIntervalInFrames(frames);
					if (bufferInterval > DECODE_SLEEPSHORT_TIMEINTERVAL) {
					}		
				}
			}

			/**
			 * 当前帧
			 */
			aFrame = pollFrame();
			// The emptiness check is repeated under the same lock pumpFrame notifies on, so a
			// frame queued between poll and wait is not missed; continue re-checks the run flag
			// after close interrupts the wait.
			if (aFrame == null) {
				synchronized (this) {
					try {
						if (frames.isEmpty())
							wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
					}
				}
				continue;
			}

			Assert.assertNotNull(aFrame);

			// Frames before the first key frame, or after a drop that emptied the queue, are
			// discarded.
			if (bWaitIFrame) {
				if (aFrame.isKeyFrame()) {
					bWaitIFrame = false;
				} else {
					continue;
				}
			} 
			// The first decoded frame is not delayed.
			if (lastDecodeTm != 0) {
				long bufferInterval = timeStampIntervalInFrames(frames);
				long frameInterval = aFrame.timeStamp - timestamp;
				long sinceLastDecode = System.currentTimeMillis() - lastDecodeTm;
				try {
					long uiDelay = 0;
					// Example: frameInterval 40, 2000 ms buffered, target 1000 gives ratio 1 -
					// (1000/3000)*0.2 ≈ 0.933 and a delay of 37 ms; 10 ms already elapsed leaves a
					// 27 ms sleep.
					if (mFixedValue > 0) //如果设置了定长值, 则采用策略算法
						uiDelay = calcDelayTime((int) frameInterval, (int) bufferInterval,
								mFixedValue);
					else
						uiDelay = frameInterval;
					// Time already spent since the last decode counts against the delay; a
					// negative result means the thread is behind and decodes at once.
					int sleepMs=(int)(uiDelay - sinceLastDecode);
					if (sleepMs > 0) {//需要睡眠
						Thread.sleep(sleepMs);
					}
				} catch (InterruptedException e) {//线程的中断异常 一般是 让线程睡眠 但被其他线程给唤醒了
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}
			}
			// Recorded before decoding, so decode time is part of the next interval.
			lastDecodeTm = System.currentTimeMillis();

			/**
			 * 记录时间
			 */
			timestamp = aFrame.timeStamp;

			/**
			 * check if need to create a working buffer
			 */
			if (!mImageBufferReuse.match(aFrame.width, aFrame.height))
				mImageBufferReuse.realloc(aFrame.width, aFrame.height);

			int decode_result = decodeFrame(aFrame);
			if (decode_result != 0){
				Log.e(tag, "decode a frame error, error code = " + decode_result);
			}
		}
	}

	/**
	 * Returns tail timestamp minus head timestamp over a weakly consistent iteration; an empty
	 * queue yields -1 - -1 = 0, and a single frame also gives 0.
	 */
	private static long timeStampIntervalInFrames(ConcurrentLinkedQueue<Frame> frames){
		Iterator<Frame> it = frames.iterator();
		long timerCurrent, timerFirst, timerLast;
		timerCurrent = timerFirst = timerLast = -1;
		while(it.hasNext()){
			timerCurrent = it.next().timeStamp;
			if (timerFirst == -1){
				timerFirst = timerCurrent;
			} 
			if (!it.hasNext()){
				timerLast = timerCurrent;
			}			
		}		
		return timerLast - timerFirst;
	}

	public boolean isActive() {
		return (currentThread != null);
	}

	/**
	 * The decoder writes pixels into the shared buffer and reports the output size in widthHeight;
	 * callback3 sees every result, while the Bitmap copy happens only on 0.
	 */
	protected int decodeFrame(Frame aFrame) {
		int[] widthHeight = new int[2];
		int decode_result = decoder.decodeFrame(aFrame, mImageBufferReuse.mBuffer, widthHeight);
		if (mCallback3 != null) {
			mCallback3.onDecodeFrame(decode_result, aFrame);
		}
		
		if (decode_result == 0) {

			// Read once into a local because close may null mCallback from another thread
			// mid-call.
			VideoDecodeCallback callback = mCallback;
			if (callback != null) {
				Bitmap bitmap = callback.acquireBitmap(this, widthHeight[0],
						widthHeight[1]);
				if (bitmap != null) {
					ByteBuffer bfPixels = ByteBuffer
							.wrap(mImageBufferReuse.mBuffer);
					bitmap.copyPixelsFromBuffer(bfPixels);
					callback.releaseBitmap(this, bitmap);
				}
			}
		}
		return decode_result;
	}

	/**
	 * Only a CRVideoDecoder6 decoder receives a CreateParam; the thread starts only when
	 * decoder_create returns 0, and that code is returned unchanged.
	 */
	public int start() {
		//线程创建的时候，可以指定一个Runnable对象
		//这里的this代表这个这个Runnable对象
		CRVideoDecoder6.CreateParam param = null;
		if (decoder instanceof CRVideoDecoder6) {//如果是FFMPEG
			param = ((CRVideoDecoder6) decoder).new CreateParam();	
		}
		int result = decoder.decoder_create(param);
		//如果init成功
		if (result == 0) {	
			currentThread = new Thread(this, "VideoDecodeShell");
			currentThread.start();
			Thread.yield();//让同优先级的线程有机会执行
		}
		return result;
	}

	/**
	 * Clearing currentThread, then interrupting and joining, ensures the decoder is closed only
	 * after the decode loop has exited.
	 */
	public void close() {
		mCallback = null;	
		//interrupt()用来请求终止此线程，不会立即终止
		if (currentThread != null) {	
			Thread t = currentThread;
			currentThread = null;
			t.interrupt();
			try {
				//等待解码线程结束
				t.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
				t.interrupt();
			}
		}
		decoder.decoder_close();
		frames.clear();
		mImageBufferReuse.realloc(0, 0);
	}

	/**
	 * Producer side: notify wakes the single decode thread if it is waiting in run.
	 */
	public void pumpFrame(Frame frame) {
		boolean result = frames.offer(frame);
		Assert.assertTrue(result);// in case OOM
		synchronized (this) {
			//notify方法可以决定唤醒某个在wait（）的线程
			//只随机一个，不同于notifyAll()
			notify();
		}
	}

	public Frame pollFrame() {
		return frames.poll();
	}

	public boolean isEmpty() {
		return frames.isEmpty();
	}

	/**
	 * Skips the channel, storage and video headers plus 12 more bytes to reach the payload; the
	 * byte right after the headers is stored as alg, the key flag sits 8 bytes into the storage
	 * header, and width and height are the two 16-bit values that open the video header.
	 */
	public static Frame data2CommonFrame(int type, long tmStamp,
			byte[] frameData, int offset, int length) {
		int lenHdr = CHANNEL_HEAD_LENGTH + STORAGE_HEAD_LENGTH + VIDEO_HEAD;
		int new_offset = offset + lenHdr;
		byte alg = frameData[new_offset];//编解码算法
		int new_length = length - lenHdr;
		new_offset += 12;
		new_length -= 12;

		byte keyFrame = frameData[offset + CHANNEL_HEAD_LENGTH + 8];//关键帧标志

		//分配解码资源
		Frame frm = new Frame((byte) type, frameData, new_offset, new_length,
				keyFrame, tmStamp);
		frm.alg = alg;
		//获得视频帧宽高
		frm.width = CommonMethod.bytesToShort(frameData, offset + CHANNEL_HEAD_LENGTH + STORAGE_HEAD_LENGTH, true);
		frm.height = CommonMethod.bytesToShort(frameData, offset + CHANNEL_HEAD_LENGTH + STORAGE_HEAD_LENGTH
				+ 2, true);
		return frm;
	}

	/**
	 * Same layout as data2CommonFrame except the payload starts right after the storage header and
	 * no alg byte is read.
	 */
	public static Frame data2FfmpegFrame(int type, long tmStamp,byte[] frameData, int offset, int length) {
		//offset表示帧数据起始地址 包含了流头的定长帧头
		//解析FrameHead
		int lenHdr = CHANNEL_HEAD_LENGTH + STORAGE_HEAD_LENGTH;
		int new_offset = offset + lenHdr;
		int new_length = length - lenHdr;
		byte keyFrame = frameData[offset + CHANNEL_HEAD_LENGTH + 8];//关键帧标志位
		Frame frm = new Frame((byte) type, frameData, new_offset, new_length,
				keyFrame, tmStamp);
		frm.width = CommonMethod.bytesToShort(frameData, offset + CHANNEL_HEAD_LENGTH + STORAGE_HEAD_LENGTH, true);
		frm.height = CommonMethod.bytesToShort(frameData, offset + CHANNEL_HEAD_LENGTH + STORAGE_HEAD_LENGTH
				+ 2, true);
		return frm;
	}

	@Override
	/**
	 * 缓冲适配器回调，当获取一条帧数据时
	 */
	public int onFrameFetched(Object obj, int type, long tmStamp,
			byte[] frameData, int offset, int length) {

		// Only FRAME_TYPE_IV frames are queued; CRVideoDecoder6 decoders use data2CommonFrame and
		// others data2FfmpegFrame, and the queue size is returned to the caller.
		if (type == FRAME_TYPE_IV) {
			Frame frame = null;
			if(decoder instanceof CRVideoDecoder6) {//如果是FFMPEG
				frame = data2CommonFrame(type, tmStamp, frameData, offset, length);
			}			
			else {
				frame = data2FfmpegFrame(type, tmStamp, frameData, offset, length);
			}
			Assert.assertNotNull(frame);			
			pumpFrame(frame);
		}
		return frames.size();
	}

	public int onFrameFetched(ByteBuffer bbVideo) {
		int offset = bbVideo.position();
		// The timestamp is an unsigned 32-bit value 4 bytes past the buffer position, but parsing
		// then starts at array index 0 with remaining() plus the channel header length.
		long tmStamp = CommonMethod.bytesToUnsignedInt(bbVideo.array(), offset + 4, true);
		Frame frame = null;

		if(decoder instanceof CRVideoDecoder6) {//如果是FFMPEG
			frame = data2CommonFrame(FRAME_TYPE_IV, tmStamp, bbVideo.array(), 0, bbVideo.remaining() + CHANNEL_HEAD_LENGTH);
		} else {
			frame = data2FfmpegFrame(FRAME_TYPE_IV, tmStamp, bbVideo.array(), 0, bbVideo.remaining() + CHANNEL_HEAD_LENGTH);
		}

		Assert.assertNotNull(frame);
		pumpFrame(frame);

		return 0;
	}

	public void setCallback(VideoDecodeCallback callback) {
		mCallback = callback;
	}

	public void setCallback2(VideoDecodeCallback2 callback2) {
		mCallback2 = callback2;
	}

	public void setCallback3(VideoDecodeCallback3 callback3) {
		mCallback3 = callback3;
	}

	public void setDecoderCapacity(int capacity) {
		this.decode_capacity = capacity;
	}

	//定长值
	public void setFixedValue(int uiFixedValue) {
		if (uiFixedValue < DECODE_SLEEP_TIME)
			uiFixedValue = DECODE_SLEEP_TIME;
		else if (uiFixedValue > VIDEO_ADJUST_TIME_SCALE)
			uiFixedValue = VIDEO_ADJUST_TIME_SCALE;
		mFixedValue = uiFixedValue;
	}

	/**
	 * Floors the frame interval at 1, passes buffered time minus target as the metric, and clamps
	 * the result to 1..1000 ms.
	 */
	public final static int calcDelayTime(int uiRealTimeInterval,
			int videoBufferInterval, int uiSleepTimeBase) {
		int uiDelay = 0;
		uiDelay = adjustShowVideoDelay(
				uiRealTimeInterval < 1 ? 1 : uiRealTimeInterval,
				VIDEO_ADJUST_BASE_RATIO, VIDEO_BUFFER_ADJUST_RATIO,
				videoBufferInterval - uiSleepTimeBase, VIDEO_ADJUST_TIME_SCALE);

		if (uiDelay < 1) {
			uiDelay = 1;
		}
		if (uiDelay > DECODE_SLEEP_TIME) {
			uiDelay = DECODE_SLEEP_TIME;
		}
		return uiDelay;
	}

	/**
	 * Caps the delay at 1100 ms and scales it by 1 - (metric/3000)*0.2, floored at 0.1: a buffer
	 * below target lengthens the delay (metric -1000 turns 40 into 42), and the floor is reached
	 * at a 13500 ms surplus.
	 */
	private final static int adjustShowVideoDelay(int prevDelay,
			double dBaseRatio, double dAdjustRatio, int iMetric,
			int uiMetricBase) {
		int uiDelay = prevDelay;
		//使视频缓存稳定在一定的大小
		if (uiDelay > MIN_SYNC_VIDEO_FRAME_RATE * 1100) {
			uiDelay =  (int)(MIN_SYNC_VIDEO_FRAME_RATE * 1100);
		}
		double dRatio = (double) iMetric / uiMetricBase;
		dRatio = dBaseRatio - dRatio * dAdjustRatio;
		if (dRatio < 0.1) {
			dRatio = 0.1;
		}
		return (int) (uiDelay * dRatio);
	}

	/**
	 * acquireBitmap receives the decoder-reported size; the returned Bitmap is filled from the
	 * shared buffer and then passed back through releaseBitmap.
	 */
	public interface VideoDecodeCallback {
		public static final int QUIT = 0;
		public static final int SUSPEND = 1;
		public static final int CONTINUE = 2;

		abstract public Bitmap acquireBitmap(VideoDecodeShell shell,
				int validWidth, int validHeight);

		abstract public void releaseBitmap(VideoDecodeShell shell, Bitmap bm);

	}

	/**
	 * Called once per loop iteration with the queue length; returning FRAME_OVERFLOW_THROW enables
	 * dropping, and any other value disables it.
	 */
	public interface VideoDecodeCallback2 {
		public static final int FRAME_OVERFLOW_THROW = 0;
		public static final int FRAME_OVERFLOW_IGNORE = 1;
		public static final int MAX_FRAMES_COUNT = 50;

		abstract int onFrameListSizeFetched(VideoDecodeShell shell, int nLen);

	}

	/**
	 * Called on the decode thread for every decode attempt, including failures.
	 */
	public static interface VideoDecodeCallback3 {
		public void onDecodeFrame(int errorCode, Frame frame);
		//errorCode is the error code of decoder.
		//frame is the frame which has been decoded.
	}

}
