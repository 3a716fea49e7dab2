/*
 * Runs one data channel to a server. createChannel connects, sends an HTTP POST carrying the token
 * and reads a one-byte status; on success it switches the socket to non-blocking mode under a
 * selector. The owner then calls doRun repeatedly. Each pass reads whole packages and queues data
 * packages until one marks the end of a frame, then joins their payloads and hands the frame to
 * the callback. The same pass queues a keepalive after three seconds without sending and sends
 * buffers that pumpFrm queued. Problems come back as numeric codes, and close releases the socket,
 * selector and queues.
 */
package dc;

import client.ClientRes;
import client.FrameProccessCallback;

import common.Logger;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Date;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import util.CRSocket;
import util.CommonMethod;

public class DC implements Serializable {
	/**
	 * Seconds without received bytes before reading is abandoned with 28680; multiplied by 1000
	 * where compared with milliseconds.
	 */
	private static final int ConnectTimeOutInterval = 15; //  second
	/**
	 * Seconds of send silence after which doRun queues a keepalive.
	 */
	private static final int nAliveInterval = 3;
	private static final long serialVersionUID = 6951551073391994343L;
	private FrameProccessCallback callback;
	public boolean bCreating;
	public String strObjName;
	private long nLastSendTime = 0;

	private CRSocket socket = null;
	private Selector sel = null;
	private Queue<ByteBuffer> recvList = new ConcurrentLinkedQueue<ByteBuffer>();
	private Queue<ByteBuffer> sendList = new ConcurrentLinkedQueue<ByteBuffer>();

   /**
    * Once more than this many packages wait to be joined, isReadable stops reading, so the backlog
    * cannot keep growing.
    */
   private final int RECV_BUFFER_LIST_LENGTH = 1000;
   private final int SEND_BUFFER_LIST_LENGTH = 1000;

	/**
	 * Reused header-only packet that initKeepalive fills once; doRun queues it again after
	 * clear(), so each send starts at position 0 and covers the whole header.
	 */
	private final ByteBuffer keepalive = ByteBuffer.allocate(PackDataHead.HeadLength);

	/**
	 * Zero until the status byte is read; while it is zero, doRun skips its idle-timeout check.
	 */
	private long mLastRcvdTime = 0;
	/**
	 * Cleared once the callback answers a complete frame with 1; after that doRun no longer times
	 * out, though receive keeps its own timeout.
	 */
	private boolean connectTimeOutConsidered = true;

	public Logger log;

	private ClientRes resource;
	private String addr;
	private int port;
	private String token;
	
	public DC(ClientRes res) {
		resource = res;
		addr = res.getAddr();
		port = res.getPort();
		token = res.getToken();
		log = Logger.getLogger("DC");
		socket = new CRSocket();
	}

	/**
	 * Thread that last entered doRun, kept so close can interrupt it out of a wait.
	 */
	private Thread currentThread;

	/**
	 * An interrupted connect restores the interrupt flag, closes the socket and returns 24578. A
	 * short POST send gives 28679 and a missing status byte gives 28680. Status 0 gives 0, or
	 * -1699 if selector setup fails. Statuses 1, 2 and 3 map to 28775, -2000 and -2100, and any
	 * other status byte leaves the value 1 from the read.
	 */
	public int createChannel(FrameProccessCallback callback) {

		this.callback = callback;
		bCreating = true;
		socket.open();
		try {
			socket.connect(addr, port);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			e.printStackTrace();
			socket.close();
			return 24578;
		}

		String content = "Token=" + token;
		String post = "POST /DispatchServer.cgi HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: "
				+ content.length() + "\r\nConnection: Keep-Alive\r\n\r\n" + content;

		int nRet = socket.send(post);

		if (nRet == post.length()) {
			ByteBuffer state = ByteBuffer.allocate(1);
			nRet = socket.recv(state);
			mLastRcvdTime = new Date().getTime();
			
			if (nRet == 1) {
				switch (state.get(0)) {
				case 0:
					nRet = 0;
					log.info("DC: create Data channel successful..");

					// 设置为非阻塞式
					socket.setBlock(false);
                    socket.setReceiveBufferSize(1024 * 128);
					if (!initCom()) {
						nRet = -1699;
					} else {
						initKeepalive(keepalive);
					}
					break;
				case 1:
					log.warning("DC: in Create,channel already been established.");
					nRet = 28775;
					break;
				case 2:
					log.warning("in Create,channel token error.");
					nRet = -2000;
					break;
				case 3:
					log.warning("in Create,type error.");
					nRet = -2100;
					break;
				default:
					break;
				}
			} else {
				nRet = 28680;
			}
		} else {
			nRet = 28679;
		}
		bCreating = false;
		return nRet;
	}

