/*
 * Adds leaf resources to the node tree; each resource takes its puid from a parent peer unit and
 * can open a data channel. A resource's id combines its type, that puid and its index, and equals
 * compares those ids. The status byte tracks its life cycle. requestToken sets 1 or 2,
 * createChannel and createUploadChannel set 3 and store a DC object, punmpPackage and
 * readWriteStream use that object, and closeDC releases it and resets status to 0. Static helpers
 * read the stream type, timestamp and key-frame flag at fixed offsets in a frame buffer.
 */
package client;

import c7.DCAssist;
import c7.Frame;

import dc.DC;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Queue;
import java.util.logging.Logger;

import util.CommonMethod;

public abstract class ClientRes extends ClientNode{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Status values: 0 idle, 1 token requested with a callback, 2 token requested without one, 3
	 * channel active (see isChannelActive).
	 */
	protected transient byte status = 0;
	protected transient String addr;
	protected transient int port;
	protected transient String token;
	protected transient DC dc;
	transient FrameProccessCallback fpu;
	/**
	 * Stamped by requestToken; isReadyToReconnect allows a new attempt before the first request or
	 * once RECONNECT_TIME_INTERVAL (10 000 ms) has passed.
	 */
	protected transient long lastConnectTime = 0;
	private final static transient long RECONNECT_TIME_INTERVAL = 10 * 1000;
	private transient RequestStreamParam requestStreamParam = new RequestStreamParam();
	
	@Override
	public void cleanChildren() {
	}
	/**
	 * Any parent that is not a PeerUnit, including none, yields the NULL marker string.
	 */
	public String puid() {
		String s;
		if (parent instanceof PeerUnit) {
			PeerUnit pu = (PeerUnit) parent;
			s = pu.puid();
		} else {
			s = NULL;
		}
		return s;
	}

	/**
	 * Example: resType "T", parent puid "P1" and resIdx "0" give "T(P1-0)".
	 */
	@Override
	public String id() {
		return generateId(puid(), resType, resIdx);
	}

	@Override
	public ClientNode findById(final String id) {
		return null;
	}

	/**
	 * Enabled only when the parent is enabled and this resource's own flag is "1"; this override
	 * and online() both need a non-null parent.
	 */
	@Override
	public boolean enable() {
		return parent.enable() && enable.equals("1");
	}

	@Override
	public boolean online() {
		return parent.online();
	}

	public static String generateId(final String puid, final String resType, final String resIdx) {
		return String.format("%s(%s-%s)", resType, puid, resIdx);
	}

	/**
	 * Takes the text between the first '(' and the first ')' and splits it on '-'. Unless exactly
	 * two parts result it returns null, so a puid or index containing '-' gives null. Example:
	 * "T(P1-0)" gives "P1". An id without the parentheses makes substring throw.
	 */
	public static String puidFromId(final String id) {
		final int beginIndex, endIndex;
		final String content;
		final String[] arr;

		beginIndex = id.indexOf('(');
		endIndex = id.indexOf(')');
		content = id.substring(beginIndex + 1, endIndex);
		arr = content.split("-");

		if (arr.length != 2) {
			return null;
		}

		return arr[0];
	}

