/*
 * Abstract decoder base that sets a default maximum frame size of 720 by 576. It also provides
 * holders for creation settings and for one decode call's input and output buffers.
 */
package libs;

abstract public class CRVideoDecoder6 extends CRVideoDecoder {
	public static final int MAX_WIDTH = 720;
	public static final int MAX_HEIGHT = 576;
		
	public class CreateParam {
		public int mMaxWidth = MAX_WIDTH;
		public int mMaxHeight = MAX_HEIGHT;
	}
	
	public class DecodeParam
	{
        public byte[] buffer;
        public int offset;
        public int length;
        
        public byte[] imgRGB;
        public int out_offset;
        public int out_length;
        public int width;
        public int height;
	}
	
	protected int mHandle;
	public int reCreate(int width, int height) {
		// The current decoder is closed first; the caller's width and height then replace the
		// 720x576 defaults, and the create result is returned unchanged.
		decoder_close();
		
		CreateParam cp = new CreateParam();
		cp.mMaxWidth = width;
		cp.mMaxHeight = height;
		return decoder_create(cp);
	}
	
}
