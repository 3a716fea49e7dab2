/*
 * Stand-in for the storage side of the platform, written from the client's code
 * (client/CRClient.java queryInStorageCell / queryInStorager / getTokens / vodFile /
 * downLoadFile / uploadFile / deleteFile, client/ClientAssist.java insertFile /
 * insertCEFSFile, common/RecordLinkFile.java, client/SnapshotLinkFile.java,
 * client/NewReplayStreamFetcher.java, client/NewDownLoadStreamFetcher.java, dc/DC.java,
 * com/selravia/mcu/storage/RemoteFileDownloader.java and RomoteFileUploader.java),
 * for tests and the start command. It is not the real server.
 *
 * Data (the platform data file), as children of a PU's resource:
 *   <Res Type="SC" ...>  <File PUID Idx StreamType BeginTime [EndTime] Reason/>*  </Res>
 *     the files a platform storage cell keeps for camera PUID/Idx: records (StreamType
 *     REALTIME, STORAGE, HD or MOBILE3G) and pictures (PICTURE, EndTime = BeginTime).
 *     A file's Path is /PUID/Idx/ and its Name the UTC begin time (yyyyMMdd-HHmmss)
 *     with .avi or .jpg.
 *   <Res Type="SG" ...>  <Record Idx BeginTime EndTime [Rate] Reason/>*  <Picture Idx Time Reason/>*  </Res>
 *     what the device's own storage keeps for its camera channel Idx; Reason is the
 *     device's code (0 schedule, 1 manual, 2 alarm, 3 motion, 4 video lost).
 *   Times are ISO-8601 instants (2024-05-01T10:00:00Z).
 *
 * - Tokens: CTL_SCHEDULER_RequestTokenSets (dst 9) -> Param > Token@IP@Port (text = token).
 * - Platform storage (dst the CSU, DstRes Type=SC): CTL_SC_QueryFiles (camera, stream types and
 *   time range), CTL_SC_VODFile, CTL_SC_DownLoadFile, CTL_SC_UploadFile (the file is kept in
 *   memory and listed from then on), CTL_SC_DelFile (an unknown file is an error).
 * - Device storage (dst the device, DstRes Type=SG): CTL_SG_TransparenceCom with the binary
 *   record (0x10014) and picture (0x10024) queries, CTL_SG_CEFSVODFile_Push|PullMode,
 *   CTL_SG_CEFSDownLoadSnapshot_Push|PullMode.
 * - Data channels (through DispatchServer's token channel): a record is replayed as the sample
 *   clip looped over the record's time from the asked start, paced like live video, then the
 *   end-of-file packet (an empty data packet); a download sends the file in frames of 8-byte
 *   channel head, 12-byte storage head and at most 1372 file bytes, one packet each, then the
 *   end packet; an upload reads such frames until the empty one. Then keepalives until the
 *   client closes the channel.
 * The picture sent for stored pictures: -Dstorage.picture (default stubs/platform/sample.jpg, the
 * clip's first frame: ffmpeg -f h264 -i sample.h264 -frames:v 1 -q:v 5 sample.jpg).
 *
 * PlatformServer creates one and calls register(common).
 */
package platform;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

import platform.PlatformData.PU;
import platform.PlatformData.Res;
import platform.PlatformServer.CommonHandler;
import platform.PlatformServer.Request;

/** The stand-in platform storage (SC) and device storage (SG), with their data channels. */
final class StorageServer {

