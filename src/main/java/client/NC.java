/*
 * Runs a client session over a CRSocket with two phases. create() drives a blocking handshake
 * through numbered states: connect, POST a form, follow an XML redirect by recursing, answer a
 * 32-byte challenge with an MD5 digest, read session parameters and derive a DES key. Then it
 * switches the socket to a non-blocking Selector. After that, callers queue RequestResponser
 * entries in requestResponseList; each doRun() poll sends queued buffers, reads framed packages,
 * matches responses by transaction number, decrypts them and wakes the waiting thread or calls a
 * callback. The list is guarded by its own monitor, and mDecDesFlg serialises every DES use.
 */
package client;

import common.DataWrapper;
import common.MessageHead;
import common.POST;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import util.CRSocket;
import util.CommonMethod;
import util.DES;
import util.MD5;
import util.Receiver;
import util.XMLParser;

public class NC {
    /**
     * Values for mUseNativeDecode: 0 means no native DES, DES_NATIVE_AVALABLE means it can be
     * used, and DES_NATIVE_INITED means mDes holds a native instance keyed with deskey.
     */
    private static final byte DES_NATIVE_INITED = 2;
    private static final byte DES_NATIVE_AVALABLE = 1;
    /**
     * Milliseconds requestWithResponse waits for a reply before giving up with code 8713.
     */
    public static final long NC_TIME_OUT = 30000L;
    /**
     * Transaction number for keepalive packages; doSend drops any sent entry carrying this number
     * instead of keeping it for a reply.
     */
    public static final int TRAN_KEEPALIVE = 0;
    /**
     * Negative states for RequestResponser.responseCode. Entries made by syncRequest or for
     * keepalives keep the default 0, so terminate does not fail them.
     */
    private static final int RESP_WAITING = -1;
    private static final int RESP_FETCHED = -2;
    private static final int RESP_CANCELED = -3;
    private static final int RESP_ERROR = -4;
    /**
     * Default destination ID of 48 bytes, used for keepalives and whenever a request passes a null
     * dstID; it is shared by every instance.
     */
    private static final byte[] theOnlyDst = new byte[48];
    /**
     * Set by getCommonParam; the value 1 turns on DES for outgoing packages and key derivation in
     * create.
     */
    private byte CryptAlg;
    /**
     * Set by getCommonParam; when it is 1, headers are 80 bytes long, otherwise 28.
     */
    private byte PlatformFlg;
    private byte Priority;
    private byte Rsy;
    private int UserIndex;
    private boolean fixAddr;
    /**
     * Header-only keepalive package built once at the end of create and reused by doRun after
     * clear().
     */
    private ByteBuffer keepalive;
    /**
     * Seconds of send silence after which doRun queues a keepalive.
     */
    private short mAliveInterval;
    private String mCUID;
    private NC.EventCallback mCallback;
    /**
     * Seconds without received bytes after which doRun reports 28680.
     */
    private short mConnectTimeOutInterval;
    private DES mDes;
    private byte mUseNativeDecode;
    /**
     * Zero-length array used only as the lock that serialises encryption and decryption with
     * deskey or mDes.
     */
    private byte[] mDecDesFlg;
    /**
     * Handshake state for create, from 0 (nothing open) to 6 (parameters read); 3 means redirect
     * and 4 means challenge.
     */
    private byte mStatus;
    private Selector sel;
    private Queue<Receiver> receivers;
    /**
     * Pending requests in the order they were offered. An entry keeps requestBuffer until doSend
     * writes it, then waits for a response with the same tranNO. Every access locks the list
     * itself.
     */
    private Queue<NC.RequestResponser> requestResponseList;
    /**
     * Caps compared with the size of requestResponseList; above them isReadable or isWritable
     * reports false.
     */
    private final int RECV_BUFFER_LIST_LENGTH;
    private final int SEND_BUFFER_LIST_LENGTH;
    /**
     * Time of the last completed send or receive; 0 means unset, and doRun starts the receive
     * clock on its first call.
     */
    private long mLastSendTime;
    private long mLastRcvdTime;
    /**
     * DES key, filled in step 6 of create from the first 8 bytes of an MD5 digest.
     */
    private final byte[] deskey;
    private CRSocket socket;

    public NC() {
        this.mUseNativeDecode = 0;
        this.mDecDesFlg = new byte[0];
        this.mStatus = 0;
        this.sel = null;
        this.receivers = new LinkedList<Receiver>();
        this.requestResponseList = new LinkedList<NC.RequestResponser>();
        this.RECV_BUFFER_LIST_LENGTH = 1000;
        this.SEND_BUFFER_LIST_LENGTH = 1000;
        this.mLastSendTime = 0L;
        this.mLastRcvdTime = 0L;
        this.deskey = new byte[8];
        this.socket = new CRSocket();
        // Native DES is only marked available here; it is keyed later in create, once deskey
        // exists.
        this.mUseNativeDecode = (byte)(DES.nativeAvailable() ? DES_NATIVE_AVALABLE : 0);
    }

