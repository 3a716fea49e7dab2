/*
 * Static helpers for the monitoring client: file and directory checks, file-detail panels, icon
 * choice for files and device-tree nodes, a date/time picker dialog, lenient number parsing,
 * byte-order conversion, reversible password hex encoding and a recursive peer-unit query over a
 * domain tree. Most methods stand alone and share no mutable state; the logger is used only when
 * reading network addresses. Some calls chain: initList picks icons through getClientNodeDrawable,
 * both initFileDetail overloads format sizes with getFileSize, getMIMEType relies on getSuffix,
 * and every isFileExist/isDirectoryExist overload ends in isFileExist(File). getBeginEndTime
 * inflates the picker view and shows the dialog before initPicker wires it up.
 */
package com.selravia.mcu.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.ACommonMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import client.CRClient;
import client.ClientNode;
import client.ClientRes;
import client.DomainNode;
import client.InputVideo;
import client.LogicGroup;
import client.PeerUnit;
import client.StoredFileInfo;

import com.selravia.mcu.R;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import util.CommonMethod;

public class Common {
	/**
	 * Status codes from createDirectorys: -1 when mkdirs reports failure, -2 when it throws; 0
	 * means the directory exists.
	 */
	private static final int MAKE_DIRS_ERROR = -1;
	private static final int MAKE_DIRS_EXCEPTION = -2;
	private static Logger log = Logger.getLogger("util");
	
	public static boolean isSDCardExist() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	/**
	 * Posts to the handler only when ret is neither 0 nor 24583, with what = -1699, arg1 = ret and
	 * arg2 = type, so the UI thread receives the code and its context.
	 */
	public static void seeError(Handler handler, int ret, int type) {
		if (ret != 0 && ret != 24583) {
			Message msg = handler.obtainMessage();
			msg.what = -1699;
			msg.arg1 = ret;
			msg.arg2 = type;
			handler.sendMessage(msg);
		}
	}
	
