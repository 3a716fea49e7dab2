/*
 * Keeps one login session to a server through an NC connection and turns high-level queries and
 * commands into XML requests, so callers get int result codes (0 on success) and filled-in tree
 * nodes or out-parameters. create logs in, keeps the NC, and starts a thread that repeatedly calls
 * NC.doRun until close or an unhandled error. Each public operation builds a Msg/Cmd/DstRes
 * document with XMLParser and sends it through one of the request helpers, which take the next
 * transaction number from a shared counter. It then unwraps the reply with getMsgNode and
 * ClientAssist or its own on...Fetched parsers. The connection's platform flag, priority and the
 * login EPID shape both the requests and how replies are parsed, so requests only make sense after
 * a successful create and before close.
 */
package client;

import c7.LoginInfo;

import common.DataWrapper;
import common.Logger;
import common.POST;
import common.RecordLinkFile;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Node;

import util.Base64;
import util.CommonMethod;
import util.E;
import util.MD5;
import util.XMLParser;

/**
 * Implements NC.EventCallback so the connection can push events into onEventFetched, and Runnable
 * so the same object is the body of the polling thread started by create.
 */
public class CRClient implements NC.EventCallback,Runnable{
	
	/**
	 * run calls onNCError when doRun reports a nonzero code; returning true ends the polling loop,
	 * and returning false parks the thread in wait() instead.
	 */
	public interface ClientCallback{
		boolean onNCError(int error);
	}	
	/**
	 * Receives the parsed Msg node of a reply to a request sent with requestWithCallback;
	 * MyNCResponseCallback always reports 0 as tranNO.
	 */
	public interface ResponseCallback{
		void onResponseFetched(int tranNO, Node msg);
	}
	
	/**
	 * Volatile because the polling thread reads it while other threads set or clear it through
	 * setClientCallback and close.
	 */
	private volatile ClientCallback mCallback;
	/**
	 * Read by onEventFetched and isHandleEvent on the connection's side; close sets it to null so
	 * no further events are delivered.
	 */
	private volatile CREvent.EventFetchedCallback mEventCallback;	
	/**
	 * Created on the first call to singleton and returned by every later call; queryInStorager
	 * sends through this instance.
	 */
	private static CRClient client = null;
	public static final Logger sLogger=Logger.getLogger("CRClient");
	/**
	 * Next transaction number, starting at 10; every send post-increments it, so tran - 1 is the
	 * number of the request issued most recently.
	 */
	private volatile int tran = 10;
	private int port;
	private String address;
	/**
	 * Declared as Object but always given a String by login; sameOf compares it with equals.
	 */
	private Object username;
	private int id;
	private String epid;
	/**
	 * Assigned only after nc.create returns 0 and cleared by close or a failed create; callers
	 * copy it into a local before use so a concurrent close cannot null it between the check and
	 * the call.
	 */
	NC mNc;
	/**
	 * Doubles as the run-loop flag: run keeps going while it is non-null, and close sets it to
	 * null before interrupting the thread.
	 */
	private volatile Thread mNCThread;
	/**
	 * When true, onRequestTokenResp ignores the IP in the reply and uses the login address
	 * instead.
	 */
	boolean bFixedAddr = false;
	public boolean isFixAddress(){
		return bFixedAddr;
	}
	
	public String getAddress(){
		return address;
	}
	
	/**
	 * Lazily creates the shared instance on first use.
	 */
	public static final CRClient singleton(){
		if (client == null){
			client = new CRClient();
		}
		return client;
	}
	
	/**
	 * Set only by login; sameOf treats a session as matching only while this is true.
	 */
	private boolean logined = false;
	/**
	 * Fills a POST with user, EPID, client type and optional versions, derives the random value
	 * and CryptAuthKey, then creates an NC connection with this object as its event callback.
	 * Returns the code from nc.create: on 0 the NC is kept in mNc, on any other value it is
	 * terminated and mNc keeps its old value.
	 */
	private int login(String addr, int port, String usrName, String epid, 
			String pwd,String dvcId, boolean bFixedAddr, 
			String sftWareVer, String hardWareVer, String clientType) throws InterruptedException{
		this.address = addr;
		this.port = port;
		this.username = usrName;
		
		//create post
		POST post = new POST();
		post.UserID = usrName;
		post.EPID = epid;
		this.epid = epid;
		post.ClientType = clientType;
		// Null versions leave the POST's own defaults in place.
		if (sftWareVer != null)
			post.SoftwareVer = sftWareVer;
		if (hardWareVer != null)
			post.HardwareVer = hardWareVer;
		//generate PostRandom		
		byte[] seed = new byte[16];
		new SecureRandom().nextBytes(seed);
		byte[] src = MD5.encrypt(seed);
		post.Random = CommonMethod.byteArrayToString(src);
		// CryptAuthKey is the string form of MD5 over dvcId followed by that Random string, so the
		// key is tied to both the device id and this login's random value; temp.getBytes uses the
		// platform default charset.
		String temp = dvcId + post.Random;
		post.CryptAuthKey = CommonMethod.byteArrayToString(MD5.encrypt(temp.getBytes()));

		this.bFixedAddr = bFixedAddr;
		NC nc = new NC();
		nc.setCallback(this);
		nc.setAddressFixed(bFixedAddr);
		// Only the MD5 digest of the password is handed to NC, not the password text; a null pwd
		// throws NullPointerException here.
		int nRet = nc.create(addr, port, MD5.encrypt(pwd.getBytes()), post);
		logined = nRet == 0;
		if (logined)
			mNc = nc;
		else
			nc.terminate();
		return nRet;
	}
	
	/**
	 * Logs in on the caller's thread and, on success, starts the polling thread. Returns the login
	 * code unchanged, so 0 means the session is up and the thread running.
	 */
	public int create(LoginInfo info,String softWareVer,String hardWareVer,String clientType) throws InterruptedException {
		// Marks the caller as the NC thread during login; if close runs on another thread
		// meanwhile it sets this to null, and the check below then skips starting the poller and
		// tears the new connection down.
		mNCThread = Thread.currentThread();
		int ret = login(info.addr, info.port, info.user,info.epid,info.password,
				info.dvcId,info.isFixAddr, softWareVer, hardWareVer, clientType);
		if (ret == 0 && mNCThread !=null){
			// Replaces the caller's thread reference with the dedicated poller that runs run().
			mNCThread = new Thread(this,"CRClient");
			mNCThread.start();
			// Gives the new poller a chance to be scheduled before create returns.
			Thread.yield();
		}else {
			// Failure or a concurrent close: terminate any NC that login kept so no connection
			// outlives a failed create.
			NC nc = mNc;
			if (nc != null)
			{
				mNc = null;
				nc.terminate();
			}
			mNCThread = null;
		}
		
		return ret;
	}
	
	/**
	 * Shuts the session down in a fixed order: clear both callbacks so nothing more is reported,
	 * stop and join the poller, then terminate the NC. Terminating last means the poller is no
	 * longer inside doRun when the connection goes away.
	 */
	public void close(){
		mEventCallback = null;
		mCallback = null;
		if (mNCThread != null){
			Thread thread = mNCThread;
			// Clearing the field before the interrupt makes run's loop condition fail once the
			// interrupt wakes it from sleep or wait.
			mNCThread = null;
			thread.interrupt();
			
			try {
				thread.join();
			} catch (InterruptedException e) {
				// If join itself is interrupted the method still goes on to terminate the
				// connection.
				e.printStackTrace();
			}
		}
		
		NC nc = mNc;
		if (nc != null)
		{
			mNc = null;
			nc.terminate();
		}
	}
	
	/**
	 * True only while the poller exists and has not ended; it becomes false after close, after a
	 * failed create, or after run breaks out on an error.
	 */
	public boolean checkValid(){
		return mNCThread!=null && mNCThread.isAlive() ;
	}
	
	public void setClientCallback(ClientCallback callback){
		mCallback = callback;
	}
	
	/**
	 * Cancels transaction tran - 1, the one issued most recently by any thread, which may not be
	 * the caller's own if another request was sent in between.
	 */
	public void cancelLastestRequest(){
		NC nc = mNc;
		if (nc != null)
			nc.cancelTransNO(tran - 1);
	}
	
	/**
	 * Clears father's children first, so on any failure the node is left empty; on success
	 * onDomainNodesFetched fills name, description and child domains.
	 */
	public int getDomainNodes(DomainNode father){
		father.cleanChildren();
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node node = parser.addTag1("Msg", "Name","CUCustomMsgReq");
		Node cmd = parser.add_tag_parent(node, "Cmd", "Type", "CTL","OptID","CTL_CUI_QueryDomainRoad");
		
		sLogger.info(parser.toString());
		
		DataWrapper response = new DataWrapper();
		// Sent to destination type 5 with no destination id, the same routing as the other CTL_CUI
		// queries in this file.
		int nRet = requestWithResponse(parser, response, (byte) 5, null);
		if (nRet == 0){
			nRet = onDomainNodesFetched(father, response.data, response.offset, response.length);
		}
		return nRet;
	}
	
	/**
	 * Only for a non-platform connection; on a platform connection it returns
	 * E.MSG_UNSUPPORT_OPERATION without sending. It runs two requests in sequence:
	 * CFG_COMMONRES_Desc fills the description fields into skeleton, and only if that parses with
	 * 0 does a CFG_ST_PUID request set skeleton.puid.
	 */
	public int getPeerUnit(PeerUnit skeleton){
		int nRet =0;
		if(isPlatform()){
			nRet = E.MSG_UNSUPPORT_OPERATION;
		}else{
			XMLParser parser = new XMLParser();
			parser.setEncoder("utf-8");
			Node node = parser.addTag2("Msg", "Name","CUCommonMsgReq","DomainRoad","");
			Node cmd = parser.add_tag_parent(node, "Cmd", "Type", "GET","Prio",getPriority(),"EPID",getEpid());
			parser.add_tag_parent(cmd, "DstRes", "Type", "SELF","OptID","CFG_COMMONRES_Desc","Idx","0");
			sLogger.info(parser.toString());
			DataWrapper response = new DataWrapper();
			nRet = requestWithResponse(parser, response, (byte) 5, null);
			if (nRet == 0){
				nRet = onPeerUnitsFethced(skeleton, response.data, response.offset, response.length);
				if(nRet == 0){
					//Get PUID
					XMLParser parser1 = new XMLParser();
					parser1.setEncoder("utf-8");
					Node node1 = parser1.addTag2("Msg", "Name","CUCommonMsgReq","DomainRoad","");
					// Same header as the first request, built with the epid field directly, which
					// is what getEpid returns.
					Node cmd1 = parser1.add_tag_parent(node1, "Cmd", "Prio", getPriority(),"Type", "GET","EPID",epid);
					parser1.add_tag_parent(cmd1, "DstRes", "Type", "SELF","Idx","0","OptID","CFG_ST_PUID");
					DataWrapper response1 = new DataWrapper();
					nRet = requestWithResponse(parser1, response1, (byte) 5, null);
					if(nRet ==0){
						Node[] result = new Node[1];
						// Passing false for the platform flag matches this branch, which only runs
						// when isPlatform() is false.
						nRet = ClientAssist.parseCommonResponse(false, response1.data, response1.offset, response1.length, result, "CFG_ST_PUID");
						if (nRet == 0){
							String val = XMLParser.GetAttrVal(result[0], "Value");
							if (val != null){
								skeleton.puid = val;
								nRet = 0;
							}else 
								nRet = 16388;
						}
					}
				}
			}
		}
		
		return nRet;
	}
	
