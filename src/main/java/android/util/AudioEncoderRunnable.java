/*
 * Captures microphone audio on its own thread and turns it into timestamped AMR frames for a
 * subclass. start() sizes and opens the AudioRecord, creates a native encoder handle and launches
 * the thread. run() reads exact 320-byte PCM blocks, encodes each block and passes a Frame to
 * handleAMRFrame; pause() only skips the encoding step. stop() clears mThread, which ends the
 * loop, and waits; the recorder and encoder are released only when run() exits.
 */
package android.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import c7.DCAssist;
import c7.Frame;

import cr.audio.CRAudioEncoder;

/**
 * Talk: records 8 kHz mono 16-bit PCM from the microphone, encodes it to AMR-NB
 * one 20 ms frame at a time and hands each frame to handleAMRFrame.
 */
public class AudioEncoderRunnable implements Runnable {
	private static final String TAG = "AudioEncoderRunnable";
	private static final int SAMPLE_RATE = 8000;
	/** 20 ms of 8 kHz mono 16-bit PCM: one AMR-NB frame */
	private static final int PCM_FRAME_BYTES = 320;
	private static final int FRAME_MS = 20;

	private final CRAudioEncoder mEncoder = new CRAudioEncoder();
	private volatile Thread mThread;
	private volatile boolean mPaused;
	private AudioRecord mRecord;
	private int mHandle;

	public int start() {
		// A negative error from getMinBufferSize is returned as is, so any non-zero result from
		// start() means failure.
		int bfSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		if (bfSize == AudioRecord.ERROR_BAD_VALUE || bfSize == AudioRecord.ERROR) {
			Log.e(TAG, "AudioRecord.getMinBufferSize failed: " + bfSize);
			return bfSize;
		}
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(bfSize, PCM_FRAME_BYTES * 4));
		if (record.getState() != AudioRecord.STATE_INITIALIZED) {
			record.release();
			return -1;
		}
		// The encoder returns its handle through a one-element array; each failure path releases
		// the AudioRecord before returning.
		int[] handle = new int[1];
		int nRet = mEncoder.create(handle);
		if (nRet != 0) {
			record.release();
			return nRet;
		}
		// The fields are set before the thread starts, so run() sees a recording AudioRecord and a
		// valid handle.
		mRecord = record;
		mHandle = handle[0];
		mPaused = false;
		record.startRecording();

		Thread thread = new Thread(this, TAG);
		mThread = thread;
		thread.start();
		return 0;
	}

	public void stop() {
		Thread thread = mThread;
		// Calling stop() before start(), or a second time, does nothing.
		if (thread == null) return;
		// Clearing mThread is what ends run()'s loop, because the loop tests only mThread; the
		// interrupt by itself does not stop it.
		mThread = null;
		thread.interrupt();
		try {
			// join waits until run()'s finally block has released the recorder and the encoder.
			thread.join();
		} catch (InterruptedException e) {
			// Restores the caller's interrupt flag if it was interrupted while waiting.
			Thread.currentThread().interrupt();
		}
	}

	public void pause() {
		mPaused = true;
	}

	public void resume() {
		mPaused = false;
	}

	/** Called on the recording thread for each encoded AMR frame (type 2, with its TOC byte). */
	protected void handleAMRFrame(Frame frame) {
	}

	@Override
	public void run() {
		byte[] pcm = new byte[PCM_FRAME_BYTES];
		byte[] amr = new byte[64];
		// Timestamps start at the wall clock when the thread starts and advance 20 ms per block
		// read, not by real time: the third frame is stamped start + 60.
		long timeStamp = System.currentTimeMillis();
		try {
			while (mThread == Thread.currentThread()) {
				int got = 0;
				// read may return fewer bytes than asked; this loop fills exactly 320 before
				// encoding.
				while (got < PCM_FRAME_BYTES) {
					int n = mRecord.read(pcm, got, PCM_FRAME_BYTES - got);
					// A read error ends the thread, and the finally block still releases
					// everything.
					if (n < 0) {
						Log.e(TAG, "AudioRecord.read failed: " + n);
						return;
					}
					got += n;
				}
				timeStamp += FRAME_MS;
				// While paused, audio is still read and timestamps still advance, so the stream
				// keeps its timeline after resume().
				if (mPaused) continue;

				int size = mEncoder.encode(mHandle, pcm, PCM_FRAME_BYTES, amr, amr.length);
				// A non-positive size drops only this frame, and the loop goes on.
				if (size <= 0) {
					Log.w(TAG, "encode a frame error ! code = " + size);
					continue;
				}
				// The amr buffer is reused on the next pass, so each Frame gets its own array of
				// exactly the encoded size.
				byte[] data = new byte[size];
				System.arraycopy(amr, 0, data, 0, size);
				handleAMRFrame(new Frame(DCAssist.FRAME_TYPE_AUDIO, data, 0, size, (byte) 1, timeStamp));
			}
		} finally {
			mRecord.stop();
			mRecord.release();
			mEncoder.close(mHandle);
		}
	}
}