	public static void visibleTitleBar(Activity activity, boolean visible) {
    	try {
			// Looks up the platform's internal "title" view id by reflection and hides or shows
			// that view's parent container; each reflection failure is only printed, so the title
			// bar stays as it was.
			int titleContainerId = (Integer)Class.forName("com.android.internal.R$id").getField("title").get(null);
			View titleView = (View) activity.findViewById(titleContainerId).getParent();
			titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (NoSuchFieldException e1) {
			e1.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * FFMPEG解码库所支持的CPU
	 */
	public static Boolean isFFMPEGSupported(Context context) {
		// The Boolean has three outcomes: false when a status other than 1 is stored or the CPU
		// string lacks "armv7", true only when 1 is stored, and null when nothing is stored and
		// the CPU reports armv7.
		Boolean isffmpegSupported;
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		int status = sp.getInt("key_ffmpeg_decode_status", -1);
		if (status == -1) {
			String cpuinfo = ACommonMethod.getCPUInfo();
			isffmpegSupported = (cpuinfo != null && cpuinfo.toLowerCase().contains("armv7"));
			// Only the negative result is saved (as 0); this method never writes 1, so the null
			// case is tested again on every call until other code stores a status.
			if (!isffmpegSupported) {
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt("key_ffmpeg_decode_status", 0);
				editor.commit();
			} else {
				isffmpegSupported = null;
			}
		} else {
			isffmpegSupported = (status == 1);
		}
		return isffmpegSupported;
	}
	
	/**
	 * 创建文件打开意图
	 */
	public static Intent createOpenFileIntent(File file) {
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		String type = CommonMethod.getMIMEType(file);
		intent.setDataAndType(Uri.fromFile(file), type);
		return intent;
	}
	
	/**
	 * rtp头部转换
	 * @param frameData
	 * @param offset 编码算法所在的位置
	 * @param length
	 * @return 转换失败时返回null
	 */
	public static byte[] convertTo6(byte[] frameData, final int offset, final int length) {
		byte[] buffer = null;
		try {
			// Output is 4 bytes shorter than length: an 8-byte header is followed by length - 12
			// bytes copied from offset 48. For length 100 the buffer is 96 bytes,
			// frameData[12..15] goes to buffer[4..7] and 88 payload bytes start at frameData[48].
			buffer = new byte[length - 12 + 8];
			// The shift keeps only the lowest bit of frameData[16], which lands in bit 7 once cast
			// to a byte; bits 0x60 are always set.
			byte firstByte   = (byte)(0x60 | (frameData[16] << 7)); 
			buffer[0] = (byte)(firstByte | 0x20);
			// Algorithm value 0x9 is written as 0x8; any other value is copied as is, then bit
			// 0x10 is added.
			byte alg = (byte)(frameData[offset] == 0x9 ? 0x8 : frameData[offset]);
			buffer[1] = (byte)(alg | 0x10);
			// Each byte keeps only the low 8 bits of the 16-bit value read at offsets 20 and 22.
			buffer[2] = (byte)CommonMethod.bytesToShort(frameData, 20, true);
			buffer[3] = (byte)CommonMethod.bytesToShort(frameData, 22, true);
			System.arraycopy(frameData, 12, buffer, 4, 4);
			System.arraycopy(frameData, 48, buffer, 8, length - 12);	
		} catch(Exception e) {
			buffer = null;
		}

		return buffer;
	}
	
	public static int getDrawableIndex(File file) {
		int nImg = R.drawable.dir_normal;
		if (file.isDirectory()) {
			// Only these two exact absolute paths get special folder icons; every other directory
			// keeps dir_normal.
			if (file.getAbsolutePath().equals("/sdcard/MobileMonitor/Snapshot")) {
				nImg = R.drawable.dir_snapshot;
			} else if (file.getAbsolutePath().equals("/sdcard/MobileMonitor/Storage")) {
				nImg = R.drawable.dir_record;
			}
		} else {
			nImg = getDrawableIndex(file.getName());
		}
		return nImg;
	}
	
	/**
	 * Maps the wildcard MIME type of the name to an icon; anything that is not image, video or
	 * text gets the generic file icon.
	 */
	public static int getDrawableIndex(String fileName) {
		int nImg = R.drawable.normal_file;
		String mimetype = CommonMethod.getMIMEType(fileName);
		if (mimetype.equals("image/*")) {
			nImg = R.drawable.picture;
		} else if (mimetype.equals("video/*")) {
			nImg = R.drawable.record;
		} else if (mimetype.equals("text/*")) {
			nImg = R.drawable.text_file;
		}
		return nImg;
	}

	/**
	 * Chooses the largest unit that is at least 1: 500 gives "500B", 1536 gives "1.50KB" and
	 * 2097152 gives "2.00MB". A negative size such as -1 falls through to "-1B". The decimal
	 * separator follows the default locale.
	 */
	public static String getFileSize(long size) {
		String s_size;
		float f_size = (float)size / 1024.0f / 1024.0f;
		if (f_size < 1.0f) {
			f_size = (float) size / 1024.0f;
			if (f_size < 1.0f) {
				s_size = String.format("%dB", size);
			} else {
				s_size = String.format("%.2fKB", f_size);
			}
		} else {
			s_size = String.format("%.2fMB", f_size);
		}
		return s_size;
	}
	
	public static int getClientNodeDrawable(ClientNode node) {
		// Default icon; a PeerUnit whose isEnc() is false also keeps it.
		int nImg = R.drawable.x;
		if (node instanceof PeerUnit) {
			PeerUnit pu = (PeerUnit) node;
			if (pu.isEnc()) {
				if (!pu.isWENC()) {
					nImg = node.online() ? R.drawable.device_online	: R.drawable.device_offline;
				} else {
					nImg = node.online() ? R.drawable.device_wl_online : R.drawable.device_wl_offline;
				}
			}
		} else if (node instanceof InputVideo) {
			nImg = node.online() ? R.drawable.iv_online	: R.drawable.iv_offline;
		} else if (node instanceof DomainNode) {
			nImg = R.drawable.ces;
		} else if (node instanceof LogicGroup) {
			nImg = R.drawable.logic_group;	
		}
		return nImg;
	}
	
	/**
	 * Rebuilds the list from the direct children of root whose names contain search, ignoring
	 * case; an empty search matches every child. With nFilter 1, only enabled IV nodes and
	 * LOGICGROUP nodes are listed, and otherwise enabled encoder SELF nodes, enabled IV nodes and
	 * DOMAIN nodes. Each row maps "img" to an icon id, "device" to the name and "node" to the node
	 * itself, and the row count is returned.
	 */
	public static int initList(List<Map<String, Object>> list, ClientNode root, int nFilter, String search) {
		list.clear();
		if (root.hasChild()) {
			List<ClientNode> childs = root.children();
			for (int i = 0, j = childs.size(); i != j; i++) {
				ClientNode child = childs.get(i);
				if (child.name().toLowerCase().contains(search.toLowerCase())) {
					Map<String, Object> map = new HashMap<String, Object>();
					if (child.type().equals("SELF") && nFilter != 1) {	
						// Casts the node to PeerUnit because of its "SELF" type tag, so any node
						// with that tag must be a PeerUnit.
						PeerUnit pu = (PeerUnit) child;
						if (child.enable() && pu.isEnc()) {
							map.put("img", getClientNodeDrawable(child));
							map.put("device", child.name());
							map.put("node", child);
							list.add(map);
						}
					} else if ((child.type().equals("IV")) && child.enable()) {
						map.put("img", getClientNodeDrawable(child));
						map.put("device", child.name());
						map.put("node", child);
						list.add(map);
					} else if ((child.type().equals("DOMAIN")) && nFilter != 1) {
						map.put("img", R.drawable.ces);
						map.put("device", child.name());
						map.put("node", child);
						list.add(map);
					} else if ((child.type().equals("LOGICGROUP")) && nFilter == 1) {
						map.put("img", R.drawable.logic_group);
						map.put("device", child.name());
						map.put("node", child);
						list.add(map);
					}	
				}
			}
		}
		return list.size();
	}
	
	/**
	 * 遍历加载节点下的设备
	 * @param domain
	 * @return
	 */
	public static int queryAllPeerUnits(DomainNode domain) {
		int ret = 24583;
		if (Thread.currentThread().isInterrupted()) {
			return ret;
		} else {
			ret = domain.getPeerUnits();
		}
		
		if (ret == 0) {
			if (!Thread.currentThread().isInterrupted()) {
				for (ClientNode cn : domain.children()) {
					// Once a sub-domain fails, ret is non-zero and the remaining children are
					// skipped without breaking out of the loop.
					if (ret == 0) {
						if (Thread.currentThread().isInterrupted()) {
							ret = 24583;
							break;
						}
						if (cn instanceof DomainNode) {
							DomainNode subDomain = (DomainNode) cn;
							ret = queryAllPeerUnits(subDomain);
						}
					}
				}
			} else {
				ret = 24583;
			}
		}
		return ret;
	}
	public static void getBeginEndTime(final Context context, final Calendar begin,
				final Calendar end, final TimePeriodCallback callback) {
		// 初始化时间选择器
		LayoutInflater factory = LayoutInflater.from(context);
		final View view = factory.inflate(R.layout.date_time_picker, null);
		final AlertDialog.Builder builder = (new AlertDialog.Builder(context))
				.setView(view).setTitle(R.string.app_name);
		builder.setNegativeButton(R.string._cancel, null);
		// Only a cancel button is added here; moving on from the begin stage happens through the
		// picker's own next button, which initPicker wires up.
		final AlertDialog dlg = builder.show();
		initPicker(context, dlg, view, true, begin, end, callback);
	}
	
	// 处理开始、结束时间
	protected static void initPicker(final Context context, final AlertDialog dlg, final View view,
			final boolean isBegin, final Calendar begin, final Calendar end,
			final TimePeriodCallback callback) {
		final DatePicker dp = (DatePicker) view.findViewById(R.id.dp);
		final TimePicker tp = (TimePicker) view.findViewById(R.id.tp);
		// In the begin stage the date picker starts at yesterday and keeps the default labels; in
		// the end stage it starts at today and the labels are changed to the end-date and end-time
		// prompts. The time picker always uses 12-hour mode.
		tp.setIs24HourView(false);
		final Calendar ca = Calendar.getInstance();
		if (isBegin) {
			ca.add(Calendar.DATE, -1);
		} else {
			((TextView) view.findViewById(R.id.tv1)).setText(R.string._select_end_date);
			((TextView) view.findViewById(R.id.tv2)).setText(R.string._select_end_time);
		}
		dp.updateDate(ca.get(Calendar.YEAR), ca.get(Calendar.MONTH), ca.get(Calendar.DATE));
		final Button bt = (Button) view.findViewById(R.id.bt_date_time_picker_next);
		// The click handler gets both pickers, both calendars, the dialog, the view and the
		// callback, so it can read the chosen values and carry the same dialog on to the next
		// stage.
		bt.setOnClickListener(new CommonClosure(tp, isBegin, dp, begin, view, end, dlg, callback, context));
	}
	public static void openDownloadPicture(Context context, StoredFileInfo file) {
		// Opens the local copy in the snapshot folder that has the same name as the stored file;
		// startActivity throws ActivityNotFoundException if no app handles the MIME type.
		File lfile = new File("/sdcard/MobileMonitor/Snapshot", file.name);
		Intent intent = Common.createOpenFileIntent(lfile);
		context.startActivity(intent);
	}
	
	/**
	 * Fills the detail panel for a local file: size (summed over the contents for a directory,
	 * which also changes the size label) and last-modified time shown as yyyy-MM-dd HH:mm in the
	 * default time zone, with the reason and end-time rows hidden.
	 */
	public static void initFileDetail(final View root, final File file) {
		long nSize = file.length();
		if (file.isDirectory()) {
			TextView sz = (TextView) root.findViewById(R.id.f_size);
			sz.setText(R.string._size);
			nSize = CommonMethod.getDirectoryLength(file);
		}
		TextView size = (TextView) root.findViewById(R.id.f_size_value);
		size.setText(getFileSize(nSize));
		TextView rsn = (TextView) root.findViewById(R.id.f_reason);
		rsn.setVisibility(View.GONE);
		TextView reason = (TextView) root.findViewById(R.id.f_reason_value);
		reason.setVisibility(View.GONE);
		TextView bgn = (TextView) root.findViewById(R.id.f_beginTime);
		bgn.setText(R.string._last_modify_time); 
		TextView beginTime = (TextView) root.findViewById(R.id.f_beginTime_value);
		long bgnTm = file.lastModified();
		String month = String.format("%tm", bgnTm);
		String day = String.format("%td", bgnTm);
		String year = String.format("%tY", bgnTm);
		String time = String.format("%tR", bgnTm);
		beginTime.setText( year + '-' + month + '-' + day + ' ' + time);		
		TextView end = (TextView) root.findViewById(R.id.f_endTime);
		end.setVisibility(View.GONE);
		TextView endTime = (TextView) root.findViewById(R.id.f_endTime_value);
		endTime.setVisibility(View.GONE);
	}

	public static void initFileDetail(final View root, final StoredFileInfo file) {
		TextView size = (TextView) root.findViewById(R.id.f_size_value);
		// A size that is missing or not a number becomes -1, which getFileSize shows as "-1B".
		long nSize = parseLong(file.size, -1);
		size.setText(getFileSize(nSize));
		// Snapshots relabel the reason and begin-time rows and hide the end-time row; recordings
		// keep the default labels and also show an end time.
		if (!file.isRecord()) {
			TextView rsn = (TextView) root.findViewById(R.id.f_reason);
			rsn.setText(R.string._snapshot_reason);
		}
		TextView reason = (TextView) root.findViewById(R.id.f_reason_value);
		reason.setText(file.reason);
		if (!file.isRecord()) {
			TextView bgn = (TextView) root.findViewById(R.id.f_beginTime);
			bgn.setText(R.string._snapshot_time);  
			TextView end = (TextView) root.findViewById(R.id.f_endTime);
			end.setVisibility(View.GONE);
		}
		TextView beginTime = (TextView) root.findViewById(R.id.f_beginTime_value);
		// Times are stored as epoch seconds in strings and converted to milliseconds; the 1000L
		// factor makes the product a long, so large second counts do not overflow int. A missing
		// or invalid time becomes 0, which is shown as the epoch start in the local zone.
		long bgnTm = parseInt(file.beginTime, 0) * 1000L;
		String month = String.format("%tm", bgnTm);
		String day = String.format("%td", bgnTm);
		String year = String.format("%tY", bgnTm);
		String time = String.format("%tR", bgnTm);
		beginTime.setText( year + '-' + month + '-' + day + ' ' + time);		
		TextView endTime = (TextView) root.findViewById(R.id.f_endTime_value);
		if (!file.isRecord()) {
			endTime.setVisibility(View.GONE);
		} else {
			bgnTm = parseInt(file.endTime, 0) * 1000L;
			month = String.format("%tm", bgnTm);
			day = String.format("%td", bgnTm);
			year = String.format("%tY", bgnTm);
			time = String.format("%tR", bgnTm);
			endTime.setText( year + '-' + month + '-' + day + ' ' + time);		
		}
	}
	/**
	 * 对象路径生成其配置路径
	 * @param objPath
	 * @return
	 */
	public static String cfgPathFromObjPath(String objPath) {
		String s = null;
		File objFile = new File(objPath);
		File parent = objFile.getParentFile();
		if (parent != null) {
			String objName = objFile.getName();
			int lastDotIndex = objName.lastIndexOf('.');
			if (lastDotIndex != -1) {
				objName = objName.substring(0, lastDotIndex);
				if ("/sdcard/MobileMonitor/Snapshot".equals(parent.getPath())) {
					s = new StringBuilder("/sdcard/MobileMonitor/SnapshotConfig")
							.append('/').append(objName).append(".xml").toString();
				} else if ("/sdcard/MobileMonitor/Storage".equals(parent.getPath())) {
					s = new StringBuilder("/sdcard/MobileMonitor/StorageConfig")
					.append('/').append(objName).append(".xml").toString();
				}
			}
		}
		return s;
	}
	
	/**
	 * 根据服务器配置初始化请求视频流参数
	 * @param context
	 * @param res
	 */
	public static void setRequestStreamParam(Context context, ClientRes res) {
		CRClient client = CRClient.singleton();
		ParamFilter pf = ParamFilter.getServer(context, client.id());
		// Missing settings for the current client id are fatal: a RuntimeException is thrown
		// rather than requesting a stream with defaults.
		if(pf == null) {
			throw new RuntimeException(String.format("id:%s's param not found!", client.id()));
		}
		final ClientRes.RequestStreamParam rsp =  res.new RequestStreamParam();
		// The p2p mode applies to every resource, but bit rate, frame rate, codec, stream type and
		// resolution are set only for InputVideo. Stream type and resolution go through
		// ParamFilter's converters first.
		rsp.p2pMode = pf.p2p;
		if (res instanceof InputVideo) {
			rsp.bps = pf.bitRate;
			rsp.fps = pf.frameRate;
			rsp.encodeAlg = pf.alg;
			rsp.streamType = ParamFilter.streamType2c7(pf.streamType);
			String resolution = ParamFilter.resolution2c7(pf.resolution);
			rsp.resolution = InputVideo.Resolution.fromString(resolution);
		}
		res.setReqestStreamParam(rsp);
	}
	
	/**
	 * 每个字节取反并倒序，输出为十六进制字符串
	 * @param pwd
	 * @return
	 */
	public static String pwdEncode(String pwd) {
		// Uses the platform default charset. Example: "AB" gives bytes 0x41 0x42, complemented to
		// 0xBE 0xBD, reversed to 0xBD 0xBE, giving "BDBE".
		byte[] pwdData = pwd.getBytes();
		// Boxed Byte values are needed so the array can be passed as format varargs; for a
		// negative Byte, %02X prints the unsigned value, so each byte always gives exactly two hex
		// digits.
		Byte[] pwdReverse = new Byte[pwdData.length];
		for (int i = 0; i < pwdData.length; i++) {
			pwdReverse[pwdData.length - 1 - i] = (byte)~pwdData[i];
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pwdData.length; i++) {
			sb.append("%02X");
		}
		return String.format(sb.toString(), (Object[])pwdReverse);
	}
	
	/**
	 * Inverse of pwdEncode: each hex pair is parsed, complemented and stored from the end, so
	 * "BDBE" gives "AB" again. With an odd-length input the last character is ignored.
	 */
	public static String pwdDecode(String encodePwd) {
		byte[] pwdData = new byte[encodePwd.length() / 2];
		for (int i = 0; i < pwdData.length; i++) {
			byte bValue = (byte)Integer.parseInt(encodePwd.substring(i * 2, i * 2 + 2), 16);
			pwdData[pwdData.length - 1 - i] = (byte)~bValue;
		}
		
		return new String(pwdData);
	}
	
	public static Drawable getDrawableFromResource(Context ctx, int id) {
		Drawable marker = ctx.getResources().getDrawable(id);
		final int width = marker.getIntrinsicWidth();
		final int height = marker.getIntrinsicHeight();
		// Centres the bounds on the origin: a 40x20 drawable gets bounds (-20, -10, 20, 10).
		marker.setBounds(-width/2, -height/2, width/2, height/2);
		return marker;
	}
	
	/**
	 * Returns the first non-loopback address (IPv4 or IPv6) in interface order. If there is none,
	 * it returns the last loopback address seen, or null when no address was listed; a
	 * SocketException is logged and whatever was found so far is returned.
	 */
	public static String getLocalIpAddress() {
		String s = null;
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					s = inetAddress.getHostAddress();
					if (!inetAddress.isLoopbackAddress()) {
						s = inetAddress.getHostAddress();
						return s;
					}
				}
			}
		} catch (SocketException ex) {
			log.warning("SocketException : " + ex.toString());
		}
		return s;
	}
	
