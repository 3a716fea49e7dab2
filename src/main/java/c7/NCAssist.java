/*
 * Builds and inspects the fixed header of NC protocol packets, and builds an XML report of a
 * device's resources. buildPackage writes the header at fixed byte offsets, and isLegal,
 * isKeepAlive, isCrypt, getTransId and getMsgLength read those same offsets back with absolute
 * gets, so changing an offset means changing both sides. A data packet carries a zero-terminated
 * text body padded to a multiple of 8 bytes, which is optionally DES-encrypted in place. The
 * encryption runs either natively or through a Java routine, chosen once when the class loads; a
 * keepalive is the header alone. createRptString stands apart: it turns a PUParam into an XML
 * string. All members are static, and the only mutable state is the native-DES flag.
 */
package c7;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import util.DES;
import util.XMLParser;

/**
 * nc协议打包
 */
public class NCAssist {

    /**
     * Values for byte 3 of the header; buildPackage writes KEEPALIVE when msgType is -1 and DATA
     * otherwise.
     */
    public static final byte PACKTYPE_DATA = 1;
    public static final byte PACKTYPE_KEEPALIVE = 2;

    /**
     * Set once in the static initializer from DES.nativeAvailable() and never changed afterwards;
     * buildPackage reads it on every encrypted data packet to pick native or Java DES.
     */
    private static boolean sNativeDesEnable = false;

    static {

        sNativeDesEnable = DES.nativeAvailable();
    }

    /**
     * Reads with absolute gets, so the buffer's position is left unchanged, but the buffer must
     * hold at least 16 bytes or getInt(12) throws. A header passes only when byte 0 is '#' (0x23,
     * the same value buildPackage writes), byte 1 is version 7, and the body length at offset 12
     * is at most 5000. Multi-byte reads use the buffer's own byte order, which must match the
     * order the packet was written in.
     */
    public static boolean isLegal(final ByteBuffer head) {
        byte syncFlg = head.get(0);
        byte ver = head.get(1);
        int nMsgLen = head.getInt(12);
        return syncFlg == '#' && ver == 7 && nMsgLen <= 5000;
    }

    /**
     * Byte 3 holds the packet type; buildPackage sets it to PACKTYPE_KEEPALIVE only for msgType
     * -1.
     */
    public static boolean isKeepAlive(ByteBuffer head) {
        byte packtype = head.get(3);
        return packtype == PACKTYPE_KEEPALIVE;
    }

    /**
     * Msg 包体长度
     */
    public static int getMsgLength(ByteBuffer head) {
        // This is the padded body length buildPackage stores, so it counts the terminating zero
        // and any alignment bytes, not just the text. For example, a 20-byte text reads back as
        // 24.
        return head.getInt(12);
    }

    /**
     * Builds one Msg element named PUCommonMsgRpt. Its first DstRes describes the station and
     * lists one Res per non-null resource name. The later DstRes elements give fixed settings for
     * the camera (IV), speaker (OA) and microphone (IA), in that order, each added only when its
     * name is non-null. Returns null if no DOM builder can be created.
     */
    public static String createRptString(PUParam puParam) {
        String rlt = null;
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            // rlt is still null here, so a parser configuration failure yields null rather than an
            // exception; callers must handle a null report.
            return rlt;
        }

        Element msgElement = doc.createElement("Msg");
        msgElement.setAttribute("Name", "PUCommonMsgRpt");
        // Describes the station itself (Type SELF). Its Param wraps a Station element whose Res
        // children are added below, one per present resource, each at index 0.
        Element dstResElement = doc.createElement("DstRes");
        dstResElement.setAttribute("Enable", "1");
        dstResElement.setAttribute("Type", "SELF");
        dstResElement.setAttribute("Idx", "0");
        dstResElement.setAttribute("OptID", "CFG_ST_ResDescSets");
        dstResElement.setAttribute("Setable", "0");
        Element paramNode = doc.createElement("Param");
        Element stationElement = doc.createElement("Station");
        stationElement.setAttribute("Name", puParam.puname);
        stationElement.setAttribute("Desc", puParam.pudesc);
        if (puParam.mCamName != null) {
            Element eleCamRes = doc.createElement("Res");
            eleCamRes.setAttribute("ResType", "IV");
            eleCamRes.setAttribute("ResIdx", "0");
            eleCamRes.setAttribute("Name", puParam.mCamName);
            eleCamRes.setAttribute("Desc", puParam.mCamName);
            eleCamRes.setAttribute("Enable", "1");
            stationElement.appendChild(eleCamRes);
        }

