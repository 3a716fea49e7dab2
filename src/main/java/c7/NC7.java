/*
 * Logs a PU onto a server, then exchanges framed messages over the socket. create runs a state
 * machine on the caller's thread: connect, send an HTTP POST, then either follow a redirect by
 * calling itself again or run challenge-response authentication that derives an 8-byte DES key and
 * reads session parameters. On success it gives the non-blocking socket to the base class, starts
 * the channel thread and sends a report. readPackage then reads 28-byte heads and bodies for the
 * callback, while sendData queues numbered outgoing packages.
 */
package c7;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.logging.Logger;

import util.CRSocket;
import util.E;
import util.MD5;

public class NC7 extends CRChannel {

	private static final long serialVersionUID = 2977093619737351817L;

	public static final int MSG_HEAD_LEN = 28;
	/**
	 * DES key, 8 bytes.
	 */
	private ByteBuffer bfDesKey = ByteBuffer.allocate(8);

	/**
	 * Keep-alive interval in seconds from the login reply; stays 0 if the reply carries no
	 * parameters.
	 */
	protected int nAliveInterval = 0;

	protected int nConnectTimeOutInterval = 0;

	protected byte bPlatformFlg = 0; // 0-PU 1-平台
	protected byte bCryptAlg = 0; // 0-无 1-加密

	/**
	 *this is label for log in.
	 */
	volatile Thread mLoginThread = null;

	/**
	 * Next transaction number for messages this side starts; sendData keeps it at 10 or above.
	 */
	private int mTranNO;

	/**
	 * Shared header-only keep-alive package, built once when the class loads; getKeepAliveBuffer
	 * hands out copies.
	 */
	protected static ByteBuffer sKeepAliveBuffer = ByteBuffer.allocate(NC7.MSG_HEAD_LEN);
	static {
		initKeepAliveBuffer(sKeepAliveBuffer);
	}

	public NC7() {
		log = Logger.getLogger("nc");
	}

