/*
 * Runs one stream fetch per thread for a ClientRes. It requests a token with throttled retries,
 * opens a TemporaryDC data channel, and pumps doReadWrite until close clears the stream callback.
 * mStatus is shared between this thread and the channel callbacks. The callbacks move the state
 * from connected to frame or key-frame fetched by reading packet headers, and setStatus reports
 * every change through StatusCallback. Errors go through handleError, where the status callback
 * returning 1 means reconnect. close stops the loop, unblocks it, joins the thread and closes the
 * channel.
 */
package client;

import c7.CRChannel;
import c7.ChannelCallback;
import c7.DC7;
import c7.LoginInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NewStreamFetcher extends Thread
{
    /**
     * This is per instance, so each fetcher keeps its own backoff cycle; run resets it to 3000
     * when it reaches 10000.
     */
    protected long RECONNECT_TIME_INTERVAL = 3000; // starts at 3000ms, grows by 1000ms per attempt
	/**
	 * The client used for the token request and for cancelling in close; when it is null, close
	 * uses CRClient.singleton().
	 */
	protected CRClient mTheChannel = null;
	protected long mLastConnectTime;

    protected ClientRes   mRes;
    /**
     * Volatile because close clears it from another thread, and run stops looping once it reads
     * null.
     */
    protected volatile StreamFetcherCallback mCallback;
    /**
     * Written both by the fetcher thread and by the channel callbacks that inspect frames, so it
     * is volatile.
     */
    protected volatile byte mStatus;
    DC7 mDc7;
    protected volatile boolean mPaused;

    /**
     * The running total of bytes remaining in each frame passed to releaseFrame.
     */
    public long length = 0;

    public NewStreamFetcher(ClientRes clientRes){
    	
    	// The thread name includes the resource name and is reused as the TemporaryDC name.
    	super(String.format("NewStreamFetcher[%s]", clientRes.name()));
    	mRes = clientRes;
    	
    }
    
    public void setStreamCallback(StreamFetcherCallback callback) {
    	
		mCallback = callback;
	}
    
    public void setChannel(CRClient cl){
    	mTheChannel = cl;
    }

	protected volatile StatusCallback mStatusCallback;
	/**
	 * An inner class, so it reads and changes the enclosing fetcher's mStatus and mRes.
	 * createError and onErrorFetched throw unless a subclass overrides them.
	 */
	public abstract class StreamFetcherCallback implements ChannelCallback{
		
		@Override
		public int createError(CRChannel dataChannel, int errorInfo) {
			throw new RuntimeException();
		}
		
		@Override
		public void onErrorFetched(CRChannel dataChannel, int errorCode) {
			throw new RuntimeException();
		}
		
		@Override
		public  int onPakageFetched(CRChannel theChannel, ByteBuffer buf){
			
			// An empty buffer is ignored and does not change the status.
			if (0==buf.capacity())
				return 0;
			
			byte keyFrmFlag;
			
			int position = 0 ;
			do { // retrieving DC buffer loop      
				// On the first packet after connecting, a video resource takes its size from
				// little-endian shorts: width at position+12 and height at position+14. The
				// key-frame flag is read at absolute index 16, not relative to position.
				if( mStatus == StatusCallback.STT_DC_CONNECTED) 
				{
					if(mRes instanceof InputVideo)
					{
						buf.order(ByteOrder.LITTLE_ENDIAN);
						position = buf.position();
						int w = buf.getShort(position + 12);
						int h = buf.getShort(position + 14);
						((InputVideo)mRes).setSize(w,h);
					}
					
					keyFrmFlag = buf.get(16);
					// A flag of 1 moves to STT_DC_KEYFRM_FETCHED, which is final because only the
					// connected and frame states are examined. Any other flag moves to
					// STT_DC_FRM_FETCHED.
					if (keyFrmFlag == 1) setStatus(StatusCallback.STT_DC_KEYFRM_FETCHED);
					else        setStatus(StatusCallback.STT_DC_FRM_FETCHED);
				}
				else if( mStatus == StatusCallback.STT_DC_FRM_FETCHED) {
					keyFrmFlag = buf.get(16);
					if (keyFrmFlag == 1) setStatus(StatusCallback.STT_DC_KEYFRM_FETCHED);
				}
			} while(false);  
			return 0;
		}

	}
	
	public void setStatusCallback(StatusCallback callback){
		
		mStatusCallback = callback;
	}
	
	/**
	 * Setting the same status again does nothing, so listeners hear each change only once. The
	 * callback is read into a local so a concurrent close cannot null it mid-call.
	 */
	public void setStatus(byte status) {
		if (mStatus != status) {
			mStatus = status;
			StatusCallback callback = mStatusCallback;
			if (callback != null) {
				callback.onStatusFetched(mRes, status, 0);
			}
		}
	}


	public void run() {
		mLastConnectTime = 0;
		setStatus(StatusCallback.STT_NC_BEGIN);
		ClientRes sr;
		int sleepTime=0;
		int nRet;
		while ( mCallback != null ) {
			sr = mRes;
			switch(mStatus) {
			case StatusCallback.STT_NC_BEGIN: {
				// Reconnects are throttled: an attempt is made only after RECONNECT_TIME_INTERVAL
				// ms, and the interval cycles from 4000 up to 9000 and back to 3000.
				if ((System.currentTimeMillis()-mLastConnectTime) >= RECONNECT_TIME_INTERVAL) {
					RECONNECT_TIME_INTERVAL += 1000;
					if (RECONNECT_TIME_INTERVAL == 10000) RECONNECT_TIME_INTERVAL = 3000;
					mLastConnectTime = System.currentTimeMillis();

					nRet = sr.requestToken(mTheChannel, null);
					if (nRet == 0) {
						setStatus(StatusCallback.STT_NC_TOKEN_FETCHED);
					} else {
                        final boolean willReconnect = handleError(sr, nRet);
						// continue skips the sleep and pause check. The next pass then fails the
						// interval check and sleeps 500 ms, so retries are still spaced.
						if (willReconnect && nRet != 6160) continue;
						else return;
					}
				} else {
					sleepTime = 500; 				// simulate cooperative rather than preemptive
				}
				break ; // switch
			}
			case StatusCallback.STT_NC_TOKEN_FETCHED: {
                LoginInfo li = new LoginInfo();
                li.addr  = sr.getAddr();
                li.port  = sr.getPort();
                li.token = sr.getToken();
                // The new channel is built before the old one is closed. The new channel replaces
                // mDc7 only after realCreate succeeds, and a failed one is closed and reported as
                // 24578.
                DC7 dc7 = new TemporaryDC(this.getName());
                dc7.create(li);
                if (dc7.realCreate() != 0 ) {
                    int ecode = 24578;
                    dc7.close();
                    final boolean willReconnect = handleError(sr, ecode);
                    if(willReconnect) setStatus(StatusCallback.STT_NC_BEGIN);
                    else return;
                } else {
                    dc7.mHolder = sr;
                    StreamFetcherCallback callback = mCallback;
                    if (callback instanceof NewStreamFetcherCallback) {
                        dc7.setDC7FrameCallback( (NewStreamFetcherCallback)callback );
                    } else
                        dc7.setCallback(callback);
                    if (mDc7 != null) mDc7.close();
                    mDc7 = dc7;
                    setStatus(StatusCallback.STT_DC_CONNECTED);
                }
				break;
			}
			case StatusCallback.STT_DC_CONNECTED:
			case StatusCallback.STT_DC_FRM_FETCHED:
			case StatusCallback.STT_DC_KEYFRM_FETCHED: {
				// -50 stands for a missing channel, so it is handled like any read failure and
				// reported as 28680.
				nRet = -50; // no data channel yet
				if (mDc7 != null) nRet = mDc7.doReadWrite();
				if (nRet == 0) {
					// A 1 ms sleep yields the CPU between idle reads.
					sleepTime = 1 ; // simulate cooperative rather than preemptive
					break;
				} else if (nRet == 2) {
					continue; 		// not an error, keep transferring
				} else {
				   final boolean willReconnect = handleError(sr, 28680);
					if (willReconnect) setStatus(StatusCallback.STT_NC_BEGIN);
					else return;
				}
				break;
			}
			}
			if (!mPaused && sleepTime != 0) {
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
					interrupt();
			    } 
			}
			// The loop waits while paused, but it also exits once close clears mCallback. close's
			// interrupt wakes the wait, and then the loop condition ends it.
			while(mPaused && mCallback != null)
			{
				synchronized(this){
					try {
						if (mPaused) wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}	
			}
		}      
						
									
		// The channel is closed when run returns normally; close also closes it after joining.
		if (mDc7 != null) {
			mDc7.close();
			mDc7 = null;
		}
	}

    /**
     * The status callback decides whether to reconnect: it receives the current state and the
     * error code, and only a return of 1 means retry. With no callback it returns false, so run
     * ends.
     */
    protected boolean handleError(ClientRes sr, int ecode) {

		StatusCallback callback = mStatusCallback;
		if ( callback != null )
			return 1 == callback.onStatusFetched(sr , mStatus, ecode);
		return false;	
	}

	/**
	 * The order matters. Clearing the callbacks ends the loop and makes handleError return false.
	 * The interrupt breaks a sleep or wait, and cancelLastestRequest releases a blocked request.
	 * join then waits for run to finish before the channel is closed. Because of the join, this
	 * must not be called from the fetcher thread itself.
	 */
	public void close() {
    	mCallback = null;
    	mStatusCallback = null;
    	interrupt();
    	CRClient client;
    	if (mTheChannel == null)
    		client = CRClient.singleton();
    	else
    		client = mTheChannel;
    	client.cancelLastestRequest();
    	
        try {
			join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (mDc7 != null) mDc7.close();
		mDc7 = null;
	}


	/**
	 * Resuming resets to STT_NC_BEGIN, so the base fetcher requests a new token and reopens the
	 * channel after every pause.
	 */
	public void pauseOrResume(final boolean bPause) 
	{
		if(mPaused == bPause) 
			return;
		else 
			mPaused=bPause;
		
		if(!bPause) 
		{
			setStatus(StatusCallback.STT_NC_BEGIN);
			synchronized(this){
			notify();
			}
		}
	}


    /**
     * The numeric values do not follow the order of progress: BEGIN is 0, TOKEN is 1, KEYFRM is 2,
     * CONNECTED is 3, FRM is 4 and VODFILE is 5. onStatusFetched serves both as a change notice
     * with ecode 0 and as the error hook, where returning 1 requests a reconnect.
     */
    public static interface StatusCallback {
        byte STT_NC_BEGIN = 0;
        byte STT_NC_TOKEN_FETCHED = STT_NC_BEGIN + 1;
        byte STT_DC_CONNECTED = STT_NC_BEGIN + 3;
        byte STT_NC_VODFILE_SUCCESS = STT_NC_BEGIN + 5;
    	byte STT_DC_FRM_FETCHED		= STT_NC_BEGIN + 4; 
    	byte STT_DC_KEYFRM_FETCHED	= STT_NC_BEGIN + 2;

        int onStatusFetched(ClientRes res, byte status, int ecode);
	}
	
	/**
	 * A frame-based callback for the setDC7FrameCallback path; calling its packet method throws.
	 * releaseFrame reads little-endian headers relative to position: width at +20, height at +22
	 * and the key-frame flag at +16.
	 */
	public abstract class NewStreamFetcherCallback extends StreamFetcherCallback implements DC7.DC7FrameCallback {
		@Override
		public int onPakageFetched(CRChannel theChannel, ByteBuffer buf) {
			throw new RuntimeException();
		}

		@Override
		public void releaseFrame(DC7 dc, DC7.DC7Frame frame) {
			if (frame == null)
				return;
			ByteBuffer buf = frame.mBuffer;
			buf.order(ByteOrder.LITTLE_ENDIAN);
			// Bytes are counted for every frame, whatever the current status.
			length += buf.remaining();
			byte keyFrmFlag;
			int position;
			if( mStatus == StatusCallback.STT_DC_CONNECTED) 
			{
				position = buf.position();
				if(mRes instanceof InputVideo)
				{
					int w = buf.getShort(position + 20);
					int h = buf.getShort(position + 22);
					((InputVideo)mRes).setSize(w,h);
				}
				keyFrmFlag = buf.get(position + 16);
				if (keyFrmFlag == 1) setStatus(StatusCallback.STT_DC_KEYFRM_FETCHED);
				else        setStatus(StatusCallback.STT_DC_FRM_FETCHED);
			}
			else if( mStatus == StatusCallback.STT_DC_FRM_FETCHED) {
				position = buf.position();
				keyFrmFlag = buf.get(position + 16);
				if (keyFrmFlag == 1) setStatus(StatusCallback.STT_DC_KEYFRM_FETCHED);
			}
		}

		public DC7.DC7Frame requestBuffer() {
			return null;
		}
	}

	/**
	 * This only affects the current channel; when called before a channel exists it does nothing,
	 * and nothing here applies it to a channel created later.
	 */
	public void setReceiveBufferSize(int size)
    {
	    if (mDc7 == null)
	        return;
        mDc7.setReceiveBufferSize(size);
    }
    
	public DC7 getDC()
	{
		return mDc7;
	}

	public ClientRes getRes()
	{
		return mRes;
	}

}