	/**
	 * Reads several configuration items from one peer unit in a single GET. An empty list returns
	 * 0 without any request. Each ConfigInfo becomes one DstRes; the reply's DstRes entries are
	 * matched back to the list by id and their Param node is stored in mConfigValue.
	 */
	public int getConfigInfo(List<ConfigInfo> cis,PeerUnit pu){
		if (!cis.isEmpty()){
			XMLParser parser = new XMLParser();
			parser.setEncoder("utf-8");
			Node Msg = parser.addTag("Msg", "Name", "CUCommonMsgReq","DomainRoad",pu.getDomainRoad());
			Node Cmd = parser.add_tag_parent(Msg, "Cmd", "Type", "GET","Prio",getPriority(),"EPID",getEpid());
			for (int i=0; i< cis.size(); i++){
				ConfigInfo ci = cis.get(i);
				parser.add_tag_parent(Cmd, "DstRes", "Type", ci.mResType,"Idx",ci.mResIdx,"OptID",ci.mOptID);
			}
			DataWrapper response = new DataWrapper();
			// Sent with destination type -105 and the unit's puid as destination id, which routes
			// it to that peer unit.
			int nRet = requestWithResponse(parser, response, (byte) -105, pu.puid());
			if(nRet == 0){
				Node msg = getMsgNode(response.data, response.offset, response.length);
				Node cmd = XMLParser.FindSubNode_1(msg, "Cmd");
				String nuErrorCode = XMLParser.GetAttrVal(cmd,"NUErrorCode");
				// Integer.parseInt throws NumberFormatException if NUErrorCode is missing or not a
				// number.
				nRet = Integer.parseInt(nuErrorCode);
				if(nRet==0){
					Node dstRes = XMLParser.getFirstChild(cmd,"DstRes");
					while (dstRes != null) {
						String restype = XMLParser.GetAttrVal(dstRes, "Type");
						
						String resIdx = XMLParser.GetAttrVal(dstRes, "Idx");
										
						String optID = XMLParser.getAttrVal(dstRes, "OptID",null);	
						
						// The id is rebuilt from the unit's puid plus the Type, Idx and OptID the
						// reply echoes, so a reply entry only lands on a request whose three
						// values match exactly.
						String id = ConfigInfo.generateId(pu.puid(), restype, resIdx, optID);
						Iterator<ConfigInfo> it = cis.iterator();
						// Every ConfigInfo is checked, so duplicate requests with the same id all
						// receive the same Param node.
						while(it.hasNext()){
							ConfigInfo ci = it.next();
							if (ci.id().equals(id)){										
								Node param = XMLParser.getFirstChild(dstRes, "Param");
								ci.mConfigValue = param;								
								String errorCode = XMLParser.getAttrVal(dstRes, "ErrorCode", "0");
								// A per-entry error sets nRet but does not stop the loop: with two
								// entries where only the second has ErrorCode 5, the first still
								// gets its Param and the method returns 5; the last failing entry
								// decides the code.
								if (!"0".equals(errorCode)){
									nRet = CommonMethod.parseInt(errorCode, 16388);
								}
							}
						}
						dstRes= XMLParser.getNextSibling(dstRes, "DstRes");
					}
				}
			}
			return nRet;
		}
		return 0;
	}

	/**
	 * Fetches one page of peer units (offset and count passed as strings) for a domain or other
	 * node, replacing its SELF children. For a DomainNode it then refreshes every storage unit
	 * with full resource data through getPeerUnitsRes and swaps the fresh PeerUnit objects into
	 * the tree. The return code reflects only the page fetch; a failure of the resource refresh is
	 * ignored.
	 */
	public int getPeerUnits(ClientNode father, int offset,int count){
		father.removeChildren("SELF");
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node cmd = ClientAssist.formatCustomRequestHeader(parser,-1,getEpid(), "CTL_CUI_QueryPUIDSets");
		String domainroad = father.getDomainRoad();
		Node puids = parser.add_tag_parent(cmd, "PUIDSets","DomainRoad",domainroad,"Offset",offset+"","Count",count+"");

		
		DataWrapper response = new DataWrapper();
		int nRet = requestWithResponse(parser, response, (byte) 5, null);
		if (nRet == 0){
			nRet = onPeerUnitsFethced(father, response.data, response.offset, response.length);
			if(father instanceof DomainNode){
				DomainNode domain = (DomainNode) father;
				List<PeerUnit> pus = domain.getStorageUnits();
				List<Serializable> params = new ArrayList<Serializable>(pus.size());
				Iterator<PeerUnit> it = pus.iterator();
				while(it.hasNext()){
					PeerUnit su = it.next();
					// Drains the pus list while collecting each unit's puid as a String for
					// getPeerUnitsRes.
					it.remove();
					params.add(su.puid());
				}
				// On return, entries that got a reply have been replaced in params by new PeerUnit
				// objects; the rest are still Strings.
				int result = this.getPeerUnitsRes(params);
				if (result == 0){
					Iterator<Serializable> iterator = params.iterator();
					while(iterator.hasNext()){
						Serializable ser = iterator.next();
						// Entries still held as Strings had no reply and are skipped, so those
						// units keep their old objects.
						if (ser instanceof PeerUnit) {
							PeerUnit newPu = (PeerUnit) ser;
							String id = PeerUnit.generateId(newPu.puid());
							PeerUnit oldPu = (PeerUnit) domain.findById(id);
							if (oldPu != null){
								// The old node is removed and its basic fields copied onto the new
								// one, which is appended at the end; the sort below restores the
								// order.
								domain.children().remove(oldPu);
								newPu.copyBasic(oldPu);
								domain.addChild(newPu);
							}
						}
					}
				}
			}
			if (nRet == 0)
				Collections.sort(father.children());
		}
		
		return nRet;
	}
	
	/**
	 * Platform connections only: on any other connection it throws RuntimeException before
	 * building anything. On success cuid[0] holds the CUID bound to pu.
	 */
	public int getBindedCUID(PeerUnit pu,String[] cuid){
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		if (!isPlatform())
			throw new RuntimeException();
		
		formatCommonCtlRequestHeader(parser, "CTL_ST_GetBindedCUID", pu);
		
		DataWrapper response = new DataWrapper();
		int nRet = requestWithResponse(parser, response, (byte) -105, pu.puid());
		if (nRet == 0){
			Node msg = getMsgNode(response.data, response.offset, response.length);
			if (msg == null){
				nRet = 16388;
			}else{
				// nodes is in/out: parseCommonResponse starts from the Msg node and leaves in
				// nodes[0] the node from which Value is read next.
				Node[] nodes = {msg};
				int result = ClientAssist.parseCommonResponse(nodes, "CTL_ST_GetBindedCUID");
				if (result != 0)
					nRet = result;
				else{
					cuid[0] = XMLParser.getAttrVal(nodes[0],"Value",null);
					if (cuid[0] == null)
						nRet = 16388;
				}
			}
		}
		return nRet;
	}

	/**
	 * Replaces the domain's LOGICGROUP children with the groups in the reply; on failure the old
	 * ones are already gone.
	 */
	public int queryLogicGroups(DomainNode domain){
		domain.removeChildren("LOGICGROUP");
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node node = parser.addTag1("Msg", "Name","CUCustomMsgReq");
		Node cmd = parser.add_tag_parent(node, "Cmd", "Type", "CTL","OptID","CTL_CUI_QueryLogicGroupInfo");
		DataWrapper response = new DataWrapper();
		int nRet = requestWithResponse(parser, response, (byte) 5, null);
		if (nRet == 0){
			nRet = onLogicGroupsFetched(domain, response.data, response.offset, response.length);
		}
		return nRet;
	}
	
	/**
	 * Same as the four-argument form with fetchAll false, so NodeIndex is sent.
	 */
	public int queryLogicGroupNodes(LogicGroup root, int offset, int count){
		return queryLogicGroupNodes(root, offset, count, false);
	}
	
	/**
	 * With fetchAll false the LogicGroup element carries root.node_index as NodeIndex; with true
	 * that attribute is left out and only Index, Offset and Count are sent.
	 */
	public int queryLogicGroupNodes(LogicGroup root, int offset, int count, boolean fetchAll){
		// Existing LOGICGROUP children are dropped before sending, so a failed query leaves root
		// without them.
		root.removeChildren("LOGICGROUP");
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node node = parser.addTag1("Msg", "Name","CUCustomMsgReq");
		Node cmd = parser.add_tag_parent(node, "Cmd", "Type", "CTL","OptID","CTL_CUI_QueryLogicGroupNode");
		if (!fetchAll){
			Node lg = parser.add_tag_parent(cmd, "LogicGroup","Index",""+root.index,"NodeIndex",""+root.node_index,"Offset",""+offset,"Count",""+count);
		}else{
			Node lg = parser.add_tag_parent(cmd, "LogicGroup","Index",""+root.index,"Offset",""+offset,"Count",""+count);
		}
		
		DataWrapper response = new DataWrapper();
		int nRet = requestWithResponse(parser, response, (byte) 5, null);
		if (nRet == 0){
			nRet = onLogicGroupNodesFetched(root, response.data, response.offset, response.length);
		}
		return nRet;
	}

	/**
	 * For a logic-group node only; a plain group throws RuntimeException. Existing IV children are
	 * removed and replaced by the resources in the reply.
	 */
	public int queryLogicGroupRes(LogicGroup root, int offset, int count){
		if (!root.isLogicGroupNode())
			throw new RuntimeException("root should only be node!");
		root.removeChildren("IV");
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node node = parser.addTag1("Msg", "Name","CUCustomMsgReq");
		Node cmd = parser.add_tag_parent(node, "Cmd", "Type", "CTL","OptID","CTL_CUI_QueryLogicGroupResource");
		
		Node lg = parser.add_tag_parent(cmd, "LogicGroup","Index",""+root.index,"NodeIndex",""+root.node_index,"Offset",""+offset,"Count",""+count);
		
		DataWrapper response = new DataWrapper();
		int nRet = requestWithResponse(parser, response, (byte) 5, null);
		if (nRet == 0){
			nRet = onLogicGroupResesFetched(root, response.data, response.offset, response.length);
		}
		return nRet;
	}
	
	/**
	 * The counterpart for a plain logic group: a node throws RuntimeException. fetchAll picks
	 * whether NodeIndex is sent, as in queryLogicGroupNodes.
	 */
	public int queryLogicGroupRes(LogicGroup root, int offset, int count, boolean fetchAll){
		if (root.isLogicGroupNode())
			throw new RuntimeException("this object should only be logicgroup, not node!");
		root.removeChildren("IV");
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node node = parser.addTag1("Msg", "Name","CUCustomMsgReq");
		Node cmd = parser.add_tag_parent(node, "Cmd", "Type", "CTL","OptID","CTL_CUI_QueryLogicGroupResource");
		if (!fetchAll){
			Node lg = parser.add_tag_parent(cmd, "LogicGroup","Index",""+root.index,"NodeIndex",""+root.node_index,"Offset",""+offset,"Count",""+count);
		}else{
			Node lg = parser.add_tag_parent(cmd, "LogicGroup","Index",""+root.index,"Offset",""+offset,"Count",""+count);
		}
		
		DataWrapper response = new DataWrapper();
		int nRet = requestWithResponse(parser, response, (byte) 5, null);
		if (nRet == 0){
			nRet = onLogicGroupResesFetched(root, response.data, response.offset, response.length);
		}
		return nRet;
	}
	
	/**
	 * Clears father's children and reloads its resources. A platform connection asks with
	 * CTL_CUI_QueryPUIDRes for father.puid; otherwise it reads CFG_ST_ResDescSets of SELF, and
	 * onPeerUnitResFethced parses whichever form comes back.
	 */
	public int getPeerUnitRes(PeerUnit father){
		father.cleanChildren();
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		if (isPlatform()){
			Node node = parser.addTag1("Msg", "Name","CUCustomMsgReq");
			Node cmd = parser.add_tag_parent(node, "Cmd", "Type", "CTL","OptID","CTL_CUI_QueryPUIDRes");
			parser.add_tag_parent_val(cmd, "PUID", father.puid);
		}else{
			Node Msg = parser.addTag2("Msg", "Name", "CUCommonMsgReq","DomainRoad","");
			Node Cmd = parser.add_tag_parent(Msg, "Cmd", "Type", "GET","Prio",getPriority(),"EPID",getEpid());
			parser.add_tag_parent(Cmd, "DstRes", "Type", "SELF","OptID","CFG_ST_ResDescSets","Idx","0");
		}

		DataWrapper response = new DataWrapper();
		int nRet = requestWithResponse(parser, response, (byte) 5, null);
		if (nRet == 0){
			nRet = onPeerUnitResFethced(father, response.data, response.offset, response.length);
		}
		return nRet;
	}
	
