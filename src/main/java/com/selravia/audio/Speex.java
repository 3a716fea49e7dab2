/*
 * Wraps a native Speex library for encoding, decoding and echo cancellation, each state kept as an
 * int handle where 0 means not created. Each part follows init, use, destroy, and the init methods
 * assert the handle is 0, so destroy must run before re-initialising. Decoded output is fed to the
 * canceller as playback, and encoder input passes through the canceller before encoding. The
 * loudest recently decoded sample is also remembered, so encoding can be refused while loud
 * playback is recent.
 */
package com.selravia.audio;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import junit.framework.Assert;

public class Speex {

	/**
	 * Request codes passed unchanged as the request argument of enc_ctl and dec_ctl.
	 */
	public final static int REQUEST_SPEEX_SET_ENH = 0;
	public final static int REQUEST_SPEEX_GET_FRAME_SIZE = 3;
	public final static int REQUEST_SPEEX_SET_VBR = 12;

	public final static int ERROR_OFFSET = 0x1000;
	/**
	 * Returned by enc_encode in place of an encoder result when encoding is skipped because of
	 * recent loud playback.
	 */
	public final static int ERROR_ECHO_PLAYED = 0x1001;
	
	private final static String TAG = "TAG";
	private int mDecHandle;
	private int mEncHandle;
	private int mEchoCancellerHandle = 0;
	private int mEchoFrameSize;
	/**
	 * Guards the echo handle and every native echo call, so encode-side capture and decode-side
	 * playback never use the echo state at the same time.
	 */
	private final Object mEchoMutex = new Object();
    
    private static final int DEFAULT_COMPRESSION = 8;
    /**
     * A decoded peak above this value blocks encoding for DEFAULT_INTERVAL milliseconds after the
     * decode that produced it.
     */
    private static final int DEFAULT_TOP_VALUE = 800;
    private static final int DEFAULT_INTERVAL = 1000;
    
    /**
     * When false, decoded peaks are not recorded and the playback check in enc_encode is skipped.
     */
    public boolean mNormalEchoHandle = true;
    private final TopValue mOutPutTopValue = new TopValue();

