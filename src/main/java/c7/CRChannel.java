/*
 * Base for a socket channel that one thread drives. run() repeatedly calls doReadWrite(), which
 * reads through the subclass's readPackage, queues a keepalive when ready2Keepalive says so, and
 * sends at most one queued package per round. A frame leaves mSendList only after its last package
 * has no bytes remaining, so a partly sent frame resumes in the next round. mSocket and
 * mChannelThread must be set before run(), otherwise the loop does nothing or ends with an error.
 */
package c7;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

import util.CRSocket;

/**
 * 通道的公共部分：登录信息、socket、发送队列与保活。
 */
public abstract class CRChannel implements Serializable, Runnable {
	private static final long serialVersionUID = 1L;

	/** 一帧：拆好的一个个包 */
	public static class CRFrame {
		public final Queue<ByteBuffer> mPackages = new LinkedList<ByteBuffer>();

		/**
		 * Wraps one buffer as a frame of a single package, which is how keepalives are queued.
		 */
		public static CRFrame asFrame(ByteBuffer buffer) {
			CRFrame frame = new CRFrame();
			frame.mPackages.offer(buffer);
			return frame;
		}
	}

	protected Logger log;
	protected LoginInfo mLoginInfo;
	protected volatile CRSocket mSocket;
	protected volatile ChannelCallback mCallback;
	protected final Queue<CRFrame> mSendList = new ConcurrentLinkedQueue<CRFrame>();
	protected long nLastSendTime;
	protected volatile Thread mChannelThread;
	public Object mHolder;

	public int create(LoginInfo li) {
		mLoginInfo = li;
		return 0;
	}

	public void setCallback(ChannelCallback callback) {
		mCallback = callback;
	}

	public boolean isActive() {
		CRSocket socket = mSocket;
		return socket != null && socket.isOpen();
	}

	/** 连接建立后，准备收发 */
	protected boolean initCom() {
		nLastSendTime = System.currentTimeMillis();
		return isActive();
	}

	/** 通道线程：收发直到出错或关闭 */
	public void run() {
		int rc = 0;
		// The loop continues on 0 (idle) and 2 (more to do) and sleeps 1 ms only when idle, so
		// busy rounds run back to back.
		while (mChannelThread == Thread.currentThread() && ((rc = doReadWrite()) == 0 || rc == 2)) {
			if (rc == 0) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					// An interrupt during the sleep, such as the one from close(), ends the thread
					// without reporting an error.
					return;
				}
			}
		}
		ChannelCallback cb = mCallback;
		// The error is reported only if this thread is still the channel thread, so a channel
		// ended by close() reports nothing.
		if (cb != null && mChannelThread == Thread.currentThread())
			cb.onErrorFetched(this, rc);
	}

	protected abstract boolean ready2Keepalive();

	/** @return 0 - 成功, 2 - 读到了数据, 其它 - 错误码 */
	protected abstract int readPackage();

	protected abstract ByteBuffer getKeepAliveBuffer();

	/**
	 * 收发一轮。
	 * @return 0 - 空闲, 2 - 还有数据要收发, 其它 - 错误码
	 */
	public int doReadWrite() {
		CRSocket socket = mSocket;
		// Without a socket a fixed error code is returned, which ends run().
		if (socket == null)
			return 28886;
		int rc = readPackage();
		// A read error is returned before anything is sent.
		if (rc != 0 && rc != 2)
			return rc;
		if (ready2Keepalive())
			mSendList.offer(CRFrame.asFrame(getKeepAliveBuffer()));
		CRFrame frame = mSendList.peek();
		if (frame != null) {
			ByteBuffer pack = frame.mPackages.peek();
			// A package stays at the head of its frame while it has remaining bytes, and the next
			// round tries it again.
			if (pack != null && socket.send(pack) < 0)
				return 28679;
			nLastSendTime = System.currentTimeMillis();
			// An empty frame, one whose peek gives null, is also removed here.
			if (pack == null || !pack.hasRemaining()) {
				frame.mPackages.poll();
				if (frame.mPackages.isEmpty())
					mSendList.poll();
			}
		}
		// Returning 2 while frames remain keeps run() from sleeping; otherwise the read result
		// passes through, and that may itself be 2.
		return mSendList.isEmpty() ? rc : 2;
	}

	public void close() {
		Thread thread = mChannelThread;
		// mChannelThread is cleared first, so run()'s checks no longer match and no error is
		// reported for this close.
		mChannelThread = null;
		if (thread != null)
			thread.interrupt();
		CRSocket socket = mSocket;
		mSocket = null;
		if (socket != null)
			socket.close();
		// Frames that were queued but not yet sent are discarded.
		mSendList.clear();
	}
}
