/*
 * Holds a snapshot-download request and packs it into a fixed 24-byte message.
 */
package client;

import util.CommonMethod;

public class SnapshotLinkFile{

	public int nCmdID ;     //命令字

	public int nStartTime;  //下载快照文件的开始时间(以秒为单位)

	public int nEndTime;    //下载快照文件的结束时间(以秒为单位)

	public int nChannel;    //通道号

	public int nReason;     //原因

	public int nReasonReserved; //预留原因

	char[] pszReserved = new char[3]; //预留字段
	
	public byte[] data(){
		// Five ints fill offsets 0, 4, 8, 12 and 16 through IntToBytes with the false flag; bytes
		// 20 to 23 stay zero, and nReasonReserved and pszReserved are never written.
		byte[] dst = new byte[24] ; // 4 8 12 16 20
		int index = 0 ;
		System.arraycopy(CommonMethod.IntToBytes(nCmdID, false), 0, dst, index, 4);index+=4;
		System.arraycopy(CommonMethod.IntToBytes(nStartTime, false), 0, dst, index, 4);index+=4;
		System.arraycopy(CommonMethod.IntToBytes(nEndTime, false), 0, dst, index, 4);index+=4;
		System.arraycopy(CommonMethod.IntToBytes(nChannel, false), 0, dst, index, 4);index+=4;
		System.arraycopy(CommonMethod.IntToBytes(nReason, false), 0, dst, index, 4);
		return dst;
	}
}
