/*
 * Reads recorded video and audio frames from a data file through a ReaderWriter handle, one Frame
 * at a time. create opens the handle and loads the StreamInfo that the has and hasAudio checks
 * read, so it must succeed before those are called. read writes each payload after an 8-byte
 * header in frame.data, with separate calls for video, remote audio and local audio, and records
 * the last timestamp of each. setCurrentPos compares a seek target with the last video timestamp
 * to decide whether the next key-frame read goes backward or forward.
 */
package selvivia;

import c7.Frame;

import libs.ReaderWriter;

public	class	ReplayStreamFetcher
{
	public	static	final	int IV = 1;
	public	static	final	int	IA	= 2;
	public	static	final	int OA = 3;
	public	static final int ERROR_STREAM_END = -8;
	private static final int ERROR_UNKOWN = 0x2000;
	private int handle;
	/**
	 * Null when no seek is pending; otherwise true for a backward seek and false for a forward
	 * one, consumed by the next successful key-frame read.
	 */
	private Boolean	mReadPrevKeyFrm;
	private ReaderWriter reader;
	private ReaderWriter.StreamInfo info;
	private long mVideoTmStamp;
	private long mLocalAudioTmStamp;
	private long mRemoteAudioTmStamp;
	private	static	final	String tag = "ReplayStreamFetcher";
	public int create(String szDataFilePath, int channelMask){
		int nRet = 0;	
		reader = new ReaderWriter();
		handle = reader.reader_create(szDataFilePath, channelMask);
		if(handle != 0){
			info = reader.new StreamInfo();
			nRet = reader.queryStreamInfo(handle, info);


			// A failed stream query closes the handle at once, so a failed create leaves no reader
			// handle open.
			if (nRet != 0) {
				reader.reader_close(handle);
				handle = 0;
				nRet = ERROR_UNKOWN;
			}
		}
		
		if (handle == 0) {
			nRet = ERROR_UNKOWN;
		}
		return nRet;
	
	}
	
	public synchronized int setCurrentPos(int timeStamp) {
		int nRet = 0;
		// A target equal to the last video timestamp does nothing and returns 0.
		if (timeStamp != mVideoTmStamp) {
			if (timeStamp < mVideoTmStamp) {
				mReadPrevKeyFrm = true;
			}else {
				mReadPrevKeyFrm = false;
			}
			nRet = reader.setCurrentPos(handle, timeStamp);
		}
		return nRet;
	}

	public synchronized void close()
	{
		if(null != reader ){
			reader.reader_close(handle);
			reader = null;
		}
	}
	

	public synchronized  int read(Frame frame){
		int	nRet = 0;
		int [] timeStamp = new int[1];
		int	[] keyFrm = new int[1];
		byte[]	frmData = frame.data;
		int []	pDataLen = new int[1];
		// The payload capacity leaves the first 8 bytes of frame.data free; the reader writes from
		// offset 8.
		pDataLen[0] = frmData.length - 8;
		if(frame.type == IV){
			if(null != mReadPrevKeyFrm){
				// After a seek the read is marked as a key frame, so the next video frame starts
				// on a key frame.
				frame.keyFrmFlg = 1;
			}
			if(frame.isKeyFrame()){
				boolean seekBackward = (mReadPrevKeyFrm != null )&& mReadPrevKeyFrm; 
				if(seekBackward){
					nRet = reader.readPrevVideoKeyFrm(handle,timeStamp, frmData, 8, pDataLen);
				}
				else{
					nRet = reader.readNextVideoKeyFrm(handle,timeStamp, frmData, 8, pDataLen);
				}
				if(nRet == 0){
					// Clears the pending seek only on success, so a failed key-frame read tries
					// the same direction again on the next call.
					mReadPrevKeyFrm = null;
					keyFrm[0] = 1;
				}
			}
			else{
				nRet = reader.readNextVideo(handle, timeStamp, frmData, 8, pDataLen, keyFrm);
			}
			
			if(nRet == 0){				
				mVideoTmStamp = timeStamp[0];
			}
		}
		else if(frame.type == Frame.FRAME_TYPE_IA){
			nRet = reader.readNextRemoteAudio(handle, timeStamp, frmData, 8, pDataLen, keyFrm);
			if(nRet == 0){
				mRemoteAudioTmStamp = timeStamp[0];
			}
		}
		else if(frame.type == Frame.FRAME_TYPE_OA){
			nRet = reader.readNextLocalAudio(handle, timeStamp, frmData, 8, pDataLen, keyFrm);
			if(nRet == 0){
				mLocalAudioTmStamp = timeStamp[0];
			}			
		}
		else if(frame.type == IA){
			// pick whichever audio stream is behind
			if(info.localAudioExist && info.remoteAudioExist){
				// For example, local at 500 and remote at 480 reads remote audio next; the call
				// then recurses once with the chosen type.
				frame.type =(mLocalAudioTmStamp >= mRemoteAudioTmStamp )?  Frame.FRAME_TYPE_IA : Frame.FRAME_TYPE_OA;
			}
			else if(info.localAudioExist){
				frame.type = Frame.FRAME_TYPE_OA;
			}
			else if(info.remoteAudioExist){
				frame.type = Frame.FRAME_TYPE_IA;
			}
			else{
				return -1;
			}
			return read(frame);
		}

		frame.data = frmData;
		frame.offset = 0;
		// The length counts the 8 reserved header bytes, so a 1000-byte payload gives length 1008
		// from offset 0.
		frame.length = pDataLen[0] + 8;
		frame.keyFrmFlg = (byte)keyFrm[0];
		frame.timeStamp = timeStamp[0];
		return nRet;		
	}

	public	boolean	isChannelEmpty(){
		// Treats a missing StreamInfo, as after a failed create, like a file with no streams.
		return null == info || (!info.videoExist && !info.remoteAudioExist && !info.localAudioExist);
	}
	
	public	boolean	hasAudio(){
		return info.remoteAudioExist || info.localAudioExist;
	}
	
	public	boolean	has(int type){
		boolean bRet = false;
		switch (type) {
		case  IV:
			bRet = info.videoExist;
			break;
		case OA:
			bRet = info.localAudioExist;
			break;
		case IA:
			bRet = info.remoteAudioExist;
			break;			
		default:
			break;
		}
		return bRet;
	}
	

	public ReaderWriter.StreamInfo getStreamInfo()
	{
		return info;
	}
}
