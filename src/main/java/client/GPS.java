/*
 * Keeps a synchronized history of at most 20 GPS samples for one resource, dropping the oldest
 * when full and clearing the history when the data channel closes.
 */
package client;

import common.GpsdataInfo;

import java.util.ArrayList;
import java.util.List;

public class GPS extends ClientRes {

	private static final int MAX_GPS_INFO_COUNT = 20;

	private static final long serialVersionUID = 1L;
	
	
	private final List<GpsdataInfo> gpsdatas = new ArrayList<GpsdataInfo>();
	
	public GPS() {
		resType = "GPS";
	}

	public synchronized int gpsDataSize(){
		return gpsdatas.size();
	}
	
	/**
	 * The newest sample is the last element; null when empty.
	 */
	public synchronized GpsdataInfo getLastGpsdataInfo(){
		int size = gpsDataSize();
		return size == 0? null : gpsDataAt(size-1);
	}
	
	/**
	 * A negative index passes this check and List.get throws IndexOutOfBoundsException.
	 */
	public synchronized GpsdataInfo gpsDataAt(int index){
		if(index >= gpsdatas.size())
			throw new RuntimeException(String.format("gpsdata size is %d, index is %d", gpsdatas.size(), index));
	
		return gpsdatas.get(index);
	}
	
	public synchronized void addGpsdataInfo(GpsdataInfo info){
		int size = gpsdatas.size();
		if(size >= MAX_GPS_INFO_COUNT){
			// drop the oldest entry
			gpsdatas.remove(0);
		}
		gpsdatas.add(info);
	}
	
	@Override
	public void closeDC(){
		super.closeDC();
		synchronized (this) {
			gpsdatas.clear();
		}
	}
}
