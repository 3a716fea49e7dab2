/*
 * Serializes a record-link command into a fixed 24-byte array, with five int fields followed by
 * the channel byte.
 */
package common;

import util.CommonMethod;

public class RecordLinkFile {
	public int nCmdID;
	public int nStartTime;
	public int nEndTime;
	
	public int nReason;
	public int nReasonReserved;
	public byte byChannel;
	
	char[] pszReserved = new char[3];
	
	public byte[] data(){
		// The ints go at offsets 0, 4, 8, 12 and 16 via CommonMethod.IntToBytes with flag false.
		// The channel byte lands at offset 20, and bytes 21 to 23 stay zero.
		byte[]data = new byte[24];
		int pos = 0;
		System.arraycopy(CommonMethod.IntToBytes(nCmdID, false), 0, data, pos, 4);
		pos += 4;
		System.arraycopy(CommonMethod.IntToBytes(nStartTime, false), 0, data, pos, 4);
		pos += 4;
		System.arraycopy(CommonMethod.IntToBytes(nEndTime, false), 0, data, pos, 4);
		pos += 4;
		System.arraycopy(CommonMethod.IntToBytes(nReason, false), 0, data, pos, 4);
		pos += 4;
		System.arraycopy(CommonMethod.IntToBytes(nReasonReserved, false), 0, data, pos, 4);
		pos += 4;
		data[pos] = byChannel;
		return data;
	}
}