	/**
	 * Collects stored files of src on dst into dst.getStoredFiles(), which is cleared first. A
	 * StorageCell is asked once; any other storage goes through queryInStorager in pages.
	 * queryRecords picks command 0x10014 (65556) for recordings or 0x10024 (65572) for the other
	 * file type, the two values queryInStorager checks.
	 */
	public int queryStorageFilesByCondition(ClientRes src, StorageRes dst, boolean queryRecords,
			long beginTime, long endTime,int offset, int count){
		// This local shadows isPlatform(): it depends only on dst being a StorageCell, not on the
		// connection.
		boolean isPlatform = (dst instanceof StorageCell);
		dst.getStoredFiles().clear();		
		int nRet;
		if (!isPlatform) {
			// One-element array so queryInStorager can hand back where the next page starts; each
			// pass resumes from there.
			long[] nextBeginTime=new long[]{beginTime};
			nRet = 16465;
			// 16465: more files remain, continue from nextBeginTime
			while (nRet==16465) {
			  nRet=queryInStorager(src.puid(), src.resIdx(),
						nextBeginTime[0], endTime,
						dst.resIdx(), 
						dst.getStoredFiles(), nextBeginTime,
						queryRecords ? 0x10014 : 0x10024);
			}
			// Any final nonzero code discards pages already collected, so callers see either the
			// full list or none.
			if (nRet != 0)
				dst.getStoredFiles().clear();
		}else{
			nRet=queryInStorageCell(src.puid(), src.resIdx(),
					beginTime, endTime,queryRecords,
					dst.puid(), dst.resIdx(),
					dst.getStoredFiles());
		}
		return nRet;
	}
	
