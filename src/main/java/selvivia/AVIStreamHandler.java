/*
 * Decodes and plays one AVI stream on its own thread, video or audio, fed by a fetcher through the
 * AVIStreamCallback methods. The fetcher gets an empty frame from acquireFrame, either recycled
 * from mUnlockedFrames or newly allocated, fills it, and hands it back through releaseFrame, which
 * queues it in mLockedFrames. run takes queued frames and decodes them. Video goes to the surface
 * view's hardware path or to CRVideoDecoder into mBufferReuse, and audio goes through
 * AudioDecoderShell into the AudioTrack. doRend paces each frame, and the frame then returns to
 * mUnlockedFrames. startThread must run before frames arrive, because it creates both queues. The
 * static timestamp and channel count are shared by every handler, so the audio and video instances
 * see each other's progress.
 */
package selvivia;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Looper;
import android.util.AudioDecoderShell;
import android.util.Log;
import android.widget.SeekBar;

import c7.Frame;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import junit.framework.Assert;

import libs.CRVideoDecoder;

public class AVIStreamHandler implements Runnable , AVIStreamFetcher.AVIStreamCallback {

    /**
     * Status codes this class reports through the status callback when a decoder cannot be created
     * or fails to decode; the manager maps them to its own status enum.
     */
    public static final int STATUS_ERROR_VIDEO_DECODER  = 3000;
    public static final int STATUS_ERROR_AUDIO_DECODER  = 3001;

    private static final String TAG = "AVIStreamHandler";
    private static final boolean USE_HW_DECODE = true;

    /**
     * The run loop keeps going only while this is non-null, so stop ends the loop by clearing it
     * before interrupting the thread.
     */
    private volatile Thread mTheThread;

    private CRVideoDecoder mVideoDecoder;
    private AudioDecoderShell mAudioDecoder;
    private AudioTrack mAudioTrack;
    private RenderSurfaceView mSurfaceView;
    private Context mContext;

    private SeekBar mSeekbar;
    private MoveSeekbarRunnable mMoveSeekbarRunnable;
    /**
     * Stays -1 until the first video frame is released; moveSeekbar measures progress from this
     * timestamp, and stop resets it so the next session picks a new baseline.
     */
    private long mFirstIVFrameTimestamp;

    /**
     * Filled frames wait here for the decoding thread, and processed frames wait in the second
     * queue for reuse; both are bounded by the capacity given to startThread.
     */
    private BlockingQueue<AVIStreamFetcher.AVIFrame> mLockedFrames;
    private BlockingQueue<AVIStreamFetcher.AVIFrame> mUnlockedFrames;
    private int                     mFrameCapacity;

    private AVIStreamFetcher.AVIStatusCallback       mStatusCallback;

    /**
     * Stream timestamp and wall-clock time of the last rendered frame; doRend compares the two
     * gaps to decide how long to sleep.
     */
    private volatile long mLastRendTimestamp;
    private          long mLastRendTime;
    /**
     * Static, so it holds the timestamp most recently taken by any handler's thread; doRend uses
     * it to hold audio back until the other stream catches up.
     */
    private static volatile long        sNewestTimestamp;

    /**
     * Raised by each create method and lowered on end of file or stop; run may exit only when it
     * reaches zero and its queue is empty.
     */
    private static volatile int         sCurrentStreamChannelCount;

    private static final FPSCouter      sfps = new FPSCouter();

    /**
     * The progress field is written by moveSeekbar just before the runnable runs or is posted.
     */
    private static abstract class MoveSeekbarRunnable implements Runnable {
        public int          progress;
    }

    /**
     * Accumulates software decode-and-render time and frame count across all handlers; for example
     * 50 frames in 2000 ms gives 25 fps.
     */
    private static class FPSCouter {
        int                 mTotleCount;
        long                mTotleTime;
        public int getFps(){
            return (int) (mTotleCount * 1000 / mTotleTime);
        }
    }

    private AVIStreamHandler(Context context,  AVIStreamFetcher.AVIStatusCallback callback) {

        mFirstIVFrameTimestamp  = -1;
        mFrameCapacity          = 0;
        mContext = context;
        mStatusCallback = callback;
        // Reads mSeekbar when it runs rather than when it is built, so a seekbar set later with
        // setSeekbar is honoured.
        this.mMoveSeekbarRunnable = new MoveSeekbarRunnable() {
            @Override
            public void run() {
                SeekBar sb;
                if (AVIStreamHandler.this.mSeekbar != null) {
                    sb = AVIStreamHandler.this.mSeekbar;
                    sb.setProgress(progress);
                }
            }
        };

    }