	/**
	 * Two nodes are equal only when their resType values and their ids match; a ClientNode with
	 * the same resType is cast to ClientRes.
	 */
	@Override
	public boolean equals(final Object obj) {
		final ClientNode node = obj instanceof ClientNode ? (ClientNode) obj : null;
		boolean bSameType;

		if (node != null) {
			bSameType = resType.equals(node.resType);
			if (bSameType) {
				return id().equals(((ClientRes) node).id());
			}
		}

		return false;
	}
	public boolean isReconnect() {
		if(this instanceof GPS) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the first sibling with the given type and the same resIdx string; this node itself
	 * qualifies when resType is its own. Returns null if nothing matches or there is no parent.
	 */
	public ClientRes getRelativeBrother(final String resType) {
		final ClientNode father = parent();
		ArrayList<ClientNode> children;
		ClientRes brother = null;

		if (father != null) {
			children = father.children();

			for (final ClientNode node : children) {
				if (node.resType.equals(resType) && node.resIdx.equals(resIdx)) {
					brother = (ClientRes) node;
					break;
				}
			}
		} else {
			Logger.getLogger("ClientNode").info("no father !");
		}

		return brother;
	}
	
	public String getAddr() {
		return addr;
	}

	public int getPort() {
		return port;
	}

	public String getToken() {
		return token;
	}

	/**
	 * Climbs from the parent to the root, and at each level gathers the SC children of every
	 * CSU-model sibling, online or not.
	 */
	public ArrayList<ClientNode> getStorageCells() {
		ClientNode parent = parent();
		final ArrayList<ClientNode> scs = new ArrayList<ClientNode>();

		while (parent != null) {
			final ArrayList<PeerUnit> pua = parent.getBrothers(CSU, false);
			for (final PeerUnit su : pua) {
				for (final ClientNode node : su.children()) {
					final ClientRes res = (ClientRes) node;
					if (SC.equals(res.resType)) {
						scs.add((StorageCell) res);
					}
				}
			}
			parent = parent.parent();
		}

		return scs;
	}

	public byte getStatus() {
		return status;
	}
	public boolean isChannelActive() {
		return (status == 3);
	}

	/**
	 * The stream type is the byte at offset 4; it stays -1 when the buffer is too short to read
	 * it.
	 */
	public static int getStreamType(final ByteBuffer framedata) {
		byte type;

		type = -1;
		try {
			type = framedata.get(4);
		} catch (final Exception e) {
			// keep -1 when the buffer is too short
		}
		return type;
	}

	/**
	 * Uses the whole backing array, so the buffer's position and arrayOffset are not taken into
	 * account.
	 */
	public static long getTimeStamp(final ByteBuffer framedata) {
		return getTimeStamp(framedata.array());
	}

	/**
	 * Reads the value at offset 12 through CommonMethod.bytesToInt and yields 0 if that read
	 * fails.
	 */
	public static long getTimeStamp(final byte[] framedata) {
		long ret;

		ret = 0;

		try {
			ret = CommonMethod.bytesToInt(framedata, 12, true);
		} catch (final Exception e) {
			// keep 0 when the buffer is too short
		}

		return ret;
	}

	/**
	 * A frame is a key frame when byte 16 equals 1; a buffer too short to hold it gives false.
	 */
	public static boolean isKeyFrm(final ByteBuffer framedata) {
		try {
			if (framedata.get(16) == 1) {
				return true;
			}
			return false;
		} catch (final Exception e) {
			return false;
		}
	}
	public void setFpu(FrameProccessCallback fpu) {
		this.fpu = fpu;
	}
	
	public void setReqestStreamParam(RequestStreamParam rsp) {
		requestStreamParam = rsp;
	}
	
	public RequestStreamParam getRequestStreamParam() {
		return requestStreamParam;
	}
	
	/**
	 * Stamps lastConnectTime before the request, so failed attempts also start the reconnect wait.
	 * A null client falls back to CRClient.singleton(). On a 0 return, status becomes 1 with a
	 * callback or 2 without one; otherwise it is left unchanged.
	 */
	public int requestToken(final CRClient client, final CRClient.ResponseCallback callback) {
		int nRet;
		CRClient theClient;
		
		lastConnectTime = System.currentTimeMillis();
		theClient = (client == null) ? CRClient.singleton() : client;
		nRet = theClient.requestToken(this, callback);

		if (nRet == 0) {
			if (callback == null) {
				status = 2;
			} else {
				status = 1;
			}
		}

		return nRet;
	}

	public int requestToken() {
		return requestToken(null, null);
	}
	
	public int createChannel(final FrameProccessCallback callback) {
		DC theDc;
		int nRet;

		// The new DC object replaces dc whatever the result, but status becomes 3 only on a 0
		// return.
		theDc = new DC(this);
		nRet = theDc.createChannel(callback);

		if (nRet == 0) {
			status = 3;
		}

		dc = theDc;

		return nRet;
	}
	
	public int createUploadChannel() {
		DC theDc;
		int nRet;

		theDc = new DC(this);
		nRet = theDc.createChannel(null);

		if (nRet == 0) {
			status = 3;
		}

		dc = theDc;

		return nRet;
	}
	/**
	 * Wraps the bytes in a Frame with timestamp, type and index, builds its data (empty for zero
	 * length) and splits it. Anything other than exactly one piece throws RuntimeException.
	 * Without a dc it returns 0 and sends nothing.
	 */
	public int punmpPackage(final byte[] buffer, final int offset, final int length, final long tmStamp, final byte type,
			final int count) {
		int result = 0;
		Frame frame;
		ByteBuffer frameData = null;
		Queue<ByteBuffer> frames;
		
		frame = new Frame(buffer, offset, length);
		frame.timeStamp = tmStamp;
		frame.type = type;
		frame.mFrameIdx = count;
		if(length == 0)
		{
			frameData = ByteBuffer.allocate(0);
		}
		else
		{
			frameData = DCAssist.buildFrame(frame);
		}
		frames = DCAssist.splitPackage(frameData, (byte) 1);
		if(frames.size()!=1) {
			throw new RuntimeException("frame size = " + frames.size());
		}
		if(dc != null) {
			result = dc.pumpFrm(frames.poll());
		}
		return result;
	}
	/**
	 * Same flow as the six-argument version, but dc is used without a null check, so a channel
	 * must be created first.
	 */
	public int punmpPackage(final byte[] buffer, final int offset, final int length, final long tmStamp, final byte type,
			final int count, final Frame frame) {
		Frame aFrame;
		ByteBuffer frameData = null;
		Queue<ByteBuffer> frames;
		
		aFrame = new Frame(buffer, offset, length);
		aFrame.timeStamp = tmStamp;
		aFrame.type = type;
		aFrame.mFrameIdx = count;
		if(length == 0)
		{
			frameData = ByteBuffer.allocate(0);
		}
		else
		{
			frameData = DCAssist.buildFrame(aFrame);
		}
		frames = DCAssist.splitPackage(frameData, (byte) 1);
		if(frames.size()!=1) {
			throw new RuntimeException("frame size = " + frames.size());
		}
		return dc.pumpFrm(frames.poll());
		
	}
	/**
	 * Requires dc to be set; a 0 return from doRun marks the channel active.
	 */
	public int readWriteStream() {
		final int nRet;

		nRet = dc.doRun();

		if (nRet == 0) {
			status = 3;
		}

		return nRet;
	}

	/**
	 * Only status 3 closes and clears dc, and every path ends with status 0.
	 */
	public void closeDC() {
		switch (status) {
		case 0:
		case 2:
			status = 0;
			break;
		case 3:
			if (dc != null) {
				dc.close();
				dc = null;
			}
			break;
		default:
			break;
		}
		status = 0;
	}

	public void setIpPortToken(final String addr, final int port, final String token) {
		this.addr = addr;
		this.port = port;
		this.token = token;
	}
	/**
	 * Example: with the last attempt at 5000 ms, a call at 14 999 ms gives false and one at 15 000
	 * ms gives true.
	 */
	public boolean isReadyToReconnect() {
		if(lastConnectTime == 0) {
			return true;
		} else {
			if(System.currentTimeMillis() - lastConnectTime >= RECONNECT_TIME_INTERVAL) {
				return true;
			} else {
				return false;
			}
		}
	}
	/**
	 * Per-resource stream request defaults; setReqestStreamParam replaces the whole object instead
	 * of changing fields.
	 */
	public class RequestStreamParam
	{
		public String streamType = "TRANSCODE";
		public boolean p2pMode = false;
		public String encodeAlg = "H264";
		public InputVideo.Resolution resolution = InputVideo.Resolution.CIF;
		public int bps = 256;
		public int fps = 8;
	}
}
