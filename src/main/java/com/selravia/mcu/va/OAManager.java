/*
 * Manages one outgoing audio session in call or talk mode over a stream fetcher. startRend records
 * the mode and starts the fetcher. Once it is connected, the status callback starts an encoder
 * runnable that sends each encoded frame through the fetcher's DC7 object. In talk mode, that
 * callback also starts the shared playback runnable fed by incoming packets. stopRend tears these
 * down, and the volatile fields are read into locals because callbacks run on other threads.
 */
package com.selravia.mcu.va;

import android.util.AudioEncoderRunnable;
import android.util.Log;
import android.util.OAudioRunnable;

import c7.BufferWithStatus;
import c7.CRChannel;
import c7.DC7;
import c7.DCAssist;
import c7.Frame;

import client.ClientRes;
import client.NewStreamFetcher;
import client.OutputAudio;

import java.nio.ByteBuffer;

import junit.framework.Assert;

import zenlero.StreamWriter;

public class OAManager {
	protected static final String TAG = "OAManager";
	private static final OAudioRunnable sInAudio = OAudioRunnable.singleton();
	private volatile OutAudioRunnable mOutAudio;
	protected volatile RenderCallback mCallback;
	private volatile NewStreamFetcher mNsf;
	private volatile OutputAudio mOutputAudio;

	public boolean isRending() {
		return mNsf != null;
	}
	
	public boolean isCall() {
		final OutputAudio oa = mOutputAudio;
		return isRending() && oa!=null && oa.rendMode == OutputAudio.OARendMode.Call;
	}

	public boolean isTalk() {
		final OutputAudio oa = mOutputAudio;
		return isRending() && oa!=null && oa.rendMode == OutputAudio.OARendMode.Talk;
	}


	public void stopRend() {
		mCallback = null;

		// must be read before mNsf is cleared, since isTalk() depends on it
		final boolean talk = isTalk();

		final NewStreamFetcher nsf = mNsf;
		mNsf = null;
		if (nsf!= null) nsf.close();

		final OutAudioRunnable outAudio = mOutAudio;
		mOutAudio = null;
		if (outAudio != null) outAudio.stop();
		
		if (talk) {
			sInAudio.stop();
		}
	}

	public void startCall(OutputAudio oa, RenderCallback callback) {
		mCallback = callback;
		startRend(oa, OutputAudio.OARendMode.Call);
	}

	public void startRend(final OutputAudio oa, final OutputAudio.OARendMode mode) {
		// Only one session at a time: stopRend must have cleared the fetcher first, otherwise the
		// assertion fails.
		Assert.assertNull(mNsf);
		mOutputAudio = oa;

		oa.rendMode = mode;

		mNsf = new NewStreamFetcher(oa) {
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				super.run();
			}
		};
		mNsf.setStreamCallback(mNsf.new StreamFetcherCallback() {

			@Override
			public int onPakageFetched(CRChannel ci, ByteBuffer bf) {
				// Incoming packets are played and written out only outside call mode.
				if (mode != OutputAudio.OARendMode.Call) {
					sInAudio.pumpAudioFrame(bf.array(), bf.position(), bf.remaining());
				}
				final StreamWriter sw = mStreamWriter;
				if (sw!=null && mode != OutputAudio.OARendMode.Call) {
					sw.pumpFrame(StreamWriter.FRAME_TYPE_IA, bf.array(), bf.position(), bf.remaining());
				}
				return 0;
			}
		});

		mNsf.setStatusCallback(new NewStreamFetcher.StatusCallback() {

			@Override
			public int onStatusFetched(ClientRes cr, byte status, int errorCode) {
				final RenderCallback cb = mCallback;
				if (errorCode != 0) {
					if (cb != null) cb.onRendError(OAManager.this, errorCode);
					return 0;
				} else {
					// Re-reads the field, so a session whose callback was cleared by stopRend does
					// not start an encoder. With no callback set, no encoder starts at all.
					if (status == STT_DC_CONNECTED && mCallback!=null) {
						final OutAudioRunnable outAudioThread = new OutAudioRunnable();
						outAudioThread.start();
						if (oa.rendMode == OutputAudio.OARendMode.Talk) outAudioThread.pause(); // talk only while the button is held
						mOutAudio = outAudioThread;
						if (oa.rendMode == OutputAudio.OARendMode.Talk) {
							sInAudio.start();
							Thread.yield();
						}
					}
					return 0;
				}
			}
		});

		mNsf.start();
	}

	public void startTalk(OutputAudio oa, RenderCallback renderCallback) {
		mCallback = renderCallback;
		startRend(oa, OutputAudio.OARendMode.Talk);
	}
	
	private volatile StreamWriter mStreamWriter;

	class OutAudioRunnable extends AudioEncoderRunnable {

		private int count;
		private long mTimestampOffset = 0;

		@Override
		public int start() {
			mTimestampOffset = 0;
			return super.start();
		}

		@Override
		protected void handleAMRFrame(final Frame frame) {
			// The offset is taken from the first frame after start, so outgoing stamps line up
			// with the callback's latest timestamp. Example: encoder stamp 5000 and latest 1200
			// give an offset of 3800, so that frame leaves stamped 1200. If no callback is set,
			// the offset stays zero and is tried again on the next frame.
			if (mTimestampOffset == 0) {
				final RenderCallback cb = mCallback;
				if (cb!=null) {
					final long latestTimestamp = cb.getLatestTimestamp();
					mTimestampOffset = frame.timeStamp - latestTimestamp;
				}
			}
			// Frames are dropped when the session has been stopped or the fetcher has no DC7
			// object yet.
			NewStreamFetcher nsf = mNsf;
			if (nsf == null) return;
			DC7 dc = nsf.getDC();
			if (dc == null) return;

			frame.timeStamp -= mTimestampOffset;
			frame.mFrameIdx = count++;
			try {
				final BufferWithStatus bws = DCAssist.pumpFrame2DC(frame, dc, true);
				final StreamWriter sw = mStreamWriter;
				if (sw != null) {
					// The offset and length skip the channel header, so the writer gets the frame
					// without it.
					int nRet = sw.pumpFrame(StreamWriter.FRAME_TYPE_OA, bws.buffer.array(), DCAssist.CHANNEL_HEAD_LENGTH, bws.buffer.remaining()-DCAssist.CHANNEL_HEAD_LENGTH);
					if (nRet != 0) {
						Log.w(TAG, "pumpFrame(OA) unsuccessful, errorCode = "+nRet);
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restores the interrupt flag so the encoder thread can still see the
				// interruption.
				Thread.currentThread().interrupt();
			}
		}
	}

	public interface RenderCallback {


		public int onRendError(OAManager manager, int errorCode);

		long getLatestTimestamp();
	}

	public void setStreamWriter(StreamWriter sw) {
		mStreamWriter = sw;
	}

	/**
	 * output true pauses the encoder for outgoing audio; false pauses the shared playback
	 * runnable.
	 */
	public void pause(boolean output) {
		if (output) {
			final OutAudioRunnable audioReader = mOutAudio;
			if (audioReader != null) {
				audioReader.pause();
			}
		} else
			sInAudio.pause();
	}

	public void resume(boolean output) {
		if (output) {
			final OutAudioRunnable audioReader = mOutAudio;
			if (audioReader != null) {
				audioReader.resume();
			}
		} else
			sInAudio.resume();
	}
}
