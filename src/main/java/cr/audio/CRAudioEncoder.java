/*
 * Binds native audio encoder functions and loads the audioEncoder library once, when the class
 * initializes.
 */
package cr.audio;

public class CRAudioEncoder {
	static {
		System.loadLibrary("audioEncoder");
	}


	public native int create(int handle[]);

	public native int encode(int handle, byte data[], int length, byte out[], int destLen);
	
	public native int close(int handle);
}
