/*
 * Handles the data connection for storage resources. requestOneToken or requestVODFile first
 * obtains an address, port and token through the singleton client and stores them with
 * setIpPortToken. voidFile, requestDownLoadFile and the upload methods then reuse those fields.
 * status records progress: 2 after a token, 8 after a VOD request or file reply, and 7 after an
 * upload. fileInfo is the current target set by setDstFile, and requestVODFile and voidFile() read
 * it.
 */
package client;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

import util.XMLParser;

public class StorageRes extends ClientRes {
	
	//音频帧缓冲个数
	public static final int DEFALT_AUDIO_FRAMES_SIZE = 50 ;
	/**
	 * Current target file; requestVODFile dereferences it, so setDstFile must be called first.
	 */
	StoredFileInfo           fileInfo;
	/**
	 * Returned directly by getStoredFiles, so callers read and change this same list.
	 */
	private List<StoredFileInfo> files = new ArrayList<StoredFileInfo>();	
	/**
	 * Together with DEFALT_AUDIO_FRAMES_SIZE this sets the subclasses' band: overflow is set above
	 * 100 queued entries and cleared below 60.
	 */
	public static final int DECODE_LIST_CAPACITY = 100 ;
	
	public StoredFileInfo getVodFileInfo(){
		return fileInfo;
	}
	
	public int queryStorageFilesByCondition(ClientRes res, boolean queryRecords, long bgnTime, long endTime, int offset, int count){
		return CRClient.singleton().queryStorageFilesByCondition(res, this, queryRecords, bgnTime, endTime, offset, count);
	}
	
	//**
	//
	//	@brief Request one dc token (address, port and token).
	//
	//
	// **/
	public int requestOneToken(){
		// Set before the request, so failed attempts also update the time.
		lastConnectTime = System.currentTimeMillis() ;
		String[] token = new String[3];
		int nRet ;
		CRClient client = CRClient.singleton();
		// The single token row is filled as address, port and token, matching the indexes read
		// below.
		if(0 == (nRet = client.getTokens(this.getDomainRoad(),1, new String[][]{token}))){
			try{
				int port = Integer.parseInt(token[1]) ;
				this.setIpPortToken(token[0], port, token[2]);
				status = 2;
			}catch(Exception e){
				e.printStackTrace();
				// A non-numeric port turns a successful reply into error 16388 and leaves status
				// unchanged.
				nRet = 16388 ;
			}
		}
		return nRet;
	}

	//**
	//
	// 	@brief Request one dc address, port and token for a stored file 录像回音.
	//	@param commandValue VOD or snapshot download command
	//
	//
	// **/
	public int requestVODFile(String commandValue){	
		lastConnectTime = System.currentTimeMillis() ;
		int nRet ;
		Node node , result[] = new Node[1] ;		
	    XMLParser parser = new XMLParser();	    
	    // Any command other than the VOD pull is sent as a snapshot download.
	    if(commandValue.equals("CTL_SG_CEFSVODFile_PullMode")){
			node = CRClient.singleton().formatCommonCtlRequestHeader(parser, "CTL_SG_CEFSVODFile_PullMode", this );
	    	parser.add_tag_parent(node, "Param", "BeginTime", String.valueOf(fileInfo.beginTime), "EndTime", String.valueOf(fileInfo.endTime),
	    			"ResIdx", String.valueOf(this.resIdx), "Speed", "0", "Direction", "1");
	    }else{	    
	    	node = CRClient.singleton().formatCommonCtlRequestHeader(parser, "CTL_SG_CEFSDownLoadSnapshot_PullMode", this);
	    	parser.add_tag_parent(node, "Param", "Time", String.valueOf(fileInfo.beginTime), "NoInSecond", String.valueOf(fileInfo.mNoInSecond),
        			"ResIdx", String.valueOf(this.resIdx));
	    }
    
		// On success the IP, Port and Token attributes of the first result node replace the
		// connection fields; only the VOD command moves status to 8.
		if(0 == (nRet = CRClient.singleton().commonRequestWithResponse(result, parser, (byte) -105, puid()) )){
	    		addr = XMLParser.GetAttrVal(result[0], "IP");
	    		port = Integer.parseInt(XMLParser.GetAttrVal(result[0], "Port")) ; 
	    		token = XMLParser.GetAttrVal(result[0], "Token");
	    		setIpPortToken(addr, port, token);
	    		if( commandValue.equals("CTL_SG_CEFSVODFile_PullMode")){
	    			status = 8;
	    		}
		}
		return nRet;
	}

	public int voidFile(){
		return this.voidFile(fileInfo);	
	}
	
	//**
	//
	//	@brief Request stored file from storagescell.
	//	@param vodFileInfo stored file, or null for the current file
	//
	//
	// **/
	public int voidFile(StoredFileInfo vodFileInfo){
		// Passing null relies on fileInfo being set.
		if(vodFileInfo == null ) vodFileInfo = this.fileInfo;
		ArrayList<String> params = new ArrayList<String>() ;
		CRClient client = CRClient.singleton() ;
		int nRet ;
		// The file's offset lets a transfer resume. params come back as length, video flag and
		// audio flag, and any missing entry leaves that field unchanged.
		if(0 == (nRet = client.vodFile(this, vodFileInfo, addr, port, token, 0,  1, vodFileInfo.offset, params))){
			int len = params.size();
			if(len > 0) vodFileInfo.fileLen = params.get(0);// length
			if(len > 1) vodFileInfo.videoFlg = params.get(1);// v flag
			if(len > 2) vodFileInfo.audioFlg = params.get(2); // a flag
			status = 8 ;
		}
		return nRet ;
	}

	
	public int updownLoadFile(WrapperType type){
		int nRet = 0 ;
		CRClient client = CRClient.singleton();
		// For Download no request is sent, so nRet stays 0 and status still becomes 7.
		if(type != WrapperType.Download ){
			nRet = client.uploadFile(this,  this.fileInfo,addr,port,token);
		}
		if(nRet == 0) status = 7 ;
		return nRet;
	}
	
    //**
	//	@brief Set dst file.
	//	@param sf with stored file info.
	//
	//
	// **/
	public void setDstFile(StoredFileInfo sf){
		this.fileInfo = sf ;
	}
	
	//**
	//	@brief  Get stored files.
	//
	//	@return stored files of current sc.
	//
	// **/
	public List<StoredFileInfo> getStoredFiles(){
		return this.files ;
	}
	
	/**
	 * Uses the address, port and token stored by an earlier token or VOD request.
	 */
	public int requestDownLoadFile(StoredFileInfo file, int offset, int length){
		return CRClient.singleton().downLoadFile(this, file, addr, port, token, offset, length);
	}
	
	public int requestUpLoadFile(StoredFileInfo file){
		return CRClient.singleton().uploadFile(this, file, addr, port, token);
	}

	enum WrapperType{
		Upload,
		Download
	}
	
	public boolean isDCEmpty(){
		return dc.isSendListEmpty() ;
	}
}
