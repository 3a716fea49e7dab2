/*
 * Turns device and platform replies into client model objects and builds request XML for outgoing
 * commands. The XML helpers read attribute values from parsed nodes and add StoredFileInfo entries
 * to a caller's list, or PeerUnit and resource children to a tree. insertCEFSFile decodes a binary
 * reply laid out as a 12-byte header followed by fixed-size records, and uses a one-element
 * startTime array to ask the caller for a follow-up query. Each response parser passes its result
 * back by replacing resp[0] or result[0], and returns 0 on success or 16388 when the reply does
 * not match.
 */
package client;

import common.Logger;
import common.MessageHead;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import util.Base64;
import util.CommonMethod;
import util.XMLParser;

public class ClientAssist {

	/**
	 * Copies the Name, Path, Size, BeginTime and EndTime attributes as raw strings without
	 * checking them; the Reason child is optional, and the field stays unset when it is absent.
	 * Each call appends exactly one entry to the caller's list.
	 */
	public static void insertFile(String puid, String resType, int resIdx, List<StoredFileInfo> files, Node file) {
		StoredFileInfo sfi = new StoredFileInfo();
		sfi.name = XMLParser.GetAttrVal(file, "Name");
		sfi.path = XMLParser.GetAttrVal(file, "Path");
		sfi.size = XMLParser.GetAttrVal(file, "Size");
		sfi.beginTime = XMLParser.GetAttrVal(file, "BeginTime");
		sfi.endTime = XMLParser.GetAttrVal(file, "EndTime");
		sfi.objPuid = puid;
		sfi.objResIdx = resIdx;
		sfi.objResType = resType;

		Node reason = XMLParser.FindSubNode_1(file, "Reason");
		if(reason != null){
			sfi.reason = XMLParser.getNodeVal(reason);
		}
		
		files.add(sfi);
	}

