/*
 * Binds CRVideoDecoder to two native libraries loaded when the class initializes. decoder_create
 * runs the library-wide init and then creates a handle; a handle of 0 is returned as -1.
 * decoder_decode passes the handle and a DecodeParam to native decode, which fills imgWidth and
 * imgHeight. decoder_close closes the handle and then runs the library-wide teardown, the reverse
 * of the order used in create.
 */
package libs;

import junit.framework.Assert;

public class VideoDecoder extends CRVideoDecoder {

	static {
		System.loadLibrary("cr_vdec");
		System.loadLibrary("mc");
	}
	
	public class DecodeParam
	{
        public String algName;
        public byte[] buffer;
        public int offset;
        public int length;
        public int keyFrm;
        
        public int imgFmt = 1; //0: YUV; 1: RGB
        public byte[] imgRGB;
        public int imgWidth;
        public int imgHeight;
	}
	
	private int handle;
	
	public int decoder_create(Object param) {
		Assert.assertEquals(0, handle);
		gloable_init();
		handle = create();
		return (handle == 0) ? -1 : 0;
	}
	
	public int decoder_decode(Object param) {
		DecodeParam aParam = (DecodeParam)param;
		return decode(handle, new int[]{2}, aParam);
	}
	
	public void decoder_close() {
		Assert.assertTrue(handle != 0);
		close(handle);
		gloable_terminate();
	}
	
	private native void gloable_init();
	private native int create();
	private native int decode(int handle, int[] options, DecodeParam param);
	private native void close(int handle);
	private native void gloable_terminate();
}
