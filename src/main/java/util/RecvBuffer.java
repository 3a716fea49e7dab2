/*
 * Holds a byte array with public length and offset fields for received data.
 */
package util;

public class RecvBuffer {

	public int offset = 0;
	public int length = 1024 ;
	public byte[] buffer = new byte[length];
	
	public void relocate(int cap){
		
		length = cap;
		buffer = new byte[cap];
	}
	
	public void setData(byte[] src , int offset , int length){
		
		this.length = length ;
		
		// Adopts src itself, not a copy, and only when offset is zero.
		if(offset == 0)buffer = src;
	}
	
	public void setData(byte[] src){
		
		
	}
	
}