	/**
	 * Asks a storage cell for every file of one IV resource of puid between beginTime and endTime
	 * and appends each File element to files. Offset 0 with Cnt Integer.MAX_VALUE requests the
	 * whole set in one reply.
	 */
	public int queryInStorageCell(String puid, int resIdx, 
			long beginTime, long endTime, boolean queryRecords,
			String scPUID, int scIdx, List<StoredFileInfo> files){
		checkValid();
		
		XMLParser parser = new XMLParser();
		
		// Integer.parseInt(null) throws, so this requires an open connection for getPriority to
		// return a value.
		int prio = Integer.parseInt(getPriority());
		{
			Node dstRes = ClientAssist.formatCommonCtlHeader(parser, "", prio, getEpid(), "CTL_SC_QueryFiles", "SC", scIdx);
			
			String streamType = "PICTURE";
			if (queryRecords)
				streamType = String.format("%s|%s|%s|%s", "REALTIME","STORAGE","HD","MOBILE3G");
			Node param = parser.add_tag_parent(dstRes, "Param","Offset",String.valueOf(0),"Cnt",String.valueOf(Integer.MAX_VALUE),"StreamType",
					streamType,"BeginTime",String.valueOf(beginTime),"EndTime",String.valueOf(endTime),"LogicMode","OR");
			
			// formatCommonCtlHeader returns the DstRes node, so two parent steps reach Msg, where
			// ObjSets must be added next to Cmd.
			Node cmd = dstRes.getParentNode();
			Node msg = cmd.getParentNode();
			Node objSets = parser.add_tag_parent(msg, "ObjSets");
			Node res = parser.add_tag_parent(objSets, "Res","ObjType",String.valueOf(151),"ObjID",puid,"Type","IV","Idx",
					String.valueOf(resIdx));	
		}
		DataWrapper response = new DataWrapper();
		int result = requestWithResponse(parser, response, (byte) -105, scPUID);		
		if (result == 0){
			Node[] out = new Node[1];			
			result = ClientAssist.parseCommonResponse(isPlatform(), response.data, response.offset, response.length, out, "CTL_SC_QueryFiles");
			if (result == 0){
				Node param = out[0];
				// A reply without Param, or a Param without Res, counts as success with nothing
				// added.
				if (param == null)
					result = 0;
				else{
					Node res = XMLParser.getFirstChild(param, "Res");
					if (res == null)
						result = 0;
					else{
						for (Node file = XMLParser.getFirstChild(res, "File"); file != null; file = XMLParser.getNextSibling(file, "File")){
							ClientAssist.insertFile(puid, "IV", resIdx, files, file);
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Queries one page of files through a storage gateway by wrapping a binary link-file request
	 * in Base64 and sending it as ReqData. The reply's RspData is unpacked, its command id must
	 * echo commandID and its error code must be 0, and insertCEFSFile appends the files. Returns 0
	 * when the set is complete, 16465 when insertCEFSFile reports more to come (nextBeginTime then
	 * holds the resume point), or 16388 for any malformed or failed reply.
	 */
	public int queryInStorager(String resPUID, int resIdx, 
			long beginTime, long endTime,  int storagerIdx, 
			List<StoredFileInfo> files, long[] nextBeginTime,
			int commandID){
		checkValid();
		XMLParser parser = new XMLParser();
		Node dstRes = ClientAssist.formatCommonCtlHeader(parser, "", -1, getEpid(),"CTL_SG_TransparenceCom", "SG", storagerIdx);
		
		String reqStr;
		if (commandID == 65572) {
			SnapshotLinkFile linkFile = new SnapshotLinkFile();
			linkFile.nCmdID = 65572;
			// The snapshot form takes a channel bitmask: resIdx 3 gives 1 << 3 = 8.
			linkFile.nChannel = 1 << resIdx;
			// Only the low 32 bits of each long time are kept by the int cast.
			linkFile.nStartTime = (int) beginTime	; 
			linkFile.nEndTime = (int) endTime;
			linkFile.nReason = 31;
			reqStr = new String(Base64.encode(linkFile.data()));
		} else {
			RecordLinkFile linkFile = new RecordLinkFile(); 
			linkFile.nCmdID = 65556; 
			// The record form takes the channel index itself as a byte: resIdx 3 is sent as 3.
			linkFile.byChannel = (byte) resIdx; 
			linkFile.nStartTime = (int) beginTime; 
			linkFile.nEndTime = (int) endTime; 
			linkFile.nReason = 31;
			reqStr = new String (Base64.encode(linkFile.data()));
		}
		Node param = parser.add_tag_parent(dstRes, "Param", "ReqData", reqStr);
		
		DataWrapper response = new DataWrapper();
		int result = client.requestWithResponse(parser, response, (byte) -105, resPUID);
		if (result == 0){
			Node[] out = new Node[1];			
			result = ClientAssist.parseCommonResponse(isPlatform(), response.data, response.offset, response.length, out, "CTL_SG_TransparenceCom");
			if (result == 0){
				param = out[0];
				if (param == null)
					result = 16388;
				else{
					String respData = XMLParser.getAttrVal(param, "RspData", null);
					if (respData == null)
						result = 16388;
					else{
						byte[][] resps = new byte[1][];
						if (ClientAssist.parseCEFSResponse(respData, resps) != 0)
							result = 16388;
						else{
							byte[] resp = resps[0];
							int nCmdId = ClientAssist.getCmdId(resp);
 							
							// A reply for another command id is treated as malformed rather than
							// accepted.
							if (nCmdId!= commandID)
								result = 16388;
							else{
								int errorCode = ClientAssist.getErrorCode(resp);
								if ( errorCode != 0)
									result = 16388;
								else{
									if (!ClientAssist.insertCEFSFile(resPUID, "IV", resIdx, files,nCmdId,resp, nextBeginTime))
										result = 16465;
									else
										result = 0;
								}								
							}
						}
					}
				}
			}			
		}
		return result;
	}	

	/**
	 * Fetches resources for a batch of peer units. On entry params must hold only puid Strings
	 * (the cast throws otherwise); an empty list returns 0 without a request. Each reply PUID
	 * becomes a new PeerUnit with its resources inserted and sorted, marked fetched, and put in
	 * place of the matching String. A reply unit that matches no entry is dropped.
	 */
	public int getPeerUnitsRes(List<Serializable> param) {	
		if (!param.isEmpty()){
			XMLParser parser = new XMLParser();
			Node cmd = ClientAssist.formatCustomRequestHeader(parser,-1,null, "CTL_CUI_QueryPUIDRes");
			
			Iterator<Serializable> it = param.iterator();
			while(it.hasNext()){
				String puid = (String) it.next();
				parser.add_tag_parent_val(cmd, "PUID", puid);
			}
			
			DataWrapper response = new DataWrapper();
			int nRet = requestWithResponse(parser, response, (byte) 5, null);
			
			if(nRet == 0){
				Node msg = getMsgNode(response.data, response.offset, response.length);
				Node[] result = new Node[1];
				result[0] = msg;
				nRet = ClientAssist.parseCustomResponseHeader(result,"CTL_CUI_QueryPUIDRes");
				if(nRet == 0){//OK
					cmd = result[0];
										
					// cmd is the node parseCustomResponseHeader left in result[0]; each PUID child
					// describes one unit.
					for (Node puNode = XMLParser.getFirstChild(cmd, "PUID"); puNode != null; puNode = XMLParser.getNextSibling(puNode, "PUID")){
						PeerUnit pu = new PeerUnit();
						pu.online = XMLParser.getAttrVal(puNode, "Online", null);

						pu.puid = XMLParser.getAttrVal(puNode, "PUID", null);
						 
						pu.immitted = XMLParser.getAttrVal(puNode, "Immitted", null);
														
						for (Node res = XMLParser.getFirstChild(puNode, "Res"); res != null; res = XMLParser.getNextSibling(res, "Res")){
							ClientAssist.insertResources(pu, res);
						}
						
						pu.setResourcesFetch(PeerUnit.STT_FETCHED);				
						
						for (int index=0; index < param.size(); index++){
							Serializable objS = param.get(index);
					        if (objS instanceof String){
					        	String puid = (String)objS;
					        	if (puid.equals(pu.puid())){
					        		Collections.sort(pu.children());					        				        		
					        		param.set(index, pu);
					        	}
					        }
						}				
						// Moves String entries toward the front after each unit is placed: for [a,
						// b, c] where only b was answered, the list ends as [a, c, PU(b)].
						// getPeerUnits tells entries apart by type, not position.
						for (int i=param.size()-1; i> -1; i--){
							Serializable objS = param.get(i);
					        if (objS instanceof String){
					        	param.remove(i);
					        	param.add(0,objS);
					        }
						}
					}
				}
			}
			
			return nRet;
		}
		
		return 0;
	}

	/**
	 * Fetches resources for every SELF child of parent whose children are not yet marked fetched,
	 * all in one request. If there are no children or all are fetched it returns 0 without
	 * sending.
	 */
	public int getPeerUnitsRes(DomainNode parent)
	{	
		Iterator<ClientNode> it = parent.children().iterator();
		if (it.hasNext()){
			XMLParser parser = new XMLParser();
			parser.setEncoder("utf-8");
			Node Msg = parser.addTag1("Msg", "Name","CUCustomMsgReq");
			Node Cmd = parser.add_tag_parent(Msg, "Cmd", "Type", "CTL","OptID","CTL_CUI_QueryPUIDRes");
			boolean need2get = false;
			while(it.hasNext()){
				ClientNode clientNode = it.next();
				if (clientNode.type()=="SELF"){
					PeerUnit peerUnit = (PeerUnit)clientNode;
					if (peerUnit.getChildrenFetchedStatus() != PeerUnit.STT_FETCHED){
						need2get = true;
						parser.add_tag_parent_val(Cmd, "PUID", peerUnit.puid());
					}				
				}
			}
			if (!need2get)
				return 0;
			
			DataWrapper response = new DataWrapper();
			int nRet = requestWithResponse(parser, response, (byte) 5, null);
			if (nRet == 0){
				nRet = onPeerUnitsResFethced_doamainNode(parent, response.data, response.offset, response.length);
			}
			return nRet;
		}
		
		return 0;
	}
	
	/**
	 * Builds the common CTL header addressed to node's domain road, type and index; both this
	 * connection's priority and node.resIdx must be numeric strings or Integer.parseInt throws.
	 */
	public Node formatCommonCtlRequestHeader(XMLParser parser, String ctrlID, ClientNode node){
		int prio = Integer.parseInt(this.getPriority());
		int resIdx = Integer.parseInt(node.resIdx);
		return ClientAssist.formatCommonCtlHeader(parser, node.getDomainRoad(), 
				prio, this.getEpid(), ctrlID,node.resType, resIdx);
	}
	
	/**
	 * Requests tokenNum tokens from the scheduler and writes IP, Port and token text into
	 * tokens[i][0..2] in reply order. The caller must size tokens for every Token element
	 * returned, with at least three columns per row; a missing IP becomes "" and a missing Port
	 * "0".
	 */
	public int getTokens(String domainRoad, int tokenNum, String[][] tokens){
		XMLParser parser = new XMLParser();
		Node dstRes = ClientAssist.formatCommonCtlHeader(parser, domainRoad, Integer.parseInt(this.getPriority()), this.getEpid(),
				"CTL_SCHEDULER_RequestTokenSets","SELF", 0);
		parser.add_tag_parent(dstRes, "Param", "TokenNum", String.valueOf(tokenNum));
		DataWrapper response = new DataWrapper();
		int result = requestWithResponse(parser, response, (byte) 9, null);
		if (result == 0){
			Node[] param = {getMsgNode(response.data, response.offset, response.length) };
			result = ClientAssist.parseCommonResponse(param, "CTL_SCHEDULER_RequestTokenSets");
			if (result == 0){
				Node token = XMLParser.getFirstChild(param[0], "Token");
				int i = 0;
				while (token != null){
					tokens[i][0] = XMLParser.getAttrVal(token, "IP", "");
					tokens[i][1] = XMLParser.getAttrVal(token, "Port", "0");
					tokens[i][2] = XMLParser.getNodeVal(token);
					i++;
					token = XMLParser.getNextSibling(token, "Token");
				}
			}
		}
		return result;
	}
	
	/**
	 * Starts playback of a stored file. An SC storage gets CTL_SC_VODFile with the full path; an
	 * SG gateway gets the pull- or push-mode OptID from its stream parameters; any other type
	 * returns -1699 without sending. The reply goes to onVodFileResponseFetched, which may store
	 * an address on storager or append values to params.
	 */
	public int vodFile(StorageRes storager,
			StoredFileInfo file,
			String addr, int port, String token, 
			int speed, int direction, int startTime ,
			ArrayList<String> params){
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node Msg = parser.addTag2("Msg", "Name", "CUCommonMsgReq","DomainRoad",storager.getDomainRoad());
		Node Cmd = parser.add_tag_parent(Msg, "Cmd", "Type", "CTL","Prio",getPriority(),"EPID",getEpid());
		
		if (storager.type().equals("SC")){
			Node DstRes = parser.add_tag_parent(Cmd, "DstRes", "Type", storager.type(),"Idx",storager.resIdx,"OptID","CTL_SC_VODFile");
			Node param = parser.add_tag_parent(DstRes, "Param", 
					"Name",file.path + file.name, 
					"IP",addr,
					"Port",""+port,
					"Token",token,
					"Speed", ""+speed,
					"Direction", ""+direction,
					"StartTime",""+startTime);
		}else if (storager.type().equals("SG")) {
			ClientRes.RequestStreamParam rsp = storager.getRequestStreamParam();
			Node dstRes = parser.add_tag_parent(Cmd, "DstRes", "Type", storager.type(),"Idx",storager.resIdx,"OptID",rsp.p2pMode ? "CTL_SG_CEFSVODFile_PullMode" : "CTL_SG_CEFSVODFile_PushMode");
			if (rsp.p2pMode) {
				parser.add_tag_parent(dstRes, "Param", "Speed", "" +speed, 
						"Direction", "" +direction, "BeginTime", String.valueOf(Integer.parseInt(file.beginTime) + startTime),
						"EndTime", file.endTime, "ResIdx", String.valueOf(file.objResIdx));
			} else {
				parser.add_tag_parent(dstRes, "Param", "IP", addr, "Port", "" + port,
								"Token", token, "Speed", "" +speed, 
								"Direction", "" +direction, "BeginTime", String.valueOf(Integer.parseInt(file.beginTime) + startTime), 
								"EndTime", file.endTime, "ResIdx", String.valueOf(file.objResIdx));	
				}
		} else{
			return -1699;
		}
		DataWrapper response = new DataWrapper();
		int nRet = requestWithResponse(parser, response, (byte) -105, storager.puid());
		if (nRet == 0){
			nRet = onVodFileResponseFetched(storager, response.data, response.offset, response.length,params);
		}
		return nRet;
	}
	
	/**
	 * Walks Msg, Cmd, DstRes and Param, returning the first failure it meets: 16388 for no Msg or
	 * no Param, -1300 for a missing DstRes or a DstRes Type different from res.resType, or the
	 * parsed NUErrorCode/ErrorCode. A missing Cmd leaves the result at 0.
	 */
	private int onVodFileResponseFetched(StorageRes res ,byte []data, int offset, int length,ArrayList<String> params){
		int nRet = 0;	
		Node msg = getMsgNode(data, offset, length);
		if (msg != null){
			Node cmd = XMLParser.FindSubNode_1(msg, "Cmd");
			if (cmd != null){
				String nu_error = XMLParser.GetAttrVal(cmd, "NUErrorCode");
				if (nu_error != null && nu_error.equals("0")){
					Node dstRes = XMLParser.FindSubNode_1(cmd, "DstRes");
					if (dstRes != null){
						String errorCode = XMLParser.GetAttrVal(dstRes, "ErrorCode");
						if (errorCode != null && errorCode.equals("0")){
							String type = XMLParser.GetAttrVal(dstRes, "Type");
							if (type != null && type.equals(res.resType)){
								Node param = XMLParser.FindSubNode_1(dstRes, "Param");
								if (param != null){
									ClientRes.RequestStreamParam rsp = res.getRequestStreamParam();
									// Pull mode: the reply names where to fetch the stream, which
									// is stored on res.
									if (rsp.p2pMode){
										String ip = XMLParser.GetAttrVal(param, "IP");
										String port = XMLParser.GetAttrVal(param, "Port");
										String token = XMLParser.GetAttrVal(param, "Token");
										res.setIpPortToken(ip, Integer.parseInt(port), token);
									}else{
										String len = XMLParser.GetAttrVal(param, "Length");
										String vdoFlg = XMLParser.GetAttrVal(param, "VideoFlag");
										String adoFlg = XMLParser.GetAttrVal(param, "AudioFlag");
										// Push mode: Length, VideoFlag and AudioFlag are appended
										// in that order, and only when Length is present, so
										// params grows by exactly 0 or 3.
										if (len != null) {
											params.add(len);
											params.add(vdoFlg);
											params.add(adoFlg);
										}
									}									
								}else{
									nRet = 16388;
								}
							}else{
								nRet = -1300;
							}							
						}else{		
							nRet = Integer.parseInt(errorCode);
						}
					}else{
						nRet = -1300;
					}
				}else{
					nRet = Integer.parseInt(nu_error);
				}
			}
		}else{
			nRet = 16388;
		}
		return nRet;
		
	}

	
	/**
	 * Uploads a file to a storage cell; any other storage returns 16388 without sending. The token
	 * doubles as the Session value, and ObjSets names the resource the file belongs to.
	 */
	public int uploadFile(StorageRes storageRes, StoredFileInfo file, String addr, int port, String token){
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node Msg = parser.addTag2("Msg", "Name", "CUCommonMsgReq","DomainRoad",storageRes.getDomainRoad());
		Node Cmd = parser.add_tag_parent(Msg, "Cmd", "Type", "CTL","Prio",getPriority(),"EPID",getEpid());
		
		String type = storageRes.type();
		int nRet;
		if (storageRes instanceof StorageCell){
			Node dstRes = parser.add_tag_parent(Cmd, "DstRes", "Type",type,"Idx",storageRes.resIdx,"OptID","CTL_SC_UploadFile");
			Node param = parser.add_tag_parent(dstRes,"Param",
					"IP",addr,
					"Port",String.valueOf(port),
					"Token",token,
					"Reason","Upload",
					"Type",file.type,
					"Session",token,
					"BeginTime",file.beginTime,
					"EndTime",file.endTime);
							
			Node objSets = parser.add_tag_parent(Msg, "ObjSets");
			Node res = parser.add_tag_parent(objSets, "Res","ObjType","151","ObjID",file.objPuid,"Type",file.objResType,"Idx",String.valueOf(file.objResIdx));	
			
			DataWrapper response = new DataWrapper();
			nRet = requestWithResponse(parser, response, (byte) -105, storageRes.puid());
			if (nRet == 0){
				// Preset to 16388 so a reply lacking Msg or Cmd ends with that code instead of
				// success.
				nRet = 16388;
				Node msg = getMsgNode(response.data, response.offset, response.length);
				if (msg != null){
					Node cmd = XMLParser.FindSubNode_1(msg, "Cmd");
					if (cmd != null){
						String nu_error = XMLParser.GetAttrVal(cmd, "NUErrorCode");
						if (nu_error != null && nu_error.equals("0")){
							dstRes = XMLParser.FindSubNode_1(cmd, "DstRes");
							if (dstRes == null){
								nRet = 16388;
							}else{
								String optID = XMLParser.GetAttrVal(dstRes, "OptID");
								// The reply must echo CTL_SC_UploadFile in OptID; anything else
								// counts as malformed.
								if(!"CTL_SC_UploadFile".equals(optID)){
									nRet = 16388;
								}else{
									String errorCode = XMLParser.GetAttrVal(dstRes, "ErrorCode");
									if (errorCode != null && errorCode.equals("0")){
										nRet = 0;
									}else{		
										nRet = CommonMethod.parseInt(errorCode, 16388);
									}
								}								
							}
						}else{
							nRet = CommonMethod.parseInt(nu_error, 16388);
						}
					}
				}
			}
		}else{
			nRet = 16388;
		}
		return nRet;
	}
	
	/**
	 * Starts a file download. SC takes the full path with byte offset and length; SG takes a
	 * snapshot identified by the file's begin time and source resource index, with address and
	 * token only in push mode. Other types return -1699 without sending.
	 */
	public int downLoadFile(StorageRes res, StoredFileInfo file, String addr, int port, String token,
			int offset, int length){
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node Msg = parser.addTag2("Msg", "Name", "CUCommonMsgReq","DomainRoad",res.getDomainRoad());
		Node Cmd = parser.add_tag_parent(Msg, "Cmd", "Type", "CTL","Prio",getPriority(),"EPID",getEpid());
		
		String type = res.type();		
		if (type.equals("SC")){
			Node dstRes = parser.add_tag_parent(Cmd, "DstRes", "Type", type,"Idx",res.resIdx,"OptID","CTL_SC_DownLoadFile");
			Node param = parser.add_tag_parent(dstRes, "Param", 
					"Name",file.path + file.name, 
					"IP",addr,
					"Port",""+port,
					"Token",token,
					"Offset", ""+offset,
					"Length", ""+length);
		} else if (type.equals("SG")) {
			ClientRes.RequestStreamParam rsp = res.getRequestStreamParam();
			Node dstRes = parser.add_tag_parent(Cmd, "DstRes", "Type", type,"Idx",res.resIdx,"OptID",rsp.p2pMode ?"CTL_SG_CEFSDownLoadSnapshot_PullMode" :"CTL_SG_CEFSDownLoadSnapshot_PushMode");
			if (rsp.p2pMode) {
				parser.add_tag_parent(dstRes, "Param", "Time",file.beginTime,"NoInSecond", "0",  
						"ResIdx",String.valueOf(file.objResIdx));
			}else {
			parser.add_tag_parent(dstRes, "Param", "Time",file.beginTime,"NoInSecond", "0",  
					"ResIdx",String.valueOf(file.objResIdx),
					"IP",addr,
					"Port",""+port,
					"Token",token);
			}
		}else
			return -1699;
		
		DataWrapper response = new DataWrapper();
		int nRet = requestWithResponse(parser, response, (byte) -105, res.puid());
		if (nRet == 0){
			nRet = onDownloadFileResponseFetched(res, response.data, response.offset, response.length);
		}
		return nRet;
	}
	
	/**
	 * Same checks as onVodFileResponseFetched without the Type echo: only pull mode stores IP,
	 * Port and Token on res; in push mode a successful reply leaves nothing to record.
	 */
	private int onDownloadFileResponseFetched(ClientRes res ,byte []data, int offset, int length){
		int nRet = 0;	
		Node msg = getMsgNode(data, offset, length);
		if (msg != null){
			Node cmd = XMLParser.FindSubNode_1(msg, "Cmd");
			if (cmd != null){
				String nu_error = XMLParser.GetAttrVal(cmd, "NUErrorCode");
				if (nu_error != null && nu_error.equals("0")){
					Node dstRes = XMLParser.FindSubNode_1(cmd, "DstRes");
					if (dstRes != null){
						String errorCode = XMLParser.GetAttrVal(dstRes, "ErrorCode");
						if (errorCode != null && errorCode.equals("0")){
							Node param = XMLParser.FindSubNode_1(dstRes, "Param");
							if (param != null){
								ClientRes.RequestStreamParam rsp = res.getRequestStreamParam();
								if (rsp.p2pMode){	
									String ip = XMLParser.GetAttrVal(param, "IP");
									String port = XMLParser.GetAttrVal(param, "Port");
									String token = XMLParser.GetAttrVal(param, "Token");
									res.setIpPortToken(ip, Integer.parseInt(port), token);
								}
							}else{
								nRet = 16388;
							}
						}else{		
							nRet = Integer.parseInt(errorCode);
						}
					}else{
						nRet = -1300;
					}
				}else{
					nRet = Integer.parseInt(nu_error);
				}
			}
		}else{
			nRet = 16388;
		}
		return nRet;
		
	}


	/**
	 * Deletes one file, named by name and path, from a storage cell; the reply must echo
	 * CTL_SC_DelFile.
	 */
	public int deleteFile(StorageCell sc, StoredFileInfo file){
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node Msg = parser.addTag2("Msg", "Name", "CUCommonMsgReq","DomainRoad",sc.getDomainRoad());
		Node Cmd = parser.add_tag_parent(Msg, "Cmd", "Type", "CTL","Prio",getPriority(),"EPID",getEpid());		
		Node dstRes = parser.add_tag_parent(Cmd, "DstRes", "Type", sc.resType,"Idx",sc.resIdx,"OptID","CTL_SC_DelFile");
		Node param = parser.add_tag_parent(dstRes, "Param");
		Node fi = parser.add_tag_parent(param, "File","Name",file.name,"Path",file.path);			

		
		DataWrapper response = new DataWrapper();
		int nRet = requestWithResponse(parser, response, (byte) -105, sc.puid());
		if (nRet == 0){
			nRet = onDeleteFileResponseFetched(file, response.data, response.offset, response.length);
		}
		return nRet;
	}
	
	/**
	 * Returns 0 only if NUErrorCode, ErrorCode and OptID all check out; a missing Msg gives 16388,
	 * a missing DstRes or different OptID gives -1300, and error codes are parsed as numbers. A
	 * null OptID throws NullPointerException at the equals call.
	 */
	private int onDeleteFileResponseFetched(StoredFileInfo file, byte []data, int offset, int length){
		int nRet = 0;	
		Node msg = getMsgNode(data, offset, length);
		if (msg != null){
			Node cmd = XMLParser.FindSubNode_1(msg, "Cmd");
			if (cmd != null){
				String nu_error = XMLParser.GetAttrVal(cmd, "NUErrorCode");
				if (nu_error != null && nu_error.equals("0")){
					Node dstRes = XMLParser.FindSubNode_1(cmd, "DstRes");
					if (dstRes != null){
						String errorCode = XMLParser.GetAttrVal(dstRes, "ErrorCode");
						if (errorCode != null && errorCode.equals("0")){
							String optID = XMLParser.GetAttrVal(dstRes, "OptID");
							if(optID.equals("CTL_SC_DelFile")){
								nRet = 0;
							}else{
								sLogger.warning("optID should be CTL_SC_DownLoadFile, :" + optID);
								nRet = -1300;
							}						
						}else{		
							nRet = Integer.parseInt(errorCode);
						}
					}else{
						nRet = -1300;
					}
				}else{
					nRet = Integer.parseInt(nu_error);
				}
			}
		}else{
			nRet = 16388;
		}
		return nRet;		
	}
	
	/**
	 * Requests a stream token for a non-video resource. InputVideo throws and must go through
	 * requestIVToken. IA, GPS and OA each choose between the PU pull-mode OptID and the scheduler
	 * OptIDs by platform mode. With a callback the request is sent asynchronously and 0 is
	 * returned at once; without one the reply is parsed by onRequestTokenResp.
	 */
	public int requestToken(ClientRes res,
			String streamType, String streamTranMode,String Resolution,
			int bitRate,int frmRate,String szAlg, 
			ResponseCallback callback){
		int nRet = 0;
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node Msg = parser.addTag2("Msg", "Name", "CUCommonMsgReq","DomainRoad",res.getDomainRoad());
		
		Node Cmd = parser.add_tag_parent(Msg, "Cmd", "Type", "CTL","Prio",getPriority(),"EPID",getEpid());

		boolean puMode = false;
		Node DstRes;
		if(res instanceof InputVideo){
			throw new RuntimeException("use requestIVToken");
		}else if(res instanceof InputAudio){
			ClientRes.RequestStreamParam param = res.getRequestStreamParam();
			// An IA is asked directly (puMode) on a non-platform connection or when P2P mode is
			// set; otherwise the scheduler starts the stream for the resource named in ObjSets.
			if (!isPlatform() || param.p2pMode){
				puMode = true;
				DstRes = parser.add_tag_parent(Cmd, "DstRes", "Type", "IA","Idx", res.resIdx,"OptID","CTL_COMMONRES_StartStream_PullMode");
				parser.add_tag_parent(DstRes, "Param", "StreamType",streamType);	
			}else{
				DstRes = parser.add_tag_parent(Cmd, "DstRes", "Type", "SELF","Idx", res.resIdx,"OptID","CTL_SCHEDULER_StartStream");
				Node param2 = parser.add_tag_parent(DstRes, "Param", "StreamType",streamType,"StreamTranMode",streamTranMode);
				Node objSets = parser.add_tag_parent(Msg, "ObjSets");
				Node res2 = parser.add_tag_parent(objSets, "Res","ObjType","151","ObjID",res.puid(),"Type",res.type(),"Idx",res.resIdx);	
			}	
		}else if(res instanceof GPS){
			if(isPlatform()){
				DstRes = parser.add_tag_parent(Cmd, "DstRes", "Type", "SELF","Idx", res.resIdx,"OptID","CTL_SCHEDULER_StartStream");
				Node param = parser.add_tag_parent(DstRes, "Param", "StreamType",streamType,"StreamTranMode",streamTranMode);
				Node objSets = parser.add_tag_parent(Msg, "ObjSets");
				Node res2 = parser.add_tag_parent(objSets, "Res","ObjType","151","ObjID",res.puid(),"Type",res.type(),"Idx",res.resIdx);	
			}else{
				// On a non-platform connection GPS uses the pull-mode OptID but puMode stays
				// false, so it is still sent to destination type 9 with no id.
				DstRes = parser.add_tag_parent(Cmd, "DstRes","Type",res.resType,"Idx",res.resIdx,"OptID","CTL_COMMONRES_StartStream_PullMode");
				Node param = parser.add_tag_parent(DstRes, "Param", "StreamType",streamType);
			}			
		}else if(res instanceof OutputAudio){
			OutputAudio oa = (OutputAudio)res;			
			if(isPlatform()){
				// Call render mode picks CTL_SCHEDULER_StartCall, every other mode
				// CTL_SCHEDULER_StartTalk; on a non-platform connection no DstRes is added for an
				// OutputAudio.
				DstRes = parser.add_tag_parent(Cmd, "DstRes", "Type", "SELF","Idx", res.resIdx,"OptID",
							oa.rendMode == OutputAudio.OARendMode.Call ? "CTL_SCHEDULER_StartCall" : "CTL_SCHEDULER_StartTalk");
				Node objSets = parser.add_tag_parent(Msg, "ObjSets");
				Node res2 = parser.add_tag_parent(objSets, "Res","ObjType","151","ObjID",res.puid(),"Type",res.type(),"Idx",res.resIdx);	
			}
		}
		
		DataWrapper response = new DataWrapper();
		// Default routing is destination type 9 with no id; puMode switches to -105 addressed to
		// the resource's puid.
		byte dst = 9;
		String dstId =null;
		if (puMode){
			dst = -105;
			dstId = res.puid();
		}
		
		if (callback == null)
		{
			nRet = requestWithResponse(parser, response, dst, dstId);
			if (nRet == 0){
				nRet = onRequestTokenResp(res, response.data, response.offset, response.length);
			}
		}else{
			this.requestWithCallback(parser, dst, dstId, callback);
		}
		return nRet;
	}
	
	/**
	 * Reads the CFG_OA_Decoder value of an output-audio resource from its peer unit and appends it
	 * to decoder. A missing ErrorCode counts as "0", a missing Value appends "", and a missing Cmd
	 * returns 0 with nothing appended.
	 */
	public int getDecoder(OutputAudio oa,StringBuffer decoder){
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node node = parser.addTag("Msg", "Name","CUCommonMsgReq","DomainRoad",oa.getDomainRoad());
		Node cmd = parser.add_tag_parent(node, "Cmd", "Type", "GET","Prio",getPriority(),"EPID",getEpid());
		parser.add_tag_parent(cmd, "DstRes", "Type", oa.resType,"Idx",oa.resIdx,"OptID","CFG_OA_Decoder");
		DataWrapper response = new DataWrapper();
		int nRet = requestWithResponse(parser, response, (byte) -105, oa.puid());
		if(nRet == 0){
			Node msg = getMsgNode(response.data, response.offset, response.length);
			if(msg==null){
				nRet=16388;
			}else{
				cmd = XMLParser.FindSubNode_1(msg, "Cmd");
				if (cmd != null){
					String nu_error = XMLParser.GetAttrVal(cmd, "NUErrorCode");
					if ("0".equals(nu_error)){
						Node dstRes = XMLParser.FindSubNode_1(cmd, "DstRes");
						if(dstRes==null){
							nRet=16388;
						}else{
							String errorCode = XMLParser.getAttrVal(dstRes, "ErrorCode", "0");
							if ("0".equals(errorCode)){
								Node param = XMLParser.FindSubNode_1(dstRes, "Param");
								if(param==null){
									nRet=16388;
								}else{
									String  vaule = XMLParser.getAttrVal(param, "Value", "");
									decoder.append(vaule);
								}
							}else{
								nRet = CommonMethod.parseInt(errorCode, 16388);
							}
						}
					}else{
						nRet = CommonMethod.parseInt(nu_error, 16388);
					}		
				}
			}		
		}
		return nRet;
	}
	
	/**
	 * Sends a PTZ command without waiting for a reply, so the result only says whether it was
	 * sent. The four StartTurn OptIDs carry Degree 0; any other OptID is sent with no Param.
	 */
	public int ptzTurn(PTZ ptz, String optId){	
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node Msg = parser.addTag2("Msg", "Name", "CUCommonMsgReq","DomainRoad",ptz.getDomainRoad());
		
		Node Cmd = parser.add_tag_parent(Msg, "Cmd", "Type", "CTL","Prio",getPriority(),"EPID",getEpid());
		Node dstRes = parser.add_tag_parent(Cmd, "DstRes","Type","PTZ","Idx",ptz.resIdx,"OptID",optId);
		
		if (optId.equals("CTL_PTZ_StartTurnDown") 
				|| optId.equals("CTL_PTZ_StartTurnUp")
				|| optId.equals("CTL_PTZ_StartTurnLeft") 
				|| optId.equals("CTL_PTZ_StartTurnRight")){
			parser.add_tag_parent(dstRes, "Param", "Degree","0");
		}
		
		return requestNoResponse(parser, (byte) -105, ptz.puid());			
	}
	
public int executeBusSQL(String strSQL, Node[] rltOut){
	return executeSQL2CustomDBI(strSQL,rltOut);
}
	
	/**
	 * Runs strStr through ExecSQLReq at destination type 39. On success result[0] is the SQLResult
	 * node of the reply; a missing Msg or Result, or a non-numeric ErrorCode, gives -1300, and any
	 * numeric nonzero ErrorCode is returned as is.
	 */
	public int executeSQL2CustomDBI(String strSQL,Node[] result){
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node Msg = parser.addTag("Msg","Name","ExecSQLReq");
		parser.add_tag_parent_val(Msg, "SQL", strSQL);		
		DataWrapper response = new DataWrapper();
		int nRet = requestWithResponse(parser, response, (byte) 39, null);
		if(nRet == 0){
			Node msg = getMsgNode(response.data, response.offset, response.length);
			if(msg==null){
				nRet=-1300;
			}else{
				Node resultNode = XMLParser.FindSubNode_1(msg, "Result");
				if(resultNode==null){
					nRet=-1300;
				}else{
					String errorCode = XMLParser.GetAttrVal(resultNode, "ErrorCode");
					if(!"0".equals(errorCode)){
						nRet = -1300;
						try{
							nRet = Integer.parseInt(errorCode);
						}catch(Exception e){
						}
					}else{
						result[0] = XMLParser.FindSubNode_1(msg, "SQLResult");
					}
				}
			}		
		}
		return nRet;
	}
	
	/**
	 * Moves the PTZ to preset position nPos; no reply is awaited.
	 */
	public int ptzMove(PTZ ptz, int nPos){
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node Msg = parser.addTag2("Msg", "Name", "CUCommonMsgReq","DomainRoad",ptz.getDomainRoad());
		
		Node Cmd = parser.add_tag_parent(Msg, "Cmd", "Type", "CTL","Prio",getPriority(),"EPID",getEpid());
		Node dstRes = parser.add_tag_parent(Cmd, "DstRes","Type","PTZ","Idx",ptz.resIdx,"OptID","CTL_PTZ_MoveToPresetPos");		
		
		Node param = parser.add_tag_parent(dstRes, "Param", "PresetPos", nPos+"");
		
		return requestNoResponse(parser, (byte) -105, ptz.puid());		
	}
	
	@SuppressWarnings("static-access")
	public int setPresetPos(PTZ ptz, String posName, int pos,boolean isBlock){
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node Msg = parser.addTag("Msg", "Name", "CUCommonMsgReq","DomainRoad",ptz.getDomainRoad());
		
		Node cmd = parser.add_tag_parent(Msg, "Cmd", "Type", "CTL","Prio",getPriority(),"EPID",getEpid());
		
		Node dstRes = parser.add_tag_parent(cmd, "DstRes","Type",ptz.type(),"Idx",ptz.resIdx,"OptID","CTL_PTZ_SetPresetPos");		
		
		Node param = parser.add_tag_parent(dstRes, "Param", "Name",posName,"PresetPos", pos+"");
		
		int nRet;
		if (!isBlock){
			nRet = requestNoResponse(parser, (byte) -105, ptz.puid());
		}else{
			DataWrapper response = new DataWrapper();
			nRet = requestWithResponse(parser, response, (byte) -105, ptz.puid());
			if (nRet == 0){
				nRet = 16388;
				Node msg = getMsgNode(response.data, response.offset, response.length);
				if (msg != null){
					Node[] result = {msg};
					nRet = ClientAssist.parseCustomResponseHeader(result, "CTL_PTZ_SetPresetPos");
					if (nRet == 0){
						dstRes = XMLParser.getFirstChild(result[0], "DstRes");
						if (dstRes == null){
							nRet = 16388;
						}else{
							String errorCode = XMLParser.GetAttrVal(dstRes, "ErrorCode");
							if (errorCode != null && errorCode.equals("0")){
								nRet = 0;
							}else{		
								nRet = CommonMethod.parseInt(errorCode, 16388);
							}
						}
					}
				}
			}
		}
		
		return nRet;	
	}
	
	public String getEpid(){
		return this.epid;
	}
	
	/**
	 * Null when not connected, which makes the Integer.parseInt(getPriority()) calls in this class
	 * throw.
	 */
	public String getPriority(){
		NC nc = mNc;
		return nc != null ? nc.priority() : null;
	}
	
	/**
	 * False when not connected; this flag picks request formats and response parsing throughout,
	 * including getMsgNode.
	 */
	public boolean isPlatform(){
		NC nc = mNc;
		return nc != null ? nc.isPlatForm() : false;
	}
	
	/**
	 * True only if logged in with the same address, port, user and EPID; a null address or
	 * username argument throws NullPointerException.
	 */
	public boolean sameOf(String address, int port, String username, String epid2) {
		return logined && address.equals(this.address) && port == this.port 
				&& username.equals(this.username) && epid.equals(epid2);
	}

	/**
	 * Called by NC with pushed data. Only a Msg named Event is turned into a CREvent: ID, Time
	 * (parsed as int), Level (unknown names become Level.Unkown), the Src attributes and the raw
	 * Description node. Nothing is parsed while no event callback is set.
	 */
	@Override
	public void onEventFetched(byte[] data, int offset, int length, int tranNO) {
		CREvent.EventFetchedCallback callback = mEventCallback;
		if (callback != null){
			Node msg = getMsgNode(data,offset,length);
			if (msg != null){				
				String msgName = XMLParser.getAttrVal(msg, "Name", null);
				if ("Event".equals(msgName)){
					CREvent event = new CREvent();
					Node id = XMLParser.FindSubNode_1(msg, "ID");
					event.mID = XMLParser.getNodeVal(id);
					Node time = XMLParser.FindSubNode_1(msg, "Time");
					String strTime = XMLParser.getNodeVal(time);
					event.mTime = Integer.parseInt(strTime);
					Node level = XMLParser.FindSubNode_1(msg, "Level");
					String strLevel = XMLParser.getNodeVal(level);
					try{
						event.mLevel = CREvent.Level.valueOf(strLevel);
					}catch(Exception e){
						event.mLevel = CREvent.Level.Unkown;
					}
					Node src = XMLParser.FindSubNode_1(msg, "Src");
					// SrcIDType must be numeric or Integer.parseInt throws on the connection's
					// thread.
					event.mSrc.mSrcIDType = Integer.parseInt(XMLParser.GetAttrVal(src, "SrcIDType"));
					event.mSrc.mSrcID = XMLParser.GetAttrVal(src, "SrcID");
					event.mSrc.mResType = XMLParser.GetAttrVal(src, "ResType");
					event.mSrc.mResIdx = XMLParser.GetAttrVal(src, "ResIdx");
					event.mSrc.mResName = XMLParser.GetAttrVal(src, "ResName");
					event.mSrc.mResDesc = XMLParser.GetAttrVal(src, "ResDesc");
					Node description = XMLParser.FindSubNode_1(msg, "Description");
					event.mDesc = description;
					callback.onEventFetched(this, event);
				}
			}
		}
	}

	/**
	 * The reply must echo CTL_CUI_QueryLogicGroupInfo or -1300 is returned with nothing added.
	 * Each LogicGroup element becomes a non-node LogicGroup child of father with Index, Name and
	 * the two refresh attributes.
	 */
	private int onLogicGroupsFetched(DomainNode father, byte[] data,
			int offset, int length) {
		int nRet = 0;
		Node msg = getMsgNode(data, offset, length);
		if (msg != null){
			Node cmd = XMLParser.FindSubNode_1(msg, "Cmd");
			if (cmd != null){
				String optID = XMLParser.GetAttrVal(cmd, "OptID");
				if (optID == null || !optID.equals("CTL_CUI_QueryLogicGroupInfo")){
					sLogger.warning("optID should be CTL_CUI_QueryLogicGroupInfo, :" + optID);
					nRet = -1300;
					return nRet;
				}
				String nu_error = XMLParser.GetAttrVal(cmd, "NUErrorCode");
				if (nu_error != null && nu_error.equals("0")){
					Vector<Node> lgs = new Vector<Node>();
					int count = XMLParser.FindSubNodes_1(cmd, "LogicGroup", lgs);
					for (int index = 0; index < count; index ++){
						Node lg = lgs.get(index);
						LogicGroup child = new LogicGroup();
						child.setNode(false);
						child.index = XMLParser.GetAttrVal(lg, "Index");
						child.name = XMLParser.GetAttrVal(lg, "Name");
						child.lastRefreshTime = XMLParser.GetAttrVal(lg, "LastRefreshTime");
						child.refreshInterval = XMLParser.GetAttrVal(lg, "RefreshInterval");
						father.addChild(child);
					}
				}else{
					nRet = CommonMethod.parseInt(nu_error, 16388);	
				}
			}
		}else{
			nRet = 16388;
		}
		return nRet;
	}
	
	/**
	 * Each Node element becomes a LogicGroup sharing root's Index and is attached under the parent
	 * found by ClientAssist.findParent from ParentNode_Index. The search runs against the tree as
	 * it is being built, and when it finds no parent the method stops with 16388 while keeping the
	 * nodes already attached.
	 */
	private int onLogicGroupNodesFetched(LogicGroup logicGroup, byte[] data,
			int offset, int length) {
		int nRet = 0;
		Node msg = getMsgNode(data, offset, length);
		if (msg != null){
			Node cmd = XMLParser.FindSubNode_1(msg, "Cmd");
			if (cmd != null){
				String optID = XMLParser.GetAttrVal(cmd, "OptID");
				if (optID == null || !optID.equals("CTL_CUI_QueryLogicGroupNode")){
					sLogger.warning("optID should be CTL_CUI_QueryLogicGroupNode, :" + optID);
					nRet = -1300;
					return nRet;
				}
				String nu_error = XMLParser.GetAttrVal(cmd, "NUErrorCode");
				if (nu_error != null && nu_error.equals("0")){
					Vector<Node> lgns = new Vector<Node>();
					int totalNum = XMLParser.FindSubNodes_1(cmd, "Node", lgns);
					int num = 0;
					while (num != totalNum)
					{
						Node lgn = lgns.get(num);
						LogicGroup child = new LogicGroup();	
						child.index = logicGroup.index;
						child.node_index = XMLParser.GetAttrVal(lgn, "Index");
						child.name = XMLParser.GetAttrVal(lgn, "Name");
						String parentNode_index = XMLParser.GetAttrVal(lgn, "ParentNode_Index");
						LogicGroup lgParent = ClientAssist.findParent(logicGroup, parentNode_index);
						if (lgParent == null)
							return 16388;
						else
							lgParent.addChild(child);
						 
						num ++;
					}
				}else{
					nRet = CommonMethod.parseInt(nu_error, 16388);	
				}
			}
		}else{
			nRet = 16388;
		}
		return nRet;
	}
	
	/**
	 * Every Res must have a ParentNode_Index equal to logicGroup.node_index or a RuntimeException
	 * is thrown. The videos are collected, sorted, then inserted at positions 0, 1, 2 and so on,
	 * so in sorted order they come before any children logicGroup already had.
	 */
	private int onLogicGroupResesFetched(LogicGroup logicGroup, byte[] data,
			int offset, int length) {
		int nRet = 0;
		Node msg = getMsgNode(data, offset, length);
		if (msg != null){
			Node cmd = XMLParser.FindSubNode_1(msg, "Cmd");
			if (cmd != null){
				String optID = XMLParser.GetAttrVal(cmd, "OptID");
				if (optID == null || !optID.equals("CTL_CUI_QueryLogicGroupResource")){
					nRet = -1300;
					return nRet;
				}
				String nu_error = XMLParser.GetAttrVal(cmd, "NUErrorCode");
				if (nu_error != null && nu_error.equals("0")){
					Vector<Node> ivs = new Vector<Node>();
					int count=XMLParser.FindSubNodes_1(cmd, "Res",ivs);
					int num = 0;
					List<InputVideo> aVideos = new ArrayList<InputVideo>();
					while (num != count)
					{
						Node res = ivs.get(num);
						String parentNode_index = XMLParser.GetAttrVal(res, "ParentNode_Index");
						if (!(parentNode_index.equals(logicGroup.node_index)))
							throw new RuntimeException();
						InputVideo iv = new InputVideo();
						iv.puid = XMLParser.GetAttrVal(res, "PUID");
						iv.name = XMLParser.GetAttrVal(res, "Name");
						iv.resIdx = XMLParser.GetAttrVal(res, "Idx");
						iv.desc = XMLParser.GetAttrVal(res, "Description");
						iv.enable = XMLParser.GetAttrVal(res, "Enable");
						aVideos.add(iv);
						num ++;
					}
					Collections.sort(aVideos);					
					Iterator<InputVideo> it = aVideos.iterator();
					int index = 0;
					while (it.hasNext()){
						InputVideo iv = it.next();
						logicGroup.addChildAt(index, iv);
						index++;
					}
				}else{
					nRet = CommonMethod.parseInt(nu_error, 16388);	
				}
			}
		}else{
			nRet = 16388;
		}
		return nRet;
	}
	
	/**
	 * The reply must echo CTL_CUI_QueryDomainRoad. It sets father's name and description from
	 * SystemName and SystemDescription and calls initChildDomain for each DomainRoad Name, from
	 * the last element to the first; a missing DomainRoadSets gives 16388.
	 */
	private int onDomainNodesFetched(DomainNode father, byte[] data, int offset,
			int length) {
		int nRet = 0;
		Node msg = getMsgNode(data, offset, length);
		if (msg != null){
			Node cmd = XMLParser.FindSubNode_1(msg, "Cmd");
			if (cmd != null){
				String optID = XMLParser.GetAttrVal(cmd, "OptID");
				if (optID == null || !optID.equals("CTL_CUI_QueryDomainRoad")){
					sLogger.warning("optID should be CTL_CUI_QueryDomainRoad, :" + optID);
					nRet = -1300;
					return nRet;
				}
				String nu_error = XMLParser.GetAttrVal(cmd, "NUErrorCode");
				if (nu_error != null && nu_error.equals("0")){
					Node domainroadSets = XMLParser.FindSubNode_1(cmd, "DomainRoadSets");
					if (domainroadSets == null)
						nRet = 16388;
					else {
						String name = XMLParser.GetAttrVal(domainroadSets, "SystemName");
						String desc = XMLParser.GetAttrVal(domainroadSets, "SystemDescription");
						father.name = name;
						father.desc = desc;
						Vector<Node> drs = new Vector<Node>();
						int num = XMLParser.FindSubNodes_1(domainroadSets, "DomainRoad", drs);
						while (num != 0){
							num -= 1;
							Node dmRoad = drs.get(num);
							String domain = XMLParser.GetAttrVal(dmRoad, "Name");
							father.initChildDomain(domain);
						}
					}
				}else{
					nRet = Integer.parseInt(nu_error);	
				}
			}
		}else{
			nRet = 16388;
		}
		return nRet;
	}
	
	/**
	 * The first argument to ClientAssist.getMsgNode depends on isPlatform(), so a reply has to be
	 * unwrapped while the connection that produced it is still current.
	 */
	public Node getMsgNode(byte[] data, int offset,int length){
		return ClientAssist.getMsgNode(isPlatform() ? 80 : 28, data, offset, length);
	}
	
	/**
	 * 解析回复信息data,将解析出来的信息更新到父节点上
	 * @param father
	 * @param data
	 * @param offset
	 * @param length
	 * @return
	 */
	private int onPeerUnitsFethced(ClientNode father, byte[] data,
			int offset, int length) {
		int nRet = 0;
		Node msg = getMsgNode(data, offset, length);
		if (msg != null){
			Node cmd = XMLParser.FindSubNode_1(msg, "Cmd");
			if (cmd != null){
				// The two branches expect different fathers: on a platform connection father must
				// be a DomainNode, and each PUID in the reply is inserted into it; otherwise
				// father must be a PeerUnit, filled from the SELF resource of a CFG_COMMONRES_Desc
				// reply. A wrong father type throws ClassCastException.
				if (isPlatform()){
					String optID = XMLParser.GetAttrVal(cmd, "OptID");
					if (optID == null || !optID.equals("CTL_CUI_QueryPUIDSets")){
						sLogger.warning("optID should be CTL_CUI_QueryPUIDSets, :" + optID);
						nRet = -1300;
						return nRet;
					}
					String nu_error = XMLParser.GetAttrVal(cmd, "NUErrorCode");
					if (nu_error != null && nu_error.equals("0")){
						Node puidSets = XMLParser.FindSubNode_1(cmd, "PUIDSets");
						if (puidSets != null){
							Vector<Node> puids = new Vector<Node>();
							XMLParser.FindSubNodes_1(puidSets, "PUID", puids);
							Iterator<Node> it = puids.iterator();
							while (it.hasNext()){								
								Node pu = it.next();
								ClientAssist.insertSpecifiedPu((DomainNode)father, pu);
							}
						}
					}else{
						nRet = Integer.parseInt(nu_error);	
					}
				}
				else {
					String nu_error = XMLParser.GetAttrVal(cmd, "NUErrorCode");
					if (nu_error != null && nu_error.equals("0")){							
						Node dstRes = XMLParser.FindSubNode_1(cmd, "DstRes");
						if (dstRes != null){
							String optID =XMLParser.GetAttrVal(dstRes, "OptID"); 
							if (optID != null && optID.equals("CFG_COMMONRES_Desc")){
								String error = XMLParser.GetAttrVal(dstRes, "ErrorCode");
								if (error != null && error.equals("0")){
									Node param = XMLParser.FindSubNode_1(dstRes, "Param");
									if (param != null){
										Node res = XMLParser.FindSubNode_1(param, "Res");
										if (res != null){
											String resType = XMLParser.GetAttrVal(res, "ResType");
											if (resType != null && resType.equals("SELF")){
												PeerUnit pu = (PeerUnit) father;
												pu.modelType="ENC";
												pu.online = "1";
												pu.name = XMLParser.GetAttrVal(res, "Name");
												pu.desc = XMLParser.GetAttrVal(res, "Desc");
												pu.enable = XMLParser.GetAttrVal(res, "Enable");
												// A puid already set is kept; otherwise the Res text
												// is used, and if that is null too the puid becomes
												// the string "null".
												if(pu.puid == null){
													pu.puid = XMLParser.getNodeVal(res);
													if (pu.puid == null)
														pu.puid = String.valueOf((Object) null);
												}
											}else{
												sLogger.warning("resType here should be SELF, but : " + resType);
											}
										}
									}
								}else if (error != null){
									nRet = Integer.parseInt(error);
								}else{
									nRet = -1300;
								}
							}else {
								// A different OptID is only logged and the method still returns 0.
								sLogger.warning("optID here should be CFG_COMMONRES_Desc, but : " + optID);
							}
						}
					}else if (nu_error != null){
						nRet = Integer.parseInt(nu_error);
					}else{
						nRet = -1300;
					}
				}
			}
		}else{
			nRet = 16388;
		}
		return nRet;
	}

	/**
	 * The reply must echo CTL_CUI_QueryPUIDRes. It walks the PUID elements from last to first,
	 * finds each SELF child of domain with that puid, inserts its Res elements and marks it
	 * fetched; a reply PUID with no matching child is ignored.
	 */
	private int onPeerUnitsResFethced_doamainNode(DomainNode domain, byte[] data,
			int offset, int length) {
		int nRet = 0;
		Node msg = getMsgNode(data, offset, length);
		if (msg != null){
			Node cmd = XMLParser.FindSubNode_1(msg, "Cmd");
			if (cmd != null){
				String optID = XMLParser.GetAttrVal(cmd, "OptID");
				if (optID == null || !optID.equals("CTL_CUI_QueryPUIDRes")){
					sLogger.warning("optID should be CTL_CUI_QueryPUIDRes, :" + optID);
					nRet = -1300;
					return nRet;
				}
				String nu_error = XMLParser.GetAttrVal(cmd, "NUErrorCode");
				if (nu_error != null && nu_error.equals("0")){
					Vector<Node> puids = new Vector<Node>();
					int num = XMLParser.FindSubNodes_1(cmd, "PUID", puids);
					while (num != 0){
						num -= 1;
						Node puNode = puids.get(num);
						String puid = XMLParser.GetAttrVal(puNode, "PUID");
						Iterator<ClientNode> it = domain.children().iterator();
						while(it.hasNext()){
							ClientNode clientNode = it.next();
							if (clientNode.type()=="SELF"){
								PeerUnit peerUnit = (PeerUnit)clientNode;
								if (peerUnit.puid().equals(puid)){
									Vector<Node> reses = new Vector<Node>();
									XMLParser.FindSubNodes_1(puNode, "Res", reses);
									Iterator<Node> itRes = reses.iterator();
									while(itRes.hasNext()){
										Node res = itRes.next();
										ClientAssist.insertResources(peerUnit,res);
									}
									peerUnit.setResourcesFetch(PeerUnit.STT_FETCHED);
								}
							}
						}
					}
				}else{
					nRet = CommonMethod.parseInt(nu_error, -1300);	
				}
			}
		}else{
			nRet = 16388;
		}
		return nRet;
	}
	
	/**
	 * 更新资源
	 * @param father
	 * @param data
	 * @param offset
	 * @param length
	 * @return
	 */
	private int onPeerUnitResFethced(PeerUnit father, byte[] data,
			int offset, int length) {
		int nRet = 0;
		Node msg = getMsgNode(data, offset, length);
		if (msg != null){
			Node cmd = XMLParser.FindSubNode_1(msg, "Cmd");
			if (cmd != null){
				if(isPlatform()){
					String optID = XMLParser.GetAttrVal(cmd, "OptID");
					if (optID == null || !optID.equals("CTL_CUI_QueryPUIDRes")){
						sLogger.warning("optID should be CTL_CUI_QueryPUIDRes, :" + optID);
						nRet = -1300;
						return nRet;
					}
					String nu_error = XMLParser.GetAttrVal(cmd, "NUErrorCode");
					if (nu_error != null && nu_error.equals("0")){
						Node puid = XMLParser.FindSubNode_1(cmd, "PUID");
						if (puid != null){
							father.enable = XMLParser.GetAttrVal(puid, "Enable");
							father.online = XMLParser.GetAttrVal(puid, "Online");
						}
						Vector<Node> resources = new Vector<Node>();
						XMLParser.FindSubNodes_1(puid, "Res", resources);
						int num = -1;
						// Starting num at -1 and stopping at size - 1 visits every element once in
						// order; an empty vector runs zero times.
						while (num != resources.size()-1){
							num += 1;
							Node resource = resources.get(num);
							ClientAssist.insertResources(father, resource);
						}
					}else{
						nRet = Integer.parseInt(nu_error);	
					}
				}else {
					String nu_error = XMLParser.GetAttrVal(cmd, "NUErrorCode");
					if (nu_error != null && nu_error.equals("0")){
						Node dstRes = XMLParser.FindSubNode_1(cmd, "DstRes");
						if (dstRes != null){
							String optID =XMLParser.GetAttrVal(dstRes, "OptID"); 
							if (optID != null && optID.equals("CFG_ST_ResDescSets")){
								String error = XMLParser.GetAttrVal(dstRes, "ErrorCode");
								if (error != null && error.equals("0")){
									Node param = XMLParser.FindSubNode_1(dstRes, "Param");
									if (param != null){
										Node station = XMLParser.FindSubNode_1(param, "Station");
										String fname = XMLParser.GetAttrVal(station, "Name");
										String fdesc = XMLParser.GetAttrVal(station, "Desc");
										father.name = fname;
										father.desc = fdesc;
										Vector<Node> resources = new Vector<Node>();
										XMLParser.FindSubNodes_1(station, "Res", resources);
										int num = -1;
										while (num !=resources.size() -1){
											num += 1;
											Node resource = resources.get(num);
											ClientAssist.insertResources(father, resource);
										}
									}
								}else if (error != null){
									nRet = Integer.parseInt(error);
								}else{
									nRet = -1300;
								}
							}else {
								sLogger.warning("optID here should be CFG_ST_ResDescSets, but : " + optID);
							}
						}
					}else if (nu_error != null){
						nRet = Integer.parseInt(nu_error);
					}else{
						nRet = -1300;
					}
				}
			}
		}else{
			nRet = 16388;
		}
		return nRet;
	}

	public void setId(int id) {
		this.id = id;		
	}

	/**
	 * Dispatches by resource type: InputVideo goes to requestIVToken with its own stream
	 * parameters, while IA, GPS and OA all ask for a REALTIME stream in AUTO transfer mode. Any
	 * other type throws RuntimeException.
	 */
	public int requestToken(ClientRes res, ResponseCallback callback) {
		int nRet;
		if (res instanceof InputVideo){
			InputVideo inputVideo = (InputVideo) res;			
			nRet = requestIVToken(inputVideo, callback);			
		}else if (res instanceof InputAudio){
			nRet = requestToken(res, "REALTIME", "AUTO",null,0,0,null, callback);
		}else if (res instanceof GPS){
			nRet = requestToken(res, "REALTIME", "AUTO",null,0,0,null, callback);
		}else if (res instanceof OutputAudio){		
			nRet = requestToken(res, "REALTIME", "AUTO",null,0,0,null, callback);
		}else
			throw new RuntimeException();
		return nRet;
	}

	/**
	 * Platform connections only, otherwise RuntimeException. desc_attr_values is passed on as
	 * alternating attribute names and values, and the event is sent without waiting for a reply.
	 */
	public int sendCustomEvent(int dstType, String dstId, String evtID, String ...desc_attr_values) {
		if (!isPlatform())
			throw new RuntimeException();
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		ClientAssist.formatCustomEvent(this, parser, String.valueOf(dstType), dstId, evtID, true, null, desc_attr_values);		
		return requestNoResponse(parser, (byte) 5, null);
	}

	/**
	 * Sends an EVT_CUSTOM_CMD_InviteToP2PTalkRequest event carrying the PUID to destination type
	 * 153 with cuid as id.
	 */
	public int requestP2P(String cuid, String puid) {
		return sendCustomEvent(153, cuid, "EVT_CUSTOM_CMD_InviteToP2PTalkRequest", "PUID",puid);
	}

	/**
	 * Accept is sent as "1" or "0".
	 */
	public int responseP2P(String cuid, String puid, boolean accept) {
		return sendCustomEvent(153, cuid, "EVT_CUSTOM_CMD_InviteToP2PTalkResponse", "Accept",String.valueOf(accept ? 1 : 0), "PUID", puid);
	}
	
	/**
	 * Requests a video stream token. On a platform connection without P2P the scheduler starts the
	 * stream, and a TRANSCODE stream also carries resolution, bit rate, frame rate, algorithm and
	 * profile. Otherwise the IV itself is asked in pull mode. ObjSets naming the video is added in
	 * both cases.
	 */
	private int requestIVToken(InputVideo inputVideo, ResponseCallback callback){
		ClientRes.RequestStreamParam param = inputVideo.getRequestStreamParam();
		int nRet=0;	
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		Node Msg = parser.addTag2("Msg", "Name", "CUCommonMsgReq","DomainRoad",inputVideo.getDomainRoad());
		Node Cmd = parser.add_tag_parent(Msg, "Cmd", "Type", "CTL","Prio",getPriority(),"EPID",getEpid());
		
		Node DstRes;
		boolean isP2P = param.p2pMode;
		if(isPlatform() && !isP2P){	
			DstRes = parser.add_tag_parent(Cmd, "DstRes", "Type", "SELF","Idx", inputVideo.resIdx,"OptID","CTL_SCHEDULER_StartStream");
			if (param.streamType.equals("TRANSCODE")) {
				parser.add_tag_parent(DstRes, "Param", 
						"StreamType",param.streamType,"StreamTranMode","AUTO", 
						"Resolution", param.resolution.toString(), "BitRate", ""+param.bps,
						"FrameRate", ""+param.fps, "Alg", param.encodeAlg,
						"Profile", inputVideo.getProfile().toString());				
			}else {
				parser.add_tag_parent(DstRes, "Param", "StreamType",param.streamType,"StreamTranMode","AUTO");	
			}				
		}else{
			DstRes = parser.add_tag_parent(Cmd, "DstRes", "Type", "IV","Idx", inputVideo.resIdx,"OptID","CTL_COMMONRES_StartStream_PullMode");
			parser.add_tag_parent(DstRes, "Param", "StreamType",param.streamType,"StreamTranMode","AUTO");
		}
		Node ObjSets = parser.add_tag_parent(Msg, "ObjSets");
		parser.add_tag_parent(ObjSets, "Res","ObjType","151","ObjID",inputVideo.puid(),"Type",inputVideo.type(),"Idx",inputVideo.resIdx);		
		
		DataWrapper response = new DataWrapper();
		byte dst = 9;
		String dstId =null;
		// P2P or a non-platform connection sends straight to the unit (-105 with its puid),
		// matching the pull-mode request built above; everything else goes to destination type 9.
		if (param.p2pMode || !isPlatform()){
			dst = -105;
			dstId = inputVideo.puid();
		}
		if (callback == null)
		{			
			nRet = requestWithResponse(parser, response, dst,dstId);
			if (nRet == 0){
				nRet = onRequestTokenResp(inputVideo, response.data, response.offset, response.length);
			}	
		}else{
			this.requestWithCallback(parser, dst, dstId, callback);
		}
		
		return nRet;
	}	

	/**
	 * Stores IP, Port and Token from a successful reply on resource. With a fixed address the
	 * login address replaces the reply's IP, and -1 is passed to CommonMethod.parseInt as the
	 * fallback port.
	 */
	private int onRequestTokenResp(ClientRes resource, byte[] data, int offset, int length) {
		
		Node[] params = new Node[1];
		int result = ClientAssist.parseCommonResponse(isPlatform(), data, offset, length, params, null);
		if (result == 0){
			Node param = params[0];
			String ip = bFixedAddr ? address : XMLParser.GetAttrVal(param, "IP");
			int port = CommonMethod.parseInt(XMLParser.GetAttrVal(param, "Port"), -1);
			String token = XMLParser.GetAttrVal(param, "Token");	
			resource.setIpPortToken(ip, port, token);
		}
		return result;		
		
	}
	
	public int id(){
		return id;
	}

	@Override
	public boolean isHandleEvent() {
		return mEventCallback != null;
	}

	public void setEventFetchedCallback(CREvent.EventFetchedCallback callback) {
		mEventCallback = callback;
	}

	/**
	 * Serializes the document with the platform default charset, takes the next transaction
	 * number, and returns NC's result code with the reply in response. Without a connection it
	 * returns 16385 and leaves response untouched.
	 */
	public int requestWithResponse(XMLParser parser, DataWrapper response, byte dstType, String dstID){
				
		byte[] request = parser.toString().getBytes();
		byte[] dstId;
		if (dstID == null){
			dstId = null;
		}else {
			dstId = dstID.getBytes();
		}
	
		NC nc = mNc;
		return nc != null ? nc.requestWithResponse(request, tran++, dstType, dstId, response) 
				: 16385;		
	}


	
	/**
	 * Sends the request, puts the reply's Msg node in out[0] and lets parseCommonResponse check it
	 * without an OptID, leaving in out[0] whatever node that call leaves; a reply with no Msg
	 * gives 16388.
	 */
	public int commonRequestWithResponse(Node out[], XMLParser parser, byte dstType, String dstID){
		DataWrapper response = new DataWrapper();
		int ret = requestWithResponse(parser, response, dstType, dstID);
		if (ret == 0){
			Node msg = getMsgNode(response.data, response.offset, response.length);
			if (msg == null)
				ret = 16388;
			else{
				out[0] = msg;
				ret = ClientAssist.parseCommonResponse(out, null);
			}
		}
		return ret;
	}
	
	
	/**
	 * Logs and sends without waiting for a reply, still using up one transaction number; 16385
	 * when not connected.
	 */
	private int requestNoResponse(XMLParser parser, byte dstType, String dstID){
		sLogger.info(parser.toString());
		
		byte[] request = parser.toString().getBytes(); 	

		byte[] dstId;
		if (dstID == null){
			dstId = null;
		}else {
			dstId = dstID.getBytes();
		}
		
		NC nc = mNc;
		return nc != null ? nc.sendRequest(request, tran++, dstType,dstId) 
				: 16385;		
	}
	
	
	/**
	 * Sends asynchronously. The callback is held through a weak reference, so unless the caller
	 * keeps its own reference it can be collected and the reply silently dropped. Without a
	 * connection nothing is sent and nothing is reported, and a null callback sends the request
	 * with no handler.
	 */
	public void requestWithCallback(XMLParser parser, byte dstType, String dstID, ResponseCallback callback){
		sLogger.info(parser.toString());
		byte[] request = parser.toString().getBytes(); 
		byte[] dstId = dstID == null ? null : dstID.getBytes();
		MyNCResponseCallback rc = null;
		if (callback != null)
		{
			rc = new MyNCResponseCallback(callback);
		}
		NC nc = mNc;
		if (nc != null)
			nc.syncRequest(request, tran++, dstType,dstId, rc);
	}
	
	/**
	 * Adapts NC's raw reply callback to ResponseCallback, unwrapping the Msg node on whatever
	 * thread NC calls it from.
	 */
	class MyNCResponseCallback implements NC.ResponseCallback{
		WeakReference<ResponseCallback> mCallbackWRf;
		
		public MyNCResponseCallback(ResponseCallback callback){
			mCallbackWRf = new WeakReference<ResponseCallback>(callback);
		}

		@Override
		public void onResponseFetched(int tranNO, DataWrapper response) {
			ResponseCallback cb = mCallbackWRf.get();
			if (cb != null){
				// Parses from index 0 up to response.length and reports 0 as tranNO to the caller.
				Node msg = getMsgNode(response.data, 0, response.length);
				cb.onResponseFetched(0, msg);	
			}
		}
	}

	/**
	 * Appends each online user to users; a null clientType keeps all of them, otherwise only users
	 * whose mClientType equals it.
	 */
	public int getOnlineUser(List<CRUser> users, String clientType) {
		XMLParser parser = new XMLParser();
		parser.setEncoder("utf-8");
		ClientAssist.formatCustomRequestHeader(parser, -1, null, "CTL_CUI_QueryOnlineUsers");
		DataWrapper response = new DataWrapper();
		int result = requestWithResponse(parser, response, (byte) 5, null);
		if (result == 0){
			Node msg = getMsgNode(response.data, response.offset, response.length);
			if (msg == null)
				result = 16388;
			else{
				Node[] nodes = {msg};
				result = ClientAssist.parseCustomResponseHeader(nodes, "CTL_CUI_QueryOnlineUsers");
				if (result == 0){
					Node cmd = nodes[0];
					Vector<Node> usrs = new Vector<Node>();
					int count = XMLParser.FindSubNodes_1(cmd, "OnlineUser", usrs);
					for (int i=0; i<count; i++){
						CRUser user = ClientAssist.parseOnlineUser(usrs.get(i));
						if (clientType == null || clientType.equals(user.mClientType))
							users.add(user);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Null when not connected.
	 */
	public String getCUID() {
		NC nc = mNc;
		return nc != null ? nc.getCUID() : null;
	}
	
	/**
	 * Polling loop of the NC thread. While mNCThread is non-null it calls doRun and sleeps 100 ms
	 * after each 0 result. On an error it asks mCallback: no callback, or a true answer, ends the
	 * loop; false waits on this object until notified or interrupted, then resumes polling.
	 */
	@Override
	public void run(){			
		
		while(mNCThread != null)
		{
			NC nc = mNc;
			// With no connection the loop reports 16385, the same code the request helpers return
			// when mNc is null.
			int ncError = 16385;
			if (nc != null){
				ncError = nc.doRun();
			}
			
			if (ncError == 0){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// Re-setting the interrupt flag keeps the interrupt visible; close has already
					// nulled mNCThread, so the loop ends on its next check.
					Thread.currentThread().interrupt();
					e.printStackTrace();
				}
			}else {
				
				ClientCallback callback = mCallback;
				if (callback == null || callback.onNCError(ncError)){
					break;
				}
				
				synchronized(this){
					try {
						// close interrupts this wait after nulling mNCThread, so the loop ends
						// after the catch.
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
					}
				}
			}
		}
	}



}