    public static AVIStreamHandler createVideoInstance(Context context, RenderSurfaceView sv, AVIStreamFetcher.AVIStatusCallback callback) {

        // Each instance adds one channel; stop or an end-of-file status takes it back off.
        ++sCurrentStreamChannelCount;
        AVIStreamHandler avh = new AVIStreamHandler(context, callback);
        avh.mSurfaceView        = sv;

        return avh;

    }


    public static AVIStreamHandler createAudioInstance(Context context, AVIStreamFetcher.AVIStatusCallback callback) {

        ++sCurrentStreamChannelCount;

        AVIStreamHandler avh = new AVIStreamHandler(context, callback);

        //创建AudioTrack对象，属性配置
        int sampleRateInHz = 8000;		//采样率8000
        int channelConfig=AudioFormat.CHANNEL_CONFIGURATION_MONO;//单声道
        int audioFormat=AudioFormat.ENCODING_PCM_16BIT;//16位
        int mode= AudioTrack.MODE_STREAM; //STREAM的意思是由用户在应用程序通过write方式把数据一次一次得写到audiotrack中
        //应用层从某个地方获取数据，例如通过编解码得到PCM数据，然后write到audiotrack
        //计算最小缓冲区
        int bfSize=AudioTrack.getMinBufferSize(sampleRateInHz,channelConfig, audioFormat);

        if(bfSize != AudioTrack.ERROR_BAD_VALUE && bfSize != AudioTrack.ERROR) {
            //创建audiotrack对象
            avh.mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz,
                    channelConfig,audioFormat,bfSize,  mode);
            // Started at once so that later stream-mode writes are heard as soon as they are
            // written.
            avh.mAudioTrack.play();
        }

