/*
 * Shows decoded video on a SurfaceView by one of two paths chosen by hwDecodeEnable. In the
 * software path a decoder shell fills one shared RGB_565 bitmap between acquireBitmap and
 * releaseBitmap, and the view draws it scaled to the surface. In the MediaCodec path
 * initMediaCodec configures a "video/avc" decoder from a first frame, and pumpVideoFrame feeds
 * frames and renders output straight to the surface at paced times. The surface callbacks keep
 * mIsDestoryed current so that neither path draws to a gone surface, and stopRend tears down
 * whichever path ran. onMeasure keeps the video aspect unless fill mode is set.
 */
package selvivia;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.VideoDecodeShell;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import c7.Frame;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import junit.framework.Assert;

import util.CommonMethod;

@SuppressWarnings("deprecation")
public abstract class RenderSurfaceView extends SurfaceView implements VideoDecodeShell.VideoDecodeCallback,SurfaceHolder.Callback{
	private static final String TAG ="RenderSurfaceView";
	public	static	final	int	ERROR_REND_SUCCESS	= 0;	
	public	static	final	byte	SCALE_MODE_FIT_RATIO		= 0;
	public	static	final	byte	SCALE_MODE_FILL_WINDOW		= 1;
	/**
	 * Read only by onMeasure: any value other than SCALE_MODE_FILL_WINDOW keeps the video aspect
	 * ratio.
	 */
	private   byte	mScallMode;
	private	int	mOrientation	= 0;
	
		// Member variables
	protected int mVideoWidth;
	protected int mVideoHeight;
	protected String cfgPath;
	protected final	Rect	rendArea	= new Rect();
	protected String pictruePath;
	protected String pictrueName;
	protected SnapshotCallback mSnapshotCallback;
	protected Drawable mVideoBackground;
	private Bitmap mBitmap;
	/**
	 * True while the decoder shell owns mBitmap, from acquireBitmap until releaseBitmap; readers
	 * wait on this object's monitor until it clears.
	 */
	protected volatile boolean mBitmapLocked = false;
	//variable for Mediacodec
	private  volatile boolean mIsDestoryed;
	private  volatile MediaCodec	mMediaCodec;
	/**
	 * Wall-clock baseline paired with mFirstTimestamp; pumpVideoFrame compares elapsed time
	 * against elapsed stream time from this pair.
	 */
	private  long	mFirstRendTime = 0;
	private  long mFrameIdx;
	private  long mFirstTimestamp = 0;
	private  ByteBuffer[] mInputBuffers;
	private  ByteBuffer[] mOutputBuffers;
	private  MediaCodec.BufferInfo mBufferInfo;
	private  volatile int mCurrentOutputBufferIdx;
	private boolean mHWDecodeEnable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
	
	public RenderSurfaceView(Context context){
		super(context);
		getHolder().addCallback(this);
	}
	
	public RenderSurfaceView(Context context,AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
		getHolder().addCallback(this);
	}

	public RenderSurfaceView(Context context,AttributeSet attrs){
		this(context,attrs,0);
	}
	
	public void snapshot(SnapshotCallback cb){
		snapshot(null,cb);
	}

	public Rect getRendArea(){return rendArea;}
	