	public static void insertSpecifiedPu(DomainNode father, Node pu) {
		String resType = XMLParser.GetAttrVal(pu, "ResType");
		// Only a node with ResType SELF and ModelType ENC, WENC or CSU becomes a PeerUnit; any
		// other node is skipped without notice.
		if (resType != null && resType.equals("SELF")) {
			String modelType = XMLParser.GetAttrVal(pu, "ModelType");
			if (modelType != null
					&& (modelType.equals("ENC") || modelType.equals("WENC") || modelType.equals("CSU"))) {
				PeerUnit self = new PeerUnit();
				
				if(modelType.equals("ENC")){
					modelType = "ENC";
				}
				else if(modelType.equals("WENC")){
					modelType = "WENC";
				}
				else if(modelType.equals("CSU")){
					modelType = "CSU";
				}
				
				// The PUID is taken from the node's text content, not from an attribute.
				self.puid = XMLParser.getNodeVal(pu);
				self.resIdx = XMLParser.GetAttrVal(pu, "ResIdx");
				self.name = XMLParser.GetAttrVal(pu, "Name");
				self.desc = XMLParser.GetAttrVal(pu, "Description");
				self.enable = XMLParser.GetAttrVal(pu, "Enable");
				self.online = XMLParser.GetAttrVal(pu, "Online");
				self.immitted = XMLParser.GetAttrVal(pu, "Immitted");
				// 设备模型名称
				self.modelName = XMLParser.GetAttrVal(pu, "ModelName");
				self.modelType = modelType;
				// 添加厂商信息
				self.manufactureID = XMLParser.GetAttrVal(pu, "ManufactureID");
				self.hardwareVersion = XMLParser.GetAttrVal(pu, "HardwareVersion");
				self.softwareVersion = XMLParser.GetAttrVal(pu, "SoftwareVersion");
				// 经纬度
				self.longitude = XMLParser.GetAttrVal(pu, "Longitude");
				self.latitude = XMLParser.GetAttrVal(pu, "Latitude");
				// Remark is Base64 text decoded with the platform default charset; if decoding
				// fails, the stack trace is printed, remark stays unset and the unit is still
				// added below.
				String remark = XMLParser.getAttrVal(pu, "Remark", null);
				if(remark != null){
					try {
						self.remark = new String(Base64.decode(remark.toCharArray()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				father.addChild_0(self);
			}
		}
	}

	/**
	 * Type is preferred over ResType, Description over Desc, and Idx over ResIdx, so both
	 * spellings of a reply are accepted. A SELF resource updates the father unit itself, an
	 * unknown type adds nothing, and every created child copies father.online, so the father's
	 * online state must be set before this is called.
	 */
	public static void insertResources(PeerUnit father, Node resource) {
		// 得到子资源类型
		String resType;
		if ((resType = XMLParser.GetAttrVal(resource, "Type")) == null) {
			resType = XMLParser.GetAttrVal(resource, "ResType");
		}

		if (resType != null) {
			// 获取子资源名称
			String name;
			// 获取子资源描述
			String desc;
			// 获取子资源标识
			String resIdx;
			// 获取子资源启用状态
			String enable;

			name = XMLParser.GetAttrVal(resource, "Name");
			if ((desc = XMLParser.GetAttrVal(resource, "Description")) == null) {
				desc = XMLParser.GetAttrVal(resource, "Desc");
			}
			if ((resIdx = XMLParser.GetAttrVal(resource, "Idx")) == null) {
				resIdx = XMLParser.GetAttrVal(resource, "ResIdx");
			}
			enable = XMLParser.GetAttrVal(resource, "Enable");

			ClientNode res = null;
			// 如果是自身资源
			if (resType.equals("SELF")) {
				father.name = name;
				father.desc = desc;
				father.resIdx = resIdx;
				father.enable = enable;
			} else {
				if (resType.equals("PTZ")) {
					res = new PTZ();
				} else if (resType.equals("IV")) {
					res = new InputVideo();
				} else if (resType.equals("IA")) {
					res = new InputAudio();
				} else if (resType.equals("OA")) {
					res = new OutputAudio();
				} else if (resType.equals("SC")) {
					res = new StorageCell();
				} else if (resType.equals("SG")) {
					res = new Storager();
				} else if (resType.equals("GPS")) {
					res = new GPS();
				} else if (resType.equals("ODL")) {
					res = new OutputDigitalLine();
				}

				if (res != null) {
					res.name = name;
					res.desc = desc;
					res.resIdx = resIdx;
					res.enable = enable;
					res.online = father.online;

					father.addChild(res);
				}
			}
		}
	}

	/**
	 * 
	 * @param puid
	 * @param resType
	 * @param resIdx
	 * @param files
	 * @param cmdId  命令类型
	 * @param resp
	 * @param startTime  如果beginTime/endTime都没有查询到完整的记录，那么就需要继续发起查询，startTime就是记录下一次查询的开始时间
	 * @return true：查询结束  false：查询未结束，startTime获得下一次继续查询的起始时间，继续查询剩余没有查询到的列表
	 */
	public static boolean insertCEFSFile(String puid, String resType, int resIdx, List<StoredFileInfo> files, 
										 int cmdId, byte[] resp, long[] startTime) {
		// Layout: bytes 0-3 hold the command id, 4-7 the error code, 8-11 the record length, and
		// records start at byte 12. A record whose start time is zero carries the resume time in
		// its next four bytes.
		boolean isEnd = true;
		
		int length = resp.length - 12;
		// A reply shorter than the 12-byte header gives a record length of 0, and so no records
		// are read.
		int unitLen = length >= 0 ? CommonMethod.bytesToInt(resp, 8, false) : 0;
		// A record query needs 12 bytes per record: start, end, rate, reason and one skipped byte.
		// A picture query needs 8: time, index, two reason bytes and a pad byte.
		int recordLen = (cmdId == 0x00010014) ? 12 : 8;// 每条记录读取的最小字节数
		// Example: a 60-byte reply with unitLen 16 leaves 48 payload bytes, so count is 3.
		// Trailing bytes that do not fill a whole unit are dropped, and a unitLen smaller than
		// recordLen parses nothing, so the method returns true.
		int count = (unitLen >= recordLen) ? length / unitLen : 0;
		int pos;// resp中位置
		byte byValue;
		byte pic_index = 0;// 图片索引
		int sttTm, endTm; 
		int lastSecond  = 0;
		int stmRate;
		int noInSecond = 0;// 用于记录相同时间的图片序号
		
		if(cmdId == 0x00010014){//录像查询
			for (int index = 0; index < count; index++){
				// Each record starts at a multiple of unitLen after the header; bytes past the
				// fields read here are skipped.
				pos = index * unitLen + 12;
				
				sttTm = CommonMethod.bytesToInt(resp, pos, false);
				
				// Records before the marker are already in the list. The caller should query again
				// from startTime[0] and merge the new results into the same list.
				if(sttTm == 0){ //表示本次查询并没有获取到完整的记录
					isEnd = false;//发起下一次查询指示
					startTime[0] = CommonMethod.bytesToInt(resp, pos+4, false);
					break;
				}
				
				pos += 4;
				
				endTm = CommonMethod.bytesToInt(resp, pos, false);// 录像结束时间
				pos += 4;
				
				stmRate = CommonMethod.bytesToShort(resp, pos, false);// 录像码率
				pos += 2;
				
				// Byte 10 of the record is the reason code passed to parseReson; byte 11 is
				// skipped.
				byValue = resp[pos];
			    pos += 1;
			    
			    pos += 1;
			    
			    if( (pos - 12 - 4) % unitLen != 0 ){
			    	System.out.println("pos : " + pos);
			    }
			    // Seconds become milliseconds for the %t conversions, which use the default time
			    // zone. substring(2) keeps the last two year digits, so the name is a 12-digit
			    // yyMMddHHmmss stamp plus ".avi".
			    long ltime = sttTm * 1000L;
				String month = String.format("%tm", ltime);// 获取月
				String day = String.format("%td", ltime);// 获取日
				String year = String.format("%tY", ltime);// 获取年
				String hour = String.format("%tH", ltime);// 获取时
				String minute = String.format("%tM", ltime);// 获取分
				String second = String.format("%tS", ltime);// 获取秒

			    StoredFileInfo sfi = new StoredFileInfo();
			    sfi.beginTime = "" + sttTm;
			    sfi.endTime = "" + endTm;
			    sfi.name = year.substring(2) + month + day + hour + minute + second + ".avi";
			    sfi.reason = parseReson(cmdId, byValue);
			    // The size is an estimate of duration × 128 × rate, done in long arithmetic; for
			    // example 60 s at rate 512 gives 60*128*512 = 3932160.
			    sfi.size = "" + (endTm - sttTm)*128L*stmRate;
			    sfi.objPuid = puid;
			    sfi.objResIdx = resIdx;
			    sfi.objResType = resType;
			    
			    files.add(sfi);
			}
		}
		else if(cmdId == 0x00010024){//图片查询
			
			for (int index = 0; index < count; index++){
				pos = index * unitLen + 12;
				
				sttTm = CommonMethod.bytesToInt(resp, pos, false);
				
				if(sttTm == 0){ //表示本次查询并没有获取到完整的记录
					isEnd = false;//发起下一次查询指示
					startTime[0] = CommonMethod.bytesToInt(resp, pos+4, false);
					break;
				}
				
				// Numbers pictures that share the same second in consecutive records: three
				// records in a row with one timestamp get 0, 1 and 2, and the count resets when
				// the time changes.
				if(lastSecond == sttTm && lastSecond != 0){
					noInSecond ++;
				}
				else{
					noInSecond = 0;
				}
				lastSecond = sttTm;
				
				pos += 4;
				
				pic_index = resp[pos];// 图片索引
			    pos += 1;
			    
				// Byte 5 is read but replaced straight away; the reason code used is byte 6, and
				// byte 7 is skipped by the += 2.
				byValue = resp[pos];
			    pos += 1;
			    
				byValue = resp[pos];// 报警类型
			    pos += 2;
			    
			    if( (pos - 12 - 4) % unitLen != 0 ){
			    	System.out.println("pos : " + pos);
			    }
			    
			    long ltime = sttTm * 1000L;
				String month = String.format("%tm", ltime);// 获取月
				String day = String.format("%td", ltime);// 获取日
				String year = String.format("%tY", ltime);// 获取年
				String hour = String.format("%tH", ltime);// 获取时
				String minute = String.format("%tM", ltime);// 获取分
				String second = String.format("%tS", ltime);// 获取秒

			    StoredFileInfo sfi = new StoredFileInfo();
			    sfi.mNoInSecond = noInSecond;
			    sfi.beginTime = "" + sttTm;
			    sfi.endTime = sfi.beginTime;
			    // The picture index is appended so that pictures taken in the same second get
			    // different names.
			    sfi.name = year.substring(2) + month + day + hour + minute + second + "_"+pic_index+".jpg";// 图片索引
			    sfi.reason = parseReson(cmdId, byValue);
			    sfi.size = "96256";// 图片大小
			    sfi.objPuid = puid;
			    sfi.objResIdx = resIdx;
			    sfi.objResType = resType;
			    
			    files.add(sfi);
			}
		}
		
		return isEnd;
	}
	
	/**
	 * 解析原因类型
	 * @param cmdId  命令请求类型
	 * @param byValue 本地报警类型
	 * @return 
	 * <pre>
	 *  CN版:   0 前端计划录像
	 * 			1 手动录像
	 * 			2 联动录像(发生报警)
	 * 			3 联动录像(侦测到移动)
	 * 			4 联动录像(视频信号丢失)
	 * </pre>
	 */
	private static String parseReson(int cmdId, byte byValue){
		// Chooses Chinese labels when the default locale's language is zh and English otherwise. A
		// code outside 0-4, or a command id other than the record or picture query, returns null.
		Locale local = Locale.getDefault();
		
		if(local.getLanguage().equals("zh")){
			if(cmdId == 0x00010014){//录像查询
				switch(byValue){
					case 0 : return "前端计划录像"; 
					case 1 : return "手动录像";
					case 2 : return "联动录像(发生报警)";
					case 3 : return "联动录像(侦测到移动)";
					case 4 : return "联动录像(视频信号丢失)";
				} 
			}else if(cmdId == 0x00010024){//图片查询
				switch(byValue){
					case 0 : return "前端计划抓拍";
					case 1 : return "手动抓拍";
					case 2 : return "联动抓拍(发生报警)";
					case 3 : return "联动抓拍(侦测到移动)";
					case 4 : return "联动抓拍(视频信号丢失)";
				}
			}
		}
		else{
			if(cmdId == 0x00010014){//录像查询
				switch(byValue){
					case 0 : return "front-end schedule record"; 
					case 1 : return "manual record";
					case 2 : return "alarm occurs";
					case 3 : return "motion detected";
					case 4 : return "video signal lost";
				} 
			}else if(cmdId == 0x00010024){//图片查询
				switch(byValue){
					case 0 : return "front-end schedule snapshot";
					case 1 : return "manual snapshot";
					case 2 : return "alarm occurs";
					case 3 : return "motion detected";
					case 4 : return "video signal lost";
				}
			}
		}
		return null;
	}

	/**
	 * Reads the first header field, the same 12-byte header that insertCEFSFile skips.
	 */
	public static int getCmdId(byte[] resp) {
		return CommonMethod.bytesToInt(resp, 0, false);
	}
	
	public static int getErrorCode(byte[] resp) {
		return CommonMethod.bytesToInt(resp, 4, false);
	}
	
	/**
	 * Joins the items with "|" and no trailing separator, so ["a","b"] gives "a|b" and an empty
	 * list gives "".
	 */
	public static String streamTypes2String(List<String> streamTypes) {
		String sRet = "";
		Iterator<String> it = streamTypes.iterator();
		while (it.hasNext()) {
			String streamType = it.next();
			if(it.hasNext()) {
				streamType += "|";
			}
			sRet += streamType;
		}
		return sRet;
	}
	
	/*
	 * 在分组下查找编号为parentNode_index的分组
	 */
	public static LogicGroup findParent(LogicGroup lg, String parentNode_index) {
		// "0" asks for the root: lg is returned only when it is not a logic group node. Otherwise
		// the search goes depth first through nested LogicGroup children and returns the first
		// group whose node_index matches.
		if (parentNode_index.equals("0")) {
			if (lg.isLogicGroupNode()) {
				return null;
			} else {
				return lg;
			}
		} else if (parentNode_index.equals(lg.node_index)) {
			return lg;
		} else {
			for (Iterator<ClientNode> piter = lg.children().iterator(); piter
					.hasNext();) {
				ClientNode child = piter.next();
				if (child instanceof LogicGroup) {
					LogicGroup subGroup = (LogicGroup) child;
					LogicGroup theparent = findParent(subGroup, parentNode_index);
					if (theparent != null) {
						return theparent;
					}
				}
			}
		}

		return null;
	}

	/**
	 * 处理数据包
	 * 
	 * @param data
	 *            数据
	 * @param offset
	 *            数据偏移量
	 * @param length
	 *            数据长度
	 * @return 处理结果
	 */
	public static int HandleEvent(CREvent event, byte[] data, int offset, int length, int tran) {

		return 0;
	}
	
	public static void formatCustomEvent(CRClient client, XMLParser xmlParser,
			String dstType, String dstID, String evtID, boolean ignoreFlag,
			CREvent.Level level, String... desc_attr_values) {
		// A priority of -1 and a null EPID leave Prio and EPID off the Cmd node; a null dstID is
		// written as an empty DstID.
		Node cmd = ClientAssist.formatCustomRequestHeader(xmlParser, -1, null, "CTL_CUI_SendCustomEvent");
		Node evt = xmlParser.add_tag_parent(cmd, "Event", "DstType", String.valueOf(dstType), "DstID", (dstID == null ? "" : dstID));
		xmlParser.add_tag_parent_val(evt, "ID", evtID);
		xmlParser.add_tag_parent_val(evt, "IgnoreFlag", ignoreFlag ? "1" : "0");
		xmlParser.add_tag_parent_val(evt, "Level", (level == null ? CREvent.Level.Notify : level).toString());
		// The extra values must be attribute name/value pairs. An odd count throws after Msg, Cmd
		// and Event have already been added to xmlParser, so that parser holds a partial request.
		if (desc_attr_values.length % 2 != 0) throw new RuntimeException(); 
		String[] param = new String[desc_attr_values.length + 1];
		System.arraycopy(desc_attr_values, 0, param, 1, desc_attr_values.length);
		// The first entry is the tag name, followed by the pairs, so the Description element gets
		// one attribute per pair.
		param[0] = "Description";
		xmlParser.add_tag_parent(evt, param);
	}
	
	
	/**
	 * Builds Msg, then Cmd, then DstRes, and returns the DstRes node so callers can add request
	 * parameters beneath it.
	 */
	public static Node formatCommonRequestHeader(XMLParser xmlParser, String domainRoad, int prio, String epid, String optType, String optID, String resType, int resIdx) {
		Node msg = xmlParser.addTag2("Msg", "Name", "CUCommonMsgReq", "DomainRoad", domainRoad);
		Node cmd = xmlParser.add_tag_parent(msg, "Cmd", "Type", optType, "Prio", String.valueOf(prio), "EPID", epid);
		return xmlParser.add_tag_parent(cmd, "DstRes", "Type", resType, "Idx", String.valueOf(resIdx), "OptID", optID);
	}

	public static Node formatSetHeader(XMLParser xmlParser, String domainRoad, int prio, String epid, String cfgID, String resType, int resIdx) {
		return formatCommonRequestHeader(xmlParser, domainRoad, prio, epid, "SET", cfgID, resType, resIdx);
	}
	
	public static Node formatGetHeader(XMLParser xmlParser, String domainRoad, int prio, String epid, String cfgID, String resType, int resIdx) {
		return formatCommonRequestHeader(xmlParser, domainRoad, prio, epid, "GET", cfgID, resType, resIdx);
	}
	
	public static Node formatCommonCtlHeader(XMLParser xmlParser, String domainRoad, int prio, String epid, String ctlID, String resType, int resIdx) {
		return formatCommonRequestHeader(xmlParser, domainRoad, prio, epid, "CTL", ctlID, resType, resIdx);
	}
	
	/**
	 * 服务端发起
	 * @param isPlatform 服务端还是客户端请求
	 * @param data 服务端应答
	 * @param offset 数据偏移量
	 * @param length 数据长度
	 * @param result 该方法的返回值请求结果是0，那么 result[0]是请求resp节点
	 * @param ctrlID
	 * @return
	 */
	public static int parseCommonResponse(boolean isPlatform, byte[] data, int offset, int length, Node[] result, String ctrlID) {
		int nRet;
		// The XML follows an 80-byte header for platform messages and a 28-byte header otherwise;
		// a reply with no Msg element gives 16388 and leaves result untouched.
		Node msg = getMsgNode(isPlatform ? 80 : 28, data, offset, length);
		if (msg == null) {
			nRet = 16388;
		}
		else {
			result[0] = msg;
			nRet = parseCommonResponse(result, ctrlID);
		}
		return nRet;
	}
	
	/**
	 * 客户端发起
	 * @param resp 该方法的返回值请求结果是0，那么 resp 是请求resp节点
	 * @param ctrlID
	 * @return
	 */
	public static int parseCommonResponse(Node[] resp, String ctrlID) {
		return parseCommonResponse_new(resp, new String[]{ctrlID});
	}
	
	/**
	 * The checks run in order: NUErrorCode on Cmd, then OptID on DstRes, then ErrorCode on DstRes.
	 * A missing attribute or node, or an OptID mismatch, returns 16388; a non-numeric code also
	 * leaves 16388.
	 */
	public static int parseCommonResponse_new(Node[] resp, String[] optIDs) {
		
		int ec = 16388;
		Node cmd = XMLParser.FindSubNode_1(resp[0], "Cmd");
		if (cmd != null) {
			String nuerrorcode = XMLParser.GetAttrVal(cmd, "NUErrorCode");
			if (nuerrorcode != null) {
				if (!nuerrorcode.equals("0")) {
					try {
						ec = Integer.parseInt(nuerrorcode);
					}
					catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				else {
					Node dstRes = XMLParser.FindSubNode_1(cmd, "DstRes");
					if (dstRes != null) {
						String nOptID = XMLParser.GetAttrVal(dstRes, "OptID");
						if (optIDs[0] != null) {
							if (!optIDs[0].equals(nOptID)) {
								return ec;
							}
						}
						else {
							// A null expected OptID accepts any reply and passes the reply's OptID
							// back to the caller through optIDs[0].
							optIDs[0] = nOptID;
						}
						
						String errorCode = XMLParser.GetAttrVal(dstRes, "ErrorCode");
						if (errorCode != null) {
							if (!errorCode.equals("0")) {
								try {
									ec = Integer.parseInt(errorCode);
								}
								catch (NumberFormatException e) {
									e.printStackTrace();
								}
							}
							else {
								Node param = XMLParser.FindSubNode_1(dstRes, "Param");
								// On success resp[0] becomes the Param node, which is null when
								// the reply has no Param.
								resp[0] = param;
								ec = 0;
							}
						}
					}
				}
			}
		}
		
		return ec;
	}
	
	public static Node formatCustomRequestHeader(XMLParser xmlParser, int prio, String epid, String ctrlID) {
		Node msg = xmlParser.addTag("Msg", "Name", "CUCustomMsgReq");
		Node cmd = xmlParser.add_tag_parent(msg, "Cmd", "Type", "CTL", "OptID", ctrlID);
		// A priority of -1 leaves Prio off, in the same way formatCustomEvent expects.
		xmlParser.appendAttrValues(cmd, "Prio", prio == -1 ? null : String.valueOf(prio), "EPID", epid);
		return cmd;
	}
	
	/**
	 * Unlike parseCommonResponse_new, the OptID is read from Cmd itself, and on success resp[0]
	 * becomes the Cmd node; a null ctrlID accepts any OptID.
	 */
	public static int parseCustomResponseHeader(Node[] resp, String ctrlID) {
		int ec = 16388;
		Node cmd = XMLParser.getFirstChild(resp[0], "Cmd");
		if (cmd != null) {
			String nuerrorcode = XMLParser.GetAttrVal(cmd, "NUErrorCode");
			if (nuerrorcode != null) {
				if (!nuerrorcode.equals("0")) {
					try {
						ec = Integer.parseInt(nuerrorcode);
					}
					catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				else {
					String nOptID = XMLParser.GetAttrVal(cmd, "OptID");
					if (ctrlID == null || ctrlID.equals(nOptID)) {
						resp[0] = cmd;
						ec = 0;
					}
				}
			}
		}
		
		return ec;
	}

	public static CRUser parseOnlineUser(Node node) {
		CRUser user = new CRUser();
		user.mOnline = true;
		user.mCUID = XMLParser.GetAttrVal(node, CRUser.CUID);
		// The user name and the identity are both filled from the Identity attribute.
		user.mUserName = XMLParser.GetAttrVal(node, CRUser.Identity);
		user.mIdentity = XMLParser.GetAttrVal(node, CRUser.Identity);
		user.mClientType = XMLParser.GetAttrVal(node, CRUser.ClientType);
		user.mOnlineDateTime = XMLParser.GetAttrVal(node, "OnlineDateTime");
		user.mSourceIP = XMLParser.GetAttrVal(node, "SourceIP");
		// A missing or non-numeric SourcePort throws NumberFormatException, and no user is
		// returned.
		user.mSourcePort = Integer.parseInt(XMLParser.GetAttrVal(node, "SourcePort"));
		user.mValidationType = XMLParser.GetAttrVal(node, CRUser.ValidationType);
		return user;
	}

	
	/**
	 * CES
	 * @param respData
	 * @param resp
	 * @return
	 */
	public static int parseCEFSResponse(String respData, byte[][] resp) {
		// Returns 0 on success, -1 for null input, and -2 when Base64 decoding fails, in which
		// case resp[0] keeps its old value.
		int ec = 0;
		if (respData != null) {
			try {
				resp[0] = Base64.decode(respData.toCharArray());
			} catch (Exception e) {
				ec = -2;
				e.printStackTrace();
			}
		} else {
			ec = -1;
		}
		return ec;
	}
	
	protected static Node getMsgNode(int headLen, byte[] data, int offset, int length) {
		// The XML length comes from the message head, and the text starts headLen bytes after
		// offset. The full XML is logged before parsing.
		int len = MessageHead.getMsgLen(data, offset, length);
		String msgXml = CommonMethod.c2j(data, offset + headLen, len);
		CRClient.sLogger.info(msgXml);
		NodeList msgList = XMLParser.parseString(msgXml);
		Node msg = null;
		if (msgList != null) {
			int num = msgList.getLength();
			// Scans the top-level nodes for the first element named Msg; msg is reset after each
			// miss, so it stays null when none matches.
			for(int i = 0; i < num; i++) {
				msg = msgList.item(i);
				short type = msg.getNodeType();
				if (msg.getNodeName().equals("Msg") && type == Node.ELEMENT_NODE) {
					break;
				}
				msg = null;
			}
		}
		
		if (msg == null) {
			// Saves the raw XML when no Msg element was found.
			Logger.save(msgXml);
		}
		return msg;
	}
	
}
