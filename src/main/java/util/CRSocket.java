/*
 * Wraps one java.nio SocketChannel and turns its exceptions into int status codes, so callers test
 * return values instead of catching exceptions. open must succeed before setBlock, connect,
 * probe_connection, send, recv or register are used. A connection either completes inside connect
 * in blocking mode, or starts there in non-blocking mode and is finished by polling
 * probe_connection. send and recv return byte counts or a negative code. Negative results are
 * logged through the shared socketlog logger, except the -1 returned early for a closed channel.
 */
package util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.AlreadyConnectedException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ConnectionPendingException;
import java.nio.channels.IllegalBlockingModeException;
import java.nio.channels.IllegalSelectorException;
import java.nio.channels.NoConnectionPendingException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.UnsupportedAddressTypeException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CRSocket {
	public static final int eSuccess = 0;
	
	
	/**
	 * Positive, unlike the other error codes, so a caller that only tests result < 0 treats it as
	 * no error; connect returns it when an attempt is already pending.
	 */
	public static final int NotYetConnected = 1;	
	public static final int eAlreadyConnected = -13;
	public static final int eUnresolvedAddress = -14;
	public static final int eUnsupportedAddressType = -15;
	public static final int eSecurity = -16;
	public static final int eClosedChannel = -17;
	public static final int eNotYetConnected = -18;
	public static final int eIllegalBlockingMode = -19;
	public static final int eIllegalSelector = -20;
	public static final int eCancelledKey = -21;
	public static final int eIllegalArgument = -22;
	public static final int eBufferNullError = -23;
	public static final int eNoConnectionPending = -24;
	
	/**
	 * Private, yet connect and ConnectThread return it to callers for timeouts, unresolvable hosts
	 * and unexpected exceptions.
	 */
	private static final int eOther = -25;
	
	public static final int eClosedByInterrupt = -12;
	public static final int eAsynchronousClose = -11;
	public static final int eIOException = -107;
	/**
	 * Null until open succeeds and set back to null if open fails; close keeps the reference, so
	 * isOpen then asks the closed channel itself.
	 */
	private SocketChannel socket = null;
	
	/**
	 * Static, so every instance logs to the same named logger.
	 */
	static public Logger socketlog = Logger.getLogger("CRSocket");
    /**
     * 打开 (SocketChannel)socket
     * @return  0            成功
     *  		 eIOException io异常
     */
	public int open(){
		int result = eSuccess;
		
		try {
			socket = SocketChannel.open();
			// Sets a 3000 ms SO_TIMEOUT on the channel's underlying java.net.Socket.
			socket.socket().setSoTimeout(3000);
		}
		catch(IOException e){
			socket = null;
			result = eIOException;
		}
		
		return result;
    }
	
    /**
     * 打开 (SocketChannel)socket
     * @param   boolean blocking  true->阻塞模式 false->非阻塞模式
     * @return  0            成功
     * 			 eIOException io异常
     */
	public int open(boolean block){
		int result = eSuccess;
        
        result = open();
        if(result == eSuccess){
        	// Block mode is applied only if the channel was created; otherwise the eIOException
        	// from open is returned.
        	result = setBlock(block);
        }
		return result;
    }
    
    /**
     * (SocketChannel)socket是否打开
     * @return  true 打开
     *  		 false 关闭
     */
	public boolean isOpen(){
	
		if(socket != null && socket.isOpen()){
			return true;
		}
		else return false;
		
    }
    
    /**
     * 关闭 (SocketChannel)socket
     */
	public void close(){
    	try{
    		// The null check makes close a no-op before open, and an IOException while closing is
    		// ignored.
    		if(socket != null)
    			socket.close();
    	}
    	catch(IOException e){
    	}
    }
    
    /**
     * 
     *
     * 设置接收缓冲区大小
     */
    public void setReceiveBufferSize(int size) {
		// Does nothing before open; a SocketException is printed rather than returned.
		if(socket != null){
			try {
				socket.socket().setReceiveBufferSize(size);
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
	}
    
    public void setSendBufferSize(int size) {
		if(socket != null){
			try {
				socket.socket().setSendBufferSize(size);
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
	}
    
    /*
     
     * 设置 SocketChannel 阻塞或者非阻塞
     * @param   boolean blocking  true->阻塞模式 false->非阻塞模式
     * @return  0            成功
     *  		 eClosedChannel SocketChannel 关闭
     */
    public int setBlock(boolean block) {
    	int result = eSuccess;
    	
    	try {
			// Must be false before register, which otherwise returns eIllegalBlockingMode, and
			// false for connect to return without waiting for the handshake.
			socket.configureBlocking(block);
		} 
    	catch (ClosedChannelException e) {
			result = eClosedChannel; 
		} 
    	catch (IOException e){
    		result = eIOException;
    	}
		
		return result;
	}
    
    /**
     * Runs host resolution and connect on a separate thread; mResult is read only after join,
     * which makes the thread's write visible to the caller.
     */
    class ConnectThread extends Thread{
		private String addr;
		private int port;
		public int mResult = 0;
		
		public ConnectThread(String addr, int port){
			this.addr = addr;
			this.port = port;
		}
		
		@Override
		public void run() {
			super.run();
			
			try {
				// Preset so that an UnknownHostException, or an IllegalArgumentException such as a
				// port outside 0–65535, leaves eOther (-25) as the result.
				mResult = eOther;
				InetAddress ia = InetAddress.getByName(addr);
				
				SocketAddress serAddr = new InetSocketAddress(ia, port);
				mResult = connect(serAddr);
				
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			catch(java.lang.IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}
    
    public int connect(String address, int port) throws InterruptedException {
		
		ConnectThread conn = new ConnectThread(address, port);
		conn.start();
		// join waits for the thread to finish, so the caller blocks as long as a direct connect
		// would and gets an InterruptedException if interrupted while waiting.
		conn.join();
		
		return conn.mResult;
	}
    
    /**
     *
     * 向服务器发送连接请求，返回 SocketChannel 的状态码
     * @param   SocketAddress serAddr 服务器地址
     * @return  状态码    
     * 
     *          eClosedByInterrupt  SocketChannel 被另外的线程中断
     * 			 eClosedChannel 	 SocketChannel 关闭
     *           eUnresolvedAddress  serAddr 未绑定
     *           eIOException        IO 异常
     *           eAlreadyConnected   SocketChannel 已连接
     *           NotYetConnected     SocketChannel 连接未完成
     *           eSecurity           安全原因
     *           eUnsupportedAddressType 不支持的类型
     */
    public int connect(SocketAddress serAddr) {
		
    	int result = eSuccess;	
    	
    	try{
    		// Blocking connect returns only once connected or throws; non-blocking connect may
    		// return false while the handshake continues, and probe_connection must then be
    		// polled.
    		if(socket.isBlocking()){
    			socket.connect(serAddr);
    		}else{
    			boolean bret = socket.connect(serAddr);
    			socketlog.info("connect result:" + bret);
    		}
    		
    	}catch(SocketTimeoutException timeout) {
    		timeout.printStackTrace();
    		result = eOther; 
    	
    	}catch (ClosedByInterruptException e) {
    		e.printStackTrace();
			// Reasserts the interrupt status so callers further up can still see the interrupt.
			Thread.currentThread().interrupt();
			result = eClosedByInterrupt;
    	}
    	catch(AsynchronousCloseException ace) {
    		result = eAsynchronousClose; 
    	}
    	catch (ClosedChannelException e) {
    		result = eClosedChannel; 
    	}
    	catch (IOException e) {
    		System.out.println(e.getMessage());
    		result = eIOException; 
    	}	
    	catch (AlreadyConnectedException e) {
    		result = eAlreadyConnected; 
    	}
    	catch (ConnectionPendingException e) {
    		result = NotYetConnected; 
    	}
    	catch (UnresolvedAddressException uae) {
    		result = eUnresolvedAddress; 
    	}
    	catch (UnsupportedAddressTypeException uate) {
    		result = eUnsupportedAddressType;
    	}
    	catch (SecurityException se) {
    		result = eSecurity; 
    	}
    	catch (Exception e) {
    		socketlog.warning("CRSocket: connect " + e.getMessage());
    		result = eOther;
    	}
    	catch(java.lang.AssertionError e) {
    		e.printStackTrace();
    	}
    	
    	return result;
	}
    
    /**
     * 
     *
     * 探测套接字是否连接成功.
     * 
     * @return 0            成功
     * 		eNoConnectionPending 
     * 
     */
    public int probe_connection() {//更新 SocketChannel 的状态 
    	int result; 

    	try {
    		// finishConnect returns false while a non-blocking attempt is still pending, giving
    		// eNotYetConnected (-18) and meaning "poll again". A true result is re-checked with
    		// isConnected.
    		if(socket.finishConnect()){
    			result = eSuccess;
    			if(!socket.isConnected()) result = eNotYetConnected;
    		} else {
    			result = eNotYetConnected;
    		}
    			
    	} catch (NoConnectionPendingException npe) {
    		// Thrown when connect was never started on this channel, so there is nothing to
    		// finish.
    		result = eNoConnectionPending;
    	} 
    	catch (ClosedByInterruptException e) {
    		Thread.currentThread().interrupt();
    		result = eClosedByInterrupt;
    	} 
    	catch (AsynchronousCloseException e) {
    		result = eAsynchronousClose;
    	} 
    	catch (ClosedChannelException e) {
    		result = eClosedChannel;
    	} 
    	catch (IOException e) {
    		result = eIOException;
    	} 

    	return result;
    }
    
    public boolean isConnected(){
    	return socket.isConnected();
    }
    /**
     * 
     *
     * 发送字符串，发送完全部字节数
     * 
     * @param send 出队列的字符串缓存
     * 
     * @return 发送的字符数目
     *           0  成功
     *             
     *           负数         错误代码 
     */
    public int send_total(ByteBuffer send){
    	int cur_size;
    	int send_size = 0;
    	int size = send.remaining();
    	int nRet = 0;
    	
    	// Relies on send advancing the buffer position. With 100 bytes remaining, writes of 60 and
    	// then 40 bring send_size to 100 and the method returns 0. A write of 0 bytes, possible in
    	// non-blocking mode, just repeats the loop.
    	while(send_size != size){
    		cur_size = send(send);
    		if(cur_size < 0){
    			// Stops at the first negative code; bytes already written stay sent, and the
    			// buffer position shows how far the write got.
    			nRet = cur_size;
    			break;
    		}
    		send_size += cur_size;
    	}
    	
    	return nRet;
    }
    
    /**
     * 
     *
     * 发送字符串
     * 
     * @param send 出队列的字符串缓存
     * 
     * @return 发送的字符数目
     *           >=0  成功
     *             
     *           负数         错误代码 
     */
    public int send(ByteBuffer send) {
    	// Preset to eAsynchronousClose so the empty AsynchronousCloseException catch below still
    	// yields -11.
    	int ret = eAsynchronousClose;
    	
		try {
			if(!socket.isOpen()){
				// This -1 returns before the logging below, so a closed channel produces no
				// warning.
				return -1;
			}
			ret = socket.write(send);
			
		} catch (ClosedByInterruptException e) {
			ret = eClosedByInterrupt;
			Thread.currentThread().interrupt();
		} catch (AsynchronousCloseException e) {
		} catch (ClosedChannelException e) {
			ret = eClosedChannel;
		} catch (IOException e) {
			ret = eIOException;
		}
		catch (NotYetConnectedException e) {
			ret = eNotYetConnected;
		}
		// A non-negative result is the number of bytes written, which may be fewer than remaining;
		// send_total loops until the write is complete.
		if (ret < 0) {
			socketlog.log(Level.WARNING, "send err! code = " + ret);
		}
		return ret;
	}
    
    
    /**
     * 
     *
     * 发送字符串
     * 
     * @param toServer 要发送的字符串
     * 
     * @return 发送的字符数目
     *           >=0  成功
     *             
     *           负数         错误代码 
     */
    public int send(String toServer) {
		int ret = 0;
		// getBytes uses the platform default charset, so the length counts bytes, not characters;
		// an empty string returns 0 without touching the socket.
		ret = toServer.getBytes().length;
		if (ret == 0) {
			ret = 0;
		} else {
			ByteBuffer sendBuffer = ByteBuffer.allocate(ret);
		
			sendBuffer.put(toServer.getBytes());
			// flip sets limit to the bytes just put and position to 0, so the write sends exactly
			// those bytes.
			sendBuffer.flip();
			
			ret = send(sendBuffer);
		}
		return ret;
	}
    
    /**
     * 
     *
     * 接收指定缓存大小的字节数量
     * 
     * @param recv 接收器
     * 
     * @return 接收的字符数目
     *           >=0  成功
     *             
     *           负数         错误代码 
     */
    public int recv_total(Receiver recv){
    	
    	// recv.clear() runs before every receive; the count and any exception come from
    	// receive_total.
    	recv.clear();
    	int ret;
		try {
			ret = recv.receive_total(socket);
		} catch (IOException e) {
			// Closed-channel subclasses of IOException all become eIOException here, whereas recv
			// gives each its own code.
			ret = eIOException;
			
			socketlog.warning("IOException :"+e.getMessage());
		} catch (NotYetConnectedException e) {
			ret = eNotYetConnected;
			socketlog.warning("NotYetConnectedException :"+e.getMessage());
		}
		if(ret < 0){
			socketlog.log(Level.WARNING, "rcv err! code = " + ret);
		}
		return ret;
    }
    

    /**
     * 
     *
     * 接收字符到指定的缓存
     * 
     * @param rcvBuf 入队列的字符串缓存
     * 
     * @return 接收的字符数目
     *           0   Socket中无可读字符
     *           负数         错误代码  
     */
    public int recv(ByteBuffer rcvBuf) {
    	int ret = 0;
		try {
			if(!socket.isOpen()){
				return -1;
			}
			// read returns -1 at end of stream, the same value as the closed-channel return above,
			// and 0 when a non-blocking channel has nothing to read.
			ret =  socket.read(rcvBuf);
		} catch (ClosedByInterruptException e) {
			ret = eClosedByInterrupt;
			socketlog.warning("ClosedByInterruptException :"+e.getMessage());
			Thread.currentThread().interrupt();			
		} catch (AsynchronousCloseException e) {
			ret = eAsynchronousClose;
			socketlog.warning("AsynchronousCloseException :"+e.getMessage());
		} catch (ClosedChannelException e) {
			ret = eClosedChannel;
			socketlog.warning("ClosedChannelException :"+e.getMessage());
		} catch (IOException e) {
			ret = eIOException;
			socketlog.warning("IOException :"+e.getMessage());
		} catch (NotYetConnectedException e) {
			ret = eNotYetConnected;
			socketlog.warning("NotYetConnectedException :"+e.getMessage());
		}
		if(ret < 0){
			socketlog.log(Level.WARNING, "rcv err! code = " + ret);
		}
		return ret;
	}
    
    /**
     *
     * 动态向给定的 Selector 对象注册一个 livewire 的 SocketChannel 
     * @param   key  存储在关键字中的信息 
     *          sel  向其注册信道的选择器
     *          ops  关注事件     bits
     * @return  状态码    
     * 
     *          eIllegalArgument  ops 含有信道不支持的操作              
     * 			eIllegalBlockingMode  此信道是阻塞模式 
     * 			eIllegalSelector      选择器与信道不是同一提供者创建的 
     * 			eCancelledKey         SelectionKey 已取消 
     * 			eClosedChannel        信道是关闭的  
     */
    public int register(SelectionKey key, Selector sel, int ops) {
    	int result = eSuccess;
    	
    	try{
    		// The returned SelectionKey is not kept here; the selector holds the registration.
    		socket.register(sel, ops);
    	}
    	catch(ClosedChannelException ce){
    		result = eClosedChannel;
    	} 
    	catch(IllegalBlockingModeException ibme){
    		result = eIllegalBlockingMode;
    	} 
    	catch(IllegalSelectorException ise){
    		result = eIllegalSelector;
    	}
    	catch(CancelledKeyException ce){
    		result = eCancelledKey;
    	}
    	catch(IllegalArgumentException ce){
    		result = eIllegalArgument;
    	}
    	
    	return result;
    }
    
    /**
     * 
     *
     * 动态向给定的 Selector 对象注册一个 livewire 的 SocketChannel 
     * @param   sel  向其注册信道的选择器
     *          ops  关注事件     bits
     * @return  状态码    
     * 
     *          eIllegalArgument  ops 含有信道不支持的操作              
     * 			eIllegalBlockingMode  此信道是阻塞模式 
     * 			eIllegalSelector      选择器与信道不是同一提供者创建的 
     * 			eCancelledKey         SelectionKey 已取消 
     * 			eClosedChannel        信道是关闭的  
     */
    public int register(Selector sel, int ops) {
    	int result = eSuccess;
    	
    	try{
    		// Same mapping as the overload above; the channel must first be set non-blocking with
    		// setBlock(false).
    		socket.register(sel, ops);
    	}
    	catch(ClosedChannelException ce){
    		result = eClosedChannel;
    	} 
    	catch(IllegalBlockingModeException ibme){
    		result = eIllegalBlockingMode;
    	} 
    	catch(IllegalSelectorException ise){
    		result = eIllegalSelector;
    	}
    	catch(CancelledKeyException ce){
    		result = eCancelledKey;
    	}
    	catch(IllegalArgumentException ce){
    		result = eIllegalArgument;
    	}
    	
    	return result;
    }
}