	public boolean hwDecodeEnable(){
		// The flag alone is not enough, because MediaCodec use needs API 16, so an older device
		// stays on the software path even after setHWDecodeEnable(true).
		return mHWDecodeEnable&& (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
	}
	
	public void setHWDecodeEnable(boolean hwDecodeEnable){
		mHWDecodeEnable = hwDecodeEnable;
	}
	
	protected void snapshot(String fullPicName,SnapshotCallback cb){
		File picture = null;
		if(null != fullPicName){
			picture = new File(fullPicName);
		}
		else{
			// With no name given, the file becomes "<pictrueName>-yy-MM-dd HH.mm.ss.jpg" inside
			// pictruePath, provided createDirectorys returns 0 for that folder.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yy-MM-dd HH.mm.ss",Locale.US);
			String fileName = simpleDateFormat.format(new Date());
			int nRet = CommonMethod.createDirectorys(pictruePath);
			if(nRet == 0){
				String picutreFile = pictrueName +"-"+fileName+".jpg";
				picture = new File(pictruePath,picutreFile);
			}
		}
		// Reports failure as a null path so the callback is still called once when no file could
		// be named.
		if(null == picture){
			if(null != cb) cb.onSnapshot(null);
			return;
		}
		mSnapshotCallback = cb;
		doSnapshot(picture);
	}	
	
	public	void	setScallMode(byte scallMode){
		mScallMode	= scallMode;
	}
	
	public	void	setOrientation(int orientation){
		if(mOrientation != orientation){
			mOrientation = orientation;
			// Changes the scale mode only when the orientation really changes, so a setScallMode
			// call stays in force until the next rotation.
			if(mOrientation == Configuration.ORIENTATION_LANDSCAPE){
				mScallMode = SCALE_MODE_FILL_WINDOW;
			}
			else{
				mScallMode = SCALE_MODE_FIT_RATIO;
			}
		}
	}
	
	public void setPictruePath(String picturePath){
		pictruePath = picturePath;
	}

	public void setPictureConfigPath(String path){
		cfgPath = path;
	}
	public Bitmap getLatestBitmap(){
		Bitmap bitmap = null;
        // Throws through the assertion when called off the main thread.
        if(Thread.currentThread() != Looper.getMainLooper().getThread()){
        	Assert.assertTrue(false);
        }
		if(null != mBitmap ){
			synchronized(this){
	            // Waits until the decoder shell calls releaseBitmap, so the copy never catches a
	            // half-written frame; on interrupt it returns null.
	            while(mBitmapLocked){
	                try{
	                    wait(); //只允许取回线程释放之后才允许这次调用取回（释放）
	                }catch(InterruptedException e){
	                    Thread.currentThread().interrupt();
	                    e.printStackTrace();
	                    return  bitmap;
	                }
	            }
	            // Hands back a new RGB_565 copy, so the caller owns and recycles it (doSnapshot
	            // and surfaceChanged do) while mBitmap stays with the view.
	            bitmap = mBitmap.copy(Bitmap.Config.RGB_565,false);
			}
			
		}
		return bitmap;
	}
	
	
	
	//save incoming data to bitmap , and draw onto the screen directly  when after invoked
	@Override
	public Bitmap acquireBitmap(VideoDecodeShell shell, int vWidth, int vHeight){
        synchronized(this){
            // Blocks the decoder until any reader copying the bitmap is done, then claims the
            // bitmap before leaving the lock.
            while(mBitmapLocked){
                try{
                    wait();
                }catch(InterruptedException e){
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            mBitmapLocked = true;
        }

        Bitmap  bitmap;
        if (null == mBitmap) {
            mBitmap = Bitmap.createBitmap(vWidth, vHeight, Bitmap.Config.RGB_565);
            bitmap = mBitmap;
        } else {
            // Reuses the bitmap while the frame size is unchanged; a size change, for example
            // 640x480 to 1280x720, recycles it and allocates a new one.
            if ((mBitmap.getWidth() != vWidth) || (mBitmap.getHeight() != vHeight)) {
                mBitmap.recycle();
                mBitmap = Bitmap.createBitmap(vWidth, vHeight, Bitmap.Config.RGB_565);
            }
            
            bitmap = mBitmap;
        }
        
		return  bitmap;
	}
	
	   @Override
	   public void releaseBitmap(VideoDecodeShell shell, Bitmap bitmap){
		   // Clears the lock before notify so a waiting getLatestBitmap sees it free; drawing then
		   // goes on without the lock.
		   mBitmapLocked = false;
	        synchronized(this){
	            notify(); //准备好数据然后唤醒取回线程
	        }
	        
	        if(mIsDestoryed){
	        	Log.e(TAG, "surface not create or has been destoryed.");
	        	return ;
	        }
	        
			SurfaceHolder holder = getHolder();
			Assert.assertNotNull(holder);
			Canvas canvas = holder.lockCanvas();
			if(null != canvas){
				Rect	r	= holder.getSurfaceFrame();
				// A null source rect draws the whole bitmap scaled to the surface frame, so video
				// size and surface size need not match.
				canvas.drawBitmap(bitmap, null,r, null);
				holder.unlockCanvasAndPost(canvas);
			}
	   }
	
	protected File doSnapshot(File file)
	  {
		  File theFile = null;
		    // Only the software path keeps a bitmap to save.
		    Assert.assertTrue(!hwDecodeEnable());
			Bitmap bmp = getLatestBitmap();
			if(null != bmp)
			{
				FileOutputStream fos = null;
				try{
					fos = new FileOutputStream(file);
					boolean bSuccess = bmp.compress(Bitmap.CompressFormat.JPEG,100, fos);
					// The copy from getLatestBitmap is recycled here after compression, quality
					// 100.
					bmp.recycle();
					fos.close();
			    	if(bSuccess)
			    	{
			    		theFile = file;
			    	}
				} catch (FileNotFoundException e){
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	       
	        // The callback is used once and cleared, and gets the file path or null if no bitmap
	        // was there or compression failed.
	        SnapshotCallback cb = mSnapshotCallback;
	        if(null != cb)
	        {
	        	cb.onSnapshot((theFile != null) ? theFile.getPath() : null);
	        	mSnapshotCallback = null;
	        }
	        
	        return	theFile;
	  }
	
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void stopRend()
    {
		MediaCodec mc;
		if (hwDecodeEnable()){
			// Clears the field before stopping the codec so that pumpVideoFrame, which reads
			// mMediaCodec into a local, stops feeding it on its next call.
			if(null != (mc = mMediaCodec) ){
				mMediaCodec = null;
				mInputBuffers= mOutputBuffers = null;
				mc.stop();
				mc.release();
			}
			Drawable	background = mVideoBackground;
			if(!mIsDestoryed && null != background){
				setBackgroundDrawable(background);
			}
		}
		else{
			if(!mIsDestoryed){
				SurfaceHolder holder = getHolder();
				Canvas canvas = holder.lockCanvas();
				if(null != canvas){
					Drawable	background = mVideoBackground;
					if (null != background){
						// Paints the surface black first so a background with transparent parts or
						// a differing size leaves no old video frame visible.
						canvas.drawARGB(255, 0, 0, 0);
						background.setBounds(0, 0, getWidth(), getHeight());
						background.draw(canvas);					
					}				
					else{
						canvas.drawARGB(255, 0, 0, 0);
					}
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}
      
       // Runs on both paths, so a later getLatestBitmap returns null until a new frame is decoded.
       if(null != mBitmap){
    	   mBitmap.recycle();
    	   mBitmap = null;
       }
    }
    
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		int videoW = mVideoWidth, videoH = mVideoHeight;
		// Fits the video inside the measured size along the tighter axis; for a 1280x720 video in
		// a 1080x1920 view, ratioW 1.19 beats ratioH 0.375, so the view measures 1080x607.
		if ((videoW != 0) && (videoH != 0) && (SCALE_MODE_FILL_WINDOW != mScallMode)) {
			
            float ratioW = (float) videoW / w;
            float ratioH = (float) videoH / h;
            if (ratioW > ratioH) {
                videoH = videoH * w / videoW;
            	videoW = w;
            } else {
                videoW = videoW * h / videoH;
            	videoH = h;
            }
            setMeasuredDimension(videoW, videoH);
		} 
		else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		
		// The render area is always the view's full measured size.
		rendArea.set(0, 0, 0, 0);
	    rendArea.bottom = getMeasuredHeight();
	    rendArea.right = getMeasuredWidth();
	}
	
	public	void setFixedSize(int fixedWidth,int fixedHeight)
	{
		if (mIsDestoryed) {
			Log.e(TAG, String.format("setFixedSize,render is destoryed!"));
			return; 
		}
		
		// Returns early on an unchanged size, so no layout pass is requested again.
		boolean isSameMode = mVideoHeight == fixedHeight && mVideoWidth == fixedWidth;
		if (isSameMode) {
			Log.e(TAG, String.format("setFixedSize,render is isSame!"));
			return ;
		}
		
		mVideoWidth = fixedWidth;
		mVideoHeight = fixedHeight;
		// A zero dimension is still stored, which makes onMeasure fall back to the default size.
		if (fixedWidth == 0 || fixedHeight == 0) {
			Log.e(TAG, String.format("setFixedSize,render is 0!"));
			return;
		}
		
		int	w = getWidth();
		int	h = getHeight();
		Log.e(TAG, String.format("Render size : w=%d,h=%d,videoW=%d,videoH=%d",w,h,mVideoWidth,mVideoHeight));
		
		// Requests a layout only once the view has a size; until then the stored video size is
		// used by the next measure anyway.
		if(w != 0 && h != 0){
			requestLayout();
		}
	}
	
	@Override
	public	void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		 if(!holder.isCreating()){ //skip while the surface is still being created
			 if(!hwDecodeEnable()){
				 // Skipped while the decoder holds the bitmap, because getLatestBitmap would
				 // otherwise make the main thread wait inside this callback.
				 if(!mBitmapLocked){ 
						Canvas canvas = holder.lockCanvas();
						if(null != canvas){
							// Redraws the last frame to fill the changed surface; with no frame
							// yet, the background is drawn instead.
							Bitmap bitmap = getLatestBitmap();
							if(null != bitmap){
								Rect	r	= holder.getSurfaceFrame();
								canvas.drawBitmap(bitmap, null,r, null);						
								bitmap.recycle();
							}
							else{
								Drawable	background = mVideoBackground;
								if(null != background){
									background.setBounds(0, 0, getWidth(), getHeight());
									background.draw(canvas);
								}
							}
							holder.unlockCanvasAndPost(canvas);
						}
				}
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public	void surfaceCreated(SurfaceHolder holder) {
		mIsDestoryed = false;
		if(hwDecodeEnable()){
			Drawable	background = mVideoBackground;
			if(null != background){		
				setBackground(background );
                // Takes the video size from the background's intrinsic size so onMeasure has an
                // aspect ratio before the first frame arrives.
                mVideoWidth = background.getIntrinsicWidth();
                mVideoHeight = background.getIntrinsicHeight();		
			}
		}else{
			Drawable	background = mVideoBackground;
			if(null != background){
                mVideoWidth = background.getIntrinsicWidth();
                mVideoHeight = background.getIntrinsicHeight();		
	  			background.setBounds(0, 0, getWidth(), getHeight());
	  			Canvas	canvas = holder.lockCanvas();
	  			if(null != canvas){
	  				background.draw(canvas);
					holder.unlockCanvasAndPost(canvas);
	  			}
			}
		} 
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mIsDestoryed = true;
	}  
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public	void  pumpVideoFrame(Frame	frame,long timeIntervalInBuffer, long delayTime) throws InterruptedException{
		
		MediaCodec	mc;
		ByteBuffer[] inputBuffers;
		// Feeds one frame per call; the loop runs while dequeueInputBuffer keeps returning -1 (no
		// free input buffer), and each pass also drains at most one output buffer.
		mFrameIdx++;
		if(null != (mc = mMediaCodec) && null != (inputBuffers = mInputBuffers)){
			int inIdx = -1;
			// keep feeding and draining until the frame has been queued
			while(inIdx == -1 && !mIsDestoryed){
				// An empty frame is queued with the end-of-stream flag.
				boolean eof = (frame.length == 0);
				inIdx = mc.dequeueInputBuffer(0);
				if (inIdx >= 0) {
						ByteBuffer content = inputBuffers[inIdx];
						content.clear();
						// A frame that does not fit is dropped: an empty buffer is queued to
						// return the slot to the codec, and the loop ends.
						if (frame.length > content.remaining()) {
							Log.e(TAG,String.format("frame is larger than buffer! %d>%d",frame.length,content.remaining()));
							mc.queueInputBuffer(inIdx, 0, 0, frame.timeStamp, 0);
							break;
						}
						content.put(frame.data, frame.offset, frame.length);
						// Resets the position to zero so the codec reads the frame from the start
						// of the buffer.
						content.clear();
						mc.queueInputBuffer(inIdx, 0, frame.length, frame.timeStamp,
								eof ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
				} else {
					Log.d(TAG,String.format("dequeueInputBuffer return %d",inIdx) );
				}
				MediaCodec.BufferInfo	info = mBufferInfo;
				int outIdx = mc.dequeueOutputBuffer(info, 0);
				mCurrentOutputBufferIdx = outIdx;
				if(outIdx >= 0 ){
					//calc sleep time for user interract
					long rendTimeInterval = System.currentTimeMillis() - mFirstRendTime;
					long timeStampInterval = info.presentationTimeUs - mFirstTimestamp;
					// Sleeps for how far the stream time is ahead of the elapsed wall time; when
					// it is behind, the baseline is reset to this frame instead of sleeping.
					long sleepTime = timeStampInterval - rendTimeInterval;
					if(sleepTime < 0){
						Log.e("View", String.format("sleep time is negtive! timeStampInterval=%d,rendTimeInterval=%d",timeStampInterval, rendTimeInterval));
						//sync stamp
						syncTimestamp(info.presentationTimeUs);
					}
					else if(sleepTime > 0){
						if(delayTime > 0)
						{
							// With a positive delayTime the sleep is recomputed by
							// VideoDecodeShell.calcDelayTime from the buffered interval and the
							// delay.
							sleepTime = VideoDecodeShell.calcDelayTime((int)sleepTime,(int) timeIntervalInBuffer,(int)delayTime);
						}
						
						Thread.sleep(sleepTime);
					}
					//render
					if(!mIsDestoryed){
						// Passing true renders the buffer to the surface given in configure; if
						// the surface is gone the buffer is kept and the loop ends.
						mc.releaseOutputBuffer(outIdx, true);
					}
					else{
						break;
					}
				}
				else {
					// Negative indexes are status codes that are only logged; the loop then tries
					// to queue again while the frame is not yet queued.
					switch (outIdx) {
					case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
						Log.d(TAG,String.format("%s:%d","INFO_OUTPUT_BUFFERS_CHANGED",frame.keyFrmFlg));
						break;
					case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:

						Log.d(TAG,String.format("%s:%d:%s","INFO_OUTPUT_FORMAT_CHANGED",frame.keyFrmFlg,mc.getOutputFormat()) );
						break;
					case MediaCodec.INFO_TRY_AGAIN_LATER:
						Log.d(TAG,String.format("%s:%d","INFO_TRY_AGAIN_LATER",frame.keyFrmFlg));

						break;
					}
				}
			}
			
		}	

	}
	 /**
	  * Sets the pair that pumpVideoFrame measures pacing from; it is called at codec start and
	  * whenever output falls behind.
	  */
	 private void syncTimestamp(long timeStamp){
			mFirstRendTime = System.currentTimeMillis();
			mFirstTimestamp = timeStamp;		   
	   }
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public  void	initMediaCodec(Frame	frame) {
		try {
			// Needs hardware decoding on and no running codec; the first frame should hold the
			// stream's parameter sets, since configCodec reads them from it.
			Assert.assertTrue(hwDecodeEnable());
			Assert.assertNull(mMediaCodec);
			
			MediaCodec	mc = MediaCodec.createDecoderByType("video/avc");
			configCodec(frame, mc, getHolder().getSurface());
	 		mc.start();
	 		mInputBuffers = mc.getInputBuffers();
	 		mOutputBuffers = mc.getOutputBuffers();
	 		mBufferInfo = new MediaCodec.BufferInfo();
	 		// Published last, after start and the buffer arrays are set, because pumpVideoFrame
	 		// reads the field to decide whether it can feed the codec.
	 		mMediaCodec = mc;
	 		
	 		syncTimestamp(frame.timeStamp);
	 		
	 		mFrameIdx = 0;
		} catch (IOException e) {
			// Lets the IOException from createDecoderByType leave this method unchanged without a
			// throws clause.
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Returns 0 and fills dataOut, or -1 if no start code with the given type is found, -2 if no
	 * end is found, or -3 if outLen[0] is too small.
	 */
	private static int getXPS(byte[] data,int offset ,int length, byte[] dataOut,int[] outLen, int type) {
		
		int nalStart = -1;
		// Finds the first 00 00 01 start code whose next byte, masked with 0xf, equals type.
		for (int k = offset; k < offset + length - 4; k++) {
			if ((0 == data[k]) && (0 == data[k + 1]) && (1 == data[k + 2])
					&& (type == (0xf & data[k + 3]))) {
				nalStart = k;
				break;
			}
		}

		if (-1 == nalStart) {
			return -1;
		}

		int nalEnd = -1;
		// The unit ends at the first run of three zero bytes after the header.
		for (int k = nalStart + 4; k < offset + length - 4; k++) {
			if ((0 == data[k]) && (0 == data[k + 1]) && (0 == data[k + 2])) {
				nalEnd = k;
				break;
			}
		}

		if (-1 == nalEnd)
			return -2;

		if (nalEnd - nalStart + 1 > outLen[0]) {
			return -3;
		}

		// Adds a leading zero so the copy starts with a four-byte start code; a unit found at 10
		// and ended at 30 copies 20 bytes to dataOut[1..20] and sets outLen[0] to 21.
		dataOut[0] = 0;
		System.arraycopy(data, nalStart, dataOut, 1, nalEnd - nalStart);
		outLen[0] = nalEnd - nalStart + 1; 

		return 0;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void configCodec(Frame frame, MediaCodec decoder, Surface surface) {
		MediaFormat	format = new MediaFormat();

  		// Caps each input buffer at width times height bytes, for example 921600 for a 1280x720
  		// frame, which is also the size pumpVideoFrame checks frames against.
  		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE,frame.width * frame.height); 
  		format.setInteger(MediaFormat.KEY_WIDTH,frame.width);
  		format.setInteger(MediaFormat.KEY_HEIGHT, frame.height);
  		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, 256);

		byte[] dataOut = new byte[128];
		int[] outLen = new int[1];
		outLen[0] = dataOut.length;
		// The type-7 unit goes into "csd-0" and the type-8 unit into "csd-1"; if either is
		// missing, that key is left out and the codec is configured without it.
		int result = getXPS(frame.data,frame.offset,frame.length, dataOut, outLen, 7);
		if (0 == result) {
			ByteBuffer csd0 = ByteBuffer.allocate(outLen[0]);
			csd0.put(dataOut, 0, outLen[0]);
			csd0.clear();
			format.setByteBuffer("csd-0", csd0);
		}

		outLen[0] = dataOut.length;
		result = getXPS(frame.data,frame.offset, frame.length, dataOut, outLen, 8);
		if (0 == result) {
			ByteBuffer csd1 = ByteBuffer.allocate(outLen[0]);
			csd1.put(dataOut, 0, outLen[0]);
			csd1.clear();
			format.setByteBuffer("csd-1", csd1);
		}	
 		format.setString(MediaFormat.KEY_MIME, "video/avc");
		decoder.configure(format, surface, null, 0);
   }
	
	public abstract 	boolean isRending();	

	// rethrows a checked exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Only the compiler sees the cast, so the checked exception leaves as thrown; the declared
		// return value never comes back.
		throw (T) thrown;
	}

	public	interface	SnapshotCallback{
        /**
         * Receives the saved file's path, or null when nothing could be saved.
         */
        public void onSnapshot(String path);
    }




}
