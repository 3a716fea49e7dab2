/*
 * Runs replay streaming for each queued storage resource on one worker thread, moving each through
 * a token or VOD-file request, file setup, channel creation and frame read/write according to its
 * status byte. Any step that returns nonzero closes the resource's connection, drops it from the
 * queue and reports it through seeError. setPause holds the loop between resources until it is
 * called again with false. The loop ends once the thread is interrupted or cleared, or no
 * resources remain.
 */
package client;

import java.util.Iterator;

/**
 *    回音帧线程
 */
public class ReplayStreamFetcher extends StreamFetcher {
	
	private static final long serialVersionUID = -933154693727260452L;

	//暂停回音帧
	protected boolean pauseReadFrame;

	/**
	 * Pausing only sets the flag, and the loop notices it after finishing the current resource;
	 * unpausing also wakes the waiting loop.
	 */
	public void setPause(boolean pause){
		this.pauseReadFrame = pause ;
		if(this.pauseReadFrame == false)
			synchronized (this) {
				this.notify();
			}
	}
	
	//**
	//  @brief Constructor.
	//
	//	@param callback by client's invoker.
	//	@param res with address, port and token.
	//
	//
	public ReplayStreamFetcher(FrameProccessCallback callback, StorageRes res){
		super(callback, res);
	}
	
	//**
	//	@brief Read & write frame.
	//
	// **/
	@Override
	public void run(){
		int  nRet ;
        StorageRes sc ;
        Thread  currentThread ;
        
        // Claims the fetcher for the calling thread under the lock, so a second call to run
        // returns at once instead of sharing the resource iterator.
        synchronized (this) {
        	if(mCurrentThread != null)
        		return;
        	mCurrentThread = Thread.currentThread();
		}

        do { 		
            // Read again on each pass, so a null value stops the loop.
            currentThread = mCurrentThread;
            if (currentThread == null || currentThread.isInterrupted() ) {
            	break;
        	}	
            Iterator<ClientRes> iter = resources.iterator();
            // no resources left to fetch
            if (!iter.hasNext()) {
            	break;
            }
            while(iter.hasNext()){
            	sc = (StorageRes)iter.next();
            	byte status = sc.getStatus();
            	CRClient crclient = CRClient.singleton() ;
            		switch(status) {
            		case 0:  //请求IP token
            			if(crclient.isPlatform() ){	
            				if (sc.isReadyToReconnect()) {		
            					
            					nRet = sc.requestOneToken();
            					if(nRet != 0){	
            						// Each failing step closes the connection and removes the
            						// resource through the iterator, so the pass goes on over the
            						// remaining resources.
            						sc.closeDC();
            						iter.remove();
            						seeError(sc, nRet);
            					}
            				}
            			}
            			else{
            				if (sc.isReadyToReconnect()) {			
            					nRet = sc.requestVODFile("CTL_SG_CEFSVODFile_PullMode");
        						if(nRet != 0){
        							sc.closeDC();
        							iter.remove();
        							seeError(sc, nRet);
        						}
            				}
            			}
            			break;
            		case 2: //连接dc
            			nRet = sc.voidFile();  	
                		if(nRet != 0){
                			sc.closeDC();
                			iter.remove();
                			seeError(sc, nRet);
                		}else{
                			if(statusCallback != null)
                				statusCallback.onStatusFetched(sc, (byte) 2);
                		}
            			break;
            		case 3:
            			// Cleared only here, so the sleep below is skipped only if aFrameFetched
            			// became true after this reset; a pass with no status 3 resource keeps the
            			// earlier value.
            			aFrameFetched = false ;
        				nRet = sc.readWriteStream();
                		if(nRet != 0 ){  
							sc.closeDC();
                			iter.remove();
                			seeError(sc, nRet);
                		}
            			break;
            		case 8:
            			nRet = sc.createChannel(this);
            			if(nRet != 0){
            				sc.closeDC();
            				iter.remove();
                			seeError(sc, nRet);
            			}else{
                			if(statusCallback != null)
                				statusCallback.onStatusFetched(sc, (byte) 8);
            			}
            			break;
            		}
                	synchronized (this) {
                		while(pauseReadFrame && !currentThread.isInterrupted()){
                        	try {
								this.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
								// Restores the interrupt flag so the wait loop exits and the next
								// outer check ends the thread.
								currentThread.interrupt();
							}
                		}
					}
            }
            // Backs off for nSleepTime when the pass fetched no frame, rather than spinning.
            if (!this.aFrameFetched) {
            	try { 
        			Thread.sleep(nSleepTime);
        		} catch (InterruptedException e) {
        			e.printStackTrace();
        			currentThread.interrupt();
        		}
            }
        } while (true);
	}

}
