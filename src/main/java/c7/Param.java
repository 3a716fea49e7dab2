/*
 * Copies a Param element's attributes into a plain data object and builds a Param tag from it with
 * XMLParser.
 */
package c7;

import org.w3c.dom.Node;

import util.XMLParser;

public class Param {

    public String ip;
    public String port;
    public String streamType;
    public String token;
    public String value;
    public int mFramePerSecend;


    @Override
    public String toString() {
        return "Param [ip=" + ip + ", port=" + port + ", streamType="
                + streamType + ", token=" + token + "]";
    }


    /**
     * Returns null for a null node. Value is never read here.
     */
    public static Param fromNode(Node node) {
        if (null == node) {
            return null;
        }
        Param param = new Param();
        param.ip = XMLParser.GetAttrVal(node, "IP");
        param.port = XMLParser.GetAttrVal(node, "Port");
        param.streamType = XMLParser.GetAttrVal(node, "StreamType");
        param.token = XMLParser.GetAttrVal(node, "Token");
        final String FPS_KEY = "FramePerSec";
        final String DEF_FPS = "-1";
        // Passes "-1" as the fallback, so mFramePerSecend becomes -1 in that case. A non-numeric
        // attribute makes parseInt throw NumberFormatException.
        String strVal = XMLParser.getAttrVal(node, FPS_KEY, DEF_FPS);
        param.mFramePerSecend = Integer.parseInt(strVal);
        return param;
    }

    /**
     * Writes Value but not FramePerSec, so a tag built here and read back by fromNode yields a
     * frame rate of -1 or fails.
     */
    public Node toNode(XMLParser xmlParser) {
        return xmlParser.createTag("Param",
                "IP", ip,
                "Port", port,
                "StreamType", streamType,
                "Token", token,
                "Value", value);
    }

}
