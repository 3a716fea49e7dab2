/*
 * Java bindings to the native videoConverter library, which is loaded when the class initializes.
 */
package video.encoder;

public class CRVideoConverter
{

	 static
	 {
		 System.loadLibrary("videoConverter");
	 }
	public native int convert(byte[] yuv_in, int width, int height, int yuv_format, byte[] bgra_out);

	
	public native int sample(byte[] bgra_in, int width, int height, int roate);
}
