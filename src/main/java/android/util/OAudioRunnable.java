/*
 * Plays decoded audio through one shared instance. start() opens an 8 kHz mono 16-bit AudioTrack
 * and runs an IADecoder on its own thread. pumpAudioFrame strips the storage head and queues the
 * AMR to that decoder, which hands PCM back through mPlayer for writing to the track. pause()
 * drops incoming frames and pauses the track until resume(), and stop() tears down the decoder
 * before the track.
 */
package android.util;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import c7.DCAssist;
import c7.Frame;

import com.selravia.mcu.va.IADecoder;
import com.selravia.mcu.va.RenderCallback;

import util.CommonMethod;

/**
 * Plays incoming (IA) audio: frames are queued to an IADecoder thread, decoded
 * from AMR and written to an AudioTrack at 8 kHz mono 16-bit.
 * One instance is shared by the live view, AudioPlayer and OAManager.
 */
public class OAudioRunnable {
	private static final String TAG = "OAudioRunnable";
	private static final OAudioRunnable sInstance = new OAudioRunnable();

	/**
	 * These are read without the lock by pumpAudioFrame, pause, resume and the decoder thread,
	 * hence volatile; only start and stop, under the lock, replace the decoder and the track.
	 */
	private volatile IADecoder mDecoder;
	private volatile AudioTrack mAudioTrack;
	private volatile boolean mPaused;

	public static OAudioRunnable singleton() {
		return sInstance;
	}

	public synchronized int start() {
		// A non-null decoder means playback is already running, so repeated calls return 0 without
		// doing anything.
		if (mDecoder != null) return 0;

		int sampleRateInHz = 8000;
		int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		int bfSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
		// The error value itself is returned, so the caller gets a non-zero result.
		if (bfSize == AudioTrack.ERROR_BAD_VALUE || bfSize == AudioTrack.ERROR) {
			Log.e(TAG, "AudioTrack.getMinBufferSize failed: " + bfSize);
			return bfSize;
		}
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz,
				channelConfig, audioFormat, bfSize, AudioTrack.MODE_STREAM);
		track.play();
		// The track is published before the decoder, so once mDecoder is non-null the render
		// callback has a track to write to.
		mAudioTrack = track;
		mPaused = false;

		IADecoder decoder = new IADecoder();
		decoder.setTransfer(mPlayer);
		new Thread(decoder, TAG).start();
		mDecoder = decoder;
		return 0;
	}

	public synchronized void stop() {
		IADecoder decoder = mDecoder;
		if (decoder == null) return;
		// Clearing mDecoder first makes pumpAudioFrame drop new frames before the decoder is
		// closed.
		mDecoder = null;
		decoder.close();

		AudioTrack track = mAudioTrack;
		mAudioTrack = null;
		track.stop();
		track.release();
	}

	/** off points at the storage head (timestamp at +4, key flag at +8); the AMR follows it. */
	public void pumpAudioFrame(byte[] data, int off, int len) {
		IADecoder decoder = mDecoder;
		if (decoder == null || mPaused) return;

		// len counts the head too, so the AMR is len minus STORAGE_HEAD_LENGTH bytes; it is copied
		// into a fresh array, so the queued frame shares no bytes with the caller's buffer.
		int amrLen = len - DCAssist.STORAGE_HEAD_LENGTH;
		byte[] amr = new byte[amrLen];
		System.arraycopy(data, off + DCAssist.STORAGE_HEAD_LENGTH, amr, 0, amrLen);
		long timeStamp = CommonMethod.bytesToUnsignedInt(data, off + 4, true);
		decoder.pumpFrm(new Frame(DCAssist.FRAME_TYPE_AUDIO, amr, 0, amrLen, data[off + 8], timeStamp));
	}

	public void pause() {
		mPaused = true;
		AudioTrack track = mAudioTrack;
		if (track != null) track.pause();
	}

	public void resume() {
		mPaused = false;
		AudioTrack track = mAudioTrack;
		if (track != null) track.play();
	}

	/**
	 * This is where decoder output arrives: PCM is written to the current track, or dropped if
	 * stop() has already cleared it; the other callbacks are not used for audio and return 0 or do
	 * nothing.
	 */
	private final RenderCallback mPlayer = new RenderCallback() {

		@Override
		public int onRawDataFetched(Frame frmOut) {
			AudioTrack track = mAudioTrack;
			if (track != null) track.write(frmOut.data, frmOut.offset, frmOut.length);
			return 0;
		}

		@Override
		public int onFramesNumFetched(int frameStatusAudio, int size) {
			return 0;
		}

		@Override
		public void onBitmapFetched(Bitmap bitmap, boolean disposeOnly) {
		}

		@Override
		public void onRecordErrorFetched(int errorCode) {
		}

		@Override
		public int onRawsNumFetched(int size) {
			return 0;
		}
	};
}