        return avh;
    }

    /**
     * Must be called before the fetcher starts delivering frames, since acquireFrame and
     * releaseFrame use the queues created here; it also zeroes the shared fps counters.
     */
    public void startThread(String name, int frameCapacity) {

        mLockedFrames = new ArrayBlockingQueue<AVIStreamFetcher.AVIFrame>(frameCapacity);
        mUnlockedFrames = new ArrayBlockingQueue<AVIStreamFetcher.AVIFrame>(frameCapacity);

        mTheThread = new Thread(this , (name == null) ? this.getClass().getName() : name );
        sfps.mTotleCount = 0;
        sfps.mTotleTime = 0;
        mTheThread.start();
    }

    @Override
    public AVIStreamFetcher.AVIFrame acquireFrame(AVIStreamFetcher fetcher) {

        AVIStreamFetcher.AVIFrame af;

        // poll does not block; when no processed frame is waiting, a new one is allocated instead.
        af = mUnlockedFrames.poll();
        if (af == null) {

            int factor = 1;
            if (mFrameCapacity == 0 || this.mSurfaceView == null)
                factor = 1;

            // A handler built with a surface view gets 512000-byte frame buffers; an audio handler
            // gets 1024-byte buffers.
            af = fetcher.new AVIFrame( (this.mSurfaceView != null) ? 512000 * factor : 1024 * factor);

        } else {
            // Resets a recycled frame, because the hardware path shifts offset and length and
            // earlier flags would otherwise carry over.
            af.offset           = 0;
            af.length           = af.data.length;
            af.mIsFirstStream   = false;
            af.type             = 0;
        }

        return af;
    }

    @Override
    public void releaseFrame(AVIStreamFetcher.AVIFrame af) throws InterruptedException {
        if (af.type == Frame.FRAME_TYPE_VIDEO && this.mFirstIVFrameTimestamp == -1) {
            this.mFirstIVFrameTimestamp = af.timeStamp;

            if (this.mSurfaceView.hwDecodeEnable())
                this.mSurfaceView.initMediaCodec(af);

            if (mFrameCapacity == 0)
                mFrameCapacity = af.width * af.height;

        } else if ( (af.type == Frame.FRAME_TYPE_IA
                || af.type == Frame.FRAME_TYPE_OA )
                && mFrameCapacity == 0)
        {
            mFrameCapacity = 50 * 1024;
        }
        mLockedFrames.put(af);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void run() {
        CRVideoDecoder vd;
        int           nRet;
        ByteBuffer   bfPixels;
        int decodeTime;
        long                decodeStartTime;
        long                decodeEndTime;
        Bitmap              bitmap = null;
        String              tag             = mTheThread.getName();
        AVIStreamFetcher.AVIFrame af;
        int[]               lenOut          = new int[1];
        boolean             isFirstStream   = false;

        // run must execute on the thread created by startThread, because it reads that thread's
        // name and loops on mTheThread.
        Assert.assertEquals(Thread.currentThread(), mTheThread);
        try {
            while (mTheThread != null) {
                // 所有流都已结束且队列已空时，由回调决定是否继续等待
                if (sCurrentStreamChannelCount == 0
                        && mLockedFrames.isEmpty()
                        && ( (this.mStatusCallback == null) || !mStatusCallback.onStatusFetched(STATUS_END_OF_FILE) ))
                    break;

                // Blocks until a frame arrives; the interrupt from stop breaks this wait with
                // InterruptedException, ending the thread.
                af = mLockedFrames.take();

                // Published before decoding so the other handler's doRend can compare its own
                // frames against it.
                sNewestTimestamp = af.timeStamp;
                // Latches true on the first frame marked as first in its stream; while true,
                // doRend skips wall-clock pacing, and it is cleared after that frame renders.
                if (!isFirstStream && (isFirstStream = af.mIsFirstStream))
                    Log.e(tag, String.format("%s first timeStamp fetched!", Thread.currentThread().getName()) );


                if( af.type == Frame.FRAME_TYPE_VIDEO ) {

                    if (this.mSurfaceView.hwDecodeEnable()) {

                        // The hardware path skips the first 28 bytes of the payload before passing
                        // the frame to the surface view.
                        af.offset += 28;
                        af.length -= 28;
                        this.mSurfaceView.pumpVideoFrame(af, 0, 0);
                        isFirstStream = false;

                    } else {

                        // The software decoder is created lazily on the first frame that needs it;
                        // if creation fails, the error is reported and the loop ends.
                        if (mVideoDecoder == null) {

                           vd = mVideoDecoder = CRVideoDecoder.createInstance(mContext);
                            nRet = vd.decoder_create(null);
                            if(nRet != 0) {
                                mVideoDecoder = null;
                                doStatusCallback(STATUS_ERROR_VIDEO_DECODER);
                                break;
                            }
                        } else {
                            vd = mVideoDecoder;
                        }

                        // match accepts any buffer at least as large as the frame, so after a
                        // 640x480 frame a 320x240 frame reuses the same buffer and only larger
                        // frames reallocate.
                        if (!mBufferReuse.match(af.width, af.height))
                            mBufferReuse.realloc(af.width, af.height);

                        if( af.mIsFirstStream)
                        {
                            Assert.assertEquals(1, af.keyFrmFlg);
                        }

                        // The measured interval covers decoding, the pixel copy and doRend
                        // including its sleeps, and it feeds the fps counter.
                        decodeStartTime = System.currentTimeMillis();
                        int[] size = new int[2];
                        nRet = vd.decodeFrame(af, mBufferReuse.mBuffer, size);
                        if (nRet == 0) {

                            if (this.mSurfaceView != null) {
                                // acquireBitmap may return null, and then the frame is skipped
                                // without rendering, though it is still counted for fps.
                                bitmap      = this.mSurfaceView.acquireBitmap(null, size[0], size[1]);
                                if (bitmap != null) {
                                    bfPixels 	= ByteBuffer.wrap(mBufferReuse.mBuffer);
                                    bitmap.copyPixelsFromBuffer(bfPixels);

                                    af.objEx        = bitmap;

                                    doRend(af, !isFirstStream);
                                }

                                decodeEndTime       = System.currentTimeMillis();
                                decodeTime          = (int)(decodeEndTime - decodeStartTime);
                                sfps.mTotleTime     += decodeTime;
                                sfps.mTotleCount    += 1;

                                isFirstStream = false;
                            }

                        }  else {

                            // After a failed decode the pacing reference moves to this frame, so
                            // the next good frame is not delayed by the gap.
                            mLastRendTime       = System.currentTimeMillis();
                            mLastRendTimestamp  = af.timeStamp;

                            Log.e(tag, String.format("decode a frame error: %d", nRet));
                        }
                    }

                    // The seekbar follows every video frame, whichever decode path it took.
                    this.moveSeekbar(af);
                } else if( af.type == Frame.FRAME_TYPE_IA
                        || af.type == Frame.FRAME_TYPE_OA) {

                    if (mAudioDecoder == null) {
                        mAudioDecoder = new AudioDecoderShell();
                        nRet = mAudioDecoder.create();
                        if(nRet != 0) {
                            doStatusCallback(STATUS_ERROR_AUDIO_DECODER);
                            break;
                        }

                        // Audio decode output shares mBufferReuse, which is replaced here with a
                        // 4096-byte array once the audio decoder is created.
                        mBufferReuse.mBuffer    = new byte[4096];
                    }

                    // lenOut carries the buffer capacity in and the number of decoded bytes out.
                    lenOut[0]            = this.mBufferReuse.mBuffer.length;
                    nRet = mAudioDecoder.decode(af, mBufferReuse.mBuffer, lenOut);
                    if (nRet != 0) {
                        doStatusCallback(STATUS_ERROR_AUDIO_DECODER);
                        break;
                    }

                    // The copy is sized exactly to the decoded length, because playAudio writes
                    // the whole array.
                    byte[] rawData = new byte[lenOut[0]];
                    System.arraycopy(mBufferReuse.mBuffer, 0, rawData, 0, rawData.length);
                    af.objEx = rawData;

                    this.doRend(af, !isFirstStream);
                    isFirstStream = false;
                }

                // Returns the frame for reuse; if the queue is full, offer drops it and
                // acquireFrame allocates a new one later.
                mUnlockedFrames.offer(af);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * When the callback returns true, the decoding thread parks on this object's monitor until
     * notified or interrupted, and it restores the interrupt flag if it is interrupted.
     */
    private void doStatusCallback(int status) {

        if ((this.mStatusCallback != null && mStatusCallback.onStatusFetched(status))) {
            synchronized (this) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
        }

    }

    /**
     * Clears mTheThread first so the loop condition fails, then interrupts to release a blocked
     * take, and joins before closing the decoders so run cannot use a closed decoder.
     */
    public void stop() {

        if (mTheThread != null) {
            Thread theThread = mTheThread;
            mTheThread = null;

            mLockedFrames.clear();
            sNewestTimestamp  = 0;
            mLastRendTimestamp= 0;

            theThread.interrupt();
            try {
                theThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                theThread.interrupt();
            }
        }

        if (mVideoDecoder != null) {
            mVideoDecoder.decoder_close();
            mVideoDecoder = null;
        }

        if (mAudioDecoder != null) {
            mAudioDecoder.close();
            mAudioDecoder = null;
        }

        if (this.mSurfaceView != null) {
            mSurfaceView.stopRend();
        }

        if (mAudioTrack != null) {
            mAudioTrack.release();
            mAudioTrack = null;
        }

        // Cleared so a restarted stream sets a new seekbar baseline and initializes MediaCodec
        // again.
        this.mFirstIVFrameTimestamp = -1;


        // The guard stops the count going below zero when both an end-of-file status and stop have
        // decremented it.
        if (sCurrentStreamChannelCount > 0)
            --sCurrentStreamChannelCount;
    }

    /**
     * Applies two delays. A non-video frame ahead of the newest shared timestamp waits out the
     * gap, so audio at 5040 against 5000 sleeps 40 ms. When pacing is on, a timestamp gap of 40
     * after 15 ms of wall time sleeps 25 ms. The frame is then shown or played.
     */
    private void doRend(AVIStreamFetcher.AVIFrame af, boolean sleepConsidered) {

        long sleepStreamsDiffer     = 0;
        long sleepTimeDiffer        = 0;
        // Locked against the timestamp reset in onStatusFetched, so a seek cannot change the
        // values halfway through the calculation.
        synchronized (this) {
            if (sNewestTimestamp != 0
                    && sNewestTimestamp != af.timeStamp
                    && sNewestTimestamp <= af.timeStamp && af.type != Frame.FRAME_TYPE_VIDEO)
                sleepStreamsDiffer = af.timeStamp - sNewestTimestamp;

            if (mLastRendTimestamp != 0 && sleepConsidered){
                long timeStampInterval = (af.timeStamp - mLastRendTimestamp);
                long timeInterval      = (System.currentTimeMillis() - mLastRendTime);
                sleepTimeDiffer        =  timeStampInterval - timeInterval;
            }
        }

        if (sleepStreamsDiffer > 0) {
            try {
                Thread.sleep(sleepStreamsDiffer);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }

        if (sleepTimeDiffer > 0) {
            try {
                Thread.sleep(sleepTimeDiffer);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }

        // Recorded after sleeping, so the next interval is measured from when this frame was
        // actually output.
        this.mLastRendTime      = System.currentTimeMillis();
        this.mLastRendTimestamp = af.timeStamp;

        if (af.objEx instanceof Bitmap) {
            Bitmap bmp = (Bitmap)af.objEx;
            mSurfaceView.releaseBitmap(null, bmp);
        } else if ( af.objEx instanceof byte[] ) {
            byte[] raw = (byte[])af.objEx;
            this.playAudio(raw);
        }
    }

    /**
     * Progress is counted in timestamp units since the first video frame and moves only past a
     * step of 1% of max while the user is not pressing; with max 60000 the step is 600, so
     * progress 1000 with current 1700 moves to 1700.
     */
    private void moveSeekbar(AVIStreamFetcher.AVIFrame af) {
        if (this.mSeekbar != null) {
            SeekBar sb = this.mSeekbar;
            int lengthPerStep = (sb.getMax() / 100);

            int currentTime = (int)(af.timeStamp - this.mFirstIVFrameTimestamp);
            int currentMovLength = currentTime - sb.getProgress();

            if (!sb.isPressed() && currentMovLength > lengthPerStep) {
                mMoveSeekbarRunnable.progress = currentTime;
                // On the main thread the update is applied at once, and it is also posted to the
                // seekbar.
                if (Thread.currentThread() == Looper.getMainLooper().getThread())
                    mMoveSeekbarRunnable.run();
                sb.post(mMoveSeekbarRunnable);
            }
        }
    }



    /**
     * Holds decoded pixels for reuse across frames at 2 bytes per pixel while USE_HW_DECODE is
     * true, so 640x480 takes 614400 bytes.
     */
    public class ImageBuffer {
        public int width;
        public int height;
        public byte[] mBuffer;

        public boolean match(int w, int h) {
            return this.width >= w && this.height >= h;
        }

        public void realloc(int w, int h) {
            // The size is computed as a long so that dimensions whose byte count would overflow an
            // int are rejected before any allocation; a zero dimension leaves the buffer null.
            long bytes = (long) w * h * (USE_HW_DECODE ? 2 : 4);
            if (w < 0 || h < 0 || bytes > Integer.MAX_VALUE)
                throw new IllegalArgumentException("invalid frame size: " + w + "x" + h);
            this.width = w;
            this.height = h;
            int length = w * h;
            if (length == 0)
                mBuffer = null;
            else {
                if (USE_HW_DECODE)
                    mBuffer = new byte[length * 2];
                else
                   mBuffer = new byte[length * 4];
            }
        }
    }
    public class AudioRawFrame {
        byte[]		mRawFrameData;
        int			mDataLength;
        public AudioRawFrame(byte[] data, int length) {
            mRawFrameData   = data;
            mDataLength	    = length;
        }
    }

    /**
     * Shared by video decode output and, once an audio decoder exists, by audio decode output.
     */
    protected final ImageBuffer         mBufferReuse = new ImageBuffer();

    interface RawFrameCallback {
        void onFrameFetched(AVIStreamFetcher.AVIFrame af);
        boolean onStatusFetched(int status);
    }

    /**
     * Without a track, because creation failed or this is a video handler, the samples are
     * discarded.
     */
    protected void playAudio(byte[] raw) {
        if (mAudioTrack != null)
            mAudioTrack.write( raw, 0, raw.length);
    }


    /**
     * End of file releases one channel. A progress change, meaning a seek, moves pending frames
     * straight to the reuse pool and zeroes the timestamps so doRend does not sleep across the
     * jump. This method always returns false.
     */
    @Override
    public boolean onStatusFetched(int status) {

        if (STATUS_END_OF_FILE == status) {
            if (sCurrentStreamChannelCount > 0)
                --sCurrentStreamChannelCount;
        }else if (STATUS_PROGRESS_CHANGED == status) {
            mLockedFrames.drainTo(this.mUnlockedFrames);

            synchronized (this) {
                sNewestTimestamp    = 0;
                mLastRendTimestamp  = 0;
            }
        }

        return false;
    }

    public void setStatusCallback(AVIStreamFetcher.AVIStatusCallback callback) {
        this.mStatusCallback = callback;
    }

    public void setSeekbar(SeekBar sb) {
        this.mSeekbar = sb;
    }

}
