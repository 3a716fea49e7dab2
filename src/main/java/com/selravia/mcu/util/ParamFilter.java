/*
 * Holds one server's connection and stream settings, and stores each server as an XML string in
 * the default SharedPreferences. Servers are addressed by position: getServerKey sorts all
 * preference keys and picks the i-th key that contains server_ and is not server_count. getServer,
 * updateServer, removeServer and getServerCount share that numbering. toString and add2Tag write a
 * Server element, which fromString and parseFromNode read back into a new instance. The static
 * helpers map StreamType values to and from string resource ids and display names, and shorten
 * resolution labels.
 */
package com.selravia.mcu.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selravia.mcu.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import junit.framework.Assert;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import util.XMLParser;

public class ParamFilter {
	public String serverName;
	private String maker = "mcu itself";
	public String time;
	public String address;
	public Integer port;
	public String username;
	public StreamType streamType = StreamType.TRANSCODE;
	public String alg = "H264";
	public String resolution;
	public int bitRate;
	public int frameRate;
	public String epid;
	public String password;
	public String id;
	public int mMaxDelay;
	public boolean fixAddr, p2p;
	public static final String TAG_SERVER = "Server";
	public static final String ATTR_SERVER_NAME = "Name";
	public static final String ATTR_TIME = "Time";

	private static final String ATTR_MARKER = "Maker";
	private static final String TAG_ADDRESS = "Addr";
	private static final String TAG_PORT = "Port";
	private static final String TAG_USER = "User";
	private static final String TAG_EPID = "EPID";
	private static final String TAG_PASSWORD = "Password";
	private static final String TAG_RESOLUTION = "Resolution";
	private static final String TAG_STREAMTYPE = "StreamType";
	private static final String TAG_FRAM_RATE = "FrameRate";
	private static final String TAG_BITRATE = "BitRate";
	private static final String TAG_MAX_DELAY = "MaxDelay";
	private static final String TAG_ALG = "Alg";
	private static final String TAG_FIXADDR = "FixAddr";
	private static final String TAG_P2P = "p2p";
	public static final String KEY_SERVER_COUNT = "server_count";
	public static final String KEY_SERVER = "server_";

	/**
	 * Counts keys that contain server_ anywhere, not only as a prefix, and leaves out
	 * server_count. getServerKey applies the same filter, so valid indexes run from 0 to the
	 * result minus one.
	 */
	public static int getServerCount(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		int count = 0;
		for (String key : prefs.getAll().keySet()) {
			if (!key.equals(KEY_SERVER_COUNT)) {
				if (key.contains(KEY_SERVER)) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Gives null when i has no key or the key holds no string; otherwise it parses the stored XML.
	 */
	public static ParamFilter getServer(Context context, int i) {
		ParamFilter pf = null;
		String key = getServerKey(context, i);
		if (key != null) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			String xml = prefs.getString(key, null);
			if (xml != null) {
				pf = ParamFilter.fromString(context, xml);
			}
		}
		return pf;
	}

	/**
	 * The key is server_ plus the current time in milliseconds. The returned index is the count
	 * taken before the insert.
	 */
	public static int addServer(Context context, ParamFilter pf) {
		int idx = getServerCount(context);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.edit().putString(KEY_SERVER + System.currentTimeMillis(),
				pf.toString()).commit();
		return idx;
	}

	public static void updateServer(Context context, int i, ParamFilter pf) {
		String key = getServerKey(context, i);
		if (key != null) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			prefs.edit().putString(key, pf.toString()).commit();
		}
	}

	public static void removeServer(Context context, int i) {
		String key = getServerKey(context, i);
		if (key != null) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			prefs.edit().remove(key).commit();
		}
	}

