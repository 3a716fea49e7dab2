/*
 * Decodes queued audio frames on its own thread and hands each decoded buffer to a render
 * callback. pumpFrm queues frames and wakes the thread. run waits while the queue is empty, paces
 * decoding by frame timestamps and decodes each frame into a fresh 4096-byte buffer. close sets
 * the stop flag, wakes the thread and waits on the same monitor until run clears running. Only
 * then does it free the native decoder handle.
 */
package com.selravia.mcu.va;

import android.util.Log;

import audio.decoder.CRAudioDecoder;

import c7.Frame;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class IADecoder implements Runnable {

	public static final String tag = "DecAudio";
	
	private int hDecoder = 0;
	private Queue<Frame> frames;
	private RenderCallback transfer;
	
	/**
	 * stop starts true and is cleared when run begins. close sets it, and run checks it before and
	 * after each wait.
	 */
	boolean stop = true;
	boolean running = false;
	/** ms */
	private long lastTmStamp;
	/** ms */
	private long lastDeocdeTm;
	public IADecoder() {
		hDecoder = decoder.create();
		frames = new ConcurrentLinkedQueue<Frame>();
	}
	
	private CRAudioDecoder decoder = new CRAudioDecoder();
	
	public void close () {
		stop = true;

		setTransfer(null);
		
		synchronized (this) {
			notify();
			// Blocks until run has left its loop and cleared running, so the decoder handle is not
			// closed during a decode. If run never started, running is false and this returns at
			// once.
			while (running) {
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}	
		frames.clear();
		
		if(hDecoder != 0){
			decoder.close(hDecoder);
			Log.i(tag, "decoder closed");
			hDecoder = 0;
		}
	}
	
	public void setTransfer(RenderCallback transfer) {
		this.transfer = transfer;
	}
	
	public int decode (Frame frame, byte[] dataOut, int[] lenOut) {
		byte[] dataIn = new byte [frame.length];
		System.arraycopy(frame.data, frame.offset, dataIn, 0, frame.length);
		
		return decoder.decode(hDecoder, dataIn, dataOut, lenOut);
	}
	
	public int pumpFrm(Frame frm){
		int size = frames.size();
		Log.d(tag, "frames size : " + size);
		// More than five queued frames are reported as a backlog, with status 2 and the current
		// size, before the new frame is added.
		if(size > 5){
			RenderCallback t = transfer;
			if(t != null){
				t.onFramesNumFetched(2, size);
			}
		}

		frames.offer(frm);
		// size is the count before this offer, so a wakeup is sent only when the queue held zero
		// or one frame.
		if(size <= 1){
			synchronized (this) {
				notify();
			}
		}
		return ++size;
	}

	@Override
	public void run() {
		running = true;
		Log.i(tag, "come in run");
		stop = false;
		
		byte[] dataOut;
		
		synchronized (this) {
			
			while(true){
				if(stop){
					break;
				}
				while(frames.isEmpty() && !stop){
					try {
						Log.w(tag, "frames empty. waiting for frame...");
						RenderCallback t = transfer;
						if(t != null){
							t.onFramesNumFetched(2, 0);
						}
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if(stop){
					break;
				}
				
				Frame frm = frames.poll();
				dataOut = new byte[4096];
				int[] lenOut = new int[1];
				
				if (lastTmStamp == 0) {
					lastTmStamp = frm.timeStamp;
				}
				// Example: previous stamp 1000 and this frame 1040 give an interval of 40. If only
				// 25 ms passed since the last decode and no other frame is queued, the thread
				// waits 15 ms. The very first frame gives an interval of 0.
				long interval = frm.timeStamp - lastTmStamp;
				lastTmStamp = frm.timeStamp;
				
				long tm = System.currentTimeMillis();
				long elapsed = tm - lastDeocdeTm;
				
				// pace decoding by frame timestamps when no backlog is queued
				if (interval > elapsed) {
					if (frames.isEmpty()) {
						long sleep = interval - elapsed;
						Log.d(tag, "sleep " + sleep +"ms");
						try {
							wait(sleep);
						} catch (InterruptedException e) {
						}
					}
				}
				
				lastDeocdeTm = System.currentTimeMillis();
				int nRet = decode(frm, dataOut, lenOut);
				if(nRet == 0){
					RenderCallback t = transfer;
					if(t != null){
						t.onRawDataFetched(new Frame(dataOut, 0, lenOut[0]));
					}
				}else{
					Log.w(tag, "decode a frame error ! code = " + nRet);
				}
			}
			Log.e(tag, "while loop broken,before AudioTrack stop.");
			Log.e(tag, "after iaDecoder stop.");
			running = false;
			notify();
		}
		Log.i(tag, "out of run");
	}
}
