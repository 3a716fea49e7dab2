/*
 * Declares native bindings to the Storager library for writing and reading media files. A writer
 * comes from writer_create, is fed video and local or remote audio chunks, and is closed with
 * writer_close. A reader comes from reader_create, is queried, positioned and read frame by frame,
 * then closed. Every call passes the int handle that its create call returned.
 */
package libs;

public class ReaderWriter {
	static {
		System.loadLibrary("Storager");
	}
	
	public static final int ERROR_NO_THIS_STREAM = -101;
	public static final int ERROR_NO_MORE_KEYFRM = -102;

	public class StreamInfo {
		public boolean localAudioExist;
		public boolean remoteAudioExist;
		public boolean videoExist;
		public int fileTimeInterval;		
		public byte[] privateData = new byte[100];
	}
	
	public native int writer_create(String filePath, 
			int videoFormat, int videoWidth, int videoHeight, 
            int samplesPerSec, int channels);

	public native void setPrivateData(int handle, byte[] data);
	
	public native int pumpVideo(int handle, byte[] stream, int offset, int length);
	
	public native int pumpRemoteAudio(int handle, byte[] stream, int offset, int length);
	
	public native int pumpLocalAudio(int handle, byte[] stream, int offset, int length);

	public native void writer_close(int handle);


	public native int reader_create(String filePath, int flag);
	
	public native int queryStreamInfo(int handle, StreamInfo si);

	public native int setCurrentPos(int handle, int timestamp);
		
	/**
	 * The single-element int arrays act as output slots for the frame's timestamp, its byte count
	 * in stream starting at offset, and the next-key-frame flag.
	 */
	public native int readNextVideo(int handle, int[] timestamp, byte[] stream, int offset, int[] length, int[] nextIsKeyFrm);	
	
	public native int readNextRemoteAudio(int handle, int[] timestamp, byte[] stream, int offset, int[] length, int[] param);
	
	public native int readNextLocalAudio(int handle, int[] timestamp, byte[] stream, int offset, int[] length, int[] param);
	
	public native int readNextVideoKeyFrm(int handle, int[] timestamp, byte[] stream, int offset, int[] length);
		
	public native int readPrevVideoKeyFrm(int handle, int[] timestamp, byte[] stream, int offset, int[] length);
	
	public native void reader_close(int handle);
}
