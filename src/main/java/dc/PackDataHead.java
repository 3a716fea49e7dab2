/*
 * Peeks at the fixed 8-byte packet header without moving the buffer position, then validates the
 * version and payload length and exposes the begin, end and key-frame flags.
 */
package dc;

import java.nio.ByteBuffer;
import java.util.logging.Logger;

// 对于每个数据包，分配一个 buffer

public class PackDataHead {

	public static final int HeadLength = 8;
	public static final int MAX_PACK_DATA_LENGTH = 1400;
	public static final byte Ver = 0x03;
	public static final byte Data = 0x00;
	public static final byte Keepalive = 0x01;
	public static final byte Notify = 0x02;

	Logger log = Logger.getLogger("PackDataHead");
	byte ver = 0;
	byte type = 0; // 0:data;1.keepalive;2.notify
	short dataLength = 0;
	byte beginFlg = 0;
	byte endFlg = 0;

	byte keyFrmFlg = 0;

	public static int parse_head(ByteBuffer recv, PackDataHead head) {
		// Returns -2200 when fewer than 8 bytes remain; head is left untouched in that case.
		int nRet = -2200;
		if (recv.remaining() >= HeadLength) {
			
			int pos = recv.position();
			head.ver = recv.get();
			head.type = recv.get();
			head.dataLength = recv.getShort();
			head.beginFlg = recv.get();
			head.endFlg = recv.get();
			head.keyFrmFlg = recv.get();
			// Only seven header bytes are read, and the position is restored so the caller still
			// sees the whole packet.
			recv.position(pos);
			nRet = 0;
		}
		return nRet;
	}

	public boolean assertBasic() {
		// Passes when the version is 0x03 and dataLength is at most 1392 (1400 minus the 8-byte
		// header). Otherwise it logs the values.
		boolean bRet = (ver == Ver)&& (dataLength <= (MAX_PACK_DATA_LENGTH - PackDataHead.HeadLength));
		if(!bRet){
			log.warning("Ver : "+ver+", dataLen: "+dataLength );
			if (ver == Ver)
			{
				if (dataLength <= (MAX_PACK_DATA_LENGTH- PackDataHead.HeadLength))
				{
					bRet =  true;
				}
			}
		}
		return bRet;
	}

	/**
	 * Each flag counts as set only when its byte is exactly 1; other nonzero values read as false.
	 */
	public boolean keyFrm() {
		return keyFrmFlg == 1;
	}

	public boolean begin() {
		return beginFlg == 1;
	}

	public boolean end() {
		return endFlg == 1;
	}
}
