/*
 * Decodes a media frame header from a ByteBuffer into public fields. parser_head first reads a
 * 20-byte common header, then switches on frame type. Audio frames finish there, while video
 * frames also read a 16-byte extension with size, producer and frame rate. Reading advances the
 * buffer position, so the caller continues from the frame payload.
 */
package dc;

import java.nio.ByteBuffer;

import util.CommonMethod;

public class FrmDataHead {

	public static final byte VIDEO_FRAME = 1;
	public static final byte AUDIO_FRAME = 2;
	public static final byte DATA_FRAME = 3;
	public static final byte GPS_FRAME = 4;
	public static final byte SP_FRAME = 5;
	public static final byte PICTURE_FRAME = 6;

	public byte frmType = 0; // 帧类型
	public short frmNO = 0; // 帧序号
	public int utc = 0; // 自UTC1970-01-01零点到当前的秒计数
	public int tmStamp = 0; // 毫秒时间戳
	public byte keyFrm = 0; // 是否为关键帧（0:非关键帧，1：关键帧）帧类型为1时有效
	public short width = 0;
	public short height = 0;
	public short producerID = 0;
	public byte frmRate = 0; // 帧率

	public boolean parser_head(ByteBuffer frm) {
		// Strictly more than 20 bytes are needed, so at least 21 must remain. The fixed part is
		// 2+2+1+1+2+4+4+1+1+2 = 20 bytes.
		if (frm.remaining() > 20) {
			// PackVer
			frm.getShort();
			byte shortTem[] = new byte[2];
			frm.get(shortTem);
			// Fields that are kept go through CommonMethod conversion with flag true, while
			// skipped fields use ByteBuffer's own reads.
			frmNO = CommonMethod.bytesToShort(shortTem, 0, true);
			frmType = frm.get();
			frm.get();
			// AttachedData_FrmLength
			frm.getShort();
			byte tm[] = new byte[4];
			frm.get(tm);
			utc = CommonMethod.bytesToInt(tm, 0, true);
			frm.get(tm);
			tmStamp = CommonMethod.bytesToInt(tm, 0, true);
			keyFrm = frm.get();
			frm.get();

			// AttachedData_Version
			frm.getShort();

			// Only audio frames, or video frames with a full extension, return true. Data, GPS,
			// picture and other types return false, but the 20 header bytes are already consumed.
			switch (frmType) {
			case AUDIO_FRAME:
				return true;
			case VIDEO_FRAME:
				// The extension is 2+2+2+1+1+4+4 = 16 bytes, yet at least 17 must remain.
				if (frm.remaining() > 16) {
					frm.get(shortTem);
					width = CommonMethod.bytesToShort(shortTem, 0, true);
					frm.get(shortTem);
					height = CommonMethod.bytesToShort(shortTem, 0, true);
					frm.get(shortTem);
					producerID = CommonMethod.bytesToShort(shortTem, 0, true);

					frmRate = frm.get();

					frm.get();

					// reserved
					frm.getInt();
					frm.getInt();
					return true;
				}
				break;
			default:
				break;
			}
		}
		return false;
	}
}