        if (puParam.mSpeakerName != null) {
            Element eleSpkRes = doc.createElement("Res");
            eleSpkRes.setAttribute("ResType", "OA");
            eleSpkRes.setAttribute("ResIdx", "0");
            eleSpkRes.setAttribute("Name", puParam.mSpeakerName);
            eleSpkRes.setAttribute("Desc", puParam.mSpeakerName);
            eleSpkRes.setAttribute("Enable", "1");
            stationElement.appendChild(eleSpkRes);
        }
        if (puParam.mMicName != null) {
            Element eleMicRes = doc.createElement("Res");
            eleMicRes.setAttribute("ResType", "IA");
            eleMicRes.setAttribute("ResIdx", "0");
            eleMicRes.setAttribute("Name", puParam.mMicName);
            eleMicRes.setAttribute("Desc", puParam.mMicName);
            eleMicRes.setAttribute("Enable", "1");
            stationElement.appendChild(eleMicRes);
        }

        // Only the null check uses mGPSName; the GPS entry's Name and Desc are the fixed strings
        // "gps" and "android gps", whatever its value.
        if (puParam.mGPSName != null) {
            Element eleGpsRes = doc.createElement("Res");
            eleGpsRes.setAttribute("ResType", "GPS");
            eleGpsRes.setAttribute("ResIdx", "0");
            eleGpsRes.setAttribute("Name", "gps");
            eleGpsRes.setAttribute("Desc", "android gps");
            eleGpsRes.setAttribute("Enable", "1");
            stationElement.appendChild(eleGpsRes);
        }
        // Assembles Station into Param into DstRes into Msg. Later blocks reassign paramNode, but
        // the Param appended here stays in the tree, because appendChild has already attached it.
        paramNode.appendChild(stationElement);
        dstResElement.appendChild(paramNode);
        msgElement.appendChild(dstResElement);

        // Camera settings follow a pattern the speaker and mic blocks repeat. A "Supported...Sets"
        // entry lists its options as child elements with text content. The matching current-value
        // entry carries its value in a Value (or similar) attribute on Param.
        if (puParam.mCamName != null) {
            //编码方式集合节点
            Element eleCamOptSet = doc.createElement("DstRes");
            eleCamOptSet.setAttribute("Type", "IV");
            eleCamOptSet.setAttribute("Idx", "0");
            eleCamOptSet.setAttribute("OptID", "CFG_IV_SupportedEncoderSets");
            eleCamOptSet.setAttribute("Setable", "0");

            paramNode = doc.createElement("Param");
            Element encoderNode = doc.createElement("Encoder");
            encoderNode.appendChild(doc.createTextNode("H264"));
            paramNode.appendChild(encoderNode);
            eleCamOptSet.appendChild(paramNode);
            msgElement.appendChild(eleCamOptSet);

            //编码方式
            Element eleCamOpt = doc.createElement("DstRes");
            eleCamOpt.setAttribute("Type", "IV");
            eleCamOpt.setAttribute("Idx", "0");
            eleCamOpt.setAttribute("OptID", "CFG_IV_Encoder");
            eleCamOpt.setAttribute("Setable", "1");

            paramNode = doc.createElement("Param");
            // A current value goes in an attribute, unlike the set above, which holds H264 as
            // element text.
            paramNode.setAttribute("Value", "H264");

            eleCamOpt.appendChild(paramNode);
            msgElement.appendChild(eleCamOpt);

            //码流支持模式集合节点
            eleCamOptSet = doc.createElement("DstRes");
            eleCamOptSet.setAttribute("Type", "IV");
            eleCamOptSet.setAttribute("Idx", "0");
            eleCamOptSet.setAttribute("OptID", "CFG_IV_SupportedStreamTypeSets");
            eleCamOptSet.setAttribute("Setable", "0");

            paramNode = doc.createElement("Param");
            Element streamTypeNode = doc.createElement("StreamType");
            streamTypeNode.appendChild(doc.createTextNode("REALTIME"));
            paramNode.appendChild(streamTypeNode);
            eleCamOptSet.appendChild(paramNode);
            msgElement.appendChild(eleCamOptSet);

            //码流类型
            Element eleCamStreamType = doc.createElement("DstRes");
            eleCamStreamType.setAttribute("Type", "IV");
            eleCamStreamType.setAttribute("Idx", "0");
            eleCamStreamType.setAttribute("OptID", "CFG_IV_EnableStreamType");
            // Of all the DstRes entries built here, only CFG_IV_Encoder, CFG_IV_EnableStreamType
            // and CFG_IV_FrameRate have Setable "1"; every other entry has "0".
            eleCamStreamType.setAttribute("StreamType", "REALTIME");
            eleCamStreamType.setAttribute("Setable", "1");

            paramNode = doc.createElement("Param");
            paramNode.setAttribute("Value", "1");
            eleCamStreamType.appendChild(paramNode);
            msgElement.appendChild(eleCamStreamType);

            // 当前帧率
            Element eleCurrentFrameRate = doc.createElement("DstRes");
            eleCurrentFrameRate.setAttribute("Type", "IV");
            eleCurrentFrameRate.setAttribute("Idx", "0");
            eleCurrentFrameRate.setAttribute("OptID", "CFG_IV_FrameRate");
            eleCurrentFrameRate.setAttribute("StreamType", "REALTIME");
            eleCurrentFrameRate.setAttribute("Setable", "1");

            paramNode = doc.createElement("Param");
            // The number is written as decimal text, so a frame rate of 15 becomes
            // FramePerSec="15".
            paramNode.setAttribute("FramePerSec", String.valueOf(puParam.mCurrentFrameRate));
            eleCurrentFrameRate.appendChild(paramNode);
            msgElement.appendChild(eleCurrentFrameRate);
        }


