/*
 * Parses one raw video frame: it reads flag, version, parameter, width and height from an 8-byte
 * header at a given offset and copies the bytes after the header into its own array. It also has
 * helpers that convert an int to four little-endian bytes and back.
 */
package selvivia;

/**
 * 帧头格式：
 * 第0字节为帧标志，第1字节高4位为版本号、低4位为解压参数，
 * 第2、3字节为宽度和高度，第8字节起为视频数据。
 */

public class IVData {

    /*
	 * 帧标志，0x80位表示I帧
	 */
    private byte FLG;

    /*
	 * 版本号
	 */
    private byte ver;

    /*
	 * 当前帧的解压参数
	 */
    private byte ALG;

    /*
	 * 图像宽度
	 */
    private int WIDTH;

    /*
	 * 图像高度
	 */
    private int HEIGHT;

    /*
	 * 时间戳
	 */
    private int timeStamp;

    /*
	 * 帧数据
	 */
    private byte[] frame;

    /**
     * 当前帧为key Frame标志
     **/
    public boolean isIFrame() {
        return ((this.FLG & 0x80) != 0);
    }

    public byte getFLG() {
        return FLG;
    }

    public byte getVer() {
        return ver;
    }

    public void setVer(byte ver) {
        this.ver = ver;
    }

    public byte getALG() {
        return ALG;
    }

    public void setALG(byte aLG) {
        this.ALG = aLG;
    }

    public int getWIDTH() {
        return WIDTH;
    }

    public void setWIDTH(int wIDTH) {
        this.WIDTH = wIDTH;
    }

    public int getHEIGHT() {
        return HEIGHT;
    }

    public void setHEIGHT(int hEIGHT) {
        this.HEIGHT = hEIGHT;
    }

    public int getTIMESTAMP() {
        return timeStamp;
    }

    public byte[] getFRAME() {
        return frame;
    }

    public void setFRAME(byte[] fRAME) {
        this.frame = fRAME;
    }

    /**
     * The header needs at least 8 bytes; comparing offset with the array length minus length
     * avoids overflowing offset + length. Header bytes 4 to 7 are not read, and the timestamp
     * comes from the caller. A length of 108 yields a 100-byte payload.
     */
    public IVData( byte[] frm_src, int offset, int length, int tmStamp) {

        if (offset < 0 || length < 8 || offset > frm_src.length - length)
            throw new IllegalArgumentException("invalid frame length: " + length);
        int FRAME_Len = length - 8 ;
        this.FLG = frm_src[offset + 0];
        // Masking after the shift removes sign extension, so 0x35 gives version 3 and parameter 5.
        this.ver = (byte) ((frm_src[offset + 1] >> 4) & 0x0f);
        this.ALG = (byte) (frm_src[offset + 1] & 0x0f);
        // Masked to read unsigned, so a byte of 0xC8 gives width 200 rather than -56.
        this.WIDTH = frm_src[offset + 2] & 0xff;
        this.HEIGHT = frm_src[offset + 3] & 0xff;
        this.timeStamp = tmStamp;
        this.frame = new byte[FRAME_Len];
        System.arraycopy(frm_src, offset + 8, this.frame, 0, FRAME_Len);
    }

    /**
     * Least significant byte first, so 0x12345678 becomes 78 56 34 12.
     */
    public byte[] intToByte(int num) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) ((0xff & num));
        bytes[1] = (byte) ((0xff00 & num) >> 8);
        bytes[2] = (byte) ((0xff0000 & num) >> 16);
        bytes[3] = (byte) ((0xff000000 & num) >> 24);
        return bytes;
    }

    /**
     * Reverses intToByte, reading four little-endian bytes from offset; the masks stop the sign of
     * each byte spreading into the higher bits.
     */
    public static int bytesToInt(byte[] array, int offset) {
        return (array[offset++] & 0xff) | ((array[offset++] << 8) & 0xff00) | ((array[offset++] << 16) & 0xff0000) | ((array[offset++] << 24) & 0xff000000);
    }

}