    static final String PICTURE = "PICTURE";
    static final int CMD_RECORDS = 0x10014, CMD_PICTURES = 0x10024, RECORD_UNIT = 12, PICTURE_UNIT = 8;
    static final int HEADS = 20, CHUNK = DispatchServer.MAX_PACKET_DATA - HEADS;
    static final byte[] END = {DispatchServer.VER, DispatchServer.DATA, 0, 0, 0, 0, 0, 0};
    static final byte[] KEEPALIVE = {DispatchServer.VER, DispatchServer.KEEPALIVE, 0, 0, 0, 0, 0, 0};
    private static final DateTimeFormatter NAME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC);

    /** A file on a storage cell; content null: the sample clip (a record) or the sample picture. */
    static final class StoredFile {
        final String puid, idx, streamType, reason;
        final long begin, end;
        final byte[] content;

        StoredFile(String puid, String idx, String streamType, String reason, long begin, long end, byte[] content) {
            this.puid = puid;
            this.idx = idx;
            this.streamType = streamType;
            this.reason = reason;
            this.begin = begin;
            this.end = end;
            this.content = content;
        }

        boolean record() {
            return !streamType.equals(PICTURE);
        }

        String path() {
            return "/" + puid + "/" + idx + "/";
        }

        String name() {
            return NAME.format(Instant.ofEpochSecond(begin)) + (record() ? ".avi" : ".jpg");
        }
    }

    /** A record or picture on a device's storage: channel, times (a picture: begin = end), reason code. */
    static final class DeviceFile {
        int channel, reason, rate, no;      // no: the picture's number within its second
        long begin, end;
    }

    /** What a data channel does once the client has connected with its token. */
    interface Job {
        void run(DataInputStream in, OutputStream out) throws IOException, InterruptedException;
    }

    private final DispatchServer dispatch;
    private final List<byte[]> clip;
    private final byte[] picture;
    /** "PUID/Idx" of a storage cell -> its files; of a device storage -> its records, its pictures */
    private final Map<String, List<StoredFile>> cells = new ConcurrentHashMap<>();
    private final Map<String, List<DeviceFile>> records = new ConcurrentHashMap<>(), pictures = new ConcurrentHashMap<>();
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();

    StorageServer(PlatformData data, DispatchServer dispatch) throws IOException {
        this.dispatch = dispatch;
        clip = DispatchServer.accessUnits(Files.readAllBytes(
                new File(System.getProperty("dispatch.clip", "stubs/platform/sample.h264")).toPath()));
        picture = Files.readAllBytes(new File(System.getProperty("storage.picture", "stubs/platform/sample.jpg")).toPath());
        for (PU pu : data.pusById.values())
            for (Res r : pu.res) {
                String key = pu.puid + "/" + r.idx;
                if (r.type.equals("SC")) {
                    List<StoredFile> files = Collections.synchronizedList(new ArrayList<>());
                    for (Element f : PlatformServer.children(r.xml, "File")) {
                        long begin = time(f, "BeginTime");
                        files.add(new StoredFile(f.getAttribute("PUID"), f.getAttribute("Idx"), f.getAttribute("StreamType"),
                                f.getAttribute("Reason"), begin, f.hasAttribute("EndTime") ? time(f, "EndTime") : begin, null));
                    }
                    cells.put(key, files);
                } else if (r.type.equals("SG")) {
                    records.put(key, deviceFiles(r.xml, "Record", "BeginTime", "EndTime"));
                    pictures.put(key, deviceFiles(r.xml, "Picture", "Time", "Time"));
                }
            }
    }

    private static List<DeviceFile> deviceFiles(Element res, String tag, String begin, String end) {
        List<DeviceFile> l = new ArrayList<>();
        for (Element e : PlatformServer.children(res, tag)) {
            DeviceFile f = new DeviceFile();
            f.channel = Integer.parseInt(e.getAttribute("Idx"));
            f.begin = time(e, begin);
            f.end = time(e, end);
            f.reason = Integer.parseInt(e.getAttribute("Reason"));
            f.rate = Integer.parseInt(PlatformServer.attr(e, "Rate", "64"));
            for (DeviceFile o : l)
                if (o.channel == f.channel && o.begin == f.begin)
                    f.no++;
            l.add(f);
        }
        l.sort(Comparator.comparingLong((DeviceFile f) -> f.begin).thenComparingInt(f -> f.no));
        return l;
    }

    private static long time(Element e, String name) {
        return Instant.parse(e.getAttribute(name)).getEpochSecond();
    }

    /** Puts the storage handlers in the platform's table of common requests. */
    void register(Map<String, CommonHandler> common) {
        common.put("CTL_SCHEDULER_RequestTokenSets", this::tokens);
        common.put("CTL_SC_QueryFiles", this::queryFiles);
        common.put("CTL_SC_VODFile", this::vodFile);
        common.put("CTL_SC_DownLoadFile", this::downLoadFile);
        common.put("CTL_SC_UploadFile", this::uploadFile);
        common.put("CTL_SC_DelFile", this::delFile);
        common.put("CTL_SG_TransparenceCom", this::transparenceCom);
        common.put("CTL_SG_CEFSVODFile_PushMode", this::deviceVodFile);
        common.put("CTL_SG_CEFSVODFile_PullMode", this::deviceVodFile);
        common.put("CTL_SG_CEFSDownLoadSnapshot_PushMode", this::deviceSnapshot);
        common.put("CTL_SG_CEFSDownLoadSnapshot_PullMode", this::deviceSnapshot);
    }

    // ================================================================ requests

    /** Param TokenNum -> Param > Token@IP@Port*, the text the token. */
    private int tokens(Request req, Element reqDst, Element rspDst) {
        int n = Integer.parseInt(PlatformServer.attr(param(reqDst), "TokenNum", "1"));
        Element param = PlatformServer.add(rspDst, "Param");
        for (int i = 0; i < n; i++)
            PlatformServer.add(param, "Token", "IP", "127.0.0.1", "Port", dispatch.port()).setTextContent(token());
        return 0;
    }

    /** Param Offset Cnt StreamType(a|b..) BeginTime EndTime + ObjSets/Res ObjID Idx -> Param > Res > File@Name@Path@Size@BeginTime@EndTime > Reason. */
    private int queryFiles(Request req, Element reqDst, Element rspDst) {
        List<StoredFile> files = cells.get(req.dstID + "/" + reqDst.getAttribute("Idx"));
        if (files == null)
            return PlatformServer.ERR_NOT_FOUND;
        Element q = param(reqDst), obj = PlatformServer.child(PlatformServer.child(req.msg, "ObjSets"), "Res");
        String puid = PlatformServer.attr(obj, "ObjID", ""), idx = PlatformServer.attr(obj, "Idx", "");
        List<String> types = Arrays.asList(PlatformServer.attr(q, "StreamType", "").split("\\|"));
        long from = Long.parseLong(PlatformServer.attr(q, "BeginTime", "0"));
        long to = Long.parseLong(PlatformServer.attr(q, "EndTime", String.valueOf(Long.MAX_VALUE)));
        List<StoredFile> found;
        synchronized (files) {
            found = files.stream().filter(f -> f.puid.equals(puid) && f.idx.equals(idx) && types.contains(f.streamType)
                    && f.begin <= to && f.end >= from).sorted(Comparator.comparingLong(f -> f.begin))
                    .skip(Long.parseLong(PlatformServer.attr(q, "Offset", "0")))
                    .limit(Long.parseLong(PlatformServer.attr(q, "Cnt", String.valueOf(Long.MAX_VALUE))))
                    .collect(Collectors.toList());
        }
        Element res = PlatformServer.add(PlatformServer.add(rspDst, "Param"), "Res");
        for (StoredFile f : found)
            PlatformServer.add(PlatformServer.add(res, "File", "Name", f.name(), "Path", f.path(), "Size", size(f),
                    "BeginTime", f.begin, "EndTime", f.end), "Reason").setTextContent(f.reason);
        return 0;
    }

    /** Param Name(path+name) Token StartTime -> the record replayed on the token's channel; Param Length VideoFlag AudioFlag. */
    private int vodFile(Request req, Element reqDst, Element rspDst) {
        Element p = param(reqDst);
        StoredFile f = find(req, reqDst, PlatformServer.attr(p, "Name", ""));
        if (f == null || !f.record())
            return PlatformServer.ERR_NOT_FOUND;
        long start = Long.parseLong(PlatformServer.attr(p, "StartTime", "0"));
        jobs.put(PlatformServer.attr(p, "Token", ""), (in, out) -> replay(out, f.begin, start, f.end - f.begin));
        PlatformServer.add(rspDst, "Param", "Length", size(f), "VideoFlag", 1, "AudioFlag", 0);
        return 0;
    }

    /** Param Name(path+name) Token Offset Length(-1 = to the end) -> the file's bytes on the token's channel. */
    private int downLoadFile(Request req, Element reqDst, Element rspDst) {
        Element p = param(reqDst);
        StoredFile f = find(req, reqDst, PlatformServer.attr(p, "Name", ""));
        if (f == null)
            return PlatformServer.ERR_NOT_FOUND;
        byte[] bytes = f.content != null ? f.content : f.record() ? null : picture;
        if (bytes == null)
            return PlatformServer.ERR_UNSUPPORTED;
        int offset = Math.min(Integer.parseInt(PlatformServer.attr(p, "Offset", "0")), bytes.length);
        int length = Integer.parseInt(PlatformServer.attr(p, "Length", "-1"));
        byte[] part = Arrays.copyOfRange(bytes, offset, length < 0 ? bytes.length : Math.min(bytes.length, offset + length));
        jobs.put(PlatformServer.attr(p, "Token", ""), (in, out) -> send(out, part));
        PlatformServer.add(rspDst, "Param");
        return 0;
    }

    /** Param Token Reason Type(avi|jpg) BeginTime EndTime + ObjSets/Res ObjID Idx -> the file read from the token's channel, then kept. */
    private int uploadFile(Request req, Element reqDst, Element rspDst) {
        List<StoredFile> files = cells.get(req.dstID + "/" + reqDst.getAttribute("Idx"));
        if (files == null)
            return PlatformServer.ERR_NOT_FOUND;
        Element p = param(reqDst), obj = PlatformServer.child(PlatformServer.child(req.msg, "ObjSets"), "Res");
        String puid = PlatformServer.attr(obj, "ObjID", ""), idx = PlatformServer.attr(obj, "Idx", "");
        String type = PlatformServer.attr(p, "Type", "").equals("jpg") ? PICTURE : "STORAGE";
        String reason = PlatformServer.attr(p, "Reason", "");
        long begin = Long.parseLong(PlatformServer.attr(p, "BeginTime", "0"));
        long end = Long.parseLong(PlatformServer.attr(p, "EndTime", String.valueOf(begin)));
        jobs.put(PlatformServer.attr(p, "Token", ""),
                (in, out) -> files.add(new StoredFile(puid, idx, type, reason, begin, end, receive(in, out))));
        return 0;
    }

    /** Param > File@Name@Path -> removed; an unknown file is an error. */
    private int delFile(Request req, Element reqDst, Element rspDst) {
        Element f = PlatformServer.child(param(reqDst), "File");
        StoredFile file = find(req, reqDst, PlatformServer.attr(f, "Path", "") + PlatformServer.attr(f, "Name", ""));
        if (file == null)
            return PlatformServer.ERR_NOT_FOUND;
        cells.get(req.dstID + "/" + reqDst.getAttribute("Idx")).remove(file);
        return 0;
    }

    /**
     * Param ReqData = base64 of a BE query (RecordLinkFile: cmd, begin, end, reasons, 0, channel byte;
     * SnapshotLinkFile: cmd, begin, end, channel mask, reasons) -> Param RspData = base64 of the BE
     * answer: cmd, error 0, unit length, then the records (begin, end, s16 rate, u8 reason, pad) or
     * the pictures (time, u8 number in its second, 0, u8 reason, pad) in the range.
     */
    private int transparenceCom(Request req, Element reqDst, Element rspDst) {
        String key = req.dstID + "/" + reqDst.getAttribute("Idx");
        if (!records.containsKey(key))
            return PlatformServer.ERR_NOT_FOUND;
        ByteBuffer q = ByteBuffer.wrap(Base64.getDecoder().decode(PlatformServer.attr(param(reqDst), "ReqData", "")));
        int cmd = q.getInt(0), from = q.getInt(4), to = q.getInt(8);
        ByteBuffer a = ByteBuffer.allocate(12 + RECORD_UNIT * (records.get(key).size() + pictures.get(key).size()));
        if (cmd == CMD_RECORDS) {
            a.putInt(cmd).putInt(0).putInt(RECORD_UNIT);
            for (DeviceFile r : records.get(key))
                if (r.channel == q.get(20) && r.begin <= to && r.end >= from && (q.getInt(12) >> r.reason & 1) != 0)
                    a.putInt((int) r.begin).putInt((int) r.end).putShort((short) r.rate).put((byte) r.reason).put((byte) 0);
        } else if (cmd == CMD_PICTURES) {
            a.putInt(cmd).putInt(0).putInt(PICTURE_UNIT);
            for (DeviceFile p : pictures.get(key))
                if ((q.getInt(12) >> p.channel & 1) != 0 && p.begin >= from && p.begin <= to && (q.getInt(16) >> p.reason & 1) != 0)
                    a.putInt((int) p.begin).put((byte) p.no).put((byte) 0).put((byte) p.reason).put((byte) 0);
        } else
            return PlatformServer.ERR_UNSUPPORTED;
        PlatformServer.add(rspDst, "Param", "RspData", Base64.getEncoder().encodeToString(Arrays.copyOf(a.array(), a.position())));
        return 0;
    }

    /** Param BeginTime EndTime ResIdx [IP Port Token: push] -> the record from BeginTime replayed; pull mode: Param IP Port Token. */
    private int deviceVodFile(Request req, Element reqDst, Element rspDst) {
        Element p = param(reqDst);
        List<DeviceFile> l = records.get(req.dstID + "/" + reqDst.getAttribute("Idx"));
        long begin = Long.parseLong(PlatformServer.attr(p, "BeginTime", "0"));
        long end = Long.parseLong(PlatformServer.attr(p, "EndTime", "0"));
        int channel = Integer.parseInt(PlatformServer.attr(p, "ResIdx", "-1"));
        DeviceFile r = l == null ? null : l.stream()
                .filter(f -> f.channel == channel && f.begin <= begin && begin < f.end).findFirst().orElse(null);
        if (r == null)
            return PlatformServer.ERR_NOT_FOUND;
        String token = channel(reqDst, p, rspDst);
        jobs.put(token, (in, out) -> replay(out, r.begin, begin - r.begin, Math.min(end, r.end) - r.begin));
        return 0;
    }

    /** Param Time NoInSecond ResIdx [IP Port Token: push] -> the picture sent; pull mode: Param IP Port Token. */
    private int deviceSnapshot(Request req, Element reqDst, Element rspDst) {
        Element p = param(reqDst);
        List<DeviceFile> l = pictures.get(req.dstID + "/" + reqDst.getAttribute("Idx"));
        long time = Long.parseLong(PlatformServer.attr(p, "Time", "0"));
        int no = Integer.parseInt(PlatformServer.attr(p, "NoInSecond", "0"));
        int channel = Integer.parseInt(PlatformServer.attr(p, "ResIdx", "-1"));
        if (l == null || l.stream().noneMatch(f -> f.channel == channel && f.begin == time && f.no == no))
            return PlatformServer.ERR_NOT_FOUND;
        jobs.put(channel(reqDst, p, rspDst), (in, out) -> send(out, picture));
        return 0;
    }

    // ================================================================ helpers

    private static Element param(Element dstRes) {
        return PlatformServer.child(dstRes, "Param");
    }

    /** The token of a push request, or (pull mode) a new one, answered as Param IP Port Token. */
    private String channel(Element reqDst, Element p, Element rspDst) {
        Element param = PlatformServer.add(rspDst, "Param");
        if (reqDst.getAttribute("OptID").endsWith("_PushMode"))
            return PlatformServer.attr(p, "Token", "");
        String token = token();
        PlatformServer.set(param, "IP", "127.0.0.1", "Port", dispatch.port(), "Token", token);
        return token;
    }

    /** The file path+name on the storage cell the request is for. */
    private StoredFile find(Request req, Element reqDst, String pathName) {
        List<StoredFile> files = cells.get(req.dstID + "/" + reqDst.getAttribute("Idx"));
        if (files != null)
            synchronized (files) {
                for (StoredFile f : files)
                    if ((f.path() + f.name()).equals(pathName))
                        return f;
            }
        return null;
    }

    private long size(StoredFile f) {
        return f.content != null ? f.content.length : f.record() ? clipBytes(f.end - f.begin) : picture.length;
    }

    /** Bytes of the frames replayed for that many seconds. */
    private long clipBytes(long seconds) {
        long n = 0;
        for (int i = 0; i < seconds * DispatchServer.FPS; i++)
            n += DispatchServer.FRAME_HEAD + clip.get(i % clip.size()).length;
        return n;
    }

    /** A new data channel token: the job put for it runs once the client connects. */
    private String token() {
        String token = UUID.randomUUID().toString().replace("-", "");
        dispatch.serveToken(token, (in, out) -> {
            Job job = jobs.remove(token);
            if (job != null)
                job.run(in, out);
            while (true) {
                out.write(KEEPALIVE);
                out.flush();
                Thread.sleep(DispatchServer.KEEPALIVE_MS);
            }
        });
        return token;
    }

    /** Seconds from..to of a record that began at utc: the clip's frames, looping, paced, then the end packet. */
    private void replay(OutputStream out, long utc, long from, long to) throws IOException, InterruptedException {
        long start = System.currentTimeMillis();
        for (long n = from * DispatchServer.FPS; n < to * DispatchServer.FPS; n++) {
            long wait = start + (n - from * DispatchServer.FPS) * 1000 / DispatchServer.FPS - System.currentTimeMillis();
            if (wait > 0)
                Thread.sleep(wait);
            byte[] au = clip.get((int) (n % clip.size()));
            boolean key = DispatchServer.hasIdr(au);
            ByteBuffer f = ByteBuffer.allocate(DispatchServer.FRAME_HEAD + au.length).order(ByteOrder.LITTLE_ENDIAN);
            f.put((byte) 0).put((byte) 0xFF).putShort((short) n).put((byte) 1).put((byte) 0).putShort((short) 0);
            f.putInt((int) (utc + n / DispatchServer.FPS)).putInt((int) (n * 1000 / DispatchServer.FPS))
                    .put((byte) (key ? 1 : 0)).put((byte) 0).putShort((short) 0);
            f.putShort((short) DispatchServer.WIDTH).putShort((short) DispatchServer.HEIGHT).putShort((short) 0)
                    .put((byte) DispatchServer.FPS).put((byte) 0);
            f.position(DispatchServer.FRAME_HEAD);
            f.put(au);
            out.write(DispatchServer.packets(f.array(), key));
            out.flush();
        }
        out.write(END);
        out.flush();
    }

    /** The bytes as data frames (channel head, storage head, at most CHUNK bytes; one packet each), then the end packet. */
    private static void send(OutputStream out, byte[] bytes) throws IOException {
        int utc = (int) (System.currentTimeMillis() / 1000);
        for (int off = 0, n = 0; off < bytes.length; off += CHUNK, n++) {
            int len = Math.min(CHUNK, bytes.length - off);
            ByteBuffer f = ByteBuffer.allocate(HEADS + len).order(ByteOrder.LITTLE_ENDIAN);
            f.put((byte) 0).put((byte) 0xFF).putShort((short) n).put((byte) 3).put((byte) 0).putShort((short) 0);
            f.putInt(utc).putInt(0).put((byte) 1).put((byte) 0).putShort((short) 0);
            f.put(bytes, off, len);
            out.write(DispatchServer.packets(f.array(), true));
        }
        out.write(END);
        out.flush();
    }

    /** The client's data packets, each a frame of channel head, storage head and file bytes, up to the empty one. */
    private static byte[] receive(DataInputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        byte[] head = new byte[DispatchServer.PACKET_HEAD];
        long alive = 0;
        while (true) {
            if (System.currentTimeMillis() - alive >= DispatchServer.KEEPALIVE_MS) {
                out.write(KEEPALIVE);
                out.flush();
                alive = System.currentTimeMillis();
            }
            in.readFully(head);
            byte[] body = new byte[((head[2] & 0xFF) << 8) | (head[3] & 0xFF)];
            in.readFully(body);
            if (head[1] != DispatchServer.DATA)
                continue;
            if (body.length == 0)
                return file.toByteArray();
            file.write(body, HEADS, body.length - HEADS);
        }
    }
}
