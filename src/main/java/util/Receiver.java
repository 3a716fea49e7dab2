/*
 * Wraps a growable heap ByteBuffer that is filled from a SocketChannel and flipped for reading
 * after each receive.
 */
package util;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;

public class Receiver {

	private static final int CAPACITY = 1024;
	
	private ByteBuffer buffer ;
	
	public Receiver(){
		buffer = ByteBuffer.allocate(CAPACITY);
	}
	
	public Receiver(int capacity){
		buffer = ByteBuffer.allocate(capacity);
	}
	
	public int pos(){
		
		return buffer.position();
	}
	
	public int lim(){
		
		return buffer.limit();
	}
	
	public int cap(){
		
		return buffer.capacity();
	}
	
	public int rem(){
		
		return buffer.remaining();
	}
	
	/**
	 * 扩大缓冲区,请在缓冲区没有数据的时候调用,否则将造成数据丢失
	 * @param reserve true 保留数据 ,false 不保存数据
	 */
	public void expand(boolean reserve){
		
		// put copies only the old buffer's bytes between position and limit into the new buffer of
		// twice the capacity.
		ByteBuffer tem = buffer ;
		buffer = ByteBuffer.allocate(cap()*2);
		
		if(reserve)buffer.put(tem);
		
	}

	public void clear() {
		
		((Buffer) buffer).clear();
	}
	
	public void recycle() {
		
		buffer = null;
	}
	
	/**
	 * Doubles a full buffer first, then reads. A read of zero or more bytes flips the buffer for
	 * reading and returns 0; -1 at end of stream is returned without a flip.
	 */
	public int receive_total(SocketChannel socket) throws IOException, NotYetConnectedException{
		
		if(buffer.remaining() == 0) {
			
			expand(true);
		}
		
		int size = socket.read(buffer);
		
		if(size >= 0){
			
			((Buffer) buffer).flip();
			size = 0;
		}
		
		return size;
	}
	
	public byte[] data(){
		
		return buffer.array();
	}
	
	public ByteBuffer buffer(){
		
		return buffer;
	}
}
