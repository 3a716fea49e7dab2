/*
 * Keeps a data channel to the dispatch server. realCreate connects and logs in with the token, and
 * readPackage then reads packets, each made of a fixed-size head and a body, without blocking.
 * Data bodies are joined into one frame until a head carries the end flag. The frame goes to a
 * DC7FrameCallback, which supplies the buffers; if none is set, it goes to the ChannelCallback as
 * a ByteBuffer positioned after the channel head. mHead, mBody, mFrame, mData, mEnd and mDrop
 * carry a partly read packet from one readPackage call to the next.
 */
package c7;

import java.nio.ByteBuffer;
import java.util.logging.Logger;

import util.CRSocket;

import dc.PackDataHead;

/**
 * 数据通道：以令牌登录DispatchServer，收发8字节包头的包，组成帧。
 */
public class DC7 extends CRChannel {
	private static final long serialVersionUID = 1L;
	private static final int ALIVE_INTERVAL = 3000;
	private static final int TIMEOUT = 15000;
	private static final int MAX_SEND_FRAMES = 10;

	public interface DC7FrameCallback {
		/** 给出容量至少为cap的帧，保留convertFrame中已有的数据 */
		DC7Frame acquireFrame(DC7 dc, DC7Frame convertFrame, int cap) throws InterruptedException;

		/** 收到一帧（position在通道头）；null表示流结束 */
		void releaseFrame(DC7 dc, DC7Frame frame);
	}

	public class DC7Frame {
		public ByteBuffer mBuffer;

		public DC7Frame(int cap) {
			mBuffer = ByteBuffer.allocate(cap);
		}
	}

	private volatile DC7FrameCallback mFrameCallback;
	private final ByteBuffer mHead = ByteBuffer.allocate(PackDataHead.HeadLength);
	private ByteBuffer mBody;
	private DC7Frame mFrame;
	/**
	 * This accumulation buffer grows as needed and is used only when no frame callback is set.
	 */
	private ByteBuffer mData = ByteBuffer.allocate(0);
	/**
	 * mEnd is the end flag of the last head read; mDrop marks a body that is read only to be
	 * discarded.
	 */
	private boolean mEnd, mDrop;
	private long mLastRcvdTime;

	public DC7(String name) {
		log = Logger.getLogger(name);
	}

	public void setDC7FrameCallback(DC7FrameCallback callback) {
		mFrameCallback = callback;
	}

	public void setReceiveBufferSize(int size) {
		CRSocket socket = mSocket;
		if (socket != null)
			socket.setReceiveBufferSize(size);
	}