        // Speaker settings use fixed values: 8000 Hz output sampling, AMR for both decoding and
        // encoding, and decoder producer ID 1. None of them depend on puParam beyond the null
        // check.
        if (puParam.mSpeakerName != null) {
            //支持的语音输出采样频率集合
            Element eleSpkOptSet = doc.createElement("DstRes");
            eleSpkOptSet.setAttribute("Type", "OA");
            eleSpkOptSet.setAttribute("Idx", "0");
            eleSpkOptSet.setAttribute("OptID", "CFG_OA_SupportedOutputSampleRateSets");
            eleSpkOptSet.setAttribute("Setable", "0");

            paramNode = doc.createElement("Param");
            Element sampleRateNode = doc.createElement("OutputSample");
            sampleRateNode.appendChild(doc.createTextNode("8000"));
            paramNode.appendChild(sampleRateNode);
            eleSpkOptSet.appendChild(paramNode);
            msgElement.appendChild(eleSpkOptSet);

            //语音输出采样频率
            Element eleSpkSampleRate = doc.createElement("DstRes");
            eleSpkSampleRate.setAttribute("Type", "OA");
            eleSpkSampleRate.setAttribute("Idx", "0");
            eleSpkSampleRate.setAttribute("OptID", "CFG_OA_OutputSampleRate");
            eleSpkSampleRate.setAttribute("Setable", "0");

            paramNode = doc.createElement("Param");
            paramNode.setAttribute("Value", "8000");
            eleSpkSampleRate.appendChild(paramNode);
            msgElement.appendChild(eleSpkSampleRate);

            //支持的语音解码集合
            eleSpkOptSet = doc.createElement("DstRes");
            eleSpkOptSet.setAttribute("Type", "OA");
            eleSpkOptSet.setAttribute("Idx", "0");
            eleSpkOptSet.setAttribute("OptID", "CFG_OA_SupportedDecoderSets");
            eleSpkOptSet.setAttribute("Setable", "0");

            paramNode = doc.createElement("Param");
            Element decoderNode = doc.createElement("Decoder");
            decoderNode.appendChild(doc.createTextNode("AMR"));
            paramNode.appendChild(decoderNode);
            eleSpkOptSet.appendChild(paramNode);
            msgElement.appendChild(eleSpkOptSet);

            //语音解码方式
            Element eleSpkCodeMode = doc.createElement("DstRes");
            eleSpkCodeMode.setAttribute("Type", "OA");
            eleSpkCodeMode.setAttribute("Idx", "0");
            eleSpkCodeMode.setAttribute("OptID", "CFG_OA_Decoder");
            eleSpkCodeMode.setAttribute("Setable", "0");

            paramNode = doc.createElement("Param");
            paramNode.setAttribute("Value", "AMR");
            eleSpkCodeMode.appendChild(paramNode);
            msgElement.appendChild(eleSpkCodeMode);

            //支持的语音编码集合
            Element eleSpkEncoderSet = doc.createElement("DstRes");
            eleSpkEncoderSet.setAttribute("Type", "OA");
            eleSpkEncoderSet.setAttribute("Idx", "0");
            eleSpkEncoderSet.setAttribute("OptID", "CFG_OA_SupportedEncoderSets");
            eleSpkEncoderSet.setAttribute("Setable", "0");

            paramNode = doc.createElement("Param");
            Element encoderNode = doc.createElement("Encoder");
            encoderNode.appendChild(doc.createTextNode("AMR"));
            paramNode.appendChild(encoderNode);
            eleSpkEncoderSet.appendChild(paramNode);
            msgElement.appendChild(eleSpkEncoderSet);

            //语音编码方式
            Element eleSpkEncoder = doc.createElement("DstRes");
            eleSpkEncoder.setAttribute("Type", "OA");
            eleSpkEncoder.setAttribute("Idx", "0");
            eleSpkEncoder.setAttribute("OptID", "CFG_OA_Encoder");
            eleSpkEncoder.setAttribute("Setable", "0");

            paramNode = doc.createElement("Param");
            paramNode.setAttribute("Value", "AMR");
            eleSpkEncoder.appendChild(paramNode);
            msgElement.appendChild(eleSpkEncoder);

            //语音解码方式提供者ID
            Element eleSpkDecoderProducerID = doc.createElement("DstRes");
            eleSpkDecoderProducerID.setAttribute("Type", "OA");
            eleSpkDecoderProducerID.setAttribute("Idx", "0");
            eleSpkDecoderProducerID.setAttribute("OptID", "CFG_OA_DecoderProducerID");
            eleSpkDecoderProducerID.setAttribute("Setable", "0");

            paramNode = doc.createElement("Param");
            paramNode.setAttribute("Value", "1");
            eleSpkDecoderProducerID.appendChild(paramNode);
            msgElement.appendChild(eleSpkDecoderProducerID);
        }
        // Mic settings are also fixed: MIC input mode, channel number 1, 8000 Hz sampling, AMR
        // encoding and REALTIME as the only stream type.
        if (puParam.mMicName != null) {
            //支持的语音输入模式集合
            Element eleMicOptSet = doc.createElement("DstRes");
            eleMicOptSet.setAttribute("Type", "IA");
            eleMicOptSet.setAttribute("Idx", "0");
            eleMicOptSet.setAttribute("OptID", "CFG_IA_SupportedInputModeSets");
            eleMicOptSet.setAttribute("Setable", "0");

            paramNode = doc.createElement("Param");
            Element inputModeNode = doc.createElement("Mode");
            inputModeNode.appendChild(doc.createTextNode("MIC"));
            paramNode.appendChild(inputModeNode);
            eleMicOptSet.appendChild(paramNode);
            msgElement.appendChild(eleMicOptSet);

            //语音输入模式
            Element eleMicInputMode = doc.createElement("DstRes");
            eleMicInputMode.setAttribute("Type", "IA");
            eleMicInputMode.setAttribute("Idx", "0");
            eleMicInputMode.setAttribute("OptID", "CFG_IA_InputMode");
            eleMicInputMode.setAttribute("Setable", "0");

            paramNode = doc.createElement("Param");
            paramNode.setAttribute("Value", "MIC");
            eleMicInputMode.appendChild(paramNode);
            msgElement.appendChild(eleMicInputMode);

            //语音音频输入通道号
            Element eleMicChanNum = doc.createElement("DstRes");
            eleMicChanNum.setAttribute("Type", "IA");
            eleMicChanNum.setAttribute("Idx", "0");
            eleMicChanNum.setAttribute("OptID", "CFG_IA_ChanNum");
            eleMicChanNum.setAttribute("Setable", "0");

            paramNode = doc.createElement("Param");
            paramNode.setAttribute("Value", "1");
            eleMicChanNum.appendChild(paramNode);
            msgElement.appendChild(eleMicChanNum);

            //支持的语音输入采样频率集合
            Element eleMicSampleRateSet = doc.createElement("DstRes");
            eleMicSampleRateSet.setAttribute("Type", "IA");
            eleMicSampleRateSet.setAttribute("Idx", "0");
            eleMicSampleRateSet.setAttribute("OptID", "CFG_IA_SupportedSampleRateSets");
            eleMicSampleRateSet.setAttribute("Setable", "0");

            paramNode = doc.createElement("Param");
            Element sampleRateNode = doc.createElement("SampleRate");
            sampleRateNode.appendChild(doc.createTextNode("8000"));
            paramNode.appendChild(sampleRateNode);
            eleMicSampleRateSet.appendChild(paramNode);
            msgElement.appendChild(eleMicSampleRateSet);

            Element eleMicSampleRate = doc.createElement("DstRes");
            eleMicSampleRate.setAttribute("Type", "IA");
            eleMicSampleRate.setAttribute("Idx", "0");
            eleMicSampleRate.setAttribute("OptID", "CFG_IA_SampleRate");
            eleMicSampleRate.setAttribute("Setable", "0");

            paramNode = doc.createElement("Param");
            paramNode.setAttribute("Value", "8000");
            eleMicSampleRate.appendChild(paramNode);
            msgElement.appendChild(eleMicSampleRate);

            //支持的语音编码集合
            eleMicOptSet = doc.createElement("DstRes");
            eleMicOptSet.setAttribute("Type", "IA");
            eleMicOptSet.setAttribute("Idx", "0");
            eleMicOptSet.setAttribute("OptID", "CFG_IA_SupportedEncoderSets");
            eleMicOptSet.setAttribute("Setable", "0");

            paramNode = doc.createElement("Param");
            Element encoderNode = doc.createElement("Encoder");
            encoderNode.appendChild(doc.createTextNode("AMR"));
            paramNode.appendChild(encoderNode);
            eleMicOptSet.appendChild(paramNode);
            msgElement.appendChild(eleMicOptSet);


            Element eleMicEncoder = doc.createElement("DstRes");
            eleMicEncoder.setAttribute("Type", "IA");
            eleMicEncoder.setAttribute("Idx", "0");
            eleMicEncoder.setAttribute("OptID", "CFG_IA_Encoder");
            eleMicEncoder.setAttribute("Setable", "0");

            paramNode = doc.createElement("Param");
            paramNode.setAttribute("Value", "AMR");
            eleMicEncoder.appendChild(paramNode);
            msgElement.appendChild(eleMicEncoder);

            Element eleMicStreamTypeSet = doc.createElement("DstRes");
            eleMicStreamTypeSet.setAttribute("Type", "IA");
            eleMicStreamTypeSet.setAttribute("Idx", "0");
            eleMicStreamTypeSet.setAttribute("OptID", "CFG_IA_SupportedStreamTypeSets");
            eleMicStreamTypeSet.setAttribute("Setable", "0");

            paramNode = doc.createElement("Param");
            Element streamTypeNode = doc.createElement("StreamType");
            streamTypeNode.appendChild(doc.createTextNode("REALTIME"));
            paramNode.appendChild(streamTypeNode);
            eleMicStreamTypeSet.appendChild(paramNode);
            msgElement.appendChild(eleMicStreamTypeSet);
        }

