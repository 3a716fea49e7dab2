package android.util;

import c7.Frame;

import com.selravia.mcu.va.IADecoder;

/**
 * AMR decoder for replayed audio frames: the frame's data/offset/length is the AMR
 * after the storage head; the output is 8 kHz mono 16-bit PCM.
 */
public class AudioDecoderShell {

	private IADecoder mDecoder;

	/**
	 * Must be called before decode or close, because until then mDecoder is null.
	 */
	public int create() {
		mDecoder = new IADecoder();
		return 0;
	}

	/** lenOut carries the capacity of out in and the PCM byte count out. */
	public int decode(Frame af, byte[] out, int[] lenOut) {
		return mDecoder.decode(af, out, lenOut);
	}

	public void close() {
		mDecoder.close();
	}
}