	/**
	 * this is actually login method.
	 */
	@Override
	public int create(LoginInfo li) {
		mLoginThread = Thread.currentThread();

		int rc = 0;

		byte state = 0;
		CRSocket socket = null;
		Thread curThread;
		// Runs until close clears mLoginThread or the thread is interrupted; each case either
		// advances state and continues, or breaks out of the switch, after which rc is returned.
		while ((curThread = mLoginThread) != null && !curThread.isInterrupted()) {
			switch (state) {
				case 0:
					super.create(li);
					state = 1;
					continue;
				case 1:
					socket = new CRSocket();
					socket.open();
					state = 2;
					continue;
				case 2:
					try {
						rc = socket.connect(li.addr, li.port);
					} catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();// reset interrupt.
						rc = E.LOGIN_UNREACHABLE;
					}
					if (rc != 0) {
						socket.close();
						rc = E.LOGIN_UNREACHABLE;
						break;
					}
					state = 4;
					continue;
				case 4:

					String content = li.param.toString();

					String post = "POST [http://host:port]/PUIServer HTTP/1.0\r\n" + "Accept: */*\r\n" + "Content-Type: application/x-www-form-urlencoded\r\n" + "Connection: Keep-Alive\r\n" + "Host: " + li.addr + "\r\n" + "Content-Length: " + content.length() + "\r\n" + "\r\n" + content;

					rc = socket.send(post);
					if (rc < 0) {
						socket.close();
						rc = E.LOGIN_UNREACHABLE;
						break;
					}
					state = 5;
					continue;
				case 5:
					ByteBuffer rcvBuf = ByteBuffer.allocate(1024);
					int len;
					do {
						len = socket.recv(rcvBuf);
						if (len < 0) {
							socket.close();
							return E.LOGIN_CLOSE_BY_SERVER;
						}
					} while (len < 4 && mLoginThread != null && !curThread.isInterrupted());

					rcvBuf.flip();
					boolean isHttp = (rcvBuf.get(0) == 'H' && rcvBuf.get(1) == 'T' && rcvBuf.get(2) == 'T' && rcvBuf.get(3) == 'P');
					String strRes = new String(rcvBuf.array(), 0, len);

					/* redirect response */
					if (isHttp) {
						socket.close();
						HTTPReader hRead = new HTTPReader();
						rc = hRead.Parse(strRes);
						if (rc == 0) {
							/* redirect error */
							if (hRead.mErrorCode != 0) {
								log.info("Redirect ErrorCode = " + hRead.mErrorCode);
								rc = E.LOGIN_REDIRECT_ERROR;
								break;
							}
							/* redirection */
							li.addr = li.isFixAddr ? li.addr : hRead.mAddr;
							li.port = hRead.mPort;
							log.info("Addr = " + li.addr +", Port = " + li.port);
							rc = create(li);
							break;
						}
						log.info("ErrorCode = " + rc);
						rc = E.LOGIN_REDIRECT_ERROR;
						break;
					}
					log.info("start authenticate");

					assert len == 56 || len == 40;
					// The reply must start with a fixed word and a zero status word, then carry a
					// 32-byte challenge in bytes 8 to 39.
					rc = rcvBuf.getInt();
					if (rc != 0x07000000) {
						socket.close();
						rc = E.LOGIN_VERSION_INVALID;
						break;
					}
					rc = rcvBuf.getInt();
					if (rc != 0) {
						socket.close();
						rc = E.LOGIN_UNKOWN_ERROR + rc; //server authentication failed
						break;
					}

					// 生成密文
					ByteBuffer pwdHashs = ByteBuffer.allocate(32);
					// 1 计算PU密码摘要
					// 0-47 challenge(32) + binPswHash(16)
					byte puHashInput[] = new byte[48];
					rcvBuf.limit(40);
					// read 32 bytes
					byte[] challenge = new byte[32];
					rcvBuf.get(challenge);
					System.arraycopy(challenge, 0, puHashInput, 0, 32);
					System.arraycopy(li.binPswHash, 0, puHashInput, 32, 16);
					// 96 bytes is enough
					byte[] producerHashInput = new byte[96];
					// 2 计算生产商密码摘要
					System.arraycopy(challenge, 0, producerHashInput, 0, 32);
					// The producer digest input is the challenge plus the producer password,
					// zero-padded to 96 bytes; a password longer than 64 bytes makes arraycopy
					// throw.
					byte[] producerPwd = li.param.getProducerPwd();
					System.arraycopy(producerPwd, 0, producerHashInput, 32, producerPwd.length);

					byte[] puPswHash = MD5.encrypt(puHashInput);
					byte[] producerPswHash = MD5.encrypt(producerHashInput);
					pwdHashs.put(puPswHash);
					pwdHashs.put(producerPswHash);
					pwdHashs.flip();

					// Sends both 16-byte digests, PU first, as one 32-byte block.
					if (socket.send_total(pwdHashs) != 0) {
						socket.close();
						rc = E.LOGIN_UNKOWN_ERROR;
						break;
					}
					byte[] desKeyInput = new byte[32];
					System.arraycopy(puPswHash, 0, desKeyInput, 0, 16);
					System.arraycopy(li.binPswHash, 0, desKeyInput, 16, 16);
					// The DES key is the first 8 bytes of MD5 over the PU digest followed by the
					// stored password hash.
					byte[] desKeyHash = MD5.encrypt(desKeyInput);
					bfDesKey.clear();
					bfDesKey.put(desKeyHash, 0, bfDesKey.remaining()); // 8 bytes

					rcvBuf.clear();
					nLastSendTime = new Date().getTime();
					if (socket.recv(rcvBuf) <= 0) {
						socket.close();
						rc = E.LOGIN_CLOSE_BY_SERVER;
						break;
					}

					rcvBuf.flip();
					rc = rcvBuf.getInt();
					System.out.println("authenticate result:" + rc);
					if (rc != 0) {
						socket.close();
						rc = E.LOGIN_UNKOWN_ERROR + rc;
						break;
					}

					int nParamLen = rcvBuf.getInt();
					// Optional parameters are read in a fixed order while the stated length
					// allows: 6 gives interval, timeout, platform flag and cipher; 4 gives only
					// the first two.
					if (nParamLen >= 2) {
						// 2 心跳间隔 U16 秒
						nAliveInterval = rcvBuf.getShort();
						log.info("nAliveInterval = " + nAliveInterval);
						nParamLen -= 2;
					}
					if (nParamLen >= 2) {
						// 2 会话连接超时时间 U16 秒
						nConnectTimeOutInterval = rcvBuf.getShort();
						log.info("nConnectTimeOutInterval= " + nConnectTimeOutInterval);
						nParamLen -= 2;
					}
					if (nParamLen >= 1) {
						// 1 平台标志 U8 0-PU 1-平台
						bPlatformFlg = rcvBuf.get();
						log.info("bPlatformFlg= " + bPlatformFlg);
						nParamLen -= 1;
					}
					if (nParamLen >= 1) {
						// 1 后续报文加密算法 U8 0-无加密 1-DES
						bCryptAlg = rcvBuf.get();
						log.info("bCryptAlg= " + bCryptAlg);
						nParamLen -= 1;
					}

					socket.setBlock(false);
					mSocket = socket;

					if (initCom()) {
						rc = 0;
					} else {
						rc = E.LOGIN_UNKOWN_ERROR;
					}

					if (rc == 0) {
						mChannelThread = new Thread(this, "MPU_NC");
						mChannelThread.start();
						Thread.yield();
						sendRpt(li.param);
						// Clearing mLoginThread ends the logging-in state that isActive reports.
						mLoginThread = null;
					} else {
						mSocket = null;
						socket.close();
					}

					return rc;
			}
			return rc;
		}
		return rc;
	}

	@Override
	public boolean isActive() {
		boolean isActive = super.isActive();
		// Reports active while a login is in progress, even before the base channel is up.
		return (!isActive) ? mLoginThread != null : isActive;
	}

	public void sendRpt(PUParam rptContent) {
		String report = NCAssist.createRptString(rptContent);
		log.info(report);
		sendData(report.getBytes(), NCAssist.MSGTYPE_REPORT, -1);
	}

	public void sendRequest(byte[] data) {
		sendData(data, NCAssist.MSGTYPE_REQUEST, -1);
	}

	public void sendResponse(int transNo, byte[] data) {
		sendData(data, NCAssist.MSGTYPE_RESPONSE, transNo);
	}

	/**
	 * send data with some attribute.
	 * @param data    - 
	 * @param msgType	- 
	 * @param transNo	- Transaction ID, -1 to allocate a new one.
	 */
	private void sendData(byte[] data, int msgType, int transNo) {

		if (transNo == -1)
			this.mTranNO = (mTranNO < 10) ? 10 : mTranNO;
		// With -1, the counter is raised to at least 10, used, then incremented, so new numbers
		// run 10, 11, and so on; an explicit number, as for a response, leaves the counter
		// unchanged.
		transNo = (transNo == -1) ? mTranNO++ : transNo;
		// The encrypt flag is true only when the server chose algorithm 1 at login.
		ByteBuffer message = NCAssist.buildPackage(transNo, msgType, bCryptAlg == 1, data, bfDesKey.array());
		mSendList.offer(CRFrame.asFrame(message));
	}

	public byte[] getCryptKey() {
		return bfDesKey.array();
	}
	
	
	protected static void initKeepAliveBuffer(ByteBuffer buffer) {
		ByteBuffer keepAlive = NCAssist.buildPackage(0, -1, false, null, null);
		buffer.clear();
		buffer.put(keepAlive);
		buffer.flip();
	}
	
	/**
	 * keep alive once nAliveInterval seconds have passed since the last send.
	 */
	@Override
	protected boolean ready2Keepalive() {
		// Example: an interval of 30 triggers a keep-alive after more than 30000 ms without
		// sending; with 0, any elapsed time triggers one.
		return System.currentTimeMillis() - nLastSendTime > nAliveInterval * 1000;
	}

	/**
	 * read a package head and its body.
	 * @return rc - 0 on success, otherwise an error code
	 */
	@Override
	protected int readPackage() {
		ByteBuffer head = ByteBuffer.allocate(MSG_HEAD_LEN);

		int rc = readPackageHead(head);
		//ready head length bytes data.
		if (rc != 0) {
			return rc;
		}
		rc = readPackageBody(head);
		//ready head and body length bytes data.
		return rc;
	}

	private int readPackageBody(ByteBuffer head) {
		int rc = E.MSG_PARSE_ERROR;
		if (!NCAssist.isLegal(head)) {
			return rc;
		}
		// Keep-alive packages have no body and are not passed to the callback.
		if (NCAssist.isKeepAlive(head)) {
			log.info("rcvd a KeepAlive package. ");
			return 0;
		}
		int msgLen = NCAssist.getMsgLength(head);
		log.info("msgLen : " + msgLen);
		if (msgLen < 0) {
			return rc;
		}
		/* here start receive data */
		ByteBuffer buffer = ByteBuffer.allocate(msgLen + MSG_HEAD_LEN);
		// The head is copied first, so the callback receives head and body in one buffer flipped
		// to start at the head.
		head.flip();
		buffer.put(head);
		CRSocket socket = mSocket;
		if (socket == null) {
			return E.SOCKET_RECV_ERROR;
		}
		int nRd = socket.recv(buffer);
		if (nRd < 0) {
			return E.SOCKET_RECV_ERROR;
		}
		rc = 0;
		//all ready. parse it different types.
		ChannelCallback cb = mCallback;
		if (cb != null) {
			buffer.flip();
			cb.onPakageFetched(this, buffer);
		}
		return rc;
	}

	private int readPackageHead(ByteBuffer buffer) {
		buffer.clear();
		buffer.limit(MSG_HEAD_LEN);
		int rc = 0;
		CRSocket socket = mSocket;
		if (socket != null) {
			int nRcv = socket.recv(buffer);
			if (nRcv < 0) {
				rc = E.SOCKET_RECV_ERROR;
			}
		} else {
			rc = E.SOCKET_RECV_ERROR;
		}
		return rc;
	}

	@Override
	public void close() {
		// mLoginThread is cleared before the interrupt, so create's loop stops on either check.
		Thread thread = mLoginThread;
		if (thread != null) {
			mLoginThread = null;
			thread.interrupt();
		}

		super.close();
		bfDesKey.clear();
	}

	@Override
	protected ByteBuffer getKeepAliveBuffer() {
		sKeepAliveBuffer.clear();
		
		// Returns a fresh copy so callers can move its position without disturbing the shared
		// template; clear above makes all 28 bytes copyable.
		ByteBuffer keepAlive = ByteBuffer.allocate(sKeepAliveBuffer.capacity());
		keepAlive.put(sKeepAliveBuffer);
		keepAlive.clear();
		return keepAlive;
	}
}
