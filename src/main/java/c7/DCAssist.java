/*
 * Builds and splits the DC media stream. buildFrame puts an 8-byte channel header and a 12-byte
 * storage header in front of the frame data. splitPackage cuts the result into packages of at most
 * 1400 bytes, and pumpFrame2DC hands them to a DC7 as one CRFrame. On receipt, the accessors read
 * fixed offsets of the 8-byte message header (version, type, 2-byte body length, first flag, last
 * flag, key-frame flag, reserved). assemblePackage then joins the package bodies back into one
 * frame.
 */
package c7;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

import util.CommonMethod;

import dc.PackDataHead;

/**
 * DC 助手类
 * 封包、拆包
 */
public class DCAssist {
	public static final int CHANNEL_HEAD_LENGTH = 8;
	public static final int STORAGE_HEAD_LENGTH = 12;

	public static final byte CHANNEL_BYTE_1 = 0;
	public static final byte CHANNEL_BYTE_2 = (byte) 0xFF;

	public static final int MSG_HEAD_LEN = 8;
	public static final int MAX_MSG_LEN = 1392;
	/**
	 * Equals MSG_HEAD_LEN plus MAX_MSG_LEN, so a full package carries exactly 1392 body bytes.
	 */
	public static final int MAX_PACKAGE_LEN = 1400;

	public static final byte MSG_VERSION = 3;

	public final static long KEEP_ALIVE_INTERVAL = 3;

	public static final byte FRAME_TYPE_VIDEO = 1;
	public static final byte FRAME_TYPE_AUDIO = 2;
	public static final byte FRAME_TYPE_DATA = 3;
	public static final byte FRAME_TYPE_GPS = 4;

	public static final int MSG_TYPE_KEEP_ALIVE = 1;

	/**
	 * Accepts a package only if byte 0 is version 3 and the signed 16-bit body length at offset 2
	 * is not negative; a length field above 32767 reads as negative and is rejected.
	 */
	public static boolean parsePackHeader(ByteBuffer data) {
		if (data == null || data.get(0) != MSG_VERSION) {
			return false;
		}
		int nMessageLen = getMsgBodyLen(data);
		if (nMessageLen < 0) {
			return false;
		} else {
			return true;
		}
	}

	public static int getMsgType(ByteBuffer buf) {
		return buf.get(1);
	}

	public static int getMsgBodyLen(ByteBuffer buf) {
		return buf.getShort(2);
	}

	public static boolean isFirstPackage(ByteBuffer buf) {
		return buf.get(4) == 1;
	}

	public static boolean isLastPackage(ByteBuffer buf) {
		return buf.get(5) == 1;
	}

	/**
	 * Sizes the output from the header body lengths, then drains the queue, copying each package
	 * from offset 8 on, so recvList ends empty; a package holding more body bytes than its header
	 * states makes put throw BufferOverflowException.
	 */
	public static ByteBuffer assemblePackage(Queue<ByteBuffer> recvList) {
		int size = 0;
		for (ByteBuffer buffer : recvList) {
			size += getMsgBodyLen(buffer);
		}
		ByteBuffer frame = ByteBuffer.allocate(size);
		while (!recvList.isEmpty()) {
			ByteBuffer p = recvList.poll();
			if (p.limit() < MSG_HEAD_LEN) {
				throw new RuntimeException("DCAssist: " + p.array());
			}
			p.position(MSG_HEAD_LEN);
			frame.put(p);
		}
		frame.flip();
		// Skips the channel header so the caller starts reading at the storage header.
		frame.position(CHANNEL_HEAD_LENGTH);
		return frame;
	}