    /**
     * Blocking handshake loop, one state per iteration, returning 0 on success or a nonzero code
     * on the first failure. States 2 and 5 stay put while recv returns 0, so the loop polls until
     * data arrives. The interrupt flag is checked before each step. pwdhash must hold at least 16
     * bytes because states 4 and 6 copy 16 from it.
     */
    int create(String cui_addr, int cui_port, byte[] pwdhash, POST post) throws InterruptedException {
        // Only status 0 may start; the redirect path resets status to 0 before it calls create
        // again.
        if (this.mStatus != 0) {
            throw new RuntimeException(String.format("the status is %d", this.mStatus));
        } else {
            // One 1024-byte buffer shared by the states: state 2 fills it, states 3 and 4 read the
            // first reply, and state 5 clears and refills it.
            ByteBuffer recv = ByteBuffer.allocate(1024);
            // Digest sent in state 4, kept so that state 6 can derive the DES key from it.
            byte[] hash = null;

            while(!Thread.currentThread().isInterrupted()) {
                int ret;
                int result;
                String strPost;
                byte[] data;
                switch(this.mStatus) {
                    case 0:
                        this.socket.open();
                        // Any nonzero connect result ends the handshake with 24578.
                        if (this.socket.connect(cui_addr, cui_port) != 0) {
                            ret = 24578;
                            return ret;
                        }

                        this.mStatus = 1;
                        break;
                    case 1:
                        strPost = post.PostContent();
                        // Content-Length is the character count of the posted content; the header
                        // ends with a blank line before the body.
                        strPost = "POST [http://host:port]/CUIServer HTTP/1.0\r\nAccept: */*\r\nContent-Type: application/x-www-form-urlencoded\r\nConnection: Keep-Alive\r\nHost: " + cui_addr + "\r\nContent-Length: " + strPost.length() + "\r\n\r\n" + strPost;
                        ByteBuffer buffer = ByteBuffer.wrap(strPost.getBytes());
                        result = this.socket.send_total(buffer);
                        if (result != 0) {
                            ret = 24578;
                            return ret;
                        }

                        this.mStatus = 2;
                        break;
                    case 2:
                        // A zero result leaves mStatus at 2 so the loop calls recv again; a
                        // negative one aborts.
                        result = this.socket.recv(recv);
                        if (result != 0) {
                            if (result < 0) {
                                ret = 24578;
                                return ret;
                            }

                            // Flip so the reply spans position 0 to the number of bytes read.
                            recv.flip();
                            byte[] response = recv.array();
                            // a reply starting with "HTTP" carries a redirect
                            boolean bRedirect = false;
                            // A reply whose first four bytes spell "HTTP" is handled as a redirect
                            // page (state 3); anything else is the binary challenge (state 4).
                            if (response[0] == 'H' && response[1] == 'T' && response[2] == 'T' && response[3] == 'P') {
                                bRedirect = true;
                            }

                            this.mStatus = (byte)(bRedirect ? 3 : 4);
                        }
                        break;
                    case 3:
                        byte[] array = recv.array();
                        // Decode the flipped reply as text to find the header field and the start
                        // of the XML body.
                        String reply = new String(array, recv.position(), recv.remaining());
                        int separator = reply.indexOf("Content-Length:");
                        int xmlStart = reply.indexOf("<?xml");
                        if (separator != -1 && xmlStart != -1) {
                            int lineEnd = reply.indexOf("\r\n", separator);
                            // Skips exactly one character after the colon, so "Content-Length:
                            // 120\r\n" gives "120". Extra spaces make parseInt fail, and the empty
                            // catch then returns the preset 25080.
                            String strContentLen = reply.substring(separator + "Content-Length:".length() + 1, lineEnd);
                            ret = 25080;

                            try {
                                int contLen = Integer.parseInt(strContentLen);
                                RedirectAddress address = this.new RedirectAddress();
                                // Parse contLen bytes of XML starting at the "<?xml" offset in the
                                // raw array.
                                if (this.getRedirectAddr(array, xmlStart, contLen, address) != 0) {
                                    ret = 25080;
                                    return ret;
                                }

                                if (address.errorCode != 0) {
                                    ret = 25080;
                                    return ret;
                                }

                                int host_port = address.port;
                                // The current connection is closed and status reset so the
                                // recursive create starts from state 0 at the new address.
                                this.socket.close();
                                this.mStatus = 0;
                                // With setAddressFixed(true), only the port from the redirect is
                                // used and the original host is kept.
                                String host = !this.fixAddr ? address.host : cui_addr;
                                ret = this.create(host, host_port, pwdhash, post);
                            } catch (NumberFormatException e) {
                                ;
                            }

                            return ret;
                        }

                        ret = 25080;
                        return ret;
                    case 4:
                        data = recv.array();
                        // Absolute read of the leading status int; a nonzero status is returned
                        // offset by 24876, so status 5 gives 24881.
                        result = recv.getInt(0);
                        if (result != 0) {
                            ret = result + 24876;
                            return ret;
                        }

                        byte[] challenge_pwdhash = new byte[48];
                        // Challenge input of 48 bytes: the 32 bytes after the status int, then the
                        // first 16 bytes of pwdhash; its 16-byte MD5 digest is the reply.
                        System.arraycopy(data, 4, challenge_pwdhash, 0, 32);
                        System.arraycopy(pwdhash, 0, challenge_pwdhash, 32, 16);
                        hash = MD5.encrypt(challenge_pwdhash);
                        ByteBuffer send = ByteBuffer.allocate(16);
                        send.put(hash);
                        send.flip();
                        result = this.socket.send_total(send);
                        if (result != 0) {
                            ret = 24578;
                            return ret;
                        }

                        this.mStatus = 5;
                        break;
                    case 5:
                        // Clear so the second reply is read from position 0 and does not mix with
                        // the challenge.
                        recv.clear();
                        result = this.socket.recv(recv);
                        if (result != 0) {
                            if (result < 0) {
                                ret = 24578;
                                return ret;
                            }

                            recv.flip();
                            this.mStatus = 6;
                        }
                        break;
                    case 6:
                        // Relative read, which moves the position to 4, so getCommonParam parses
                        // the parameter block after the status.
                        result = recv.getInt();
                        if (result != 0) {
                            ret = result + 24876;
                            return ret;
                        }

                        if (!this.getCommonParam(recv)) {
                            ret = 24680;
                            return ret;
                        }

                        // Key derivation: MD5 over the 16-byte challenge reply followed by 16
                        // bytes of pwdhash; the first 8 digest bytes become deskey.
                        if (this.CryptAlg == 1) {
                            byte[] keyHashInput = new byte[32];
                            System.arraycopy(hash, 0, keyHashInput, 0, 16);
                            System.arraycopy(pwdhash, 0, keyHashInput, 16, 16);
                            byte[] keyHash = MD5.encrypt(keyHashInput);
                            System.arraycopy(keyHash, 0, this.deskey, 0, 8);
                            // The native instance is created only once the key is known, moving
                            // the flag to DES_NATIVE_INITED.
                            if (this.mUseNativeDecode == DES_NATIVE_AVALABLE) {
                                this.mDes = DES.getNativeInstance(this.deskey);
                                this.mUseNativeDecode = DES_NATIVE_INITED;
                            }
                        }

                        // The keepalive is built after getCommonParam because header length,
                        // destination type (5 or 151) and encryption all depend on the parameters
                        // just read.
                        this.keepalive = this.buildPack(TRAN_KEEPALIVE, MessageHead.PackageType_KeepAlive, MessageHead.MessageType_Request, (byte)(this.isPlatForm() ? 5 : 151), theOnlyDst, null, true, this.CryptAlg == 1);
                        // The handshake succeeds only if the socket can be registered with a new
                        // Selector.
                        ret = this.initSelector() ? 0 : 24578;
                        return ret;
                    default:
                        throw new RuntimeException(String.format("the status is %d", this.mStatus));
                }
            }

            throw new InterruptedException();
        }
    }

