/*
 * Stand-in for the platform (CUI) server, written from the client's code
 * (client/NC.java, client/CRClient.java, client/ClientAssist.java,
 * client/DomainNode.java, client/LogicGroup.java, common/MessageHead.java),
 * for tests and the start command. It is not the real platform.
 *
 * Control plane only: the NC login handshake, framed XML requests with the
 * 80-byte platform header, keepalives, and the domain / device / logic-group
 * queries, all answered from the data file (PlatformData).
 *
 * Start:  java -cp <classes> platform.PlatformServer
 *         -Dplatform.port=8866 (0 = any free port)  -Dplatform.data=stubs/platform/platform.xml
 *         -Dplatform.verbose=true (print every request and answer to stderr)
 */
package platform;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import platform.PlatformData.Domain;
import platform.PlatformData.GroupNode;
import platform.PlatformData.GroupRes;
import platform.PlatformData.LogicGroup;
import platform.PlatformData.PU;
import platform.PlatformData.Res;
import platform.PlatformData.User;

/** The stand-in platform (CUI) server. One thread per client connection. */
public class PlatformServer implements Closeable {

    public static final int DEFAULT_PORT = 8866;

    /** Sent at login (NC.getCommonParam): the client's keepalive period and its receive timeout, in seconds. */
    public static final int ALIVE_INTERVAL = 10;
    public static final int CONNECT_TIMEOUT = 60;
    /** Period of the server's own keepalive, in seconds; must be below CONNECT_TIMEOUT. */
    public static final int SERVER_KEEPALIVE = 10;

    /** Login results. NC.create returns result + 24876 (so 24877 .. 24880). */
    public static final int LOGIN_BAD_REQUEST = 1;
    public static final int LOGIN_NO_SUCH_USER = 2;
    public static final int LOGIN_WRONG_EPID = 3;
    public static final int LOGIN_WRONG_PASSWORD = 4;

    /** Error codes put in NUErrorCode (and DstRes ErrorCode). */
    public static final int ERR_UNSUPPORTED = 10001;
    public static final int ERR_BAD_REQUEST = 10002;
    public static final int ERR_NOT_FOUND = 10003;

    /** Platform packet header (common/MessageHead.java). */
    static final int HEAD_LEN = 80;
    static final byte SYNC = 0x25, VERSION = 7;
    static final byte PACKAGE_DATA = 1, PACKAGE_KEEPALIVE = 2;
    static final byte MESSAGE_REQUEST = 1, MESSAGE_RESPONSE = 2;
    static final int MAX_BODY = 4 << 20;
    static final int HANDSHAKE_TIMEOUT_MS = 30_000;

    /** What a handler sees of one request packet. */
    static final class Request {
        final Session session;
        final int tranNO;
        final int dstIDType;     // 5 CUI, 9 scheduler, 151 a PU (dstID = PUID), 39 DBI
        final String dstID;
        final Element msg;       // the request's <Msg>

        Request(Session session, int tranNO, int dstIDType, String dstID, Element msg) {
            this.session = session;
            this.tranNO = tranNO;
            this.dstIDType = dstIDType;
            this.dstID = dstID;
            this.msg = msg;
        }
    }

    /** Answers a CUCustomMsgReq by Cmd@OptID: fills rspCmd, returns 0 or the NUErrorCode. */
    interface CustomHandler {
        int answer(Request req, Element reqCmd, Element rspCmd);
    }

    /** Answers one DstRes of a CUCommonMsgReq by DstRes@OptID: fills rspDstRes (a Param), returns 0 or the ErrorCode. */
    interface CommonHandler {
        int answer(Request req, Element reqDstRes, Element rspDstRes);
    }

    /** Answers any other Msg@Name with a whole response document (null: no answer). */
    interface MessageHandler {
        Document answer(Request req);
    }

    private final PlatformData data;
    private final int wantedPort;
    private final boolean verbose = Boolean.getBoolean("platform.verbose");
    private final Map<String, CustomHandler> custom = new HashMap<>();
    private final Map<String, CommonHandler> common = new HashMap<>();
    private final Map<String, MessageHandler> messages = new HashMap<>();
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private final AtomicInteger sessionCount = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();
    private volatile boolean closed;
    private ServerSocket server;
    private Thread acceptThread;
    private ScheduledExecutorService keepalive;
    private final DispatchServer dispatch;

