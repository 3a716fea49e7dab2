/*
 * Java bindings to the native H264S2F library, which is loaded when the class initializes. create
 * returns an int handle, and close, pop and pushPacket each take a handle as their first argument.
 */
package video.encoder;

public class H264S2F
{
	 static
	 {
		System.loadLibrary("H264S2F");
	 }


	 /**
	  * These are plain int constants numbered 0 through 9. The class itself never passes them to a
	  * native call.
	  */
	 public static final int TYPE_COMMON = 0;
	 public static final int TYPE_P1000 = 1;
	 public static final int TYPE_XT800 = 2;
	 public static final int TYPE_HS_U8 = 3;
	 public static final int PT_SAMSUNG_GT_I9260 = 9;
	 public static final int PT_SAMSUNG_GT_I8530 = 8;
	 public static final int TYPE_COOLPAD_9900 = 4;
	 public static final int TYPE_XT882 = 5;
	 public static final int TYPE_MI_ONE_PLUS = 6;
	 public static final int TYPE_MEIZU_MX = 7;
	 /**
	  * Negative codes, kept apart from the non-negative constants above.
	  */
	 public static final int ERROR_WOULD_BLOCK = -2;
	 public static final int ERROR_TOO_SMALL_BUFFER = -5;

	 private int handle = 0;

	 private static final int RECORD_WDITH = 352;
	 private static final int RECORD_HEIGHT = 288;


	 public native int create(int type, int recvW, int recvH);
	 public native void close(int handle);
	 public native int pop(int handle, byte[] data, int[] len, byte[] data2, int[] len2);

	 public native int pushPacket(int handle, byte[] data, int offset, int size);
}