	/**
	 * Compares with equals and returns the first match; a null obj always gives -1 without
	 * scanning.
	 */
	public static int indexInArray(Object obj, Object[] arr) {
		int index = -1;
		if (obj != null) {
			 for (int i = 0; i < arr.length; i++) {
				 if (obj.equals(arr[i])) {
					 index = i;
					 break;
				 }
			 }
		}
		return index;
	}
	
	/**
	 * Returns the fallback when src is null or not a valid int, so callers pick a value the field
	 * can never really hold.
	 */
	public static int parseInt(String src, int nImpossible) {
		if (src != null) {
			try {
				nImpossible = Integer.parseInt(src);
			} catch(NumberFormatException e) {
			}
		}
		return nImpossible;
	}
	
	public static long parseLong(String src, long nImpossible) {
		if (src != null) {
			try {
				nImpossible = Long.parseLong(src);
			} catch(NumberFormatException e) {
			}
		}
		return nImpossible;
	}
	
	public static double parseDouble(String src, double impossible) {
		if (src != null) {
			try {
				impossible = Double.parseDouble(src);
			} catch(NumberFormatException e) {
			}
		}
		return impossible;
	}
	
	/**
	 * Example n = 0x12345678: little-endian gives 78 56 34 12, big-endian gives 12 34 56 78.
	 */
	public static byte[] IntToBytes(int n,boolean littleEndian) {  
		byte[] b = new byte[4];  
		if (littleEndian) {
			b[0] = (byte) (n & 0xff);  
			b[1] = (byte) (n >> 8 & 0xff);  
			b[2] = (byte) (n >> 16 & 0xff);  
			b[3] = (byte) (n >> 24 & 0xff);  
		} else {
			b[3] = (byte) (n & 0xff);  
			b[2] = (byte) (n >> 8 & 0xff);  
			b[1] = (byte) (n >> 16 & 0xff);  
			b[0] = (byte) (n >> 24 & 0xff);  
		}
		return b;  
    }  
	
