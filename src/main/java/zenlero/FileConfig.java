/*
 * Stores a recording's metadata in a small XML file at `path` and reads it back. `create()` builds
 * a `Config` element with a formatted time attribute and child elements for the recorder kind,
 * media path, a `Res` group (puid, resource type, index), start and end times and the reasons. It
 * then writes the result to `path`. `fromFile` rebuilds an instance from the first `Config`
 * element it finds. `setEndTime` rewrites only the `EndTime` text of an existing file.
 * `reasons2String` and `string2Reasons` give the writer and reader the same comma-separated form
 * for the reason list.
 */
package zenlero;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import util.XMLParser;

public class FileConfig {

	public final static String TAG_CONFIG = "Config";
	public final static String ATTR_TIME = "Time";
	public final static String ATTR_MARKER = "Maker";
	public final static String ATTR_VERSION = "Version";
	public final static String NODE_TYPE = "Type";
	public final static String NODE_OBJ_PATH = "Path";
	public final static String NODE_RESOUCE = "Res";
	public final static String NODE_PUID = "PUID";
	public final static String NODE_RES_TYPE = "ResType";
	public final static String NODE_RES_IDX = "ResIdx";
	public final static String NODE_START_TIME = "StartTime";
	public final static String NODE_END_TIME = "EndTime";
	public final static String NODE_REASON = "Reason";
	
	public final static String REASON_RECORD = "MCU录像";
	public final static String REASON_SNAPSHOT = "MCU抓拍";

	/** 状态错误 */
	public static final int ERROR_SUCCESS = 0;
	/**
	 * Returned by no method shown here; `create()` reports only `ERROR_SUCCESS` or
	 * `ERROR_CREATE_CFG`.
	 */
	public static final int ERROR_EXIST_FILE = 0x10001;
	private static final int ERROR_CREATE_CFG = 0x10002;
	
	public enum IRecoder{
		MPU_RECORD,
		MPU_SNAPSHOT,
		MCU_RECORD,
		MCU_SNAPSHOT,
		Remote,
	}
	public IRecoder recoder;
	public String path;//the path of the config file.
	public String objPath;//the path of the media file
	public String puid;
	public String resType;
	/**
	 * -1 marks an unset index and is written as "-1" if `create()` runs before it is assigned.
	 */
	public int resIdx = -1;
	/**
	 * Milliseconds since the epoch: `create()` passes it to `new Date` for the `Time` attribute
	 * and also writes it raw as `StartTime`.
	 */
	public long recordUtc;
	public long endTime;
	public String remoteURL;
	
	public List<String> recordReasons = new ArrayList<String>();
	
	/**
	 * Needs `path` and `recoder` set, since `recoder.name()` is called unconditionally. The `Time`
	 * attribute uses the default time zone, while `StartTime` and `EndTime` stay numeric millis so
	 * `fromFile` can parse them back. Any `IOException` is logged and turned into
	 * `ERROR_CREATE_CFG`.
	 */
	public int create(){
		int ret = ERROR_SUCCESS;
		
		File cfg = new File(path);
		try {
			XMLParser xmlParser = new XMLParser();
			
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Node parentNode = xmlParser.addTag(TAG_CONFIG, 
					ATTR_TIME,dateFormat.format(new Date(recordUtc)),
					ATTR_MARKER,"Morgan",
					ATTR_VERSION,"1.0");	
			xmlParser.add_tag_parent_val(parentNode, NODE_TYPE, recoder.name());
			xmlParser.add_tag_parent_val(parentNode, NODE_OBJ_PATH, objPath);
			
			Node ndRes = xmlParser.add_tag_parent(parentNode, NODE_RESOUCE);
			
			xmlParser.add_tag_parent_val(ndRes, NODE_PUID, puid);
			xmlParser.add_tag_parent_val(ndRes, NODE_RES_TYPE, resType);			
			xmlParser.add_tag_parent_val(ndRes, NODE_RES_IDX, resIdx + "");
						
			xmlParser.add_tag_parent_val(parentNode, NODE_START_TIME, String.valueOf(recordUtc));			
			xmlParser.add_tag_parent_val(parentNode, NODE_END_TIME, String.valueOf(endTime));
			xmlParser.add_tag_parent_val(parentNode, NODE_REASON, reasons2String(recordReasons));
			
			FileOutputStream fos = new FileOutputStream(cfg);
			fos.write(xmlParser.toString().getBytes());
			fos.close();
			
		} catch (IOException e) {
			e.printStackTrace();
			ret = ERROR_CREATE_CFG;
		}
		return ret; 
	}
	
	/**
	 * Puts commas only between items, so ["a", "b"] gives "a,b" and an empty list gives "".
	 */
	public static String reasons2String(List<String> recordReasons)
	{
		StringBuilder sb = new StringBuilder();
		Iterator<String> iter = recordReasons.iterator();
		while(iter.hasNext())
		{
			String string = iter.next();
			sb.append(string);
			if(iter.hasNext())
				sb.append(',');
		}
		return sb.toString();
	}
	
	/**
	 * Clears the target list first. `String.split` drops trailing empty pieces, so "a,b," yields
	 * [a, b], while "" yields a single empty string.
	 */
	public static void string2Reasons(List<String> reasonList, String reasons)
	{
		reasonList.clear();
		String rea[] = reasons.split(",");
		for(String string : rea)
		{
			reasonList.add(string);
		}
	}
	
	public static FileConfig fromPath(String path){
		File file = new File(path);
		return fromFile(file);		
	}
	
