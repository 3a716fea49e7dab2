/*
 * Loads the audioDecoder native library on first use and exposes native create, decode and close
 * calls keyed by an int handle.
 */
package audio.decoder;

public class CRAudioDecoder {
	static {
		System.loadLibrary("audioDecoder");
	}


	public native int create();

	public native int decode(int handle, byte in[], byte out[], int lenOut[]);

	public native int close(int handle);
}