	/**
	 * Despite the name, the flag chooses the order: little-endian puts the low byte first and
	 * big-endian puts it second.
	 */
	public static byte[] ShortToLeBytes(short n,boolean littleEndian) {  
		byte[] b = new byte[2];  
		
		if (littleEndian) {
			b[0] = (byte)(n & 0xff);  
			b[1] = (byte)(n >> 8 & 0xff);  
		} else {
			b[1] = (byte)(n & 0xff);  
			b[0] = (byte)(n >> 8 & 0xff);  
		}
		return b;  
    }  
  
    /**
     * Masking each shifted byte stops sign extension from a negative byte spreading into higher
     * bits. Bytes 78 56 34 12 read little-endian give 0x12345678. Four bytes from offset must
     * exist in both modes.
     */
    public static int bytesToInt(byte[] bytes,int offset,boolean littleEndian) {  
    	int nRet = 0;
		if (littleEndian) {
			nRet |= (bytes[offset++] & 0xFF);
			nRet |= (bytes[offset++] << 8) & 0xFF00;
			nRet |= (bytes[offset++] << 16) & 0xFF0000;
			nRet |= (bytes[offset++] << 24) & 0xFF000000;
		} else {
			int nEnd = offset + 3;
			nRet |= (bytes[nEnd--] & 0xFF);
			nRet |= (bytes[nEnd--] << 8) & 0xFF00;
			nRet |= (bytes[nEnd--] << 16) & 0xFF0000;
			nRet |= (bytes[nEnd] << 24) & 0xFF000000;
		}
		return nRet;
    }
    
