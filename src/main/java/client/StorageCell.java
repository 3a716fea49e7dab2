package client;

public class StorageCell extends StorageRes {

	private static final long serialVersionUID = 1L;

	//解码链表数据是否溢出
	private volatile boolean decodeListOverFlow;

	/**
	 * Constructor
	 */
	public StorageCell(){
		resType = "SC";
	}
	
	/**
	 * do run most stream operations, invoked by client
	 */
	@Override
	public int readWriteStream(){
		int nRet = dc.doRun();
		// After a successful run, this blocks while the decoder list is overflowed. Interrupts are
		// ignored and the flag is checked again.
		while((this.decodeListOverFlow) && nRet == 0){
			synchronized (this) {
				try {
					if (this.decodeListOverFlow) this.wait();
				} catch (InterruptedException e) {}
			}
		}
		if(nRet == 0) status = 3 ;
		return nRet ;
	}

	//**
	//
	//	@brief Close device connection.
	//
	//
	// **/
	@Override
	public void closeDC(){
		super.closeDC();
		// A count of 0 clears the overflow flag and wakes any blocked reader.
		onDecoderListCountFetched(0);
	}

	/**
	 * Updates the overflow flag from the decoder list count and wakes a waiting reader.
	 * 
	 * @param count 解码链表中的个数
	 */
	public void onDecoderListCountFetched(int count){
		// 60 clears the flag and 101 sets it; counts in between leave it unchanged.
		if(count < DEFALT_AUDIO_FRAMES_SIZE + 10){
			decodeListOverFlow = false;
			synchronized (this) {
				this.notify();
			}
		}
		else if(count > DECODE_LIST_CAPACITY){
			decodeListOverFlow = true ;
		}
	}

}
