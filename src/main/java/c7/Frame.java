/*
 * Holds one media or data payload as a slice of a byte array, with its type code, key-frame flag,
 * size and timestamp. The constructors chain: the five-argument form stamps the current time, and
 * the six-argument form then replaces it.
 */
package c7;

import java.io.Serializable;

public class Frame implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final byte FRAME_TYPE_VIDEO = 1;
	public static final byte FRAME_TYPE_IA = 6;
	public static final byte FRAME_TYPE_OA = 5;

	public static final byte FRAME_TYPE_AUDIO = 2;
	public static final byte FRAME_TYPE_DATA = 3;
	public static final byte FRAME_TYPE_GPS = 4;
	public byte type;
	public byte[] data;
	/**
	 * The constructor stores the caller's array reference without copying, and offset and length
	 * mark the frame's slice of it.
	 */
	public int offset;
	public int length;

	public byte alg;
	public int width, height;

	public int mFrameIdx;
	/**to signify key video frame**/
	public byte keyFrmFlg;

	/**
	 * transient
	 */
	public transient Object objEx;

	public boolean isKeyFrame() {
		// Only a flag value of exactly 1 counts as a key frame.
		return keyFrmFlg == 1;
	}

	public long timeStamp;

	public Frame(byte type, byte[] data, int offset, int length, byte keyFrmFlg, long timeStamp) {
		this(type, data, offset, length, keyFrmFlg);
		// Runs after the chained constructor has set the current time, so the given value wins.
		this.timeStamp = timeStamp;
	}

	public Frame(byte type, byte[] data, int offset, int length, byte keyFrmFlg) {
		this(data, offset, length);
		this.type = type;
		this.keyFrmFlg = keyFrmFlg;
		this.timeStamp = System.currentTimeMillis();
	}

	public Frame(byte[] data, int offset, int length) {

		this.data = data;
		this.offset = offset;
		this.length = length;
	}

	public Frame() {
		super();
	}

	@Override
	public String toString() {
		return "Frame [offset=" + offset + ", length=" + length + ", keyFrmFlg=" + keyFrmFlg + ", type=" + type + "]";
	}

}