    /**
     * Two-byte version of bytesToInt; the int result is cast to short, so 0xFF 0xFF gives -1.
     */
    public static short bytesToShort(byte[] bytes,int offset,boolean littleEndian) {
    	int nRet = 0;
    	if (littleEndian) {
    		nRet |= (bytes[offset++] & 0xFF);
        	nRet |= (bytes[offset++] << 8) & 0xFF00;
        } else {
        	int nEnd = offset + 1;
        	nRet |= (bytes[nEnd--] & 0xFF);
        	nRet |= (bytes[nEnd--] << 8) & 0xFF00;
        }
    	return (short)nRet;
    }  
	
	/**
	 * Returns true whenever createNewFile throws nothing, including when the file already existed;
	 * any exception gives false.
	 */
	public static boolean createFile(File file) {
		boolean success = false;
		try {
			file.createNewFile();
			success = true;
		} catch (Exception e) {
		}
		return success;
	}
	
	/**
	 * Any exception during the existence check counts as not existing.
	 */
	public static boolean isFileExist(File file) {
		boolean exists = false;
		 try {
			 exists = file.exists();
		 } catch (Exception e) {
		 }
		 return exists;
	}
	
	public static boolean isFileExist(String directory, String name) {
		File file = new File(directory, name);
		return isFileExist(file);
	}
	
