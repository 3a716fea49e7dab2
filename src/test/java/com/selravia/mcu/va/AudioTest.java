package com.selravia.mcu.va;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.AudioEncoderRunnable;
import android.util.OAudioRunnable;

import c7.DCAssist;
import c7.Frame;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** Listen (AMR from the network to the AudioTrack) and talk (AudioRecord to AMR frames). */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
	/** AMR-NB speech bytes after the TOC byte, by frame type */
	private static final int[] AMR_SIZES = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, 0, 0, 0, 0 };

	@Test
	public void listen() throws Exception {
		// five AMR frames of the dispatch server's sample, from the middle of the speech
		byte[] file = Files.readAllBytes(Paths.get("stubs/platform/sample.amr"));
		int start = 6, frames = 0;
		for (int i = 0; i < 40; i++) start += 1 + AMR_SIZES[(file[start] >> 3) & 0x0F];
		int end = start;
		for (; frames < 5; frames++) end += 1 + AMR_SIZES[(file[end] >> 3) & 0x0F];

		ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (AudioTrack track, byte[] data, AudioFormat format) -> {
			synchronized (played) {
				played.write(data, 0, data.length);
				played.notifyAll();
			}
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		OAudioRunnable audio = OAudioRunnable.singleton();
		assertEquals(0, audio.start());
		try {
			// as NewStreamFetcher hands a packet to AudioPlayer: the frame from its storage head on
			ByteBuffer packet = DCAssist.buildFrame(new Frame(DCAssist.FRAME_TYPE_AUDIO, file, start, end - start, (byte) 1, 1000));
			packet.position(DCAssist.CHANNEL_HEAD_LENGTH);
			audio.pumpAudioFrame(packet.array(), packet.position(), packet.remaining());

			long deadline = System.currentTimeMillis() + 10000;
			synchronized (played) {
				while (played.size() < frames * 320 && System.currentTimeMillis() < deadline) played.wait(100);
			}
		} finally {
			audio.stop();
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
		byte[] pcm = played.toByteArray();
		assertEquals(frames * 320, pcm.length);
		int peak = 0;
		for (int i = 0; i < pcm.length; i += 2) peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8))));
		assertTrue("speech expected, peak " + peak, peak > 1000);
	}

	@Test
	public void talk() throws Exception {
		// the microphone hears a 440 Hz tone
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			private int n;

			@Override
			public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
				for (int i = 0; i + 1 < len; i += 2, n++) {
					short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 8000));
					buf[off + i] = (byte) s;
					buf[off + i + 1] = (byte) (s >> 8);
				}
				return len;
			}
		});
		List<Frame> sent = new CopyOnWriteArrayList<>();
		AudioEncoderRunnable talk = new AudioEncoderRunnable() {
			@Override
			protected void handleAMRFrame(Frame frame) {
				sent.add(frame);
			}
		};
		assertEquals(0, talk.start());
		long deadline = System.currentTimeMillis() + 10000;
		while (sent.size() < 3 && System.currentTimeMillis() < deadline) TimeUnit.MILLISECONDS.sleep(10);
		talk.stop();
		ShadowAudioRecord.clearSource();

		assertTrue(sent.size() >= 3);
		Frame frame = sent.get(1);
		assertEquals(DCAssist.FRAME_TYPE_AUDIO, frame.type);
		assertEquals(32, frame.length); // one 20 ms AMR-NB frame, mode 12.2 kbit/s, TOC byte first
		assertEquals(0x3C, frame.data[frame.offset] & 0xFF);
		assertEquals(20, frame.timeStamp - sent.get(0).timeStamp);
	}
}
