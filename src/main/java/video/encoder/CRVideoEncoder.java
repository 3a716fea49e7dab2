/*
 * Java bindings to the native videoEncoder library. create returns an int handle, and setConfig,
 * close, setAlg, getConfig and encode each take a handle as their first argument.
 */
package video.encoder;

public class CRVideoEncoder
{

	 /**
	  * The library loads in this static initializer, so if it is missing, class initialization
	  * fails before any native call.
	  */
	 static
	 {
		 System.loadLibrary("videoEncoder");
	 }

     public static final int H264 = 0;
     public static final int MPEG4 = 1;


     private static final String tag = "vEncoder";


	public native int create();
	
	public native int setConfig(int handle, int width, int height, int bitRate, int fps, int type);	
	
	public native int close(int handle);
	
	/**
	 * 0: min_enc, 
	 * 1:max_enc, 
	 * 2:min_frameRate, 
	 * 3:max_frameRate,
	 * 4: min_initQp
	 * 5: max_initQp
	 * 6: h264 qp
	 */
	public native int setAlg(int handle, short type, int value);
	/**
	 * 0:width
	 * 1:height
	 * 2:bitRate
	 * 3:fps
	 */
	public native int getConfig(int handle, int[] config);

	/**
	 * Return size encoded
	 */
	public native int encode(int handle, byte[] in_yuv, int yuv_length, int longTouch, 
			int[] roi, byte[] out_h264, int[] times);

}