	/**
	 * Delegates to isDirectoryExist, which only checks existence, so a plain file also counts.
	 */
	public static boolean isFileExist(String path) {
		return Common.isDirectoryExist(path);
	}
	
	public static boolean isDirectoryExist(String directory) {
		File dir = new File(directory);
		return isFileExist(dir);
	}
	
	public static boolean isDirectoryExist(File dir) {
		return isFileExist(dir);
	}
	
	/**
	 * Returns 0 when the directory already exists or is created, MAKE_DIRS_ERROR when mkdirs
	 * returns false, and MAKE_DIRS_EXCEPTION when the check throws.
	 */
	public static int createDirectorys(String path) {
		int nRet = 0;
		File dir = new File(path);
		try {
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					nRet = MAKE_DIRS_ERROR;
				}
			}
		} catch(Exception e) {
			nRet = MAKE_DIRS_EXCEPTION;
		}
		return nRet;
	}
	
	public static String getSuffix(File file) {
		String name = file.getName();
		return getSuffix(name);
	}
	
	/**
	 * Cuts at the last dot: "a.b.jpg" gives "a.b"; a name without a dot comes back unchanged.
	 */
	public static String getName_NoSuffix(String fileName) {
		int dot = fileName.lastIndexOf(".");
		return dot < 0 ? fileName : fileName.substring(0, dot);
	}
	
	/**
	 * Text after the last dot, lower-cased: "Clip.MP4" gives "mp4". Without a dot lastIndexOf
	 * gives -1, so the whole name is returned ("README" gives "readme"); a null name gives null.
	 */
	public static String getSuffix(String fileName) {
		String suffix = null;
		try {
			suffix = fileName.substring(fileName.lastIndexOf(".") + 1,
					fileName.length()).toLowerCase();
		} catch (Exception e) {
		}
		return suffix;
	}

	public static String getMIMEType(File file) {
		String name = file.getName();
		return getMIMEType(name);	
	}
	
	/**根据文件后缀获取MIME类型
	 * @param filename 一般采用的是文件路径
	 * 
	 * @return
	 */
	public static String getMIMEType(String filename) {
		String type = "";
		
		/* 获取文件后缀名 */
		String suffix = getSuffix(filename);
	
		if (suffix != null) {
			if (!suffix.equals("m4a") && !suffix.equals("mp3") && !suffix.equals("mid") &&
					!suffix.equals("xmf") && !suffix.equals("ogg") &&
					!suffix.equals("wav")) {
				if (!suffix.equals("3gp") && !suffix.equals("mp4") && !suffix.equals("avi")) {
					if (!suffix.equals("jpg") && !suffix.equals("gif") &&
							!suffix.equals("png") && !suffix.equals("jpeg") &&
							!suffix.equals("bmp")) {
						if (suffix.equals("apk")) {
							type = "application/vnd.android.package-archive";
						}
						else if (suffix.equals("txt")) {
							type = "text";
						}
						else {
							type = "*";
						}
					} else {
						type = "image";
					}
				}
				else {
					type = "video";
				}
			}
			else {
				type = "audio";
			}
			if (!suffix.equals("apk"))
				type += "/*";
		}
		
		return type;
	}
	
		/**
		 * Formats the current time with the given pattern in the default locale; an invalid
		 * pattern makes SimpleDateFormat throw IllegalArgumentException.
		 */
		public static String time2string(String fmt) {
			SimpleDateFormat formatter = new SimpleDateFormat(fmt);
			return formatter.format(new Date());
		}
		
		/**
		 * Recursive byte total of all files below directory; a directory that cannot be listed
		 * (listFiles returns null) adds 0.
		 */
		public static long getDirectoryLength(File directory) {
			long size = 0;
			 File[] children = directory.listFiles();
			 if (children == null) {
				 return size;
			 }
			 for (File child : children) {
				 if (child.isFile()) {
					 size = size + child.length();
				 } else {
					 size += getDirectoryLength(child);
				 }
			 }
			 return size;
		}
		
		/**
		 * Deletes children before their parent, since a directory must be empty to be deleted; the
		 * first failure stops the walk and returns false, leaving the remaining entries in place.
		 * For a plain file listFiles is null, so only the file itself is deleted.
		 */
		public static boolean deleteTree(File file) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					if (!deleteTree(child)) {
						return false;
					}
				}
			}
			return file.delete();
		}
		
		/**
		 * Builder with the app icon and title already set; callers add the message, view and
		 * buttons.
		 */
		public static AlertDialog.Builder commonDialogBuilder(Context context) {
			return (new AlertDialog.Builder(context)).setIcon(R.drawable.logo_about).setTitle(R.string.app_name);
		}
		

}
