/*
 * Encodes and decodes a fixed binary message header in two layouts, chosen per instance: an
 * 80-byte platform layout that adds a destination ID type and a 48-byte destination ID, and a
 * 28-byte layout without them. parse_head fills a MessageHead from a ByteBuffer and leaves the
 * buffer's position and limit as it found them. build_head writes into a buffer and advances it.
 * The static helpers read the length, package type and message type straight from raw byte arrays
 * at fixed offsets, and assertBasic checks the sync byte expected for the layout, the version byte
 * and a non-negative length.
 */
package common;

import java.nio.ByteBuffer;

import util.CommonMethod;

public class MessageHead {
	public static final byte PackageType_Data = 1;
	public static final byte PackageType_KeepAlive = 2;

	public static final byte MessageType_Request = 1;
	public static final byte MessageType_Response = 2;
	public static final byte MessageType_Notify = 3;
	public static final byte MessageType_Report = 4;

	public byte syncFlg = 0;
	public byte ver = 0x00;
	public byte crypt = 0;
	public byte packageType = 0x00;
	public byte messageType = 0x00;
	public int tranNO = 0;
	public int msgLen = 0;

	public byte dstIDType = 0;
	public final byte[] dstID = new byte[48];

	/**
	 * Set at construction; selects the layout size and the sync byte that is checked and written.
	 */
	private boolean isPlatform = true;

	public MessageHead(boolean platform) {
		isPlatform = platform;
	}


	public boolean assertBasic() {
		boolean bRet = false;
		if (isPlatform) {
			bRet = ((syncFlg == 0x25) && (ver == 0x07) && (msgLen >= 0));
		} else {
			bRet = ((syncFlg == 0x23) && (ver == 0x07) && (msgLen >= 0));
		}
		return bRet;
	}

	public boolean isCrypt() {
		return (this.crypt == 1);
	}

	/**
	 * Both layouts share the first 16 bytes: five single-byte fields, three reserved bytes, then
	 * tranNO and msgLen as ints in the buffer's byte order. The platform layout then skips 15
	 * bytes and reads dstIDType and 48 bytes of dstID, for 16+15+1+48 = 80. Returns -1100 without
	 * reading when fewer bytes than the layout size remain, otherwise 0.
	 */
	public static int parse_head(ByteBuffer msg, MessageHead head) {
		int nRet = 0;
		if (head.isPlatform()) {
			if (msg.remaining() < 80)
				return -1100;
		} else if (msg.remaining() < 28) {
			return -1100;
		}
		int pos = msg.position();
		int lim = msg.limit();
		if (head.isPlatform()) {
			head.syncFlg = msg.get();
			head.ver = msg.get();
			head.crypt = msg.get();
			head.packageType = msg.get();
			head.messageType = msg.get();
			msg.get();
			msg.getShort(); // reserved
			head.tranNO = msg.getInt();
			head.msgLen = msg.getInt();
			msg.position(msg.position() + 15);
			head.dstIDType = msg.get();
			msg.get(head.dstID);
		} else {
			head.syncFlg = msg.get();
			head.ver = msg.get();
			head.crypt = msg.get();
			head.packageType = msg.get();
			head.messageType = msg.get();
			msg.get();
			msg.getShort(); // reserved
			head.tranNO = msg.getInt();
			head.msgLen = msg.getInt();
		}
		// Because position and limit are restored, the caller must still advance past the header
		// itself.
		msg.position(pos);
		msg.limit(lim);
		return nRet;
	}

	public boolean isPlatform() {
		return isPlatform;
	}

	/**
	 * Offset 12 is where msgLen sits after the bytes before it (1+1+1+1+1+1+2+4 = 12). Returns
	 * -1100 for arrays shorter than 28 bytes.
	 */
	public static int getMsgLen(byte[] msg) {
		if (msg.length < 28)
			return -1100;
		return (CommonMethod.bytesToInt(msg, 12, false));
	}

	public static int getMsgLen(byte[] data, int offset, int length) {

		if (length < 28)
			return -1100;

		int msgLen = CommonMethod.bytesToInt(data, offset + 12, false);
		// A declared length larger than the bytes available also yields -1100, which separates an
		// incomplete message from a usable one.
		if (msgLen > length) {
			return -1100;
		}
		return msgLen;
	}

	/**
	 * Returns -76 when the array is shorter than the small header; otherwise the byte at offset 4
	 * (getPackType below reads offset 3).
	 */
	public static byte getMsgType(byte msg[]) {
		if (msg.length < 28)
			return (byte) -76;
		return (msg[4]);
	}

	public static byte getPackType(byte msg[]) {
		if (msg.length < 28)
			return (byte) -76;
		return (msg[3]);
	}

	/**
	 * Writes nothing and returns false when the buffer lacks room for the layout. Skipped bytes
	 * keep whatever the buffer already held, and the position ends 28 or 80 bytes past where it
	 * started.
	 */
	public boolean build_head(ByteBuffer head, boolean encrypt, byte packType, byte msgType, int tranNO, int msgLen,
			byte dstIDType, byte[] dstID) {

		if (isPlatform) {
			if (head.remaining() < 80)
				return false;
			head.put((byte) 0x25);
		} else {
			if (head.remaining() < 28)
				return false;
			head.put((byte) 0x23);

		}
		head.put((byte) 0x07);
		head.put((byte) (encrypt ? 1 : 0));

		head.put(packType);
		head.put(msgType);
		head.position(head.position() + 3); // ignore
		head.putInt(tranNO);
		head.putInt(msgLen);

		if (isPlatform) {
			head.position(head.position() + 15); // ignore

			head.put(dstIDType);
			head.put(dstID);

			// Pads dstID with zeros to 48 bytes; for example, a 16-byte ID is followed by 32 zero
			// bytes.
			int restBytes = dstID.length;
			if (restBytes < 48) {
				head.put(new byte[48 - restBytes]);
			}
		} else {
			head.position(head.position() + 12); // ignore
		}
		return true;
	}

}