    /**
     * Queues a data request to be sent by a later doRun. Returns 0 once queued and 16385 when the
     * socket is missing or closed. The entry stays listed until doRun receives a reply with the
     * same tranNO.
     */
    public int sendRequest(byte[] data, int tranNO, byte dstIDType, byte[] dstID) {
        NC.RequestResponser rr = null;
        int ret;
        if (this.socket != null && this.socket.isOpen()) {
            rr = this.new RequestResponser();
            rr.tranNO = tranNO;
            rr.responseCode = RESP_WAITING;
            this.sendRequest(rr, data, dstIDType, dstID);
            ret = 0;
        } else {
            ret = 16385;
        }

        return ret;
    }

    /**
     * Does not wait: the request is queued, and rc is later called from the thread running doRun
     * with the decrypted reply. If the socket is not open nothing is queued, so rc is never
     * called.
     */
    public void syncRequest(byte[] data, int tranNO, byte dstIDType, byte[] dstID, ResponseCallback rc) {
        NC.RequestResponser rr = this.new RequestResponser();
        rr.tranNO = tranNO;
        rr.mCallback = rc;
        this.sendRequest(rr, data, dstIDType, dstID);
    }

    /**
     * Sends and blocks for up to NC_TIME_OUT ms, then maps the entry's final state to a code.
     * Returns 0 or the parse_head result after a fetched reply is decrypted into response.
     */
    public int requestWithResponse(byte[] data, int tranNO, byte dstIDType, byte[] dstID, DataWrapper response) {
        NC.RequestResponser rr = this.new RequestResponser();
        rr.tranNO = tranNO;
        rr.responseCode = RESP_WAITING;
        this.sendRequest(rr, data, dstIDType, dstID);
        int ret = 0;
        // The state check and the wait share rr's monitor. A reply that doRun marked fetched
        // before this point skips the wait rather than sleeping the full timeout.
        synchronized(rr) {
            try {
                if (rr.responseCode == RESP_WAITING) {
                    // Wait ends on notify from doRun, cancelTransNO or terminate, or on timeout;
                    // the switch below tells them apart by responseCode.
                    rr.wait(NC_TIME_OUT);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt counts as a cancel, and the interrupt flag is restored for the
                // caller.
                rr.responseCode = RESP_CANCELED;
                Thread.currentThread().interrupt();
            }
        }

        // CANCELED gives 24583 and WAITING (timeout) gives 8713, each removing the entry. ERROR
        // gives -1699 because terminate already removed it. FETCHED decrypts before removing.
        switch(rr.responseCode) {
            case RESP_CANCELED:
                this.removeRequestResponse(rr);
                ret = 24583;
                break;
            case RESP_ERROR:
                ret = -1699;
                break;
            case RESP_WAITING:
                this.removeRequestResponse(rr);
                ret = 8713;
                break;
            case RESP_FETCHED:
                ret = this.initResponse(response, rr);
                this.removeRequestResponse(rr);
        }

        // A cancel that lands during the decrypt in initResponse overrides the result, since that
        // loop stops early and leaves the data partly decrypted.
        if (rr.responseCode == RESP_CANCELED) {
            ret = 24583;
        }

        return ret;
    }

    /**
     * Marks the first entry with this transaction number as cancelled and wakes its waiter. The
     * Java decrypt loop in initResponse checks this state per block; nativeCancel is called when
     * native DES is keyed.
     */
    public void cancelTransNO(int tranNO) {
        NC.RequestResponser rr = this.findRequestResponser(tranNO);
        if (rr != null) {
            rr.responseCode = RESP_CANCELED;
            if (this.mUseNativeDecode == DES_NATIVE_INITED) {
                this.mDes.nativeCancel();
            }

            synchronized(rr) {
                rr.notify();
            }
        }

    }

    public void setCallback(NC.EventCallback callback) {
        this.mCallback = callback;
    }

    /**
     * True only when the socket exists, is open and reports connected.
     */
    public boolean isConnect() {
        boolean ret = this.socket != null;
        if (ret) {
            ret = this.socket.isOpen();
            if (ret) {
                ret = this.socket.isConnected();
            }
        }

        return ret;
    }

    /**
     * Tears the session down: closes socket and selector, fails every entry still in RESP_WAITING
     * with RESP_ERROR, waking and removing it, and resets timestamps. The native DES instance is
     * released and the flag drops back to available.
     */
    public void terminate() {
        if (this.socket != null) {
            this.socket.close();
            this.socket = null;
        }

        if (this.sel != null) {
            try {
                this.sel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            this.sel = null;
        }

        synchronized(this.requestResponseList) {
            Iterator<NC.RequestResponser> it = this.requestResponseList.iterator();

            while(it.hasNext()) {
                NC.RequestResponser rr = it.next();
                // Only entries in RESP_WAITING are failed; sync-request and keepalive entries,
                // whose code is 0, stay in the list.
                if (rr.responseCode == RESP_WAITING) {
                    rr.responseCode = RESP_ERROR;
                    synchronized(rr) {
                        rr.notify();
                    }

                    it.remove();
                }
            }
        }

        this.mLastSendTime = 0L;
        this.mLastRcvdTime = 0L;
        // Returning to DES_NATIVE_AVALABLE lets a later handshake key a fresh native instance.
        if (this.mUseNativeDecode == DES_NATIVE_INITED) {
            this.mDes.nativeDestory();
            this.mUseNativeDecode = DES_NATIVE_AVALABLE;
        }
    }

    public String priority() {
        // Decimal text of the signed Priority byte read by getCommonParam.
        return "" + this.Priority;
    }

    public boolean isPlatForm() {
        return this.PlatformFlg == 1;
    }

    public void setAddressFixed(boolean fixAddr) {
        this.fixAddr = fixAddr;
    }

    /**
     * One non-blocking pass over the selector. Returns 0 or the first error code met, so progress
     * needs repeated calls after create succeeds. Reading a package, sending one queued request,
     * and the keepalive and timeout checks all happen per selected key. When selectNow reports no
     * ready keys, none of them run.
     */
    int doRun() {
        int nRet = 0;
        // Starts the receive-timeout clock on the first poll after create or terminate.
        if (this.mLastRcvdTime == 0L) {
            this.mLastRcvdTime = System.currentTimeMillis();
        }

        try {
            if (this.sel.selectNow() > 0) {
                Set<SelectionKey> set = this.sel.selectedKeys();
                Iterator<SelectionKey> it = set.iterator();

                while(true) {
                    while(it.hasNext()) {
                        SelectionKey keySelected = it.next();
                        // The key is removed from the selected set so the next selectNow reports
                        // it afresh.
                        it.remove();
                        if (this.isReadable(keySelected)) {
                            ByteBuffer recv = null;
                            // The buffer starts at 1024 bytes. Each 16400 from receive means the
                            // package is larger, so the bytes read so far are copied into a buffer
                            // twice the size and reading resumes. Example: with an 80-byte header
                            // and msgLen 3000, 1024 and 2048 are too small, and 4096 holds the
                            // 3080-byte package.
                            int cap = 512;

                            // grow the buffer until the whole package fits
                            do {
                                ByteBuffer received = null;
                                if (recv != null) {
                                    recv.flip();
                                    received = ByteBuffer.allocate(recv.remaining());
                                    // Copies only the bytes already read; after clear, received
                                    // covers exactly those bytes for the put into the larger
                                    // buffer.
                                    received.put(recv);
                                    received.clear();
                                }

                                cap *= 2;
                                recv = ByteBuffer.allocate(cap);
                                if (received != null) {
                                    recv.put(received);
                                }

                                nRet = this.receive(recv);
                            } while(nRet == 16400);

                            if (nRet != 0) {
                                return nRet;
                            }

                            // After the flip, recv covers the whole package from offset 0.
                            recv.flip();
                            MessageHead head = new MessageHead(this.isPlatForm());
                            nRet = MessageHead.parse_head(recv, head);
                            if (nRet != 0) {
                                return nRet;
                            }

                            NC.RequestResponser rr;
                            if (head.packageType == MessageHead.PackageType_Data) {
                                if (head.messageType == MessageHead.MessageType_Response) {
                                    // A response is matched to the earliest queued entry with its
                                    // tranNO; a reply with no match is dropped.
                                    rr = this.findRequestResponser(head.tranNO);
                                    if (rr != null) {
                                        rr.responseBuffer = recv;
                                        // The state is set before notify so that
                                        // requestWithResponse, which rechecks under the same
                                        // monitor, sees FETCHED.
                                        rr.responseCode = RESP_FETCHED;
                                        synchronized(rr) {
                                            rr.notify();
                                        }

                                        // Callback entries are decrypted and delivered on this
                                        // thread; entries waited on by requestWithResponse are
                                        // decrypted by the waiting thread instead.
                                        if (rr.mCallback != null) {
                                            DataWrapper response = new DataWrapper();
                                            this.initResponse(response, rr);
                                            rr.mCallback.onResponseFetched(rr.tranNO, response);
                                        }

                                        this.removeRequestResponse(rr);
                                    }
                                } else if (head.messageType == MessageHead.MessageType_Notify && this.mCallback != null && this.mCallback.isHandleEvent()) {
                                    synchronized(this.mDecDesFlg) {
                                        // Body offset equals the header length, and rem is nonzero
                                        // only when the header's crypt flag is 1.
                                        int pos = this.isPlatForm() ? 80 : 28;
                                        int lim = recv.limit();
                                        int rem = head.crypt == 1 ? lim - pos : 0;
                                        if (this.mUseNativeDecode != DES_NATIVE_INITED) {
                                            ByteBuffer dec = ByteBuffer.allocate(8);
                                            recv.position(pos);

                                            // In-place block decryption: the limit is cut to one
                                            // 8-byte block, the block is copied out, decrypted and
                                            // written back at the same offset, and the loop
                                            // repeats until rem reaches 0.
                                            while(rem != 0) {
                                                int p = recv.position();
                                                recv.limit(p + 8);
                                                dec.put(recv);
                                                dec.flip();
                                                DES.decrypt8(dec, this.deskey);
                                                recv.position(p);
                                                recv.put(dec);
                                                dec.clear();
                                                rem -= 8;
                                            }

                                            // Restore the full package view before handing it to
                                            // the callback.
                                            recv.position(0);
                                            recv.limit(lim);
                                        } else if (rem != 0) {
                                            this.mDes.nativeDec(recv.array(), pos, rem);
                                        }
                                    }

                                    // The callback gets the whole package, header included, with
                                    // the body now plain.
                                    this.mCallback.onEventFetched(recv.array(), recv.position(), recv.remaining(), head.tranNO);
                                }
                            } else if (head.packageType != MessageHead.PackageType_KeepAlive) {
                                throw new RuntimeException(String.format("接收到了包类型为%d的包！", head.packageType));
                            }
                        }

                        if (this.isWritable(keySelected)) {
                            // At most one queued request is written per writable key.
                            nRet = this.doSend();
                        }

                        // Queue the shared keepalive once no send has happened for mAliveInterval
                        // seconds, for example 30 gives 30000 ms. clear() rewinds it, and because
                        // it was allocated at header size the whole header is sent again.
                        if (System.currentTimeMillis() - this.mLastSendTime > this.mAliveInterval * 1000) {
                            NC.RequestResponser rr = this.new RequestResponser();
                            this.keepalive.clear();
                            rr.requestBuffer = this.keepalive;
                            rr.tranNO = TRAN_KEEPALIVE;
                            synchronized(this.requestResponseList) {
                                this.requestResponseList.offer(rr);
                            }
                        }

                        // Fails with 28680 once no bytes have arrived for mConnectTimeOutInterval
                        // seconds; receive refreshes mLastRcvdTime on every recv call.
                        if (System.currentTimeMillis() - this.mLastRcvdTime > this.mConnectTimeOutInterval * 1000) {
                            System.out.println("接收保活包超时！");
                            nRet = 28680;
                        }
                    }

                    return nRet;
                }
            }
        } catch (IOException e) {
            // I/O errors map to 28885, and a closed selector or cancelled key maps to 28886.
            nRet = 28885;
            return nRet;
        } catch (ClosedSelectorException e) {
            nRet = 28886;
            return nRet;
        } catch (CancelledKeyException e) {
            nRet = 28886;
            return nRet;
        }

        return nRet;
    }

    /**
     * Builds one outgoing package with its position at 0. Data packages get a body of data.length
     * + 1 bytes rounded up to a multiple of 8, so 10 bytes take 16 and 7 bytes take 8. When
     * encrypt is set the body is DES-encrypted in place. Keepalives are header only, with content
     * length 0.
     */
    private ByteBuffer buildPack(int tranNO, byte packType, byte msgType, byte dstIDType, byte[] dstID, byte[] data, boolean isKeepAlivePackage, boolean encrypt) {
        int headLen = this.isPlatForm() ? 80 : 28;
        ByteBuffer pack = null;
        int contentLen = 0;
        if (!isKeepAlivePackage) {
            contentLen = data.length + 1;
            if (contentLen % 8 != 0) {
                contentLen = contentLen + 8 - contentLen % 8;
            }

            pack = ByteBuffer.allocate(headLen + contentLen);
        } else {
            pack = ByteBuffer.allocate(headLen);
        }

        MessageHead head = new MessageHead(this.isPlatForm());
        head.build_head(pack, encrypt, packType, msgType, tranNO, contentLen, dstIDType, dstID);
        if (!isKeepAlivePackage) {
            pack.put(data);
            // clear() sets position 0 and limit to capacity, so the buffer spans header, data and
            // padding.
            pack.clear();
            if (encrypt) {
                // Only the body, from headLen to the end, is encrypted; the header stays readable.
                pack.position(headLen);
                synchronized(this.mDecDesFlg) {
                    if (this.mUseNativeDecode == DES_NATIVE_INITED) {
                        this.mDes.nativeEnc(pack.array(), headLen, pack.remaining());
                    } else {
                        DES.encrypt(pack, this.deskey);
                    }
                }

                pack.clear();
            }
        } else {
            // Flip so a keepalive covers exactly the header bytes written.
            pack.flip();
        }

        return pack;
    }

    /**
     * Switches the connected socket to non-blocking mode and registers it for read and write
     * readiness. Returns true only if registration reports 0; on failure the new selector is
     * closed.
     */
    private boolean initSelector() {
        boolean ret = false;

        try {
            // Sets a JVM-wide system property, so it affects every later network lookup in the
            // process.
            System.setProperty("java.net.preferIPv6Addresses", "false");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.socket.setBlock(false);
            this.sel = Selector.open();
            int nRet = this.socket.register(null, this.sel, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
            if (nRet == 0) {
                ret = true;
            } else {
                this.sel.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Writes the oldest entry that still holds an unsent request buffer. Returns 0, or 28679 if
     * the socket reports a negative length.
     */
    private int doSend() {
        int ret = 0;
        NC.RequestResponser rr = null;
        synchronized(this.requestResponseList) {
            Iterator<NC.RequestResponser> it = this.requestResponseList.iterator();

            while(it.hasNext()) {
                NC.RequestResponser temp = it.next();
                if (temp.requestBuffer != null) {
                    rr = temp;
                    break;
                }
            }
        }

        if (rr != null) {
            int rem = rr.requestBuffer.remaining();

            // Non-blocking writes may be partial, so the loop repeats send until every byte of the
            // package has gone out.
            while(rem > 0) {
                int len = this.socket.send(rr.requestBuffer);
                if (len < 0) {
                    ret = 28679;
                    return ret;
                }

                rem -= len;
            }

            this.mLastSendTime = System.currentTimeMillis();
            // A null requestBuffer marks the entry as sent. Data entries stay listed for their
            // reply; keepalive entries are removed because nothing answers them.
            rr.requestBuffer = null;
            if (rr.tranNO == TRAN_KEEPALIVE) {
                this.removeRequestResponse(rr);
            }
        }

        return ret;
    }

    /**
     * Reads one framed package, driven by the buffer position and recursing after each read. At
     * position 0 it reads the header; at header length it parses it and extends the limit to the
     * full package; at the limit it returns 0. Example with a 28-byte header and msgLen 100: read
     * 28, then limit 128 and read 100, then position equals limit. It returns 16400 when the
     * package exceeds capacity, and -1000 when assertBasic fails.
     */
    private int receive(ByteBuffer recv) {
        int ret = -1000;
        int pos = recv.position();
        int lim = recv.limit();
        int parseResult;
        if (this.isPlatForm()) {
            switch(pos) {
                case 0:
                    recv.limit(80);
                    break;
                case 80:
                    recv.flip();
                    MessageHead head = new MessageHead(this.isPlatForm());
                    parseResult = MessageHead.parse_head(recv, head);
                    // The header is parsed from a flipped view, then position and limit are
                    // restored so the reading state is unchanged.
                    recv.position(pos);
                    recv.limit(lim);
                    if (parseResult != 0) {
                        ret = parseResult;
                        return ret;
                    }

                    if (!head.assertBasic()) {
                        return ret;
                    }

                    // A keepalive has no body, so the header alone completes it.
                    if (head.packageType == MessageHead.PackageType_KeepAlive) {
                        ret = 0;
                        return ret;
                    }

                    int msgLen = head.msgLen;
                    // The caller grows the buffer on 16400 and calls again with position still at
                    // 80, so this case runs once more with the larger capacity.
                    if (msgLen + 80 > recv.capacity()) {
                        ret = 16400;
                        return ret;
                    }

                    recv.limit(msgLen + 80);
                    break;
                default:
                    if (pos == lim) {
                        ret = 0;
                        return ret;
                    }
            }
        } else {
            switch(pos) {
                case 0:
                    recv.limit(28);
                    break;
                case 28:
                    recv.flip();
                    MessageHead head = new MessageHead(this.isPlatForm());
                    parseResult = MessageHead.parse_head(recv, head);
                    recv.position(pos);
                    recv.limit(lim);
                    if (parseResult != 0) {
                        ret = parseResult;
                        return ret;
                    }

                    if (!head.assertBasic()) {
                        return ret;
                    }

                    if (head.packageType == MessageHead.PackageType_KeepAlive) {
                        ret = 0;
                        return ret;
                    }

                    int msgLen = head.msgLen;
                    if (msgLen + 28 > recv.capacity()) {
                        ret = 16400;
                        return ret;
                    }

                    recv.limit(msgLen + 28);
                    break;
                default:
                    if (pos == lim) {
                        ret = 0;
                        return ret;
                    }
            }
        }

        // Loops on recv until the limit is reached, so on a non-blocking socket this keeps polling
        // until the bytes arrive. The receive clock is refreshed even when recv returns 0.
        while(recv.remaining() > 0) {
            int nRet = this.socket.recv(recv);
            this.mLastRcvdTime = System.currentTimeMillis();
            if (nRet < 0) {
                ret = 28680;
                return ret;
            }
        }

        ret = this.receive(recv);
        return ret;
    }

    /**
     * Reports readiness only while requestResponseList holds no more than RECV_BUFFER_LIST_LENGTH
     * entries. SelectionKey.isReadable throws CancelledKeyException on a cancelled key, which
     * doRun maps to 28886.
     */
    private boolean isReadable(SelectionKey keySelected) throws CancelledKeyException {
        boolean readable = keySelected.isReadable();
        if (readable && this.requestResponseList.size() > this.RECV_BUFFER_LIST_LENGTH) {
            readable = false;
        }

        return readable;
    }

    /**
     * Write readiness is suppressed while more than SEND_BUFFER_LIST_LENGTH entries are queued.
     */
    private boolean isWritable(SelectionKey keySelected) throws CancelledKeyException {
        boolean writable = keySelected.isWritable();
        if (this.requestResponseList.size() > this.SEND_BUFFER_LIST_LENGTH) {
            writable = false;
        }

        return writable;
    }

    /**
     * Reads a length-prefixed block of session parameters in a fixed order: alive interval,
     * timeout, platform flag, crypt algorithm, priority, Rsy, user index and a 28-byte CUID. Each
     * field is read only if enough declared length remains. The call succeeds only when the length
     * is used up exactly, so 0, 2, 4, 5, 6, 7, 8, 12 and 40 pass and 3 or 13 fail. Fields not
     * covered keep their earlier values, and the buffer's position and limit are restored.
     */
    private boolean getCommonParam(ByteBuffer rcvBuf) {
        int pos = rcvBuf.position();
        int lim = rcvBuf.limit();
        boolean bRet = false;
        if (rcvBuf.remaining() >= 4) {
            int paramLen = rcvBuf.getInt();
            if (rcvBuf.remaining() >= paramLen) {
                if (paramLen >= 2) {
                    this.mAliveInterval = rcvBuf.getShort();
                    paramLen -= 2;
                    if (paramLen >= 2) {
                        this.mConnectTimeOutInterval = rcvBuf.getShort();
                        paramLen -= 2;
                        if (paramLen >= 1) {
                            this.PlatformFlg = rcvBuf.get();
                            --paramLen;
                            if (paramLen >= 1) {
                                this.CryptAlg = rcvBuf.get();
                                --paramLen;
                                if (paramLen >= 1) {
                                    this.Priority = rcvBuf.get();
                                    --paramLen;
                                    if (paramLen >= 1) {
                                        this.Rsy = rcvBuf.get();
                                        --paramLen;
                                        if (paramLen >= 4) {
                                            this.UserIndex = rcvBuf.getInt();
                                            paramLen -= 4;
                                            if (paramLen >= 28) {
                                                byte[] cuid = new byte[28];
                                                rcvBuf.get(cuid);
                                                this.mCUID = CommonMethod.c2j(cuid);
                                                paramLen -= 28;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (paramLen == 0) {
                    bRet = true;
                }
            }
        }

        rcvBuf.position(pos);
        rcvBuf.limit(lim);
        return bRet;
    }

    /**
     * Looks for the first element named Redirect in the parsed node list. Returns 24687 when the
     * XML or the ErrorCode value is missing or malformed. Otherwise it returns 0 and reports
     * server-side errors through ra.errorCode, which create checks next. With no Redirect element,
     * ra keeps its defaults.
     */
    private int getRedirectAddr(byte[] array, int xml_position, int contLen, RedirectAddress ra) {
        NodeList response = XMLParser.ParseBuffer(array, xml_position, contLen);
        if (response == null) {
            return 24687;
        } else {
            Node node = null;
            int length = response.getLength();

            for(int index = 0; index < length; ++index) {
                Node current = response.item(index);
                short type = current.getNodeType();
                String name = current.getNodeName();
                if (name.equals("Redirect") && type == Node.ELEMENT_NODE) {
                    node = current;
                    break;
                }
            }

            if (node == null) {
                return 0;
            } else {
                String error = XMLParser.GetAttrVal_Chid(node, "ErrorCode");
                if (error != null) {
                    try {
                        int err = Integer.parseInt(error);
                        // For a nonzero ErrorCode, the text of the Result child goes into ra.host,
                        // and the stored errorCode makes create fail.
                        if (err != 0) {
                            ra.errorCode = err;
                            Node nd = XMLParser.FindSubNode_1(node, "Result");
                            if (nd == null) {
                                return 0;
                            } else {
                                String reason = XMLParser.getNodeVal(nd);
                                if (reason == null) {
                                    return 0;
                                } else {
                                    ra.host = reason;
                                    return 0;
                                }
                            }
                        } else {
                            String addr = XMLParser.GetAttrVal_Chid(node, "Addr");
                            if (addr == null) {
                                return 24687;
                            } else {
                                // Addr is split at its first colon, so "hostA:8080" gives host
                                // "hostA" and port 8080. A non-numeric port sets errorCode 24688
                                // while still returning 0.
                                int index = addr.indexOf(":");
                                if (index == -1) {
                                    return 24687;
                                } else {
                                    try {
                                        String host = addr.substring(0, index);
                                        String portStr = addr.substring(index + 1);
                                        ra.host = host;

                                        try {
                                            ra.port = Integer.parseInt(portStr);
                                            return 0;
                                        } catch (Exception e) {
                                            ra.errorCode = 24688;
                                            return 0;
                                        }
                                    } catch (IndexOutOfBoundsException e) {
                                        return 24687;
                                    }
                                }
                            }
                        }
                    } catch (NumberFormatException e) {
                        return 24687;
                    }
                } else {
                    return 24687;
                }
            }
        }
    }

    /**
     * Linear search under the list lock. With duplicate transaction numbers, the earliest queued
     * entry wins; returns null when none matches.
     */
    private NC.RequestResponser findRequestResponser(int tranNO) {
        NC.RequestResponser rr = null;
        synchronized(this.requestResponseList) {
            Iterator<NC.RequestResponser> it = this.requestResponseList.iterator();

            while(it.hasNext()) {
                NC.RequestResponser temp = it.next();
                if (temp.tranNO == tranNO) {
                    rr = temp;
                    break;
                }
            }

            return rr;
        }
    }

    /**
     * RequestResponser does not override equals, so removal matches this exact entry; removing an
     * entry already gone has no effect.
     */
    private void removeRequestResponse(NC.RequestResponser rr) {
        synchronized(this.requestResponseList) {
            this.requestResponseList.remove(rr);
        }
    }

    /**
     * Decrypts a fetched response in place and points response at the whole backing array from
     * offset 0. The length is rounded up so the body after the header is a multiple of 8: with a
     * 28-byte header and len 45, the body 17 leaves remainder 1, so len and the limit become 52.
     * Returns the parse_head result.
     */
    private int initResponse(DataWrapper response, NC.RequestResponser rr) {
        MessageHead head = new MessageHead(this.isPlatForm());
        int result = MessageHead.parse_head(rr.responseBuffer, head);
        int headLen = this.isPlatForm() ? 80 : 28;
        int len = rr.responseBuffer.remaining();
        int remainder = (len - headLen) % 8;
        if (remainder != 0) {
            len = len + 8 - remainder;
            rr.responseBuffer.limit(len);
        }

        rr.responseBuffer.position(headLen);
        // Only encrypted packages of response type are decrypted; the header stays plain.
        if (head.crypt == 1 && head.messageType == MessageHead.MessageType_Response) {
            int pos = headLen;
            int lim = rr.responseBuffer.limit();
            int rem = rr.responseBuffer.remaining();
            if (rem % 8 != 0) {
                throw new RuntimeException(String.format("array length shound be 8n, but %d", rem));
            }

            synchronized(this.mDecDesFlg) {
                if (this.mUseNativeDecode == DES_NATIVE_INITED) {
                    this.mDes.nativeDec(rr.responseBuffer.array(), pos, rem);
                } else {
                    ByteBuffer dec = ByteBuffer.allocate(8);

                    // stops early once the request gets cancelled
                    while(rem != 0 && rr.responseCode == RESP_FETCHED) {
                        int p = rr.responseBuffer.position();
                        rr.responseBuffer.limit(p + 8);
                        dec.put(rr.responseBuffer);
                        dec.flip();
                        DES.decrypt8(dec, this.deskey);
                        rr.responseBuffer.position(p);
                        rr.responseBuffer.put(dec);
                        dec.clear();
                        rem -= 8;
                    }

                    rr.responseBuffer.position(pos);
                    rr.responseBuffer.limit(lim);
                }
            }
        }

        // The limit still marks the padded package end, so response.length covers header plus
        // padded body.
        rr.responseBuffer.position(0);
        response.data = rr.responseBuffer.array();
        response.offset = 0;
        response.length = rr.responseBuffer.remaining();
        return result;
    }

    public String getCUID() {
        return this.mCUID;
    }

    /**
     * Builds and queues the package only while the socket is open; otherwise the call does nothing
     * and reports nothing.
     */
    private void sendRequest(NC.RequestResponser rr, byte[] data, byte dstIDType, byte[] dstID) {
        if (this.socket != null && this.socket.isOpen()) {
            ByteBuffer pack = this.buildPack(rr.tranNO, MessageHead.PackageType_Data, MessageHead.MessageType_Request, dstIDType, dstID == null ? theOnlyDst : dstID, data, false, this.CryptAlg == 1);
            rr.requestBuffer = pack;
            synchronized(this.requestResponseList) {
                this.requestResponseList.offer(rr);
            }
        }

    }

    /**
     * Called from the thread running doRun, once the reply for a syncRequest has been decrypted.
     */
    interface ResponseCallback {
        void onResponseFetched(int tranNO, DataWrapper response);
    }

    /**
     * isHandleEvent is asked for each notify package; onEventFetched then receives the whole
     * package with its body decrypted, starting at the header.
     */
    public interface EventCallback {
        boolean isHandleEvent();

        void onEventFetched(byte[] data, int offset, int length, int tranNO);
    }

    /**
     * One queued request and its reply. requestBuffer is non-null until the package is written.
     * responseBuffer is set by doRun when a reply with the same tranNO arrives, and responseCode
     * is also the monitor state threads wait on.
     */
    private class RequestResponser {
        private int responseCode;
        private int tranNO;
        private NC.ResponseCallback mCallback;
        private ByteBuffer requestBuffer;
        private ByteBuffer responseBuffer;

        private RequestResponser() {
            this.tranNO = 0;
        }
    }

    /**
     * Result of getRedirectAddr: host and port to reconnect to, or a nonzero errorCode that makes
     * create fail.
     */
    class RedirectAddress {
        String host;
        int port;
        int errorCode = 0;

        RedirectAddress() {
        }
    }
}