	private static final void savedEchoFrame(String path, byte[] frame, boolean bPlayBack, boolean append) {
		try {
			FileOutputStream fos = new FileOutputStream(path, append);
			byte [] flg = new byte[1];
			flg[0] = (byte) (bPlayBack?0:1);
			fos.write(flg);
			fos.write(frame);
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the canceller with a frame size fixed at 128 samples and a filter length of a tenth
	 * of a second of samples; for example, 16000 Hz gives 1600. A second call without echo_destory
	 * fails the assertion.
	 */
	public void echoCancellerInit(int sampleRateInHz) {
		Assert.assertEquals(0, mEchoCancellerHandle);
		
		mEchoFrameSize = (int)(sampleRateInHz*0.02);
		mEchoFrameSize  = 128;
		int filter_length = (int)(0.1*sampleRateInHz);
		
		mEchoCancellerHandle = echo_cancellation_init(mEchoFrameSize, filter_length);
	}

	public int getEchoCancellerFrameSize() {
    	return mEchoFrameSize;
    }

    /**
     * Writes the echo-reduced input into output_frame and asserts that echoCancellerInit ran. Java
     * monitors are reentrant, so enc_encode can call this while already holding mEchoMutex.
     */
    public void echo_capture(short[] input_frame, short[] output_frame){
    	Assert.assertTrue(mEchoCancellerHandle != 0);
    	synchronized(mEchoMutex) {
    		echo_capture(mEchoCancellerHandle, input_frame, output_frame);
    	}
    	Log.w(TAG, "endof capture");
    }

    /**
     * Feeds a decoded far-end frame to the canceller so later captures can remove it.
     */
    public void echo_playback(short[] echo_frame){
    	Assert.assertTrue(mEchoCancellerHandle != 0);
    	synchronized(mEchoMutex) {
    		Log.w(TAG, String.format("before playback. length: %d", echo_frame.length));
    		echo_playback(mEchoCancellerHandle, echo_frame);
    	}
    	Log.w(TAG, "endof playback");
    }

    public void echo_reset(){
    	Assert.assertTrue(mEchoCancellerHandle != 0);
    	synchronized (mEchoMutex) {
    		speex_echo_state_reset(mEchoCancellerHandle);
		}
    }
    
    /**
     * With the handle already 0 the native destroy is skipped, so repeated calls do nothing more.
     */
    public void echo_destory(){
    	synchronized (mEchoMutex) {
    		if( mEchoCancellerHandle != 0) {
    			speex_echo_state_destroy(mEchoCancellerHandle);
    		}
    		mEchoCancellerHandle = 0;
    	}
    }

	/**
	 * A double init, or a native init returning 0, throws junit's AssertionFailedError.
	 */
	public void enc_init() {
		Assert.assertTrue(mEncHandle == 0);

		mEncHandle = encode_init();

		Assert.assertTrue(mEncHandle != 0);
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// spx 库接口函数
	// //////////////////////////////////////////////////////////////////////////////////
	public int enc_ctl(int request, int[] param) {
		return encode_ctl(mEncHandle, request, param);
	}

	/**
	 * off_len[0] is the sample offset into in and off_len[1] the sample count. With a canceller,
	 * that slice is echo-cancelled and copied back into in, changing the caller's buffer. If the
	 * last decoded peak exceeded 800 under 1000 ms ago, nothing is encoded. For example, a peak of
	 * 1200 decoded at t=0 blocks an encode at t=500 but not one at t=1200.
	 */
	public int enc_encode(short[] in, byte[] out, int[] off_len) {
		synchronized (mEchoMutex) {
			if(mEchoCancellerHandle != 0) {
				short[] output_frame = new short[off_len[1]];
				short[] in_frame = new short[off_len[1]];

				System.arraycopy(in, off_len[0], in_frame, 0, off_len[1]);
				echo_capture(in_frame, output_frame);
				System.arraycopy(output_frame, 0, in, off_len[0], off_len[1]);
			}
		}

		if(mNormalEchoHandle && System.currentTimeMillis() - mOutPutTopValue.mTimeStamp < DEFAULT_INTERVAL && mOutPutTopValue.mValue > DEFAULT_TOP_VALUE) {
			return Speex.ERROR_ECHO_PLAYED;
		}

		return encode_encode(mEncHandle, in, out, off_len);
	}

	public void enc_destory() {
		encode_destroy(mEncHandle);
		mEncHandle = 0;
	}

	public void dec_init() {
		Assert.assertTrue(mDecHandle == 0);
		mDecHandle = decode_init();
		Assert.assertTrue(mDecHandle != 0);
	}

	public int dec_ctl(int request, int[] param) {
		return decode_ctl(mDecHandle, request, param);
	}

	// 	off_len[0] 输入数据偏移量
	// 	off_len[1] 输入数据长度
	// 	off_len[2] 输出数据偏移量
	// 	off_len[3] 输出数据长度
	// 	off_len[4] 解码包长

	public int dec_decode(byte[] in, short[] out, int[] off_len) {
		// Only a zero result counts as a decoded frame. The output slice from off_len[2] of length
		// off_len[3] is then fed to the canceller as playback, and its peak and the current time
		// are stored for enc_encode.
		int result = decode_deocde(mDecHandle, in, out, off_len);
		
	    if(result == 0) {
	    	synchronized (mEchoMutex) {
	    		if(mEchoCancellerHandle != 0) {
	    			short [] echo_frame = new short[off_len[3]];
	    			System.arraycopy(out, off_len[2], echo_frame, 0, off_len[3]);
	    			echo_playback(echo_frame);
	    		}
	    	}
	    	if(mNormalEchoHandle) {
		    	mOutPutTopValue.mValue = getTopValue(out, off_len[2], off_len[3]);
		    	Log.e(TAG, String.format("the top value is: %d", mOutPutTopValue.mValue));
		    	mOutPutTopValue.mTimeStamp = System.currentTimeMillis();
	    	}
	    }
	    return result;
	}
	
	/**
	 * Scans from a starting maximum of 0, so a slice of only negative samples gives 0. The end is
	 * clamped to the array: offset 100 with length 320 on a 320-sample array scans indexes 100 to
	 * 319.
	 */
	private static short getTopValue(short [] out, int offset, int length) {
		short max = 0;
		int end = Math.min(offset + length, out.length);
		for(int i = offset; i < end; i++) {
			if(out[i] > max) {
				max = out[i];
			}
		}
		return max;
	}
	
	/**
	 * Resetting the handle to 0 lets dec_init run again.
	 */
	public void dec_destory() {
		decode_destory(mDecHandle);
		mDecHandle = 0;
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// spx 库接口函数
	// //////////////////////////////////////////////////////////////////////////////////
	private native int encode_init();

	private native int encode_ctl(int encHandle, int request, int[] param);

	private native int encode_encode(int encHandle, short[] in, byte[] out, int[] off_len);

	private native void encode_destroy(int encHandle);

	private native int decode_init();

	private native int decode_ctl(int decHandle, int request, int[] param);

	private native int decode_deocde(int decHandle, byte[] in, short[] out, int[] off_len);

	private native void decode_destory(int decHandle);

	private native int echo_cancellation_init(int frameSize, int filterLength);
	private native void echo_capture(int echoHandle, short[] inputFrame, short[] outputFrame);
	private native void echo_playback(int echoHandle, short[] echoFrame);
	private native void speex_echo_ctl(int echoHandle, int request, int[] result );
	private native void speex_echo_state_reset(int echoHandle);
	private native void speex_echo_state_destroy(int echoHandle);
	
	static {
		// Runs when the class is first initialised; every native method here needs this library.
		System.loadLibrary("speex");    
	}
	
	/**
	 * volatile so that a peak stored by dec_decode is seen by enc_encode on another thread without
	 * taking a lock.
	 */
	class TopValue {
		volatile short mValue;
		volatile long mTimeStamp;
	}
}
