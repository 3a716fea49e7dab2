/*
 * Holds metadata for one stored recording or snapshot file. Times and size are kept as strings,
 * with times in seconds, and the helpers parse them on each call, so a non-numeric value throws
 * NumberFormatException. storageRes records which storage resource returned the file.
 */
package client;

import java.io.Serializable;

public class StoredFileInfo implements Serializable{
	private static final long serialVersionUID = 457980939035125292L;
	public String name;
	public String path;
	public String type;
	public String size;
	public String fileLen; //synch vod file时的文件长度
	public String beginTime;
	public String endTime;
	public String objResType;
	public String objPuid;
	public int objResIdx;
	public String  reason;//报警类型
	/**
	 * Resume offset; voidFile passes it to the client.
	 */
	public int offset = 0 ; //断点续传偏移量
	public  String videoFlg; //查询单个录像文件夹特有1有视频
	public  String audioFlg; //查询单个录像文件夹特有1有音频

	public int mNoInSecond;//截录所选必填项
	
	public long firstFrameTimeStamp; //第一帧起始时间
	public StorageRes storageRes;    // 从哪里的存储服务器请求到的

	public String period(){
		// Seconds are widened to milliseconds before formatting; %tR gives HH:MM in the default
		// time zone, so the result reads like "MM-DD HH:MM - MM-DD HH:MM".
		long bgnTm = Integer.parseInt(this.beginTime) * 1000L ;
		String month = String.format("%tm", bgnTm);
		String date = String.format("%td", bgnTm);
		String beginString = String.format("%tR", bgnTm);
		long endTm = Integer.parseInt(this.endTime) * 1000L ;
		String monthEnd = String.format("%tm", endTm);
		String dateEnd = String.format("%td", endTm);
		String endString = String.format("%tR", endTm);
		return String.format("%s-%s %s - %s-%s %s", month, date, beginString, monthEnd, dateEnd, endString);
	}

	public int lengthInSecond(){
		int btime = Integer.parseInt( this.beginTime);
		int etime = Integer.parseInt(this.endTime);
		// E.g. begin "1000" and end "1600" give 600.
		return etime - btime;
	}

	public boolean isRecord(){
		return this.name.toLowerCase().endsWith(".avi");
	}

	public boolean isFromPlatform(){
		// A null storageRes gives false.
		return this.storageRes instanceof StorageCell ;
	}

	public long length(){
		return Long.parseLong(this.size);
	}

	public boolean isAudioExist(){
		return "1".equals(this.audioFlg);
	}

	@Override
	public String toString(){
		return this.name;
	}
}