    /** Reads the data file; listens on 127.0.0.1:port once started (port 0 = any free port). */
    public PlatformServer(File data, int port) throws IOException {
        this.data = PlatformData.load(data);
        this.wantedPort = port;
        custom.put("CTL_CUI_QueryDomainRoad", this::queryDomainRoad);
        custom.put("CTL_CUI_QueryPUIDSets", this::queryPUIDSets);
        custom.put("CTL_CUI_QueryPUIDRes", this::queryPUIDRes);
        custom.put("CTL_CUI_QueryLogicGroupInfo", this::queryLogicGroupInfo);
        custom.put("CTL_CUI_QueryLogicGroupNode", this::queryLogicGroupNode);
        custom.put("CTL_CUI_QueryLogicGroupResource", this::queryLogicGroupResource);
        dispatch = new DispatchServer(this.data);
        dispatch.register(common);
        new StorageServer(this.data, dispatch).register(common);
    }

    /** Port from the system property platform.port (default 8866). */
    public PlatformServer(File data) throws IOException {
        this(data, Integer.getInteger("platform.port", DEFAULT_PORT));
    }

    public synchronized void start() throws IOException {
        if (server != null)
            throw new IllegalStateException("already started");
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), wantedPort));
        acceptThread = new Thread(this::acceptLoop, "platform-accept");
        acceptThread.start();
        keepalive = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "platform-keepalive");
            t.setDaemon(true);
            return t;
        });
        keepalive.scheduleAtFixedRate(this::sendKeepalives, SERVER_KEEPALIVE, SERVER_KEEPALIVE, TimeUnit.SECONDS);
        dispatch.start();
    }

    /** The bound port (after start()). */
    public int port() {
        return server.getLocalPort();
    }

    /** The dispatch server: stream tokens and channels, device commands (DispatchServer). */
    public DispatchServer dispatch() {
        return dispatch;
    }

    /** Stops listening and drops every client connection. */
    @Override
    public void close() {
        closed = true;
        dispatch.close();
        synchronized (this) {
            if (server != null)
                try {
                    server.close();
                } catch (IOException e) {
                    // closing anyway
                }
            if (keepalive != null)
                keepalive.shutdownNow();
        }
        for (Session s : sessions)
            s.close();
        if (acceptThread != null && acceptThread != Thread.currentThread())
            try {
                acceptThread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
    }

    public static void main(String[] args) throws IOException {
        File data = new File(System.getProperty("platform.data", "stubs/platform/platform.xml"));
        PlatformServer s = new PlatformServer(data);
        s.start();
        System.out.println("platform server on 127.0.0.1:" + s.port());
        // the accept thread keeps the process alive until it is killed
    }

    // ================================================================ network

    private void acceptLoop() {
        while (!closed) {
            Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                if (!closed)
                    log("accept failed: " + e);
                return;
            }
            Session s = new Session(socket, sessionCount.incrementAndGet());
            sessions.add(s);
            if (closed) {
                s.close();
                return;
            }
            Thread t = new Thread(s, "platform-session-" + s.number);
            t.setDaemon(true);
            t.start();
        }
    }

    private void sendKeepalives() {
        byte[] packet = frame(PACKAGE_KEEPALIVE, MESSAGE_REQUEST, 0, new byte[0]);
        for (Session s : sessions)
            if (s.user != null)
                try {
                    s.send(packet);
                } catch (IOException e) {
                    s.close();
                }
    }

    /** One client connection: the login handshake, then request packets until the link breaks. */
    final class Session implements Runnable {
        final Socket socket;
        final int number;
        private DataInputStream in;
        private OutputStream out;
        volatile User user;         // set once logged in
        volatile String cuid;

        Session(Socket socket, int number) {
            this.socket = socket;
            this.number = number;
        }

        @Override
        public void run() {
            try {
                socket.setTcpNoDelay(true);
                in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = socket.getOutputStream();
                if (login())
                    serve();
            } catch (SocketTimeoutException e) {
                log("session " + number + ": nothing received in time, dropped");
            } catch (EOFException | SocketException e) {
                // the link was closed, by the client or by close()
            } catch (IOException e) {
                log("session " + number + ": " + e.getMessage());
            } finally {
                close();
            }
        }

        /** Sends one whole packet in one write. */
        synchronized void send(byte[] packet) throws IOException {
            out.write(packet);
            out.flush();
        }

        void close() {
            sessions.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }

        /**
         * NC.create: POST form -> int32 result + 32-byte challenge (one write) ->
         * 16-byte MD5(challenge || MD5(password)) -> int32 result + paramLen + params.
         */
        private boolean login() throws IOException {
            socket.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
            String[] lines = readHead().split("\r\n");
            int contentLength = -1;
            for (String line : lines) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length"))
                    contentLength = Integer.parseInt(line.substring(colon + 1).trim());
            }
            if (!lines[0].startsWith("POST ") || !lines[0].contains("/CUIServer") || contentLength < 0) {
                log("session " + number + ": not a CUIServer login: " + lines[0]);
                return refuse(LOGIN_BAD_REQUEST);
            }
            Map<String, String> form = new HashMap<>();
            for (String pair : readChars(contentLength).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    form.put(pair.substring(0, eq), pair.substring(eq + 1));   // the client does not URL-encode
            }
            String name = form.getOrDefault("UserID", "");
            User u = data.user(name);
            if (u == null) {
                log("session " + number + ": login refused, no user '" + name + "'");
                return refuse(LOGIN_NO_SUCH_USER);
            }
            if (!u.epid.equals(form.get("EPID"))) {
                log("session " + number + ": login refused, user " + name + " is not in EPID '" + form.get("EPID") + "'");
                return refuse(LOGIN_WRONG_EPID);
            }

            byte[] challenge = new byte[32];
            random.nextBytes(challenge);
            send(ByteBuffer.allocate(36).putInt(0).put(challenge).array());
            byte[] hash = new byte[16];
            in.readFully(hash);
            byte[] expected = md5(challenge, md5(u.password.getBytes(StandardCharsets.UTF_8)));
            if (!MessageDigest.isEqual(hash, expected)) {
                log("session " + number + ": login refused, wrong password for " + name);
                send(ByteBuffer.allocate(4).putInt(LOGIN_WRONG_PASSWORD).array());
                return false;
            }

            cuid = String.format("CU%04d%08d", u.index, number);
            ByteBuffer ok = ByteBuffer.allocate(48);
            ok.putInt(0).putInt(40);
            ok.putShort((short) ALIVE_INTERVAL).putShort((short) CONNECT_TIMEOUT);
            ok.put((byte) 1);                  // PlatformFlg: platform mode, 80-byte headers
            ok.put((byte) 0);                  // CryptAlg: no DES
            ok.put((byte) u.priority);
            ok.put((byte) 0);                  // Rsy
            ok.putInt(u.index);                // UserIndex
            ok.put(cuid.getBytes(StandardCharsets.US_ASCII));   // CUID, NUL-padded to 28 bytes
            send(ok.array());
            socket.setSoTimeout(CONNECT_TIMEOUT * 1000);
            user = u;
            log("session " + number + ": " + name + " logged in as " + cuid);
            return true;
        }

        /** Refuses before the challenge: the result in place of the 36-byte challenge reply. */
        private boolean refuse(int result) throws IOException {
            send(ByteBuffer.allocate(36).putInt(result).array());
            return false;
        }

        /** The request line and headers, up to the empty line. */
        private String readHead() throws IOException {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int matched = 0;
            while (matched < 4) {
                int b = in.read();
                if (b < 0)
                    throw new EOFException();
                head.write(b);
                matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
                if (head.size() > 16384)
                    throw new IOException("request head too long");
            }
            return head.toString(StandardCharsets.ISO_8859_1);
        }

        /** The POST body: the client's Content-Length counts Java chars, so read that many UTF-8 chars. */
        private String readChars(int chars) throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int count = 0; count < chars; ) {
                int b = in.readUnsignedByte();
                int more = b >= 0xF0 ? 3 : b >= 0xE0 ? 2 : b >= 0xC0 ? 1 : 0;
                body.write(b);
                for (int i = 0; i < more; i++)
                    body.write(in.readUnsignedByte());
                count += more == 3 ? 2 : 1;         // 4-byte sequences are two Java chars
            }
            return body.toString(StandardCharsets.UTF_8);
        }

        /** Packets after login: an 80-byte header, then msgLen body bytes. */
        private void serve() throws IOException {
            byte[] head = new byte[HEAD_LEN];
            while (!closed) {
                in.readFully(head);
                ByteBuffer h = ByteBuffer.wrap(head);
                if (head[0] != SYNC || head[1] != VERSION)
                    throw new IOException("bad packet header (sync " + head[0] + ", version " + head[1] + ")");
                byte crypt = head[2], packageType = head[3], messageType = head[4];
                int tranNO = h.getInt(8);
                int msgLen = h.getInt(12);
                if (msgLen < 0 || msgLen > MAX_BODY)
                    throw new IOException("bad msgLen " + msgLen);
                byte[] body = new byte[msgLen];
                in.readFully(body);
                if (packageType == PACKAGE_KEEPALIVE)
                    continue;
                if (packageType != PACKAGE_DATA || messageType != MESSAGE_REQUEST || crypt != 0) {
                    log("session " + number + ": ignored a packet (type " + packageType + ", message " + messageType
                            + ", crypt " + crypt + ")");
                    continue;
                }
                int dstIDType = head[31] & 0xFF;
                int end = 32;
                while (end < HEAD_LEN && head[end] != 0)
                    end++;
                String dstID = new String(head, 32, end - 32, StandardCharsets.US_ASCII);
                Document answer = answer(this, tranNO, dstIDType, dstID, body);
                if (answer != null)
                    send(frame(PACKAGE_DATA, MESSAGE_RESPONSE, tranNO, toBytes(answer)));
            }
        }
    }

    /** A platform packet: 80-byte header (crypt 0, dst empty) + body, msgLen = body length. */
    static byte[] frame(byte packageType, byte messageType, int tranNO, byte[] body) {
        ByteBuffer b = ByteBuffer.allocate(HEAD_LEN + body.length);
        b.put(SYNC).put(VERSION).put((byte) 0).put(packageType).put(messageType);
        b.putInt(8, tranNO).putInt(12, body.length);
        b.position(HEAD_LEN);
        b.put(body);
        return b.array();
    }

    // ================================================================ dispatch

    private Document answer(Session session, int tranNO, int dstIDType, String dstID, byte[] body) {
        int len = body.length;
        while (len > 0 && body[len - 1] == 0)
            len--;
        Element msg;
        try {
            msg = PlatformData.builder().parse(new ByteArrayInputStream(body, 0, len)).getDocumentElement();
        } catch (Exception e) {
            log("session " + session.number + ": unparsable request " + tranNO + ": "
                    + new String(body, 0, len, StandardCharsets.UTF_8));
            Document doc = newDocument();
            Element m = root(doc, "Msg", "Name", "Error");
            add(m, "Cmd", "NUErrorCode", ERR_BAD_REQUEST);
            return doc;
        }
        if (verbose)
            log("session " + session.number + " <- " + tranNO + " dst " + dstIDType + "/" + dstID + ": "
                    + new String(body, 0, len, StandardCharsets.UTF_8));
        Request req = new Request(session, tranNO, dstIDType, dstID, msg);
        String name = msg.getAttribute("Name");
        Document doc;
        if (!msg.getTagName().equals("Msg")) {
            log("session " + session.number + ": request " + tranNO + " is not a <Msg>");
            doc = newDocument();
            add(root(doc, "Msg", "Name", "Error"), "Cmd", "NUErrorCode", ERR_BAD_REQUEST);
        } else if (name.equals("CUCustomMsgReq")) {
            doc = answerCustom(req);
        } else if (name.equals("CUCommonMsgReq")) {
            doc = answerCommon(req);
        } else if (messages.containsKey(name)) {
            doc = messages.get(name).answer(req);
        } else {
            log("session " + session.number + ": unsupported message " + name);
            doc = newDocument();
            Element m = root(doc, "Msg", "Name", name.endsWith("Req") ? name.substring(0, name.length() - 3) + "Rsp" : name);
            add(m, "Cmd", "NUErrorCode", ERR_UNSUPPORTED);
            add(m, "Result", "ErrorCode", ERR_UNSUPPORTED);
        }
        if (verbose && doc != null)
            log("session " + session.number + " -> " + tranNO + ": " + new String(toBytes(doc), StandardCharsets.UTF_8));
        return doc;
    }

    /** <Msg Name="CUCustomMsgRsp"><Cmd Type OptID NUErrorCode>...</Cmd></Msg> */
    private Document answerCustom(Request req) {
        Element reqCmd = child(req.msg, "Cmd");
        String optID = attr(reqCmd, "OptID", "");
        Document doc = newDocument();
        Element msg = root(doc, "Msg", "Name", "CUCustomMsgRsp");
        Element cmd = add(msg, "Cmd", "Type", attr(reqCmd, "Type", "CTL"), "OptID", optID);
        CustomHandler h = custom.get(optID);
        int error;
        if (h == null) {
            log("session " + req.session.number + ": unsupported custom request " + optID);
            error = ERR_UNSUPPORTED;
        } else {
            try {
                error = h.answer(req, reqCmd, cmd);
            } catch (RuntimeException e) {
                log("session " + req.session.number + ": bad " + optID + " request: " + e);
                error = ERR_BAD_REQUEST;
            }
        }
        cmd.setAttribute("NUErrorCode", String.valueOf(error));
        if (error != 0)
            while (cmd.getFirstChild() != null)
                cmd.removeChild(cmd.getFirstChild());
        return doc;
    }

    /** <Msg Name="CUCommonMsgRsp" DomainRoad><Cmd Type NUErrorCode><DstRes Type Idx OptID ErrorCode>..</DstRes>*</Cmd></Msg> */
    private Document answerCommon(Request req) {
        Element reqCmd = child(req.msg, "Cmd");
        Document doc = newDocument();
        Element msg = root(doc, "Msg", "Name", "CUCommonMsgRsp", "DomainRoad", req.msg.getAttribute("DomainRoad"));
        Element cmd = add(msg, "Cmd", "Type", attr(reqCmd, "Type", ""));
        List<Element> dsts = children(reqCmd, "DstRes");
        int nuError = dsts.isEmpty() ? ERR_BAD_REQUEST : 0;
        for (Element dst : dsts) {
            String optID = dst.getAttribute("OptID");
            Element rsp = add(cmd, "DstRes", "Type", dst.getAttribute("Type"), "Idx", dst.getAttribute("Idx"), "OptID", optID);
            CommonHandler h = common.get(optID);
            int error;
            if (h == null) {
                log("session " + req.session.number + ": unsupported common request " + optID + " to " + req.dstIDType
                        + "/" + req.dstID);
                error = nuError = ERR_UNSUPPORTED;
            } else {
                try {
                    error = h.answer(req, dst, rsp);
                } catch (RuntimeException e) {
                    log("session " + req.session.number + ": bad " + optID + " request: " + e);
                    error = ERR_BAD_REQUEST;
                }
            }
            rsp.setAttribute("ErrorCode", String.valueOf(error));
        }
        cmd.setAttribute("NUErrorCode", String.valueOf(nuError));
        return doc;
    }

    // ================================================================ CUI queries

    /** Cmd > DomainRoadSets@SystemName@SystemDescription > DomainRoad@Name* (every sub-domain, "child.parent"). */
    private int queryDomainRoad(Request req, Element reqCmd, Element rspCmd) {
        Element sets = add(rspCmd, "DomainRoadSets", "SystemName", data.root.name,
                "SystemDescription", data.root.description);
        for (Domain d : data.domainsByRoad.values())
            if (d != data.root)
                add(sets, "DomainRoad", "Name", d.road);
        return 0;
    }

    /** PUIDSets@DomainRoad@Offset@Count -> Cmd > PUIDSets > PUID*(text = PUID) with the PU's attributes. */
    private int queryPUIDSets(Request req, Element reqCmd, Element rspCmd) {
        Element q = child(reqCmd, "PUIDSets");
        String road = attr(q, "DomainRoad", "");
        Domain d = data.domainsByRoad.get(road);
        if (d == null) {
            log("session " + req.session.number + ": QueryPUIDSets for unknown DomainRoad '" + road + "'");
            return ERR_NOT_FOUND;
        }
        List<PU> page = page(d.pus, q);
        Element sets = add(rspCmd, "PUIDSets", "DomainRoad", road, "Offset", attr(q, "Offset", "0"),
                "Count", page.size(), "Total", d.pus.size());
        for (PU pu : page)
            describe(add(sets, "PUID"), pu).setTextContent(pu.puid);
        return 0;
    }

    /** PUID* -> Cmd > PUID@PUID@Enable@Online@Immitted > Res* for each known PUID (unknown ones are left out). */
    private int queryPUIDRes(Request req, Element reqCmd, Element rspCmd) {
        List<Element> asked = children(reqCmd, "PUID");
        if (asked.isEmpty())
            return ERR_BAD_REQUEST;
        for (Element p : asked) {
            PU pu = data.pusById.get(p.getTextContent().trim());
            if (pu == null)
                continue;
            Element e = add(rspCmd, "PUID", "PUID", pu.puid, "Enable", pu.enable, "Online", pu.online,
                    "Immitted", pu.immitted);
            addResources(e, pu);
        }
        return 0;
    }

    /** Cmd > LogicGroup@Index@Name@LastRefreshTime@RefreshInterval*. */
    private int queryLogicGroupInfo(Request req, Element reqCmd, Element rspCmd) {
        for (LogicGroup g : data.groups)
            add(rspCmd, "LogicGroup", "Index", g.index, "Name", g.name, "LastRefreshTime", g.lastRefreshTime,
                    "RefreshInterval", g.refreshInterval);
        return 0;
    }

    /**
     * LogicGroup@Index[@NodeIndex]@Offset@Count -> Cmd > Node@Index@Name@ParentNode_Index*.
     * With NodeIndex: the children of that node ("0" = the group itself); without: every node, parents first.
     */
    private int queryLogicGroupNode(Request req, Element reqCmd, Element rspCmd) {
        Element q = child(reqCmd, "LogicGroup");
        LogicGroup g = group(q);
        if (g == null)
            return ERR_NOT_FOUND;
        String nodeIndex = attr(q, "NodeIndex", null);
        List<GroupNode> nodes = new ArrayList<>();
        for (GroupNode n : g.nodes)
            if (nodeIndex == null || n.parentIndex.equals(nodeIndex))
                nodes.add(n);
        for (GroupNode n : page(nodes, q))
            add(rspCmd, "Node", "Index", n.index, "Name", n.name, "ParentNode_Index", n.parentIndex);
        return 0;
    }

    /**
     * LogicGroup@Index[@NodeIndex]@Offset@Count -> Cmd > Res@ParentNode_Index@PUID@Type@Idx@Name@Description@Enable*.
     * With NodeIndex: the resources right under that node ("0" = the group itself); without: all of the group's.
     */
    private int queryLogicGroupResource(Request req, Element reqCmd, Element rspCmd) {
        Element q = child(reqCmd, "LogicGroup");
        LogicGroup g = group(q);
        if (g == null)
            return ERR_NOT_FOUND;
        String nodeIndex = attr(q, "NodeIndex", null);
        List<GroupRes> res = new ArrayList<>();
        for (GroupRes r : g.res)
            if (nodeIndex == null || r.parentIndex.equals(nodeIndex))
                res.add(r);
        for (GroupRes r : page(res, q))
            add(rspCmd, "Res", "ParentNode_Index", r.parentIndex, "PUID", r.puid, "Type", r.type, "Idx", r.idx,
                    "Name", r.name, "Description", r.description, "Enable", r.enable);
        return 0;
    }

    // ================================================================ helpers

    /** The PU attributes ClientAssist.insertSpecifiedPu and DomainNode.getOnePU read. */
    private static Element describe(Element e, PU pu) {
        set(e, "ResType", "SELF", "ResIdx", pu.resIdx, "Name", pu.name, "Description", pu.description,
                "Enable", pu.enable, "Online", pu.online, "Immitted", pu.immitted, "ModelType", pu.modelType,
                "ModelName", pu.modelName, "ManufactureID", pu.manufactureID, "HardwareVersion", pu.hardwareVersion,
                "SoftwareVersion", pu.softwareVersion, "Longitude", pu.longitude, "Latitude", pu.latitude,
                "Remark", pu.remark == null ? null
                        : Base64.getEncoder().encodeToString(pu.remark.getBytes(StandardCharsets.UTF_8)));
        return e;
    }

    /** Res children as ClientAssist.insertResources reads them: the PU itself (SELF), then its resources. */
    private static void addResources(Element e, PU pu) {
        add(e, "Res", "Type", "SELF", "Idx", pu.resIdx, "Name", pu.name, "Description", pu.description,
                "Enable", pu.enable);
        for (Res r : pu.res)
            add(e, "Res", "Type", r.type, "Idx", r.idx, "Name", r.name, "Description", r.description,
                    "Enable", r.enable);
    }

    /** The group a LogicGroup@Index[@NodeIndex] query names; null if it or its node is unknown. */
    private LogicGroup group(Element q) {
        LogicGroup g = data.group(attr(q, "Index", ""));
        String nodeIndex = attr(q, "NodeIndex", null);
        return g == null || nodeIndex != null && !hasNode(g, nodeIndex) ? null : g;
    }

    private static boolean hasNode(LogicGroup g, String index) {
        if (index.equals("0"))
            return true;
        for (GroupNode n : g.nodes)
            if (n.index.equals(index))
                return true;
        return false;
    }

    /** The Offset/Count window asked for in q's attributes (no Count: to the end). */
    private static <T> List<T> page(List<T> all, Element q) {
        int offset = Integer.parseInt(attr(q, "Offset", "0"));
        String c = attr(q, "Count", null);
        int count = c == null ? all.size() : Integer.parseInt(c);
        if (offset < 0 || count < 0)
            throw new IllegalArgumentException("negative Offset or Count");
        int from = Math.min(offset, all.size());
        return all.subList(from, (int) Math.min((long) from + count, all.size()));
    }

    static byte[] md5(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            for (byte[] p : parts)
                md.update(p);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static Document newDocument() {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.setXmlStandalone(true);
            return doc;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The document as UTF-8 bytes, with the XML declaration and no padding. */
    static byte[] toBytes(Document doc) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
            t.setOutputProperty(OutputKeys.INDENT, "no");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            t.transform(new DOMSource(doc), new StreamResult(out));
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Element root(Document doc, String name, Object... attrs) {
        Element e = doc.createElement(name);
        doc.appendChild(e);
        return set(e, attrs);
    }

    static Element add(Element parent, String name, Object... attrs) {
        Element e = parent.getOwnerDocument().createElement(name);
        parent.appendChild(e);
        return set(e, attrs);
    }

    /** Sets name/value pairs; null values are left out. */
    static Element set(Element e, Object... attrs) {
        for (int i = 0; i + 1 < attrs.length; i += 2)
            if (attrs[i + 1] != null)
                e.setAttribute((String) attrs[i], String.valueOf(attrs[i + 1]));
        return e;
    }

    static String attr(Element e, String name, String def) {
        return e != null && e.hasAttribute(name) ? e.getAttribute(name) : def;
    }

    static Element child(Element e, String name) {
        List<Element> l = children(e, name);
        return l.isEmpty() ? null : l.get(0);
    }

    static List<Element> children(Element e, String name) {
        List<Element> l = new ArrayList<>();
        if (e != null)
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element && n.getNodeName().equals(name))
                    l.add((Element) n);
        return l;
    }

    static void log(String s) {
        System.err.println("platform: " + s);
    }
}
