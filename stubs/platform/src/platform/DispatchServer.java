/*
 * Stand-in for the dispatch server and for the device side of the platform,
 * written from the client's code (c7/DC7.java, dc/DC.java, dc/PackDataHead.java,
 * c7/DCAssist.java, client/CRClient.java requestIVToken / requestToken / ptzTurn /
 * ptzMove / setPresetPos / getConfigInfo, client/OutputDigitalLine.java,
 * com/selravia/mcu/va/RealtimeRenderView.pumpDCFrame, android/util/VideoDecodeShell
 * data2CommonFrame), for tests and the start command. It is not the real server.
 *
 * - Stream tokens: answers CTL_SCHEDULER_StartStream / StartCall / StartTalk (dst 9)
 *   and CTL_COMMONRES_StartStream_PullMode (dst PU) with Param IP Port Token,
 *   refusing resources that do not exist or whose device is offline.
 * - Data channel: accepts "POST /DispatchServer.cgi" with Token=..., answers the
 *   status byte (0 ok, 2 bad token), then for a video token sends the sample clip
 *   (an H.264 Annex-B file) frame by frame, looping, paced by the frame rate, in
 *   the frame format the client reads (8-byte channel head, 12-byte storage head,
 *   16-byte video head, 12-byte header, then the access unit) split into 8-byte
 *   headed packets of at most 1392 data bytes. For an audio token (IA, or OA in
 *   talk mode) it sends the sample speech (AMR-NB), five 20 ms frames per audio
 *   frame (channel head, storage head, AMR frames). For a GPS
 *   token it sends one GPS frame (channel head, count 1, one 36-byte fix) per
 *   -Ddispatch.gps.period ms (default 1000): each vehicle drives clockwise round a
 *   circle of GPS_RADIUS m from the Longitude/Latitude of its GPS Res in the data
 *   file at GPS_SPEED km/h, each frame one second of driving. A call gets
 *   keepalives only. What the client sends up (talk frames) is recorded.
 * - Device commands: records CTL_PTZ_* (and the presets set), answers and sets the
 *   output line status (CFG_ODL_ConnectStatus, CTL_ODL_SetStatus).
 *
 * PlatformServer creates one and calls register(common); see its start/close.
 * The speech: -Ddispatch.speech (default stubs/platform/sample.amr, an AMR-NB file).
 * The clip: -Ddispatch.clip (default stubs/platform/sample.h264), made with
 *   ffmpeg -f lavfi -i testsrc=size=176x144:rate=10 -t 3 -c:v libx264 -profile:v baseline
 *     -pix_fmt yuv420p -g 10 -keyint_min 10 -sc_threshold 0 -x264-params repeat-headers=1
 *     -f h264 stubs/platform/sample.h264
 */
package platform;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import platform.PlatformData.PU;
import platform.PlatformData.Res;
import platform.PlatformServer.CommonHandler;
import platform.PlatformServer.Request;

/** The stand-in dispatch server (data channels) and device command recorder. */
public class DispatchServer implements Closeable {

    /** The clip's picture size and frame rate (see the clip command above). */
    public static final int WIDTH = 176, HEIGHT = 144, FPS = 10;

    /** ErrorCode of a stream request for a device that is offline. */
    public static final int ERR_OFFLINE = 10101;

    static final int PACKET_HEAD = 8, MAX_PACKET_DATA = 1392, FRAME_HEAD = 48;
    static final byte VER = 3, DATA = 0, KEEPALIVE = 1;
    static final int KEEPALIVE_MS = 3000;
    /** AMR-NB speech bytes after the TOC byte, by frame type; 20 ms a frame. */
    static final int[] AMR_SIZES = {12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, 0, 0, 0, 0};
    static final int AMR_PER_FRAME = 5, AMR_MS = 20;

    /** One command a device received through the platform. */
    public static final class Command {
        public final String optID, puid, type, idx;
        public final Map<String, String> param;

        Command(String optID, String puid, String type, String idx, Map<String, String> param) {
            this.optID = optID;
            this.puid = puid;
            this.type = type;
            this.idx = idx;
            this.param = param;
        }

        @Override
        public String toString() {
            return optID + " " + type + "(" + puid + "-" + idx + ") " + param;
        }
    }

    /** What a token was given for, and so what its channel carries. */
    enum Stream {
        VIDEO, AUDIO, GPS, NONE
    }

    /** The GPS vehicles: circle radius (m), speed (km/h); each starts at its GPS Res's position heading north. */
    static final double GPS_RADIUS = 500, GPS_SPEED = 36;
    private final long gpsPeriod = Long.getLong("dispatch.gps.period", 1000), gpsEpoch = System.currentTimeMillis();