	/**
	 * Returns null when the file does not exist, or when `Type` is not an `IRecoder` constant, or
	 * when `ResIdx` or `EndTime` fails to parse. A bad `StartTime` is only logged and leaves 0. If
	 * reading fails or the parser returns null, the caller still gets an instance with just `path`
	 * filled.
	 */
	public static FileConfig fromFile(File file){
		FileConfig rlt = null;
		
		if( file.exists()){
			rlt = new FileConfig();
			rlt.path = file.getPath();
			try {				
				byte[] buffer = new byte[1024]; 
				int len = -1; 
				FileInputStream is = new FileInputStream(file);
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				while ((len = is.read(buffer))!=-1){ 
					os.write(buffer,0,len); 
				}
				is.close();
				
				NodeList root = XMLParser.parseString(new String(os.toByteArray(),"UTF-8"));
				if (root == null) return rlt;
				
				for (int i = 0; i < root.getLength(); i++) {
					Node node = root.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(TAG_CONFIG)) {
						// Only direct children of `Config` are examined, and element names other
						// than the known tags are ignored.
						for (Node itr = node.getFirstChild(); itr != null; itr = itr.getNextSibling()) {
							if ((itr instanceof Element)) {
								if(NODE_TYPE.equals(itr.getNodeName())){
									Node textnode = itr.getFirstChild();
									try {
										rlt.recoder = IRecoder.valueOf(textnode.getNodeValue());	
									} catch (Exception e) {
										e.printStackTrace();
										rlt = null;
										return rlt;
									}
									
								}else if(NODE_OBJ_PATH.equals(itr.getNodeName())){
									Node textnode = itr.getFirstChild();
									rlt.objPath = textnode.getNodeValue();
								}else if(NODE_RESOUCE.equals(itr.getNodeName())){
									// `Res` children are matched by name alone, so text and
									// whitespace nodes fall through every branch.
									for (Node res = itr.getFirstChild(); res != null; res = res.getNextSibling()) {
										if(NODE_PUID.equals(res.getNodeName())){
											Node textnode = res.getFirstChild(); 
											rlt.puid = textnode.getNodeValue();
										}else if(NODE_RES_TYPE.equals(res.getNodeName())){
											Node textnode = res.getFirstChild(); 
											rlt.resType = textnode.getNodeValue();
										}else if(NODE_RES_IDX.equals(res.getNodeName())){
											try {
												Node textnode = res.getFirstChild(); 
												rlt.resIdx = Integer.parseInt(textnode.getNodeValue());
											} catch (Exception e) {
												e.printStackTrace();
												rlt = null;
												return rlt;
											}
										}
									}
								}else if(NODE_START_TIME.equals(itr.getNodeName())){
									try {
										Node textnode = itr.getFirstChild(); 
										rlt.recordUtc = Long.parseLong(textnode.getNodeValue());
									} catch (NumberFormatException e) {
										e.printStackTrace();
									}																 
								}else if(NODE_END_TIME.equals(itr.getNodeName())){
									try {										
										Node textnode = itr.getFirstChild(); 
										rlt.endTime = Long.parseLong(textnode.getNodeValue());
									} catch (NumberFormatException e) {
										e.printStackTrace();
										rlt = null;
										return rlt;
									}
								}else if(NODE_REASON.equals(itr.getNodeName())){
									Node textnode = itr.getFirstChild(); 
									// An empty `Reason` element has no text child, and in that
									// case the reason list stays empty.
									String reasons = (null != textnode) ? textnode.getNodeValue() : null;
									if(null != reasons) string2Reasons(rlt.recordReasons, reasons);								
								}
							}
						}
					// Only the first `Config` element is used; later ones are never read.
					break;
					}
				}
			}catch (FileNotFoundException e) {
				e.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		return rlt;
	}
	
	/**
	 * Sets the field first, then re-reads the whole file and replaces the text under the first
	 * `EndTime` element. It then serialises the `Config` node back over the file. If the file is
	 * missing or has no `EndTime`, the field changes but the file does not.
	 */
	public void setEndTime(long endTime){
		
		this.endTime = endTime;
		
		File file = new File(path);
		byte[] buffer = new byte[1024]; 
		int len = -1;
		FileInputStream is;
		try {
			is = new FileInputStream(file);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			while ((len = is.read(buffer))!=-1){ 
				os.write(buffer,0,len); 
			}
			is.close();
			
			NodeList root = XMLParser.parseString(new String(os.toByteArray(),"UTF-8"));
			if (root == null) return;
			
			for (int i = 0; i < root.getLength(); i++) {
				Node node = root.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(TAG_CONFIG)) {
					for (Node itr = node.getFirstChild(); itr != null; itr = itr.getNextSibling()) {
						if ((itr instanceof Element)) {
							if(NODE_END_TIME.equals(itr.getNodeName())){
								Node textnode = itr.getFirstChild();
								textnode.setNodeValue(endTime+"");
							
								FileWriter fw = new FileWriter(file);
								String newXml = XMLParser.nodeToStr(node, "UTF-8");
								
								fw.write(newXml);
								fw.close();
								
								return;
							}
						}
					}
				}
			}
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps the recorder kind to a file extension: both snapshot kinds give "jpg", both record
	 * kinds give "avi", and `Remote` gives null. `recoder` must be non-null because the switch
	 * throws on null.
	 */
	public String recoder2FileType(){
		String rlt = null;
		switch (this.recoder) {
		case MCU_SNAPSHOT:
			rlt = "jpg";
			break;
		case MCU_RECORD:
			rlt = "avi";
			break;
		case MPU_SNAPSHOT:
			rlt = "jpg";
			break;
		case MPU_RECORD:
			rlt = "avi";
			break;
		default:
			
			break;
		}
		
		return rlt;
	}
}
