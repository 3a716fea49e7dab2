/*
 * Models a device node whose children are resource nodes, and fetches those children through a
 * client on demand. A status byte records whether the fetch has succeeded, so repeated calls do
 * not query again until cleanChildren resets it. Ids take the form SELF(puid), and findById
 * searches the children only when the id's puid matches this unit. Coordinates are kept as strings
 * and parsed on read, falling back to out-of-range defaults that isFixedPoint treats as "no
 * position".
 */
package client;

import java.io.Serializable;
import java.util.Iterator;

public class PeerUnit extends ClientNode implements Serializable{
	private static final long serialVersionUID = 3095387448586917831L;

	public static final int GET = 0;

	public static final int SET = 1;

	public static final String Remark = "Remark";

	/**
	 * Fetch state of the children; set to STT_FETCHED only after a fetch returns 0, and reset by
	 * cleanChildren or setResourcesFetch.
	 */
	private byte resesFetchedstatus;

	/**
	 * Remark
	 */
	public String remark = "";

	/**
	 * Constructor
	 */
	protected PeerUnit() {
		resType = "SELF";
	}

	public String puid(){
		return this.puid;
	}
	
	@Override
	public void cleanChildren(){
		// Resetting the state before clearing makes the next getPeerUnitRes query again instead of
		// returning 0 with an empty list.
		resesFetchedstatus = STT_BEFORE_REQUESTED;
		children.clear();
	}
	
	/**
	 * 判断设备是否在线、启用且带有GPS资源
	 */
	public boolean gpsEnable(){
		return this.online() && this.enable() && this.hasChild("GPS");
	}
	
	public boolean isFixedPoint(){
		/** 判断是否为定点 **/
		float lat = this.latitude();
		float lon = this.longitude();
		// Both values must differ from the defaults 91 and 181; e.g. latitude "30.5" with
		// longitude null gives lon 181, so the result is false.
		return lat != 91.0f && lon != 181.0f;
	}

	/**
	 * Whether the model type is ENC or WENC.
	 */
	public boolean isEnc() {
		return "WENC".equals(modelType) || "ENC".equals(modelType);
	}

	/**
	 * Whether the model type is WENC.
	 */
	public boolean isWENC() {
		return "WENC".equals(modelType);
	}

	public GPS getGps() {
		for (ClientNode child : children) {
			if (child.resType == "GPS") {
				return (GPS) child;
			}
		}
		return null;
	}

	public int getPeerUnitRes() {
		return this.getPeerUnitRes(null);
	}

	/**
	 * After one success this returns 0 without contacting any client. A nonzero result leaves the
	 * state unchanged, so the next call retries. A null client falls back to the singleton.
	 */
	public int getPeerUnitRes(CRClient client) {
		if (resesFetchedstatus == STT_FETCHED) {
			return 0;
		}
		int nRet = (client != null ? client : CRClient.singleton()).getPeerUnitRes(this);
		if (nRet == 0) {
			resesFetchedstatus = STT_FETCHED;
		}
		return nRet;
	}
	
	public byte getChildrenFetchedStatus(){
		return resesFetchedstatus;
	}
	
	public void setResourcesFetch(byte status){
		this.resesFetchedstatus = status;
	}

	/**
	 * Create a peer unit skeleton
	 */
	public static ClientNode skeleton(){
		return new PeerUnit();
	}
	
	public static String generateId(String puid){
		// E.g. puid "A1" gives "SELF(A1)".
		return String.format("%s(%s)", "SELF", puid);
	}

	@Override
	public String id() {
		return generateId(this.puid);
	}
	
	@Override
	public ClientNode findById(String id){
		// Children are cast to ClientRes, so every child of a matching unit must be one, or this
		// throws ClassCastException.
		String puid = ClientRes.puidFromId(id);
		if(this.puid.equals(puid)){
			Iterator<ClientNode> it = children().iterator();
			while(it.hasNext()){
				ClientRes res = (ClientRes)it.next();
				if(res.id().equals(id)){
					return res;
				}
			}
		}
		return null;
	}
	
	public void copyBasic(PeerUnit src){
		copyBasicInformation(src, this);
	}
	
	public float longitude(){
		// 181 lies outside the valid longitude range, so it marks a missing or unparseable value;
		// latitude() uses 91 the same way.
		float  longVal = 181  ;
		if(this.longitude!=null){
			try{
				longVal = Float.parseFloat(this.longitude);
			}
			catch(NumberFormatException e){
			}
		}
		return longVal   ;
	}
	
	public float latitude(){
		float  latVal = 91 ;
		if(this.latitude!=null){
			try{
				latVal = Float.parseFloat(this.latitude);
			}
			catch(NumberFormatException e){
			}
		}
		return latVal ;
	}

	/**
	 * Copies descriptive fields only; puid, children and the fetch state of dst are left as they
	 * were.
	 */
	public static void copyBasicInformation(PeerUnit src, PeerUnit dst) {
		dst.immitted = src.immitted;
		dst.longitude = src.longitude;
		dst.latitude = src.latitude;

		dst.resType = src.resType;
		dst.resIdx = src.resIdx;
		dst.name = src.name;
		dst.desc = src.desc;
		dst.enable = src.enable;
		dst.online = src.online;
		dst.modelName = src.modelName;
		dst.modelType = src.modelType;
		dst.manufactureID = src.manufactureID;
		dst.hardwareVersion = src.hardwareVersion;
		dst.softwareVersion = src.softwareVersion;

	}

	public void setOnline(boolean newStatus) {
		// Stored as the string "1" or "0".
		this.online = String.valueOf(newStatus ? 1 : 0);
	}
	
	public int initByCommonDesc(CRClient client) {
		if(client == null) client = CRClient.singleton();
		// Platform clients are rejected before any request is sent.
		if(client.isPlatform()) throw new RuntimeException("平台不支持此命令！");
		return client.getPeerUnit(this);
	}
	
	public int initByCommonDesc() {
		return this.initByCommonDesc(null);
	}
	
}
