package client;

import common.GpsdataInfo;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Fetches the streams of a set of resources on one thread (the map's GPS
 * fetcher; client.ReplayStreamFetcher does the same for a stored file).
 * run() cycles through the resources, moving each through the ClientRes
 * states: 0 (idle) - requestToken() -> 2 (token) - createChannel(this) -> 3
 * (channel) - readWriteStream() each cycle. The frames a dc.DC assembles come
 * to this object, which hands them to the FrameProccessCallback.
 * <p>
 * On an error the resource's channel is closed and the error reported
 * through seeError; a resource that reconnects (ClientRes.isReconnect, i.e.
 * GPS) stays and asks for a new token once ClientRes.isReadyToReconnect
 * allows, any other is dropped. The thread keeps running, idle when it has
 * no resources, until close().
 */
public class StreamFetcher implements Runnable, FrameProccessCallback {

	/** Told when a resource reaches a new status (2 token, 3 channel, ...). */
	public interface StatusCallback {
		void onStatusFetched(ClientRes res, byte status);
	}

	private static final Map<GpsdataInfo, String> sPositionMsg = Collections
			.synchronizedMap(new WeakHashMap<GpsdataInfo, String>());

	/** Longest idle wait when there is no resource, ms. */
	private static final long IDLE_WAIT = 500;

	/** The thread inside run(), null when none (or after close()). */
	protected volatile Thread mCurrentThread;

	/** The resources fetched; the fetching thread may remove through an iterator. */
	protected final Queue<ClientRes> resources = new ConcurrentLinkedQueue<ClientRes>();

	protected volatile StatusCallback statusCallback;

	/** Set when a frame arrived during the current cycle (no sleep then). */
	protected boolean aFrameFetched;

	/** Sleep after a cycle without a frame, ms. */
	protected long nSleepTime = 20;

	private volatile FrameProccessCallback mCallback;

	/** Resources removed by delResource whose channel is still to be closed. */
	private final Queue<ClientRes> mDeleted = new ConcurrentLinkedQueue<ClientRes>();

	private volatile boolean mClosed;

	public StreamFetcher(FrameProccessCallback callback) {
		mCallback = callback;
	}

	public StreamFetcher(FrameProccessCallback callback, ClientRes res) {
		this(callback);
		addResource(res);
	}

	/**
	 * The addresses found for GPS positions (GpsdataInfo -> id of its
	 * object), filled by the map. Entries go when their GpsdataInfo does.
	 */
	public static Map<GpsdataInfo, String> getPositionMsg() {
		return sPositionMsg;
	}

	public void setFrameProccessCallback(FrameProccessCallback callback) {
		mCallback = callback;
	}

	public void setStatusCallback(StatusCallback callback) {
		statusCallback = callback;
	}

	/** Adds a resource to fetch (once; an equal resource already there is kept). */
	public void addResource(ClientRes res) {
		if (res == null) {
			return;
		}
		synchronized (this) {
			if (!resources.contains(res)) {
				resources.add(res);
			}
			notifyAll();
		}
	}

	/** Stops fetching a resource and closes its channel. */
	public void delResource(ClientRes res) {
		if (res == null || !resources.remove(res)) {
			return;
		}
		mDeleted.add(res);
		if (mCurrentThread == null) {
			closeDeleted();
		}
	}

	/**
	 * Stops the fetching thread (interrupts and waits for it) and closes the
	 * channels of all resources. The fetcher cannot be run again.
	 */
	public void close() {
		Thread thread;
		synchronized (this) {
			mClosed = true;
			thread = mCurrentThread;
			mCurrentThread = null;
			notifyAll();
		}
		if (thread != null && thread != Thread.currentThread()) {
			thread.interrupt();
			try {
				thread.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (thread != Thread.currentThread()) {
			closeAll();
		}
	}

	@Override
	public void run() {
		final Thread me = Thread.currentThread();
		synchronized (this) {
			if (mCurrentThread != null || mClosed) {
				return;
			}
			mCurrentThread = me;
		}
		try {
			while (mCurrentThread == me && !me.isInterrupted()) {
				closeDeleted();
				if (resources.isEmpty()) {
					synchronized (this) {
						if (resources.isEmpty() && mCurrentThread == me) {
							wait(IDLE_WAIT);
						}
					}
					continue;
				}
				aFrameFetched = false;
				Iterator<ClientRes> iter = resources.iterator();
				while (iter.hasNext() && mCurrentThread == me) {
					ClientRes res = iter.next();
					if (!mDeleted.contains(res)) {
						fetch(res, iter);
					}
				}
				if (!aFrameFetched) {
					Thread.sleep(nSleepTime);
				}
			}
		} catch (InterruptedException e) {
			// close() interrupts the thread
		} finally {
			synchronized (this) {
				if (mCurrentThread == me) {
					mCurrentThread = null;
				}
			}
			if (mClosed) {
				closeAll();
			} else {
				closeDeleted();
			}
		}
	}

	/** One step of one resource, by its status. */
	private void fetch(ClientRes res, Iterator<ClientRes> iter) {
		int nRet;
		switch (res.getStatus()) {
		case 0:
			if (res.isReadyToReconnect()) {
				nRet = res.requestToken();
				if (nRet != 0) {
					fail(res, iter, nRet);
				} else {
					notifyStatus(res);
				}
			}
			break;
		case 2:
			nRet = res.createChannel(this);
			if (nRet != 0) {
				fail(res, iter, nRet);
			} else {
				notifyStatus(res);
			}
			break;
		case 3:
			nRet = res.readWriteStream();
			if (nRet != 0) {
				fail(res, iter, nRet);
			}
			break;
		default:
			break;
		}
	}

	private void fail(ClientRes res, Iterator<ClientRes> iter, int errorCode) {
		res.closeDC();
		if (!res.isReconnect()) {
			iter.remove();
		}
		seeError(res, errorCode);
	}

	private void notifyStatus(ClientRes res) {
		StatusCallback cb = statusCallback;
		if (cb != null) {
			cb.onStatusFetched(res, res.getStatus());
		}
	}

	private void closeDeleted() {
		synchronized (mDeleted) {
			ClientRes res;
			while ((res = mDeleted.poll()) != null) {
				res.closeDC();
			}
		}
	}

	private void closeAll() {
		synchronized (mDeleted) {
			mDeleted.addAll(resources);
			resources.clear();
		}
		closeDeleted();
	}

	// FrameProccessCallback: what the resources' dc.DC report.

	@Override
	public int onFrameDataFetched(ClientRes res, ByteBuffer frameData) {
		aFrameFetched = true;
		FrameProccessCallback cb = mCallback;
		return cb != null ? cb.onFrameDataFetched(res, frameData) : 0;
	}

	@Override
	public boolean onEndflagFetched(ClientRes res) {
		FrameProccessCallback cb = mCallback;
		return cb == null || cb.onEndflagFetched(res);
	}

	@Override
	public void seeError(ClientRes res, int errorCode) {
		FrameProccessCallback cb = mCallback;
		if (cb != null) {
			cb.seeError(res, errorCode);
		}
	}
}
