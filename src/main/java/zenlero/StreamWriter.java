/*
 * Writes media frames to a file through a native `ReaderWriter` handle held by one shared
 * instance. `create` opens the output file; the `FileConfig` overload first writes the metadata
 * file and then opens its `objPath`. `pumpFrame` drops frames until the first video key frame,
 * records each frame's timestamp by type, and routes it to the video, remote-audio or local-audio
 * writer. `close` releases the handle, stamps the end time into the config, clears the timestamps
 * and drops the instance, so the next `singleton()` builds a fresh one.
 */
package zenlero;

import libs.ReaderWriter;

import util.CommonMethod;

public class StreamWriter {
	public static final int CRSW_ERROR_CHGFILE_BAD_SEQUENCE              = -105;	
	public static final int CRSW_ERROR_CHGFILE_EXCEED_INTERVAL           = -102;  // 超出时间间隔
	public static final int CRSW_ERROR_CHGFILE_EXCEED_RESET_INTERVAL     = -104;  // 超出换码流后视频开始时间的最大时间间隔
	public static final int CRSW_ERROR_CHGFILE_STREAM_PARAM_CHANGED      = -103;  // 码流参数变更

	public static final byte FRAME_TYPE_IV = 1; // Video
	public static final byte FRAME_TYPE_IA = 2; // Input Audio

    public static final byte FRAME_TYPE_OA = 3;  //Output Audio		
	
	public static final int ERROR_UNKOWN = 0x2000;
	
	ReaderWriter writer;
	private int handle;
	private static StreamWriter sInstance = null;
	private FileConfig fileConfig;
	private boolean keyFrmFetched;
	private final static String tag = "StreamWriter";
	
	/**
	 * Indexed by frame type minus `FRAME_TYPE_IV`: video 0, input audio 1, output audio 2.
	 */
	private final long[] mTimestamps = new long[3];
	
	public interface IVErrorCallback
	{
		public void onErrorFetched(int error);
	}
	
	private IVErrorCallback mErrorCallback;
	
	
	private StreamWriter() {
		
	}
	
	public static StreamWriter singleton() {
		if (sInstance == null) {
			sInstance = new StreamWriter();
		}
		return sInstance;
	}
	
	public void setErrorCallback(IVErrorCallback cb)
	{
		mErrorCallback = cb;
	}
	
	/**
	 * A zero handle means either not created, a failed create, or already closed.
	 */
	public boolean isActive(){
		return (this.handle != 0);
	}

	/**
	 * `interval` is fixed at 2000, so both clamped arguments always pass 2000. A zero handle from
	 * the native call becomes `ERROR_UNKOWN`.
	 */
	public synchronized int create(String strAviPath, int maxTimeInterval){
		this.keyFrmFetched = false;
		int interval = 2000;
		writer = new ReaderWriter();
		handle = writer.writer_create(strAviPath, 0, maxTimeInterval,
				(interval < 2000) ? 2000 : interval, (interval < 2000) ? 2000
						: interval, 2);
		return (handle == 0) ? ERROR_UNKOWN : 0;
	}
	
	
	/**
	 * If the config file cannot be written, its error code is returned and no media file is
	 * opened.
	 */
	public int create(FileConfig fileConfig, int maxTimeInterval){
		int nRet = fileConfig.create();
		
		if(nRet == FileConfig.ERROR_SUCCESS){
			this.fileConfig = fileConfig;
			String aviPath = fileConfig.objPath;
			nRet = this.create(aviPath, maxTimeInterval);
		}
		
		return nRet;
	}
	
		
	public synchronized int  pumpFrame(byte frmType, byte[] frame, int offset, int length){
		int nRet = ERROR_UNKOWN;		
		
		if(!this.keyFrmFetched){
			// A video frame whose byte at `offset + 8` equals 1 ends the wait. Every earlier frame
			// returns 0 so that skipping it is not treated as an error.
			if(frmType == FRAME_TYPE_IV && frame[offset + 8] == 1){
				this.keyFrmFetched = true;
			}else{
				return 0;//waitting for key frame...
			}
		}

		// `frmType` must be 1 to 3, otherwise the array index below throws before the switch's
		// default case is reached.
		long tmstamp = CommonMethod.bytesToUnsignedInt(frame, offset + 4, true); 
		mTimestamps[frmType - FRAME_TYPE_IV] = tmstamp;
		switch (frmType) {
		case FRAME_TYPE_IV:
			nRet = writer.pumpVideo(handle, frame, offset, length);
			// Only video write failures reach the callback; audio results are just returned.
			if (nRet != 0 && mErrorCallback != null)
			{
				mErrorCallback.onErrorFetched(nRet);
			}
			break;
		case FRAME_TYPE_IA:			
			nRet = writer.pumpRemoteAudio(handle, frame, offset, length);
			break; 	
		case FRAME_TYPE_OA:			
			nRet = writer.pumpLocalAudio(handle, frame, offset, length);
			break;			
		default:
			break;
		}
	
		return nRet; 
	}
	
	public synchronized void close(){
		mErrorCallback = null;
		if(writer != null){ 
			writer.writer_close(handle);
			handle = 0;
			writer = null;
			
			// The config's end time becomes the wall-clock time at close, rewritten into its file.
			if(fileConfig != null) fileConfig.setEndTime(System.currentTimeMillis());
		}
		
		
		for (int i = 0; i < mTimestamps.length; i++)
		{
			mTimestamps[i] = 0;
		}
		
		sInstance = null;
	}
	
	/**
	 * Returns 0 when no frame of that type has been pumped since the last `close`.
	 */
	public long getLastTimeStamp(byte frameType)
	{
		return mTimestamps[frameType - FRAME_TYPE_IV];
	}
}