    private final PlatformData data;
    private final File clip, speech;
    private final Map<String, Stream> tokens = new ConcurrentHashMap<>();
    private final Map<String, Res> gpsByToken = new ConcurrentHashMap<>();
    /** Data channels another stand-in serves (StorageServer), by token: run after the status byte. */
    interface Channel { void serve(DataInputStream in, OutputStream out) throws IOException, InterruptedException; }
    private final Map<String, Channel> channels = new ConcurrentHashMap<>();
    void serveToken(String token, Channel channel) { channels.put(token, channel); tokens.put(token, Stream.NONE); }
    private final Map<String, Integer> odl = new ConcurrentHashMap<>();
    private final Map<String, String> presets = new ConcurrentHashMap<>();
    private final List<Command> commands = Collections.synchronizedList(new ArrayList<>());
    private final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
    private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<>());
    private List<byte[]> frames;        // the clip's access units
    private List<byte[]> amr;           // the speech's AMR frames
    private volatile boolean closed;
    private ServerSocket server;

    DispatchServer(PlatformData data) {
        this.data = data;
        this.clip = new File(System.getProperty("dispatch.clip", "stubs/platform/sample.h264"));
        this.speech = new File(System.getProperty("dispatch.speech", "stubs/platform/sample.amr"));
    }

    /** Puts the stream, PTZ and output line handlers in the platform's table of common requests. */
    void register(Map<String, CommonHandler> common) {
        for (String optID : new String[] {"CTL_SCHEDULER_StartStream", "CTL_SCHEDULER_StartCall",
                "CTL_SCHEDULER_StartTalk", "CTL_COMMONRES_StartStream_PullMode"})
            common.put(optID, this::startStream);
        for (String optID : new String[] {"CTL_PTZ_StartTurnLeft", "CTL_PTZ_StartTurnRight", "CTL_PTZ_StartTurnUp",
                "CTL_PTZ_StartTurnDown", "CTL_PTZ_ZoomInPicture", "CTL_PTZ_ZoomOutPicture", "CTL_PTZ_StopTurn",
                "CTL_PTZ_StopPictureZoom", "CTL_PTZ_MakeFocusNear", "CTL_PTZ_MakeFocusFar",
                "CTL_PTZ_AugmentAperture", "CTL_PTZ_MinishAperture", "CTL_PTZ_StopFocusMove",
                "CTL_PTZ_StopApertureZoom", "CTL_PTZ_MoveToPresetPos", "CTL_PTZ_SetPresetPos"})
            common.put(optID, this::ptz);
        common.put("CFG_ODL_ConnectStatus", this::odlStatus);
        common.put("CTL_ODL_SetStatus", this::odlSet);
    }

    /** Reads the clip and listens on 127.0.0.1 (any free port). */
    public synchronized void start() throws IOException {
        frames = accessUnits(Files.readAllBytes(clip.toPath()));
        amr = amrFrames(Files.readAllBytes(speech.toPath()));
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 0));
        Thread t = new Thread(this::acceptLoop, "dispatch-accept");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() {
        closed = true;
        try {
            if (server != null)
                server.close();
        } catch (IOException e) {
            // closing anyway
        }
        synchronized (sockets) {
            for (Socket s : sockets)
                try {
                    s.close();
                } catch (IOException e) {
                    // closing anyway
                }
        }
    }

    /** The commands devices received, oldest first. */
    public List<Command> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    /** The preset positions set: "puid/ptzIdx/position" -> name. */
    public Map<String, String> presets() {
        return new HashMap<>(presets);
    }

    /** The frames clients sent up the data channels (talk audio), each from its channel head. */
    public List<byte[]> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Takes a device on or off line (as the platform then reports it). */
    public void setOnline(String puid, boolean online) {
        data.pusById.get(puid).online = online ? "1" : "0";
    }

    // ================================================================ platform requests

    /** DstRes Type=SELF|IV Idx OptID=..StartStream.. [Param StreamType ...] + ObjSets/Res ObjID Type Idx -> Param IP Port Token. */
    private int startStream(Request req, Element reqDst, Element rspDst) {
        Element res = PlatformServer.child(PlatformServer.child(req.msg, "ObjSets"), "Res");
        String puid = PlatformServer.attr(res, "ObjID", req.dstID);
        String type = PlatformServer.attr(res, "Type", reqDst.getAttribute("Type"));
        String idx = PlatformServer.attr(res, "Idx", reqDst.getAttribute("Idx"));
        int error = check(puid, type, idx);
        commands.add(new Command(reqDst.getAttribute("OptID"), puid, type, idx,
                attrs(PlatformServer.child(reqDst, "Param"))));
        if (error != 0)
            return error;
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, type.equals("IV") ? Stream.VIDEO : type.equals("GPS") ? Stream.GPS
                : type.equals("IA") || reqDst.getAttribute("OptID").equals("CTL_SCHEDULER_StartTalk") ? Stream.AUDIO
                : Stream.NONE);
        if (type.equals("GPS"))
            gpsByToken.put(token, data.pusById.get(puid).find(type, idx));
        PlatformServer.add(rspDst, "Param", "IP", "127.0.0.1", "Port", port(), "Token", token);
        return 0;
    }

    /** DstRes Type=PTZ Idx OptID=CTL_PTZ_* [Param ...], sent to the PU: recorded. */
    private int ptz(Request req, Element reqDst, Element rspDst) {
        String idx = reqDst.getAttribute("Idx");
        int error = check(req.dstID, "PTZ", idx);
        if (error != 0)
            return error;
        Map<String, String> param = attrs(PlatformServer.child(reqDst, "Param"));
        commands.add(new Command(reqDst.getAttribute("OptID"), req.dstID, "PTZ", idx, param));
        if (reqDst.getAttribute("OptID").equals("CTL_PTZ_SetPresetPos"))
            presets.put(req.dstID + "/" + idx + "/" + param.get("PresetPos"), param.getOrDefault("Name", ""));
        return 0;
    }

    /** GET DstRes Type=ODL Idx OptID=CFG_ODL_ConnectStatus -> Param Value (0 high, 1 low, 2 pulse). */
    private int odlStatus(Request req, Element reqDst, Element rspDst) {
        String idx = reqDst.getAttribute("Idx");
        int error = check(req.dstID, "ODL", idx);
        if (error != 0)
            return error;
        PlatformServer.add(rspDst, "Param", "Value", odl.getOrDefault(req.dstID + "/" + idx, 0));
        return 0;
    }

    /** DstRes Type=ODL Idx OptID=CTL_ODL_SetStatus, Param Status: recorded and kept. */
    private int odlSet(Request req, Element reqDst, Element rspDst) {
        String idx = reqDst.getAttribute("Idx");
        int error = check(req.dstID, "ODL", idx);
        if (error != 0)
            return error;
        Map<String, String> param = attrs(PlatformServer.child(reqDst, "Param"));
        int status = Integer.parseInt(param.get("Status"));
        if (status < 0 || status > 2)
            return PlatformServer.ERR_BAD_REQUEST;
        commands.add(new Command("CTL_ODL_SetStatus", req.dstID, "ODL", idx, param));
        odl.put(req.dstID + "/" + idx, status);
        return 0;
    }

    /** 0 if the device has that resource and is online. */
    private int check(String puid, String type, String idx) {
        PU pu = puid == null ? null : data.pusById.get(puid);
        if (pu == null || pu.find(type, idx) == null)
            return PlatformServer.ERR_NOT_FOUND;
        return "1".equals(pu.online) ? 0 : ERR_OFFLINE;
    }

    private static Map<String, String> attrs(Element e) {
        Map<String, String> m = new LinkedHashMap<>();
        if (e != null) {
            NamedNodeMap a = e.getAttributes();
            for (int i = 0; i < a.getLength(); i++)
                m.put(a.item(i).getNodeName(), a.item(i).getNodeValue());
        }
        return m;
    }

    // ================================================================ data channels

    private void acceptLoop() {
        while (!closed) {
            Socket s;
            try {
                s = server.accept();
            } catch (IOException e) {
                return;
            }
            sockets.add(s);
            Thread t = new Thread(() -> serve(s), "dispatch-channel");
            t.setDaemon(true);
            t.start();
        }
    }

    /** POST /DispatchServer.cgi ... Token=x -> status byte, then the stream until the link breaks. */
    private void serve(Socket s) {
        try {
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String head = readHead(in);
            int length = 0;
            for (String line : head.split("\r\n"))
                if (line.toLowerCase().startsWith("content-length:"))
                    length = Integer.parseInt(line.substring(15).trim());
            byte[] body = new byte[length];
            in.readFully(body);
            String form = new String(body, StandardCharsets.ISO_8859_1);
            Stream stream = head.startsWith("POST /DispatchServer.cgi") && form.startsWith("Token=")
                    ? tokens.remove(form.substring(6).trim()) : null;
            out.write(stream == null ? 2 : 0);
            out.flush();
            if (stream == null) {
                PlatformServer.log("dispatch: refused a data channel: " + head.split("\r\n")[0] + " " + form);
                return;
            }
            String token = form.substring(6).trim();
            Channel channel = channels.remove(token);
            if (channel != null) { channel.serve(in, out); return; }
            Thread reader = new Thread(() -> readUplink(in), "dispatch-uplink");
            reader.setDaemon(true);
            reader.start();
            if (stream == Stream.VIDEO)
                sendClip(out);
            else if (stream == Stream.AUDIO)
                sendSpeech(out);
            else if (stream == Stream.GPS)
                sendGps(out, gpsByToken.remove(token));
            else
                while (!closed) {
                    out.write(new byte[] {VER, KEEPALIVE, 0, 0, 0, 0, 0, 0});
                    out.flush();
                    Thread.sleep(KEEPALIVE_MS);
                }
        } catch (IOException | InterruptedException e) {
            // the link was closed
        } finally {
            sockets.remove(s);
            try {
                s.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    /** The clip's access units as frames, looping, each at its time. */
    private void sendClip(OutputStream out) throws IOException, InterruptedException {
        long start = System.currentTimeMillis();
        for (int n = 0; !closed; n++) {
            byte[] au = frames.get(n % frames.size());
            long ts = n * 1000L / FPS;
            long wait = start + ts - System.currentTimeMillis();
            if (wait > 0)
                Thread.sleep(wait);
            boolean key = hasIdr(au);
            ByteBuffer f = ByteBuffer.allocate(FRAME_HEAD + au.length).order(ByteOrder.LITTLE_ENDIAN);
            f.put((byte) 0).put((byte) 0xFF).putShort((short) n).put((byte) 1).put((byte) 0).putShort((short) 0);
            f.putInt((int) (System.currentTimeMillis() / 1000)).putInt((int) ts).put((byte) (key ? 1 : 0))
                    .put((byte) 0).putShort((short) 0);
            f.putShort((short) WIDTH).putShort((short) HEIGHT).putShort((short) 0).put((byte) FPS).put((byte) 0);
            f.position(FRAME_HEAD);       // 8 reserved bytes of the video head, then the 12-byte header (alg 0)
            f.put(au);
            out.write(packets(f.array(), key));
            out.flush();
        }
    }

    /** The speech, AMR_PER_FRAME AMR frames to an audio frame, looping, each at its time. */
    private void sendSpeech(OutputStream out) throws IOException, InterruptedException {
        long start = System.currentTimeMillis();
        for (int n = 0; !closed; n++) {
            long ts = (long) n * AMR_PER_FRAME * AMR_MS;
            long wait = start + ts - System.currentTimeMillis();
            if (wait > 0)
                Thread.sleep(wait);
            ByteBuffer f = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN);
            f.put((byte) 0).put((byte) 0xFF).putShort((short) n).put((byte) 2).put((byte) 0).putShort((short) 0);
            f.putInt((int) (System.currentTimeMillis() / 1000)).putInt((int) ts).put((byte) 1).put((byte) 0)
                    .putShort((short) 0);
            for (int i = 0; i < AMR_PER_FRAME; i++)
                f.put(amr.get((n * AMR_PER_FRAME + i) % amr.size()));
            out.write(packets(java.util.Arrays.copyOf(f.array(), f.position()), true));
            out.flush();
        }
    }

    /** GPS frames: 20-byte channel head (type 4), u16 count 1 + 2 pad, one fix (LE, as CRMapUtil.parseGpsdata reads). */
    private void sendGps(OutputStream out, Res gps) throws IOException, InterruptedException {
        double startLon = Double.parseDouble(gps.xml.getAttribute("Longitude"));
        double startLat = Double.parseDouble(gps.xml.getAttribute("Latitude"));
        for (int n = 0; !closed; n++) {
            double t = (System.currentTimeMillis() - gpsEpoch) / (double) gpsPeriod;     // seconds of driving
            double phi = Math.toRadians(270) + GPS_SPEED / 3.6 * t / GPS_RADIUS;        // bearing from the centre
            double m = 111320, cosLat = Math.cos(Math.toRadians(startLat));              // metres a degree
            int now = (int) (System.currentTimeMillis() / 1000);
            ByteBuffer f = ByteBuffer.allocate(60).order(ByteOrder.LITTLE_ENDIAN);
            f.put((byte) 0).put((byte) 0xFF).putShort((short) n).put((byte) 4).put((byte) 0).putShort((short) 0);
            f.putInt(now).putInt((int) (n * gpsPeriod)).putInt(0).putShort((short) 1).putShort((short) 0);
            f.putFloat((float) (startLat + GPS_RADIUS * Math.cos(phi) / m))
                    .putFloat((float) (startLon + GPS_RADIUS * (1 + Math.sin(phi)) / (m * cosLat)))
                    .putFloat((float) ((Math.toDegrees(phi) + 90) % 360)).putFloat((float) GPS_SPEED).putFloat(4f);
            f.putInt(now).putShort((short) 0).put((byte) 0).put((byte) 0).putShort((short) 0).putShort((short) 0).putInt(0);
            out.write(packets(f.array(), false));
            out.flush();
            Thread.sleep(gpsPeriod);
        }
    }

    /** The frames of an AMR-NB file ("#!AMR\n", then TOC byte + speech bytes each). */
    static List<byte[]> amrFrames(byte[] file) {
        List<byte[]> l = new ArrayList<>();
        for (int i = 6; i < file.length; ) {
            int len = 1 + AMR_SIZES[(file[i] >> 3) & 0x0F];
            l.add(java.util.Arrays.copyOfRange(file, i, Math.min(i + len, file.length)));
            i += len;
        }
        return l;
    }

    /** One frame as packets: 8-byte head (ver, type 0, BE length, first, last, key, 0) + at most 1392 bytes. */
    static byte[] packets(byte[] frame, boolean key) {
        int count = (frame.length + MAX_PACKET_DATA - 1) / MAX_PACKET_DATA;
        ByteBuffer b = ByteBuffer.allocate(frame.length + count * PACKET_HEAD);
        for (int i = 0, off = 0; i < count; i++, off += MAX_PACKET_DATA) {
            int len = Math.min(MAX_PACKET_DATA, frame.length - off);
            b.put(VER).put(DATA).putShort((short) len).put((byte) (i == 0 ? 1 : 0))
                    .put((byte) (i == count - 1 ? 1 : 0)).put((byte) (key ? 1 : 0)).put((byte) 0);
            b.put(frame, off, len);
        }
        return b.array();
    }

    /** Packets from the client: keepalives are skipped, data packets are put together into frames and kept. */
    private void readUplink(DataInputStream in) {
        byte[] head = new byte[PACKET_HEAD];
        ByteBuffer frame = ByteBuffer.allocate(0);
        try {
            while (true) {
                in.readFully(head);
                int len = ((head[2] & 0xFF) << 8) | (head[3] & 0xFF);
                byte[] body = new byte[len];
                in.readFully(body);
                if (head[1] != DATA)
                    continue;
                ByteBuffer f = ByteBuffer.allocate(frame.position() + len);
                frame.flip();
                f.put(frame).put(body);
                frame = f;
                if (head[5] == 1) {
                    received.add(frame.array());
                    frame = ByteBuffer.allocate(0);
                }
            }
        } catch (IOException e) {
            // the link was closed
        }
    }

    private static String readHead(DataInputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        while (!sb.toString().endsWith("\r\n\r\n")) {
            if (sb.length() > 8192)
                throw new IOException("head too long");
            sb.append((char) in.readUnsignedByte());
        }
        return sb.toString();
    }

    /** Whether the access unit holds an IDR slice (NAL type 5). */
    static boolean hasIdr(byte[] au) {
        for (int i = 0; i + 3 < au.length; i++)
            if (au[i] == 0 && au[i + 1] == 0 && au[i + 2] == 1 && (au[i + 3] & 0x1F) == 5)
                return true;
        return false;
    }

    /** Splits an Annex-B stream into access units: a new one starts at an SPS, SEI or AUD, or at a slice after a slice. */
    static List<byte[]> accessUnits(byte[] es) {
        List<Integer> starts = new ArrayList<>();
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i + 3 < es.length; i++)
            if (es[i] == 0 && es[i + 1] == 0 && es[i + 2] == 1) {
                starts.add(i > 0 && es[i - 1] == 0 ? i - 1 : i);
                types.add(es[i + 3] & 0x1F);
                i += 2;
            }
        List<byte[]> aus = new ArrayList<>();
        int begin = -1;
        boolean slice = false;
        for (int k = 0; k < starts.size(); k++) {
            int t = types.get(k);
            boolean isSlice = t == 1 || t == 5;
            if (begin >= 0 && slice && (isSlice || t == 6 || t == 7 || t == 9)) {
                aus.add(java.util.Arrays.copyOfRange(es, begin, starts.get(k)));
                begin = -1;
                slice = false;
            }
            if (begin < 0)
                begin = starts.get(k);
            slice |= isSlice;
        }
        if (begin >= 0)
            aus.add(java.util.Arrays.copyOfRange(es, begin, es.length));
        return aus;
    }
}