	/**
	 * A TreeMap puts the keys in natural string order, so the numbering does not depend on the
	 * order of the map from getAll. Example: keys server_100, server_200, server_count and tab0
	 * with i = 1. server_100 drops i to 0, and server_200 is returned. A negative i, or one at or
	 * above the count, ends the loop and yields null.
	 */
	private static String getServerKey(Context context, int i) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		Map<String, ?> map = prefs.getAll();
		TreeMap<String, ?> tm = new TreeMap<String, Object>(map);
		Set<String> keys = tm.keySet();
		String key = null;
		for (Iterator<String> it = keys.iterator(); it.hasNext();) {
			key = it.next();
			if (key.equals(KEY_SERVER_COUNT) || !key.contains(KEY_SERVER)) {
				continue;
			}
			if (i == 0) {
				return key;
			}
			i--;
		}
		return null;
	}

	/**
	 * Uses only the first Server element among the parsed nodes. If parsing gives null or finds no
	 * Server element, the result is a new instance holding the constructor defaults.
	 */
	public static ParamFilter fromString(Context context, String xml) {
		ParamFilter pf = new ParamFilter(context);
		NodeList children;

		children = XMLParser.parseString(xml);
		if (children == null) {
			return pf;
		}
		for (int i = 0; i < children.getLength(); i++) {
			Node item = children.item(i);
			if (item.getNodeType() != Node.ELEMENT_NODE
					|| !item.getNodeName().equals(TAG_SERVER)) {
				continue;
			}

			pf = parseFromNode(context, item);
			break;
		}

		return pf;
	}

	public static enum StreamType {
		REALTIME, TRANSCODE, MOBILE3G, HD
	};

	/**
	 * Reads the third entry of resolution_entries, so that array needs at least three items. time
	 * is stamped with the current local date and time.
	 */
	public ParamFilter(Context context) {

		resolution = context.getResources().getStringArray(
				R.array.resolution_entries)[2];
		bitRate = 256;
		frameRate = 8;
		mMaxDelay = 1000;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault());
		time = df.format(new Date());
	}

	@Override
	public String toString() {
		XMLParser xml_parser = new XMLParser();
		Node parent = null;
		// A null parent makes Server the top-level tag of a fresh parser.
		add2Tag(xml_parser, parent);
		return xml_parser.toString();
	}

	/**
	 * Numbers, booleans and the stream type are turned into strings. The stream type is written by
	 * its enum name so that parseFromNode can restore it with valueOf.
	 */
	public void add2Tag(XMLParser xml_parser, Node parent) {
		xml_parser.add_tag_parent(parent, TAG_SERVER,
		// ====================attrs begin===============

				ParamFilter.ATTR_TIME, time, ATTR_MARKER, maker,
				ParamFilter.ATTR_SERVER_NAME, serverName,

				// ====================attrs end===============

				TAG_ADDRESS, address, TAG_PORT, "" + port,
				TAG_USER, username, TAG_EPID, epid,
				TAG_PASSWORD, password, TAG_RESOLUTION, resolution,
				TAG_STREAMTYPE, "" + streamType.toString(),
				TAG_FRAM_RATE, frameRate + "", TAG_BITRATE, bitRate + "",
				TAG_MAX_DELAY, mMaxDelay + "", TAG_ALG, alg,
				TAG_FIXADDR, fixAddr + "", TAG_P2P, p2p + "");
	}

	public static ParamFilter parseFromNode(Context context, Node item) {
		ParamFilter pf = new ParamFilter(context);
		pf.maker = XMLParser.GetAttrVal(item, ATTR_MARKER);
		pf.serverName = XMLParser.getAttrVal(item, ATTR_SERVER_NAME, TAG_SERVER);

		pf.address = XMLParser.GetAttrVal(item, TAG_ADDRESS);
		// Integer.parseInt throws NumberFormatException, which is not caught here, when the Port
		// text is not a decimal integer, so such an entry fails the whole parse.
		pf.port = Integer.parseInt(XMLParser.GetAttrVal(item, TAG_PORT));
		pf.alg = XMLParser.GetAttrVal(item, TAG_ALG);
		pf.fixAddr = Boolean.parseBoolean(XMLParser.getAttrVal(item, TAG_FIXADDR, "false"));
		pf.p2p = Boolean.parseBoolean(XMLParser.getAttrVal(item, TAG_P2P, "false"));
		pf.epid = XMLParser.GetAttrVal(item, TAG_EPID);
		pf.bitRate = Integer.parseInt(XMLParser.getAttrVal(item, TAG_BITRATE, "0"));
		pf.mMaxDelay = Integer.parseInt(XMLParser.getAttrVal(item, TAG_MAX_DELAY, "1000"));
		pf.frameRate = Integer.parseInt(XMLParser.getAttrVal(item, TAG_FRAM_RATE, "0"));

		pf.password = XMLParser.GetAttrVal(item, TAG_PASSWORD);
		pf.resolution = XMLParser.GetAttrVal(item, TAG_RESOLUTION);
		// An unknown stream type name falls back to TRANSCODE, the field's initial value.
		try {
			pf.streamType = StreamType.valueOf(XMLParser
					.GetAttrVal(item, TAG_STREAMTYPE));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			pf.streamType = StreamType.TRANSCODE;
		}
		pf.username = XMLParser.GetAttrVal(item, TAG_USER);
		pf.time = XMLParser.GetAttrVal(item, ATTR_TIME);
		return pf;
	}

	public static String streamType2c7(StreamType streamType) {
		return streamType.toString();
	}

	/**
	 * The order matters because longer codes contain shorter ones: QVGA is tested before VGA, QCIF
	 * before CIF and D1/3 before D1. So a label containing QCIF returns QCIF, not CIF. A null or
	 * unmatched label fails the JUnit assertion, which throws AssertionFailedError before the
	 * final return.
	 */
	public static String resolution2c7(String resolution) {
		if (resolution != null) {
			if (resolution.contains("QVGA")) {
				return "QVGA";
			}
			if (resolution.contains("VGA")) {
				return "VGA";
			}
			if (resolution.contains("QCIF")) {
				return "QCIF";
			}
			if (resolution.contains("CIF")) {
				return "CIF";
			}
			if (resolution.contains("D1/3")) {
				return "D1/3";
			}
			if (resolution.contains("D1")) {
				return "D1";
			}
		}

		Assert.assertTrue("param2streamResolution:" + resolution, false);
		return null;
	}

	/**
	 * Any id other than the four stream string ids, including 0, gives null.
	 */
	public static StreamType nameIdx2streamType(int nameIdx) {
		StreamType streamType = null;
		switch (nameIdx) {
		case R.string._mobile_stream:
			streamType = StreamType.MOBILE3G;
			break;
		case R.string._realtime:
			streamType = StreamType.REALTIME;
			break;
		case R.string._transcode:
			streamType = StreamType.TRANSCODE;
			break;
		case R.string._hd_stream:
			streamType = StreamType.HD;
			break;
		}

		return streamType;
	}

	public static int streamType2nameIdx(StreamType st) {
		int idx = 0;
		switch (st) {
		case REALTIME:
			idx = R.string._realtime;
			break;
		case TRANSCODE:
			idx = R.string._transcode;
			break;
		case MOBILE3G:
			idx = R.string._mobile_stream;
			break;
		case HD:
			idx = R.string._hd_stream;
			break;
		}

		return idx;
	}

	/**
	 * The first entry of stream_entries, not the _transcode string, selects TRANSCODE. A name that
	 * matches none leaves nameIdx at 0, so the result is null.
	 */
	public static StreamType name2streamType(Context context, String name) {
		int nameIdx = 0;
		if (name.equals(context.getResources().getStringArray(
				R.array.stream_entries)[0])) {
			nameIdx = R.string._transcode;
		} else if (name.equals(context.getString(R.string._realtime))) {
			nameIdx = R.string._realtime;
		} else if (name.equals(context.getString(R.string._mobile_stream))) {
			nameIdx = R.string._mobile_stream;
		} else if (name.equals(context.getString(R.string._hd_stream))) {
			nameIdx = R.string._hd_stream;
		}

		return nameIdx2streamType(nameIdx);
	}
}
