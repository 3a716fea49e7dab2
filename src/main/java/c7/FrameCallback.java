package c7;

public interface FrameCallback {
	/**
	 * asynchronous callback.
	 * @param frameType
	 * @param data     
	 * @param offset    This is the position of begin frame label.
	 * @param len       the length of frame data, exclude channel, storage header and frame label. 		  
	 * @return int 
	 */
	public int onFrameFetched(Object channel, int frameType, long timeStamp, byte[] data, int offset, int len);

	public static final int FRAME_TYPE_IV = 1;

	public static final int FRAME_TYPE_OA = 2;

	public static final int FRAME_TYPE_IA = 2;

	public static final int CHANNEL_HEAD_LENGTH = 8;

	public static final int STORAGE_HEAD_LENGTH = 12;

	public final static int VIDEO_HEAD = 16;
}