	/** 连接并以令牌登录 */
	public int realCreate() {
		LoginInfo li = mLoginInfo;
		CRSocket socket = new CRSocket();
		socket.open();
		try {
			if (socket.connect(li.addr, li.port) != 0) {
				socket.close();
				return 24578;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			socket.close();
			return 24578;
		}
		String content = "Token=" + li.token;
		String post = "POST /DispatchServer.cgi HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: "
				+ content.length() + "\r\nConnection: Keep-Alive\r\n\r\n" + content;
		ByteBuffer state = ByteBuffer.allocate(1);
		int nRet;
		if (socket.send(post) != post.length())
			nRet = 28679;
		else if (socket.recv(state) != 1)
			nRet = 28680;
		else {
			// The server answers with one status byte; only 0 means logged in, and other values
			// map to error codes.
			switch (state.get(0)) {
			case 0: nRet = 0; break;
			case 1: nRet = 28775; break;
			case 2: nRet = -2000; break;
			case 3: nRet = -2100; break;
			default: nRet = 1; break;
			}
		}
		if (nRet != 0) {
			log.warning("create data channel: " + nRet);
			socket.close();
			return nRet;
		}
		// From here on the socket is non-blocking, which readPackage relies on: recv returning 0
		// means no more data for now.
		socket.setBlock(false);
		socket.setReceiveBufferSize(1024 * 128);
		// Both clocks start now, so the keepalive interval and the receive timeout count from
		// login.
		mLastRcvdTime = nLastSendTime = System.currentTimeMillis();
		mSocket = socket;
		return 0;
	}

	/** 放入发送队列；block为true时等到队列有空位 */
	public boolean pumpFrame(CRFrame frame, boolean block) throws InterruptedException {
		// The queue holds at most MAX_SEND_FRAMES (10) frames; a blocking caller polls every 5 ms
		// and gives up once the channel is no longer active.
		while (mSendList.size() >= MAX_SEND_FRAMES) {
			if (!block || !isActive())
				return false;
			Thread.sleep(5);
		}
		return mSendList.offer(frame);
	}

	@Override
	protected boolean ready2Keepalive() {
		return System.currentTimeMillis() - nLastSendTime > ALIVE_INTERVAL;
	}

	@Override
	protected ByteBuffer getKeepAliveBuffer() {
		return ByteBuffer.wrap(new byte[] { PackDataHead.Ver, PackDataHead.Keepalive, 0, 0, 0, 0, 0, 0 });
	}

	@Override
	protected int readPackage() {
		CRSocket socket = mSocket;
		int rc = 0;
		try {
			while (true) {
				// A pending body buffer means its head is complete, so bytes go to the body;
				// otherwise they go to the head.
				ByteBuffer target = mBody != null ? mBody : mHead;
				int n = socket.recv(target);
				if (n < 0)
					return 28680;
				if (n == 0)
					break;
				// rc becomes 2 once any byte arrives; a call that reads nothing returns 0 unless
				// the timeout has passed.
				rc = 2;
				mLastRcvdTime = System.currentTimeMillis();
				// A partly filled head or body is kept for the next call.
				if (target.hasRemaining())
					continue;
				if (target == mHead)
					onHeadFetched();
				else
					onBodyFetched();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return 28886;
		}
		// No byte for more than TIMEOUT (15000 ms) is reported as a receive error.
		if (System.currentTimeMillis() - mLastRcvdTime > TIMEOUT)
			return 28680;
		return rc;
	}

	private void onHeadFetched() throws InterruptedException {
		mHead.flip();
		// The fields used are byte 1 for the type, bytes 2-3 for the body length (unsigned,
		// big-endian as ByteBuffer reads by default) and byte 5 for the end-of-frame flag.
		byte type = mHead.get(1);
		int len = mHead.getShort(2) & 0xffff;
		mEnd = mHead.get(5) == 1;
		mHead.clear();
		if (type != PackDataHead.Data) {
			// Bodies of non-data packets are read into a scratch buffer and discarded.
			if (len > 0) {
				mDrop = true;
				mBody = ByteBuffer.allocate(len);
			}
			return;
		}
		// An empty data packet reports the end of the stream as a null frame.
		if (len == 0) {
			onFrameFetched(null);
			return;
		}
		mDrop = false;
		DC7FrameCallback cb = mFrameCallback;
		if (cb == null) {
			// Without a frame callback the body is appended to mData, which grows to exactly what
			// it already holds plus len.
			if (mData.remaining() < len) {
				ByteBuffer data = ByteBuffer.allocate(mData.position() + len);
				mData.flip();
				data.put(mData);
				mData = data;
			}
			mBody = mData.duplicate();
		} else {
			DC7Frame frame = mFrame;
			// The current frame is replaced when it cannot take this body. For example, with 1000
			// bytes filled, 24 free and len 500, the call asks for capacity 1500 and passes the
			// flipped frame so its 1000 bytes can be kept.
			if (frame == null || frame.mBuffer.remaining() < len) {
				int filled = frame == null ? 0 : frame.mBuffer.position();
				if (frame != null)
					frame.mBuffer.flip();
				frame = cb.acquireFrame(this, frame, filled + len);
				mFrame = frame;
			}
			// With no frame from the callback the body is still read, so the stream stays in step,
			// but it is thrown away.
			if (frame == null) {
				mDrop = true;
				mBody = ByteBuffer.allocate(len);
				return;
			}
			// The duplicate shares the bytes but has its own position; recv advances it, and
			// onBodyFetched copies the position back.
			mBody = frame.mBuffer.duplicate();
		}
		// The limit makes recv stop at the end of this packet's body.
		mBody.limit(mBody.position() + len);
	}

	private void onBodyFetched() {
		ByteBuffer body = mBody;
		mBody = null;
		if (mDrop)
			return;
		if (mFrameCallback != null)
			mFrame.mBuffer.position(body.position());
		else
			mData.position(body.position());
		// Without the end flag, the frame waits for further data packets.
		if (!mEnd)
			return;
		if (mFrameCallback != null) {
			DC7Frame frame = mFrame;
			mFrame = null;
			frame.mBuffer.flip();
			onFrameFetched(frame);
		} else {
			mData.flip();
			onFrameFetched(mData);
		}
	}

	private void onFrameFetched(Object frame) {
		DC7FrameCallback fcb = mFrameCallback;
		ChannelCallback cb = mCallback;
		if (fcb != null) {
			fcb.releaseFrame(this, (DC7Frame) frame);
		} else if (cb != null) {
			// A null frame becomes an empty buffer, and the channel head is skipped only when the
			// buffer is long enough to hold it.
			ByteBuffer data = frame == null ? ByteBuffer.allocate(0) : (ByteBuffer) frame;
			if (data.remaining() >= DCAssist.CHANNEL_HEAD_LENGTH)
				data.position(DCAssist.CHANNEL_HEAD_LENGTH);
			cb.onPakageFetched(this, data);
		}
		// mData starts empty again after each delivered frame.
		mData = ByteBuffer.allocate(0);
	}
}
