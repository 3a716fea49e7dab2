/*
 * Plays one incoming audio stream. play starts a stream fetcher on a background-priority thread.
 * Its status callback starts the shared playback runnable once connected, and its packet callback
 * feeds each payload to that runnable and to an optional stream writer. A non-null fetcher means
 * playing, so stop must clear it before play is called again.
 */
package com.selravia.mcu.va;

import android.util.OAudioRunnable;

import c7.CRChannel;

import client.ClientRes;
import client.InputAudio;
import client.NewStreamFetcher;

import java.nio.ByteBuffer;

import junit.framework.Assert;

import zenlero.StreamWriter;

public class AudioPlayer {
	private static final OAudioRunnable sAudioRunnable = OAudioRunnable.singleton();
	public static final String tag = "AudioPlayer";
	private NewStreamFetcher mNsf;
	private AudioPlayerCallback mCallback;

	public static final int ERROR_REND_SUCCESS = 0;

	public boolean isPlaying() {
		return mNsf != null;
	}

	public void play(final InputAudio ia) {
		Assert.assertTrue(!isPlaying());

		mNsf = new NewStreamFetcher(ia) {
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				super.run();
			}
		};

		mNsf.setStatusCallback(new NewStreamFetcher.StatusCallback() {

			@Override
			public int onStatusFetched(ClientRes cr, byte status, int errorCode) {
				if (errorCode != 0) {
					AudioPlayerCallback cb = mCallback;
					// The callback is copied to a local so stop cannot clear it between the check
					// and the call. A nonzero error ends handling, so the connected check below
					// runs only on success.
					if (cb!=null) cb.onPlayError(AudioPlayer.this, errorCode);
					return 0;
				} else {
					if (status == STT_DC_CONNECTED && errorCode == ERROR_REND_SUCCESS) {
						sAudioRunnable.start();
						Thread.yield();
					}
					return 0;
				}
			}
		});

		mNsf.setStreamCallback(mNsf.new StreamFetcherCallback() {

			@Override
			public int onPakageFetched(CRChannel ci, ByteBuffer bf) {
				sAudioRunnable.pumpAudioFrame(bf.array(), bf.position(),
						bf.remaining());
				// The writer is read once into a local so a concurrent stop cannot null it between
				// the check and the call.
				StreamWriter sw = streamWriter;
				if (sw != null) sw.pumpFrame(StreamWriter.FRAME_TYPE_IA, bf.array(), bf.position(), bf.remaining());
				return 0;
			}
		});

		mNsf.start();
	}

	public void stop() {
		// Callback and writer are cleared before the fetcher closes, so packets or errors that
		// arrive while it shuts down are no longer forwarded.
		mCallback = null;
		streamWriter = null;
		final NewStreamFetcher nsf = mNsf;
		mNsf = null;
		if (nsf!= null) nsf.close();
		sAudioRunnable.stop();
	}

	private StreamWriter streamWriter;

	public void setCallback(AudioPlayerCallback callback) {
		mCallback = callback;
	}
	public void setStreamWriter(StreamWriter sw) {
		streamWriter = sw;
	}

	public interface AudioPlayerCallback {
		static final int QUIT = 0;
		static final int SUSPEND = 1;
		static final int CONTINUE = 2;

		int onPlayError(final AudioPlayer ap, final int errorCode);
	}


	public void pause() {
		sAudioRunnable.pause();
	}

	public void resume() {
		sAudioRunnable.resume();
	}
}