	private void initKeepalive(ByteBuffer keepalive) {
		keepalive.clear();
		keepalive.put(PackDataHead.Ver);// ver
		keepalive.put(PackDataHead.Keepalive);// keepalive
		keepalive.putShort((short) 0);// length
	}

	/**
	 * Makes one non-blocking selection pass. With no ready key it returns 0, or 28886 if the
	 * selector was closed; an IOException from selectNow also leaves the result at 0.
	 */
	public int doRun() {
		currentThread = Thread.currentThread();
		int nRet = 0;
		int result = 0;
		try {
			result = sel.selectNow();
		} catch (ClosedSelectorException e) {
			e.printStackTrace();
			nRet = 28886;
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (result > 0) {
			try {
				Set<SelectionKey> selectedKeys = sel.selectedKeys();

				Iterator<SelectionKey> it = selectedKeys.iterator();

				while (it.hasNext()) {
					SelectionKey keySelected = it.next();
					it.remove();
					// check time out
					if (mLastRcvdTime != 0 && connectTimeOutConsidered) {
						long tmInterval = System.currentTimeMillis() - mLastRcvdTime;
						if (tmInterval > ConnectTimeOutInterval * 1000) {
							log.warning("receive time out : " + tmInterval 
									+" ms, i will close this connection !");
							nRet = 28680;
							return nRet;
						}
					}

					if (isReadable(keySelected)) {

						// A fresh buffer means receive starts at position 0 and fills one package:
						// the header first, then exactly dataLength payload bytes.
						ByteBuffer recv = ByteBuffer.allocate(PackDataHead.MAX_PACK_DATA_LENGTH);
						nRet = receive(recv);

						// The header is parsed again here because receive returns only a status,
						// not the parsed head.
						recv.flip(); // recv filped
						if (nRet == 0) { // 收到
							PackDataHead head = new PackDataHead();
							nRet = PackDataHead.parse_head(recv, head);

							if (nRet == 0) {
								if (head.type == PackDataHead.Data) {
									// A data package with zero length is the end flag. If the
									// callback returns true, the pass ends with 28680. Otherwise
									// this thread waits on the DC until it is notified or
									// interrupted by close, then stops handling keys.
									if (head.dataLength == 0) {
										// end flag
										log.warning("received a end flag, i will close this session.");
										if (callback != null) {
											if (callback.onEndflagFetched(resource)) {
												nRet = 28680;
												return nRet;
											} else {
												// this dc mark "end" and wait to being destroied
												synchronized (this) {
													try {
														this.wait();
													} catch (InterruptedException e) {
														Thread.currentThread().interrupt();
														e.printStackTrace();
													}
												}
												break;
											}
										} else {											
											nRet = 28680;
											break;
										}
									}
									
									// 组装
									onPackageDataFetched(recv, head);
								} else if (head.type == PackDataHead.Keepalive) {


								} else if (head.type == PackDataHead.Notify) {
								} else {
								}
							} else {
								log.warning("parse_head error, code = " + nRet);
								nRet = 28680;
							}
						} else if (nRet == -1) {
							nRet = 28680;
						}
					}

					// Checked for every selected key, so a key selected only for writing still
					// lets keepalives go out.
					if (needKeepAlive()) {
						sendList.offer(keepalive.clear());
						log.info("going to send a keepalive:" + nRet);
					}

					// Only one queued buffer is sent per selected key; a successful send's byte
					// count is logged and then replaced by 0.
					if (!sendList.isEmpty()) {

						nRet = send();
						if (nRet >= 0) {// success
							log.info("send to server :" + nRet);
							nRet = 0;
						}
					}
				}

			} catch (ClosedSelectorException e) {
				e.printStackTrace();
				return 28886;
			} catch (CancelledKeyException e) {
				e.printStackTrace();

				return 28886;
			}
		}
		return nRet;
	}

	/**
	 * Packages collect in recvList until the one carrying the end mark arrives; then the whole
	 * frame is joined.
	 */
	private void onPackageDataFetched(ByteBuffer recv, PackDataHead head) {
		recvList.offer(recv);

		if (head.end()) {
			// this is the last data package of the frame
			if (compages(recvList) == 1) {
				connectTimeOutConsidered = false; // Had Received Full Frame
			}
		}
	}


	/**
	 * 组帧
	 */
	private int compages(Queue<ByteBuffer> recvList) {
		int nRet;
		int size = recvList.size();
		// Sizing by package count always leaves room, because each package adds at most
		// MAX_PACK_DATA_LENGTH minus its header; for example, three packages get 3 × (MAX −
		// HeadLength).
		final int MAXSize = (PackDataHead.MAX_PACK_DATA_LENGTH - PackDataHead.HeadLength) * size; // big enough
		ByteBuffer frmData = ByteBuffer.allocate(MAXSize);

		Iterator<ByteBuffer> it = recvList.iterator();
		while (it.hasNext()) {
			ByteBuffer pack = it.next();
			// A package shorter than a header drops the whole pending frame and returns 0, so the
			// callback never sees that frame.
			if (pack.remaining() < PackDataHead.HeadLength) {
				nRet = 0;
				recvList.clear();
				return nRet;
			}
			// Each buffer was flipped, so skipping HeadLength from position 0 leaves only payload
			// to copy.
			pack.position(pack.position() + PackDataHead.HeadLength); // ignore
			frmData.put(pack);
			it.remove();
		}

		frmData.flip();

		// The callback's result is passed back; a value of 1 is what switches off the idle
		// timeout.
		nRet = callback.onFrameDataFetched(resource, frmData);
		return nRet;
	}

	private boolean isReadable(SelectionKey keySelected) throws CancelledKeyException {
		boolean bReturn = false;

		if (keySelected.isReadable()) {
			if (recvList.size() > RECV_BUFFER_LIST_LENGTH) {
				bReturn = false;
			} else {
				bReturn = true;
			}
		}
		return bReturn;
	}

	/**
	 * The buffer's position is the state. At 0 the read is limited to a header. At HeadLength the
	 * header is parsed and the limit widened to header plus dataLength, or it returns at once for
	 * keepalives and zero-length packages. When position meets the limit, the package is complete
	 * and 0 is returned. Each filled stage recurses into the next one. Other results are -1000
	 * when assertBasic fails, the parse code when parsing fails, a negative socket result, or
	 * 28680 after 15 s without bytes.
	 */
	private int receive(ByteBuffer recv) {
		int nRet = 0;
		int pos = recv.position();
		int lim = recv.limit();
		switch (pos) {
		case 0:
			recv.limit(PackDataHead.HeadLength);
			break;
		case PackDataHead.HeadLength:
			recv.flip();
			PackDataHead head = new PackDataHead();
			nRet = PackDataHead.parse_head(recv, head);
			recv.position(pos);
			recv.limit(lim);

			if (nRet == 0) {

				if (head.assertBasic()) {
					if (head.type != PackDataHead.Keepalive) {
						int msgLen = head.dataLength;
						if (msgLen > 0) {
							recv.limit(msgLen + PackDataHead.HeadLength);
						} else {
							return nRet;
						}
					} else {
						return nRet;
					}
				} else {
					return -1000; 
				}
			} else {
				return nRet;
			}
			break;
		default:
			if (pos == lim) {

				return nRet;// have got a data pkg
			}
			break;
		}
		while (true) {
			if (recv.remaining() > 0) {
				// A read returning 0 loops again, so this spins until bytes arrive, the socket
				// fails or the timeout fires.
				nRet = socket.recv(recv);
				log.info("receive len:" + nRet);
				if (nRet < 0) {
					break;
				} else if (nRet > 0) {
					mLastRcvdTime = new Date().getTime();
				}

				long tmInterval = System.currentTimeMillis() - mLastRcvdTime;
				if (tmInterval > ConnectTimeOutInterval * 1000) {
					log.warning("receive time out : " + tmInterval 
							+" ms, i will close this connection !");
					nRet = 28680;
					break;
				} 
			} else {// current stage filled, go on with the next one

				nRet = receive(recv);
				break;

			}
		}
		return nRet;
	}

	/**
	 * Sends one queued buffer, which doRun has made sure exists. A buffer longer than 20 bytes
	 * counts as data, and an int read from offset 20 of its backing array is logged against the
	 * send time. The send time is recorded even when the send fails, and a failure returns 28679.
	 */
	private int send() {
		int nRet = 0;
		ByteBuffer bfSend = sendList.poll();
		
		boolean isData = bfSend.remaining() > 20;
		int tmStamp = 0;
		if(isData)
			tmStamp = CommonMethod.bytesToInt(bfSend.array(), 20, true);

		int rem = bfSend.remaining();
		if (rem > 0) {
			nRet = socket.send(bfSend);
			// 设置最后发送时间
			nLastSendTime = System.currentTimeMillis();
			if(isData){
				log.info("trans spend "+ ((int)nLastSendTime - tmStamp));
			}
			// 发送失败
			if (nRet < 0) {
				nRet = 28679;
			}
		}
		return nRet;
	}

	private boolean needKeepAlive() {
		boolean bReturn = false;
		if (new Date().getTime() - nLastSendTime > nAliveInterval * 1000) {
			bReturn = true;
		}
		return bReturn;
	}

	/**
	 * Sets a JVM-wide system property as a side effect. The socket is registered for both reading
	 * and writing, so the key is also selected whenever the socket is writable, which lets doRun
	 * send with no incoming data.
	 */
	private boolean initCom() {
		boolean bReturn = false;
		try {
			// Disable IPv6
			try {
				System.setProperty("java.net.preferIPv6Addresses", "false");
			} catch (Exception e) {
			}

			sel = Selector.open();

			int nRet = socket.register(null, sel, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
			if (nRet == 0) {
				bReturn = true;
			} else {
				bReturn = false;
				log.warning("selector regist error! code = " + nRet);
			}

		} catch (IOException e) {
			bReturn = false;
			log.warning("selector regist cause a IOException !");
		}
		return bReturn;
	}

	/**
	 * Interrupting the recorded thread ends a wait in doRun. The catch also covers a selector that
	 * was never opened, as after a failed createChannel.
	 */
	public void close() {
		if (currentThread != null)
			currentThread.interrupt();
		socket.close();
		try {
			sel.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		recvList.clear();
		sendList.clear();
		nLastSendTime = 0;
		mLastRcvdTime = 0;
		log.info("Close out");
	}

	public void setTransfer(DCTransfer transfer) {
		callback = transfer;
	}

	public boolean isActive() {

		return (socket != null && socket.isOpen());
	}

	/**
	 * Returns the queue size before adding (0 to 10), or -1 when more than 10 buffers are already
	 * waiting, in which case the buffer is dropped; at most 11 stay queued.
	 */
	public int pumpFrm(ByteBuffer buffer) {
		int nRet = sendList.size();

		if (nRet > 10) { // discard
			nRet = -1;
		} else {
			sendList.offer(buffer);
		}
		return nRet;
	}

	public boolean isSendListEmpty() {
		return sendList.isEmpty();
	}
}