	/**
	 * 将frame拆分成一个个CHANNEL_DATA(带帧类型信息)
	 * 
	 * @param frame
	 * @param keyfrmFlg
	 * @return Queue<ByteBuffer>
	 */
	static public Queue<ByteBuffer> splitPackage(ByteBuffer frame, byte keyfrmFlg) {

		Queue<ByteBuffer> packageList = new LinkedList<ByteBuffer>();

		/********************************************
		 * <<begin>>分包
		 *******************************************/
		boolean bFirstPackage = true;
		boolean bLastPackage = false;
		int nPackageLength = 0;
		int nFrmlen = frame.remaining();
		boolean isEmptyFrame = (nFrmlen == 0) ? true : false;
		// An empty frame still passes once, giving a single header-only package flagged both first
		// and last. Example: 3000 remaining bytes give packages of 1400, 1400 and 224 bytes
		// (bodies 1392, 1392, 216), and only the last is flagged last.
		while (((nFrmlen = frame.remaining()) > 0) || isEmptyFrame) {
			isEmptyFrame = false;
			if (nFrmlen > MAX_MSG_LEN) {
				nPackageLength = MAX_PACKAGE_LEN;
			} else {
				nPackageLength = nFrmlen + MSG_HEAD_LEN;
				bLastPackage = true;
			}

			ByteBuffer packageBuffer = ByteBuffer.allocate(nPackageLength);
			// Version  1 版本号 当前版本号为0x03
			packageBuffer.put(MSG_VERSION);
			// MsgType  1 消息类型，为0
			packageBuffer.put(PackDataHead.Data);
			// MsgBodyLen  2 消息体长度，不包括消息头长度
			packageBuffer.putShort((short) (nPackageLength - MSG_HEAD_LEN));
			// IsFirstPack 1 0表示未分包或者中间包；
			//         1表示第一包
			packageBuffer.put((byte) (bFirstPackage ? 1 : 0));
			bFirstPackage = false;

			// IsLastPack  1 0表示未分包或者第一包
			//         1表示最后一包
			packageBuffer.put((byte) (bLastPackage ? 1 : 0));
			// KeyFrmFlg   1 0表示非关键帧；
			// 1表示关键帧；
			packageBuffer.put(keyfrmFlg);
			//Rsvd        1 保留字段
			packageBuffer.put((byte) 0);

			// 消息体
			int limit = frame.limit();
			// Narrows the limit so put copies exactly this package's body, then restores it; the
			// frame's position advances by that body length, which ends the loop.
			frame.limit(frame.position() + nPackageLength - MSG_HEAD_LEN);
			packageBuffer.put(frame);
			frame.limit(limit);

			packageBuffer.flip();
			packageList.offer(packageBuffer);
		}
		/*******************************************
		 * <<end>>分包
		 *******************************************/
		return packageList;
	}

	/**
	 * 将frame放入发送队列
	 * 
	 * @param frame
	 * @param dc
	 * @param block
	 */
	public static BufferWithStatus pumpFrame2DC(Frame frame, DC7 dc, boolean block) throws InterruptedException {
		ByteBuffer buffer = buildFrame(frame);
		Queue<ByteBuffer> packages = splitPackage(buffer, frame.keyFrmFlg);
		CRChannel.CRFrame crFrame = new CRChannel.CRFrame();
		crFrame.mPackages.addAll(packages);
		boolean bRet = dc.pumpFrame(crFrame, block);
		// Status is 0 when the DC accepted the packages and 1 otherwise.
		byte ret = bRet ? (byte) 0 : (byte) 1;		
		buffer.clear();
		return new BufferWithStatus(ret, buffer);
	}

	public static ByteBuffer buildFrame(Frame frame) {
		int headLen = CHANNEL_HEAD_LENGTH + STORAGE_HEAD_LENGTH;
		// buildChannelHeader clears the buffer, so it must run first; the storage header then
		// follows at offset 8 and the payload at offset 20.
		ByteBuffer buffer = ByteBuffer.allocate(frame.length + headLen);
		buildChannelHeader(buffer, frame.type, frame.mFrameIdx);
		buildStorageHeader(buffer, frame.timeStamp, frame.keyFrmFlg);
		buffer.put(frame.data, frame.offset, frame.length);
		buffer.clear();
		return buffer;
	}

	private static void buildStorageHeader(ByteBuffer buffer, long tmstamp, byte keyfrmFlg) {
		// Current time in whole seconds, then the timestamp truncated to int; 4+4+1+1+2 bytes make
		// the 12-byte storage header.
		int sec = (int) (System.currentTimeMillis() / 1000);
		buffer.put(CommonMethod.IntToBytes(sec, true));
		buffer.put(CommonMethod.IntToBytes((int) tmstamp, true));
		buffer.put(keyfrmFlg);
		// RvsdBitMask 保留字节(8 bits) 0
		buffer.put((byte) 0);
		// TalkFlg U16 1 对讲标志：
		//   0  未对讲；
		// 1  对讲。
		buffer.putShort((short) 0);
	}

	/**
	 * Writes the marker bytes, the index truncated to 16 bits, the frame type, a zero reserved
	 * byte and a payload length of zero, 8 bytes in all.
	 */
	private static void buildChannelHeader(ByteBuffer buffer, byte frmType, int idx) {
		buffer.clear();
		// Flag         2 0x00 0xFF标识通道数据开始。
		buffer.put(CHANNEL_BYTE_1);
		buffer.put(CHANNEL_BYTE_2);

		// Idx             2 当前通道的帧号
		buffer.put(CommonMethod.ShortToLeBytes((short) idx, true));

		// FrameType 1 帧数据的类型
		buffer.put(frmType);
		// Rsvd  1 预留
		byte rsvd = 0;
		buffer.put(rsvd);
		// PayLoadLen 2 负载部分长度(定参)
		short payLoadLen = 0;
		buffer.putShort(payLoadLen);
	}
}