        // Msg becomes the document element only after the whole tree is built, so
        // getDocumentElement on the next line returns msgElement.
        doc.appendChild(msgElement);
        // The "utf-8" name is passed through to XMLParser.nodeToStr, which produces the string
        // that is returned.
        rlt = XMLParser.nodeToStr(doc.getDocumentElement(), "utf-8");
        return rlt;
    }

    /**
     * Values for byte 4 of the header. buildPackage narrows msgType to a byte, so values that do
     * not fit in a byte would be truncated.
     */
    public static final int MSGTYPE_REQUEST = 0x01;
    public static final int MSGTYPE_RESPONSE = 0x02;
    public static final int MSGTYPE_REPORT = 0x04;

    /**
     * msgType -1 builds a keepalive: it has no body, and text and key are not read. Any other
     * msgType builds a data packet and requires text to be non-null. The returned buffer is
     * positioned at 0, with its limit at the end of the data to send.
     */
    public static ByteBuffer buildPackage(int tranId, int msgType,
                                          boolean crypt, byte[] text, byte[] key) {
        int dataLen = 0;
        if (msgType != -1) {
            // The extra byte is the zero terminator after text. It needs no explicit write,
            // because ByteBuffer.allocate zero-fills the buffer.
            dataLen = text.length + 1;// \0
            // The body is padded up to a whole 8-byte block, the DES block size. For example, 20
            // bytes of text give 21, and 21 % 8 is 5, so 3 more bytes make 24. 15 bytes of text
            // give exactly 16, with no padding.
            if (dataLen % 8 != 0) { // 8 bytes align
                dataLen += 8 - dataLen % 8;
                assert (dataLen % 8 == 0);
            }
        }
        // A heap buffer from allocate is required, since the native DES path works directly on
        // pack.array().
        ByteBuffer pack = ByteBuffer.allocate(NC7.MSG_HEAD_LEN + dataLen);
        // Header layout: byte 0 is the sync mark, byte 1 the version, byte 2 the crypt flag, byte
        // 3 the packet type and byte 4 the message type. Bytes 5 to 7 are zero, bytes 8 to 11 hold
        // tranId, and bytes 12 to 15 hold the body length. The readers in this class depend on
        // these offsets.
        pack.put((byte) 0x23);
        pack.put((byte) 0x07);
        pack.put((byte) (crypt ? 1 : 0));
        // A keepalive still gets the crypt flag in byte 2 when crypt is true, but it has no body
        // to encrypt.
        pack.put((byte) (msgType == -1 ? PACKTYPE_KEEPALIVE : PACKTYPE_DATA));
        pack.put((byte) (msgType == -1 ? 0 : msgType));
        pack.putShort((short) 0);
        pack.put((byte) 0);
        pack.putInt(tranId);
        // The length placeholder stays 0 for keepalives; for data packets it is overwritten at
        // offset 12 once the text is in place.
        pack.putInt(0);
        ((Buffer) pack).position(NC7.MSG_HEAD_LEN);
        // Both branches leave the buffer ready to be sent from position 0. A data packet ends up
        // with its limit at the capacity, so the zero padding is included. A keepalive is flipped
        // so its limit is at the current position, which is MSG_HEAD_LEN.
        if (msgType != -1) {
            // Starts at MSG_HEAD_LEN, set just above; the trailing terminator and padding bytes
            // are the zeros left after the text.
            pack.put(text);
            // The absolute putInt writes the padded dataLen, not text.length, and leaves the
            // position unchanged.
            pack.putInt(12, dataLen);
            ((Buffer) pack).clear();
            if (crypt) {
                // The native call takes an offset and a length into the backing array and encrypts
                // only the body; the header stays in plain text so the receiver can read the crypt
                // flag and length. The body length is a multiple of 8, as DES requires.
                if (sNativeDesEnable) {
                    DES nDes = DES.getNativeInstance(key);
                    nDes.nativeEnc(pack.array(), NC7.MSG_HEAD_LEN, pack.capacity() - NC7.MSG_HEAD_LEN);
                } else {
                    ((Buffer) pack).position(NC7.MSG_HEAD_LEN);
                    // DES.encrypt receives the buffer positioned at the body start. The clear
                    // after it resets the position to 0 and the limit to the capacity, whatever
                    // state encryption left the buffer in.
                    DES.encrypt(pack, key);
                    ((Buffer) pack).clear();
                }
            }
        } else {
            ((Buffer) pack).flip();
        }
        return pack;
    }

    /**
     * Byte 2 is the crypt flag; only the value 1, as written by buildPackage, counts as encrypted.
     */
    public static boolean isCrypt(ByteBuffer head) {
        return head.get(2) == 1;
    }

    /**
     * Bytes 8 to 11 hold the tranId passed to buildPackage, read in the buffer's byte order.
     */
    public static int getTransId(ByteBuffer head) {
        return head.getInt(8);
    }
}
