/*
 * Replays a stored file on its own thread through the same state machine as the base fetcher.
 * Connection attempts at STT_NC_BEGIN are throttled by a growing interval. In platform mode it
 * requests a token, and otherwise it makes a pull-mode VOD request. It then calls voidFile on the
 * storage resource for the file, opens a TemporaryDC, and pumps doReadWrite. Failures go to
 * handleError, which either restarts at STT_NC_BEGIN or ends run. Pausing blocks the loop on this
 * object's monitor.
 */
package client;

import c7.LoginInfo;

public class NewReplayStreamFetcher extends NewStreamFetcher
{
	private StoredFileInfo mSfi;
	
	public NewReplayStreamFetcher(StoredFileInfo sfi){
		
		super(sfi.storageRes);
		mSfi = sfi;
		
	}
	
	public StoredFileInfo getFileInfo() {
		return mSfi;
	}
	
	public void run ()
	{
		mLastConnectTime = 0;
		setStatus(StatusCallback.STT_NC_BEGIN);
		
		StorageRes sr;
		CRClient client;
		int sleepTime = 0;
		int nRet;
		while (mCallback != null) {
			sr = (StorageRes)mRes;
			switch (mStatus) {
			case StatusCallback.STT_NC_BEGIN: {
				// An attempt is made only once RECONNECT_TIME_INTERVAL ms have passed since the
				// last one, and each attempt adds 1000. Starting from 3000, the waits run 4000
				// through 9000; the next step reaches 10000 and resets to 3000, so the cycle
				// repeats. The first pass always connects because mLastConnectTime is 0.
				if ((System.currentTimeMillis()-mLastConnectTime) >= RECONNECT_TIME_INTERVAL) {
					RECONNECT_TIME_INTERVAL += 1000;
					if (RECONNECT_TIME_INTERVAL == 10000) RECONNECT_TIME_INTERVAL = 3000;
					mLastConnectTime = System.currentTimeMillis();
					client = CRClient.singleton();
					if (client.isPlatform()) {
						nRet = sr.requestOneToken();
					} else {
						nRet = sr.requestVODFile("CTL_SG_CEFSVODFile_PullMode");
					}
					if (nRet == 0) {
						if (mStatusCallback != null) {
							setStatus(StatusCallback.STT_NC_TOKEN_FETCHED);
							mStatusCallback.onStatusFetched(sr, StatusCallback.STT_NC_TOKEN_FETCHED, 0);
						}
						// Every branch in this case ends in break or return, so control never
						// falls through into STT_NC_TOKEN_FETCHED.
						break ; // switch case
					} else {
	                    final boolean willReconnect = handleError(sr, nRet);
						// Error 6160 stops the thread even when handleError asks to reconnect.
						if (willReconnect && nRet != 6160) {
							setStatus(StatusCallback.STT_NC_BEGIN);
							break ; // switch case
						} else return;
					}
				} else {
					// The loop sleeps 500 ms until the reconnect interval has elapsed.
					sleepTime = 500; // simulate cooperative rather than preemptive
					break; // sleep
				}
			}
			case StatusCallback.STT_NC_TOKEN_FETCHED: {
				    // voidFile is called on the storage resource with the stored file; only 0
				    // moves the state on to opening the data channel.
				    nRet = sr.voidFile(mSfi);
				if (nRet == 0) {
					setStatus(StatusCallback.STT_NC_VODFILE_SUCCESS);
					mStatusCallback.onStatusFetched(sr, StatusCallback.STT_NC_VODFILE_SUCCESS, 0);
					break ;
				} else {
                       final boolean willReconnect = handleError(sr, nRet);
					if (willReconnect){
						setStatus(StatusCallback.STT_NC_BEGIN);
						break;
					} else return;
				}
			}
			case StatusCallback.STT_NC_VODFILE_SUCCESS: {
                LoginInfo li = new LoginInfo();
                li.addr  = sr.getAddr();
                li.port  = sr.getPort();
                li.token = sr.getToken();
                
                // Any earlier channel is closed first, so a reconnect replaces it rather than
                // leaving two channels open.
                if (mDc7 != null) mDc7.close();
                mDc7 = new TemporaryDC(this.getName());
                mDc7.create(li);
                if (mDc7.realCreate() != 0 ) {
                    int ecode = 24578;
                    mDc7.close();
                    mDc7 = null;
                    final boolean willReconnect = handleError(sr, ecode);
                    if (willReconnect) setStatus(StatusCallback.STT_NC_BEGIN);
                    else return;
                } else { // OK
                    setStatus(StatusCallback.STT_DC_CONNECTED);
                    mDc7.mHolder = sr;
                    StreamFetcherCallback callback = mCallback;
                    // A NewStreamFetcherCallback gets whole frames through setDC7FrameCallback,
                    // and releaseFrame parses them. Any other callback gets raw packets through
                    // setCallback, and onPakageFetched parses those.
                    if (callback instanceof NewStreamFetcherCallback) {
                    	
                        mDc7.setDC7FrameCallback( (NewStreamFetcherCallback)callback );
                    }
                    else
                        mDc7.setCallback(callback);
                    if (mStatusCallback != null) mStatusCallback.onStatusFetched(sr, StatusCallback.STT_DC_CONNECTED, 0);
                }
				break;
			}
			case StatusCallback.STT_DC_KEYFRM_FETCHED:
			case StatusCallback.STT_DC_CONNECTED:
			case StatusCallback.STT_DC_FRM_FETCHED: {
				// A result of 0 makes the loop sleep 100 ms, and 2 loops again at once without
				// sleeping or checking pause. Any other result is reported to handleError as
				// 28680.
				nRet = mDc7.doReadWrite();
				if (nRet == 0) {
					sleepTime = 100; // simulate cooperative rather than preemptive
				} else if (nRet == 2) {
					continue; // not an error, keep transferring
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
					e.printStackTrace(); interrupt(); }     
			}
			// The pause flag is checked again under the lock, so a resume that arrived just before
			// the wait is not missed.
			if (mPaused) { synchronized(this){			try {
				if (mPaused) wait();
				} catch (InterruptedException e) {
				e.printStackTrace(); interrupt(); } } };
				    
		}
	}
	
	/**
	 * Resuming keeps the current state instead of restarting at STT_NC_BEGIN, and it only notifies
	 * when the pause flag actually changes.
	 */
	public void pauseOrResume(boolean bPause) {
		if(mPaused == bPause)
			return;
		else
			mPaused=bPause;
		if (!bPause) {
			synchronized(this){
			notify();
			}
		}
	}
}
