/*
 * Reads frames from an AVI file on its own thread and hands them to a video callback and to one
 * audio callback shared by both audio streams. It interleaves up to three streams by always
 * reading next from the one with the smallest last timestamp. The caller opens the file with
 * create, may attach a SeekBar only before start, and sets callbacks; start then launches run, and
 * close stops and joins that thread and releases the reader. A SeekBar drag pauses reading;
 * releasing it seeks to a key frame near the chosen position and wakes the thread. The reader
 * object is the lock shared by the read loop, seeking and close.
 */
package selvivia;

import android.util.Log;
import android.widget.SeekBar;

import c7.Frame;

import junit.framework.Assert;

import libs.ReaderWriter;

public class AVIStreamFetcher implements Runnable, SeekBar.OnSeekBarChangeListener {

    /**
     * Each frame read from the file begins with this many header bytes, and the payload handed on
     * starts at this offset; for video, the first two little-endian 16-bit values of the payload
     * are taken as width and height.
     */
    private static final int STORAGE_HEAD_LENGTH = 12;

    private static final String TAG = AVIStreamFetcher.class.getName();

    /**
     * 当前线程
     */
    private volatile Thread mCurrentThread;

    private ReaderWriter mAviReader;

    private int mHandle;

    private ReaderWriter.StreamInfo mInfo;

    private AVIStreamCallback mVideoCallback;

    private AVIStreamCallback mAudioCallback;

    private AVIStreamManager.VideoSizeChangedCallback mVideoSizeChangedCallback;

    /**
     * Total number of buffered frames shared among the streams the file holds;
     * getBlockQueueCapacity divides it per stream.
     */
    private final int mChacheBufferCapacity = 9;

    /**
     * Last video size seen; a frame with any other size triggers the size-changed callback.
     */
    private int mWidth = 0;

    private int mHeight = 0;

    /**
     * Last timestamp read per stream, indexed by IV, IA and OA. A value of -1 means the stream is
     * enabled but not yet read since open or seek, so it is picked first. Integer.MAX_VALUE means
     * the stream is absent, disabled or failed, so it loses to any lower value.
     */
    private volatile int[] mCurrentTimestamps = new int[3];

    /**
     * Decides which frames after a seek get mIsFirstStream: 0 marks none, -1 marks the next frame
     * of any stream, -2 the next non-video frame, and -3 the next video frame.
     */
    private volatile byte mTimeStampChanegdFlag = 0;

    /**
     * 正在从文件获取帧状态
     */
    private static final byte STT_READ = 0;

    /**
     * 文件到达末尾
     */
    private static final byte STT_EOF = 2;

    /**
     * 文件读取错误
     */
    private static final byte STT_ERROR = 3;

    /**
     * 文件正在暂停
     */
    private static final byte STT_PAUSE = 4;

    /**
     * Read loop state. It is written both by the fetcher thread and by the SeekBar callbacks on
     * another thread, hence volatile; a change away from STT_READ also cancels a read in progress.
     */
    private volatile byte mFetcherStatus;

    /**
     * 音视频流索引-视频
     */
    public static final int IV = 0;

    /**
     * 音视频流索引-远程音频
     */
    public static final int IA = 1;

    /**
     * 音视频流索引-本地音频
     */
    public static final int OA = 2;

    /*
     * 下一个读取关键帧为上一帧
     */
    public static final byte STATUS_READ_PREV_KEY_FRAME = -1;

    /*
     * 下一个读取关键帧为下一帧
     */
    public static final byte STATUS_READ_NEXT_KEY_FRAME = 1;

    /*
     * 不是关键帧
     */
    public static final byte STATUS_READ_NORMAL_FRAME = 0;

    /**
     * Set by setCurrentPos so the first video read after a seek fetches a key frame in the seek
     * direction; run resets it to normal after one read.
     */
    private volatile byte mReadKeyFrmStatus = STATUS_READ_NORMAL_FRAME;

    /**
     * 取消读取视频帧
     */
    public static final int ERROR_CANCEL_READ_FRAME = 10;

    /**
     * 创建AviReader失败
     */
    public static final int ERROR_CREATE_AVIREADER_ERROR = 1000;

    /**
     * Set only by user drags, so a release without movement does not seek.
     */
    private boolean mProgressChanegd;

    private SeekBar mSeekbar;

    /**
     * Timestamp of the first frame read, -1 until then; SeekBar progress is measured from it.
     */
    private int mFirstFrameTimestamp = -1;

    /**
     * Frame whose buffer is filled by the reader; after a read, offset and length are rewritten to
     * cover only the payload after the header.
     */
    public class AVIFrame extends Frame implements Comparable<AVIFrame> {
        private static final long serialVersionUID = -74972443931886721L;

        /**
         * True on the frame chosen by fixFirstStreamFlag as a first frame after a seek.
         */
        public boolean mIsFirstStream = false;

        public AVIFrame(int length) {
            super();
            data = new byte[length];
            offset = 0;
            this.length = length;

        }

        /**
         * Orders frames by ascending timestamp using the difference of the two values.
         */
        @Override
        public int compareTo(AVIFrame another) {
            return (int) (timeStamp - another.timeStamp);
        }

        @Override
        public String toString() {
            return "AVIFrame [" + mIsFirstStream + ", " + timeStamp + ", " + type + "]";
        }

        /**
         * Doubles the buffer without copying its bytes, so it is used only before a read is
         * repeated; length then holds the new capacity.
         */
        public void expand() {
            data = new byte[length * 2];
            length *= 2;
        }

    }

    /**
     * onStatusFetched receives STATUS_END_OF_FILE, STATUS_PROGRESS_CHANGED or a nonzero read
     * error. For an error, returning true makes the fetcher wait until the SeekBar is released,
     * and returning false stops its thread.
     */
    public interface AVIStatusCallback {

        public static final int STATUS_END_OF_FILE = -8;

        public static final int STATUS_PROGRESS_CHANGED = 100;

        public boolean onStatusFetched(int status);
    }

    /**
     * acquireFrame supplies the buffer for the next read of that stream, and releaseFrame receives
     * it filled; an InterruptedException from releaseFrame ends the read thread.
     */
    public interface AVIStreamCallback extends AVIStatusCallback {

        /**
         * 获取用于写入数据的AVIFrame对象
         */
        public AVIFrame acquireFrame(AVIStreamFetcher fetcher);

        public void releaseFrame(AVIFrame frame) throws InterruptedException;

    }

    /**
     * Called once per successfully read frame. A seek sets the flag to -1, and the next frame of
     * any stream is marked. If that frame is video and an audio stream exists, the flag moves to
     * -2 so the next non-video frame is marked too; otherwise it returns to 0. The flag also
     * becomes -2 when that first frame is audio and the file has video. Existence comes from
     * hasStream, not from whether a stream is enabled.
     */
    private boolean fixFirstStreamFlag(AVIFrame frame){
        
        switch (mTimeStampChanegdFlag) {

        case 0:
            break;

        case -1:
            Log.e(TAG, String.format("before fixFirstStreamFlag"));
            // 跳转后读到的第一帧标记为首帧, 若还有其他流则等待其他流的首帧
            frame.mIsFirstStream = true;

            if (frame.type == Frame.FRAME_TYPE_VIDEO) {
                if (hasStream(IA) || hasStream(OA)) {
                    mTimeStampChanegdFlag = -2;
                } else {
                    mTimeStampChanegdFlag = 0;
                }
            } else {
                if (hasStream(IV)) {
                    mTimeStampChanegdFlag = -2;
                } else {
                    mTimeStampChanegdFlag = 0;
                }
            }
            break;

        case -2:
            /**
             * 标记第一个非视频帧
             */
            if (frame.type != Frame.FRAME_TYPE_VIDEO) {
                frame.mIsFirstStream = true;
                mTimeStampChanegdFlag = 0;
            }
            break;

        case -3:
            /**
             * 标记第一个视频帧
             */
            if (frame.type == Frame.FRAME_TYPE_VIDEO) {
                frame.mIsFirstStream = true;
                mTimeStampChanegdFlag = 0;
            }
            break;
            
        default:
            break;
        }
        
        return frame.mIsFirstStream;
    }
    
    /**
     * Routes a filled frame to the callback for its type, and drops frames of any other type.
     * Video size changes are checked first, so the size callback runs before the frame is
     * released; the assertion rejects a change to zero width or height.
     */
    private void doStreamCallback(AVIFrame frame) throws InterruptedException {
        
        AVIStreamCallback streamCallback = null;

        switch (frame.type) {
        case Frame.FRAME_TYPE_VIDEO:
        {
            streamCallback = mVideoCallback;
            if (frame.width != mWidth || frame.height != mHeight) {
                Assert.assertTrue(!(frame.width == 0 || frame.height == 0));
                mWidth = frame.width;
                mHeight = frame.height;

                AVIStreamManager.VideoSizeChangedCallback videoSizeChangedCallback = mVideoSizeChangedCallback;
                if (videoSizeChangedCallback != null) {
                    videoSizeChangedCallback.onVideoSizeChanged(null, mWidth, mHeight);
                }
            }
        }
            break;

        case Frame.FRAME_TYPE_OA:
        case Frame.FRAME_TYPE_IA:
            streamCallback = mAudioCallback;
            break;

        default:
            break;
        }

        if (streamCallback != null) {
            streamCallback.releaseFrame(frame);
        }
    }
    /**
     * Maps a stream index to its Frame type constant; any other index fails the assertion, which
     * throws.
     */
    private byte type2frameType(int streamType){
        
        int frameType = Frame.FRAME_TYPE_VIDEO;
        
        switch (streamType) {
        case IV:
            frameType = Frame.FRAME_TYPE_VIDEO;
            break;
        case IA:
            frameType = Frame.FRAME_TYPE_IA;
            break;
        case OA:
            frameType = Frame.FRAME_TYPE_OA;
            break;
        default:
            Assert.assertTrue(String.format("StreamType is %d", streamType), false);
            frameType = 0;
            break;
        }
        
        return (byte) frameType;
    }
    /**
     * Read loop of the fetcher thread. It ends when close clears mCurrentThread or interrupts it,
     * at end of file, when the chosen stream has no callback, or when the error callback returns
     * false.
     */
    public void run() {

        Assert.assertTrue("VideoHandler should not be null!", mVideoCallback != null);

        int theTimeStmp[] = new int[1];
        int theLength[] = new int[1];
        int isKeyFrm[] = new int[1];

        int result = 0;

        mFetcherStatus = STT_READ;
        try {
            while (mCurrentThread != null && !Thread.currentThread().isInterrupted()) {
                switch (mFetcherStatus) {
                case STT_READ:
                    // Holding the reader lock stops setCurrentPos and close from moving the file
                    // position or closing the file in the middle of a read.
                    synchronized (mAviReader) {
                        
                        // Example: timestamps IV 40, IA 20 and OA 30 pick IA; with no audio
                        // callback, only video is read.
                        int streamType = getNextReadStreamType();

                        AVIStreamCallback streamCallback = null;
                        switch (streamType) {
                        case IV:
                            streamCallback = mVideoCallback;
                            break;
                        case IA:
                        case OA:
                            streamCallback = mAudioCallback;
                            break;
                        default:
                            break;
                        }

                        // No callback for the chosen stream ends the thread.
                        if (streamCallback == null) {
                            // 停止读取
                            return;
                        }

                        AVIFrame frame = streamCallback.acquireFrame(this);
                        frame.type = type2frameType(streamType);

                        // Reads until the result is not -9; each -9 doubles the buffer and retries
                        // with the larger length.
                        do {
                            // A pause from the SeekBar during a retry abandons this frame.
                            if (mFetcherStatus != STT_READ) {
                                result = ERROR_CANCEL_READ_FRAME;
                                break;
                            }

                            // -9: 缓冲区不足, 扩大后重新读取
                            if (result == -9) {
                                frame.expand();
                            }

                            // The length array goes in as the buffer capacity and comes back as
                            // the number of bytes read.
                            theLength[0] = frame.length;
                            switch (streamType) {
                            case IV:
                                switch (mReadKeyFrmStatus) {
                                case STATUS_READ_NEXT_KEY_FRAME:
                                    isKeyFrm[0] = 1;
                                    // At the last key frame in one direction, the other direction
                                    // is tried, so a seek past either end still lands on a key
                                    // frame.
                                    result = mAviReader.readNextVideoKeyFrm(mHandle, theTimeStmp,
                                            frame.data, 0, theLength);
                                    if (result == ReaderWriter.ERROR_NO_MORE_KEYFRM) {
                                        Log.w(TAG,
                                                "read next key frm, got NO_MORE_KEYFRM error,try 2 read prev key frm");
                                        mReadKeyFrmStatus = STATUS_READ_PREV_KEY_FRAME;
                                        result = mAviReader.readPrevVideoKeyFrm(mHandle,
                                                theTimeStmp, frame.data, 0, theLength);
                                    }
                                    break;
                                case STATUS_READ_PREV_KEY_FRAME:
                                    isKeyFrm[0] = 1;
                                    result = mAviReader.readPrevVideoKeyFrm(mHandle, theTimeStmp,
                                            frame.data, 0, theLength);
                                    if (result == ReaderWriter.ERROR_NO_MORE_KEYFRM) {
                                        Log.w(TAG,
                                                "read prev key frm, got NO_MORE_KEYFRM error,try 2 read next key frm");
                                        mReadKeyFrmStatus = STATUS_READ_NEXT_KEY_FRAME;
                                        result = mAviReader.readNextVideoKeyFrm(mHandle,
                                                theTimeStmp, frame.data, 0, theLength);
                                    }
                                    break;
                                case STATUS_READ_NORMAL_FRAME:
                                    isKeyFrm[0] = 0;
                                    result = mAviReader.readNextVideo(mHandle, theTimeStmp,
                                            frame.data, 0, theLength, isKeyFrm);
                                    break;
                                default:
                                    break;
                                }
                                // Width and height are parsed on every video read, even a failed
                                // one, but doStreamCallback sees them only after a success.
                                frame.width = bytes2short(frame.data, STORAGE_HEAD_LENGTH);
                                frame.height = bytes2short(frame.data, STORAGE_HEAD_LENGTH + 2);
                                break;

                            case IA:
                                result = mAviReader.readNextRemoteAudio(mHandle, theTimeStmp,
                                        frame.data, 0, theLength, isKeyFrm);
                                if (result != 0) {
                                    Log.w(TAG, "read IA frm, got error : " + result);
                                }
                                break;
                            case OA:
                                result = mAviReader.readNextLocalAudio(mHandle, theTimeStmp,
                                        frame.data, 0, theLength, isKeyFrm);
                                if (result != 0) {
                                    Log.w(TAG, "read OA frm, got error : " + result);
                                }
                                break;
                            default:
                                break;
                            }
                            if (result == -9) {
                                Log.w(TAG, String.format(
                                        "read video frm:%d , got -9 error,try expand and read again.",
                                        mReadKeyFrmStatus));
                            }
                        } while (!Thread.currentThread().isInterrupted()
                                && result == -9);

                        // A cancelled read goes back to the loop, which then acts on the new
                        // state.
                        if (result == ERROR_CANCEL_READ_FRAME) {
                            continue;
                        }
                        
                        // Each seek gets only one key frame read; later video reads are normal.
                        mReadKeyFrmStatus = STATUS_READ_NORMAL_FRAME;

                        if (result == 0) {

                            fixFirstStreamFlag(frame);
                            // Example: 1012 bytes read leave a 1000-byte payload starting at
                            // offset 12.
                            frame.length = theLength[0] - STORAGE_HEAD_LENGTH;
                            frame.timeStamp = theTimeStmp[0];
                            frame.keyFrmFlg = (byte) isKeyFrm[0];
                            frame.offset = STORAGE_HEAD_LENGTH;

                            // The SeekBar range is the file duration less the first timestamp, so
                            // progress 0 is the first frame.
                            if (mFirstFrameTimestamp == -1) {
                                mFirstFrameTimestamp = theTimeStmp[0];
                                SeekBar seekBar = mSeekbar;
                                if (seekBar != null) {
                                    seekBar.setMax(mInfo.fileTimeInterval - mFirstFrameTimestamp);
                                }
                            }

                            // The state may have changed on the SeekBar thread since the read
                            // began; a frame read just before a pause is then not delivered.
                            if (mFetcherStatus == STT_READ) {
                                doStreamCallback(frame);
                            }

                            // A stream disabled while it was being read stays disabled instead of
                            // getting a real timestamp back.
                            if (mCurrentTimestamps[streamType] != Integer.MAX_VALUE) {
                                mCurrentTimestamps[streamType] = theTimeStmp[0];
                            }

                        } else {
                            // Only a video failure stops reading: -8 (ERROR_STREAM_END) means end
                            // of file and any other code is an error. A failed audio stream is
                            // just dropped from scheduling.
                            if (streamType == IV) {
                                // -8: 文件结束
                                if (result == ReplayStreamFetcher.ERROR_STREAM_END) {
                                    mFetcherStatus = STT_EOF;
                                } else {
                                    mFetcherStatus = STT_ERROR;
                                }
                            } else {
                                mCurrentTimestamps[streamType] = Integer.MAX_VALUE;
                            }
                        }
                    }
                    break;
                // The audio callback is told first, then video, and the thread ends.
                case STT_EOF:
                    if (mAudioCallback != null) {
                        mAudioCallback.onStatusFetched(AVIStatusCallback.STATUS_END_OF_FILE);
                    }
                    mVideoCallback.onStatusFetched(AVIStatusCallback.STATUS_END_OF_FILE);
                    return;
                // On an error, the loop waits on this object until onStopTrackingTouch sets
                // STT_READ and notifies, or it stops if the callback declines; result keeps the
                // error code meanwhile.
                case STT_ERROR:
                    if (mVideoCallback != null) {
                        if (mVideoCallback.onStatusFetched(result)) {
                            synchronized (this) {
                                this.wait();
                            }
                        } else {
                            Thread.currentThread().interrupt();
                        }
                    } else {
                        mFetcherStatus = STT_PAUSE;
                    }
                    Log.e(TAG, String.format("Error fetched ! result = %d", result));
                    break;
                // Loops around wait so a spurious wakeup cannot resume reading;
                // onStopTrackingTouch ends the pause, and close ends it by interrupt.
                case STT_PAUSE:
                    synchronized (this) {
                        while (mFetcherStatus == STT_PAUSE) {
                            this.wait();
                        }
                    }
                    break;
                default:
                    break;
                }
            }
        } catch (InterruptedException e) {
            // An interrupt from close during a wait or a callback lands here and ends the thread.
            e.printStackTrace();
        }
    }

    /**
     * Opens the file and queries its stream info. Returns 0 on success, or
     * ERROR_CREATE_AVIREADER_ERROR with the reader dropped if the handle is 0 or the query fails.
     * It must succeed before any method that calls hasStream, which reads mInfo.
     */
    public int create(String path) {
        int errorCode = ERROR_CREATE_AVIREADER_ERROR;
        mAviReader = new ReaderWriter();
        mHandle = mAviReader.reader_create(path, 0);
        if (mHandle != 0) {
            mInfo = mAviReader.new StreamInfo();
            int queryResult = mAviReader.queryStreamInfo(mHandle, mInfo);
            if (queryResult != 0) {
                mAviReader.reader_close(mHandle);
                mHandle = 0;
            } else {
                initTimestamps();
            }
        }

        if (mHandle == 0) {
            mAviReader = null;
        } else {
            errorCode = 0;
        }

        return errorCode;
    }

    /**
     * Absent streams and those already disabled get Integer.MAX_VALUE and the rest get -1. A seek
     * therefore keeps each stream's enabled state, and each enabled stream is read once before
     * timestamps are compared.
     */
    private void initTimestamps() {
        // 为时间戳重新赋值
        for (int streamType = 0; streamType != 3; ++streamType) {
            if (!hasStream(streamType) || mCurrentTimestamps[streamType] == Integer.MAX_VALUE) {
                mCurrentTimestamps[streamType] = Integer.MAX_VALUE;
            } else {
                mCurrentTimestamps[streamType] = -1;
            }
        }
    }

    /**
     * Starts a new read thread on each call; the SeekBar is enabled once reading has begun.
     */
    public void start() {
        mCurrentThread = new Thread(this, getClass().getName());
        mCurrentThread.start();

        if (mSeekbar != null) {
            mSeekbar.setEnabled(true);
        }
    }

    /**
     * Stops and joins the read thread before closing the reader. Clearing mCurrentThread fails the
     * loop condition, and the interrupt wakes the thread from wait or from an interruptible call.
     */
    public void close() {
        mVideoSizeChangedCallback = null;

        // 关闭并等待线程关闭
        Thread theThread = mCurrentThread;
        if (theThread != null) {
            mCurrentThread = null;
            // 使用interrupt通知线程本身停止
            theThread.interrupt();

            try {
                // 等待线程停止
                theThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                theThread.interrupt();
            }

        }

        mAudioCallback = null;
        mVideoCallback = null;

        // The reader is closed under its own lock, the same one the read loop and setCurrentPos
        // hold.
        if (mAviReader != null) {
            synchronized (mAviReader) {
                mAviReader.reader_close(mHandle);
                mAviReader = null;
                mHandle = 0;
            }
        }
        if (mInfo != null) {
            mInfo = null;
        }

        // The SeekBar is reset and detached, so setSeekbar must be called again after a new
        // create.
        if (mSeekbar != null) {
            mSeekbar.setProgress(0);
            mSeekbar.setEnabled(false);
            mSeekbar = null;
        }
    }

    /**
     * Reports whether the file holds a stream, using the info queried by create; an unknown index
     * gives false.
     */
    public boolean hasStream(int streamType) {
        boolean result = false;
        switch (streamType) {
        case IA:
            result = mInfo.remoteAudioExist;
            break;
        case OA:
            result = mInfo.localAudioExist;
            break;
        case IV:
            result = mInfo.videoExist;
            break;
        default:
            break;
        }

        return result;
    }

    /**
     * Example: with video and both audio streams, each gets 9 / 3 = 3 frames; with video and one
     * audio, 9 / 2 = 4; with no stream the capacity stays 9.
     */
    public int getBlockQueueCapacity() {
        int cap = mChacheBufferCapacity;
        int streamCount = 0;
        for (int i = 0; i < 3; ++i) {
            if (hasStream(i)) {
                ++streamCount;
            }
        }

        if (streamCount != 0) {
            cap = mChacheBufferCapacity / streamCount;
        }

        return cap;
    }

    /**
     * Returns the stream with the lowest timestamp; ties go to video first, then to remote audio
     * over local. Without an audio callback, video is always chosen.
     */
    private int getNextReadStreamType() {
        int minStreamIndex = IV;
        if (mAudioCallback != null) {
            if (mCurrentTimestamps[IV] <= mCurrentTimestamps[IA]) {
                if ((mCurrentTimestamps[IA] <= mCurrentTimestamps[OA])
                        || (mCurrentTimestamps[IV] <= mCurrentTimestamps[OA])) {
                    minStreamIndex = IV;
                } else {
                    minStreamIndex = OA;
                }
            } else {
                if (mCurrentTimestamps[IA] > mCurrentTimestamps[OA]) {
                    minStreamIndex = OA;
                } else {
                    minStreamIndex = IA;
                }
            }
        }

        return minStreamIndex;
    }

    /**
     * Combines two bytes little-endian: bytes 0x80 and 0x02 give 0x0280 = 640. The result is a
     * signed short, so values from 0x8000 up come out negative.
     */
    private static short bytes2short(byte[] src, int offset) {
        return (short) (src[offset++] & 0xff | src[offset] << 8 & 0xff00);
    }

    /**
     * Video cannot be disabled, and only a stream present in the file can be enabled. Enabling
     * sets -1 so the stream is read next. Disabling first tells the audio callback
     * STATUS_PROGRESS_CHANGED, then sets Integer.MAX_VALUE so scheduling skips the stream.
     */
    public void setStreamEnable(int type, boolean enable) {
        if (type == IV) {
            Assert.assertTrue(enable);
        }

        if (enable) {
            Assert.assertTrue(hasStream(type));
        } else {
            if (mAudioCallback != null) {
                mAudioCallback.onStatusFetched(AVIStatusCallback.STATUS_PROGRESS_CHANGED);
            }
        }

        mCurrentTimestamps[type] = (enable ? -1 : Integer.MAX_VALUE);
    }

    /**
     * True only for a stream present in the file whose timestamp is not Integer.MAX_VALUE.
     */
    public boolean isStreamTypeEnable(int type) {
        boolean result = false;

        if (hasStream(type)) {
            result = mCurrentTimestamps[type] != Integer.MAX_VALUE;
        }

        return result;
    }

    /**
     * Seeks the reader to pos and returns the reader's error code; a pos equal to the current
     * video timestamp does nothing and returns 0. A position before that timestamp makes the next
     * video read go to the previous key frame, otherwise to the next one. Timestamps are reset and
     * the first-frame flag armed under the reader lock, so the read loop cannot interleave.
     */
    public int setCurrentPos(int pos) {
        int error = 0;

        if (pos != mCurrentTimestamps[IV]) {
            synchronized (mAviReader) {
                if (pos < mCurrentTimestamps[IV]) {
                    mReadKeyFrmStatus = STATUS_READ_PREV_KEY_FRAME;
                } else {
                    mReadKeyFrmStatus = STATUS_READ_NEXT_KEY_FRAME;
                }

                initTimestamps();
                
                Log.e(TAG, String.format("before clear"));
                mTimeStampChanegdFlag = -1;

                Log.e(TAG, String.format("setCurrentPos : %d", pos));
                error = mAviReader.setCurrentPos(mHandle, pos);
            }
        }

        return error;
    }

    /**
     * Must run before start, since the thread reads mSeekbar; a null argument is ignored and keeps
     * any earlier SeekBar.
     */
    public void setSeekbar(SeekBar seekbar) {
        if (mCurrentThread != null && mCurrentThread.isAlive()) {
            throw new RuntimeException("setSeekbar should be invoked before start");
        }

        if (seekbar != null) {
            mSeekbar = seekbar;
            mSeekbar.setOnSeekBarChangeListener(this);
        }
    }

    public boolean isReading() {
        return mCurrentThread != null && mCurrentThread.isAlive();
    }

    /**
     * Progress is relative to the first frame, so progress 3000 with a first timestamp of 500
     * seeks to 3500. Reading resumes in every case, and notify wakes the read thread from its
     * pause or error wait.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mProgressChanegd) {
            // 进度条从首帧时间戳起算
            setCurrentPos(seekBar.getProgress() + mFirstFrameTimestamp);
        }
        mFetcherStatus = STT_READ;
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Pauses reading for the drag and tells both callbacks STATUS_PROGRESS_CHANGED; mVideoCallback
     * must already be set.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mProgressChanegd = false;
        mFetcherStatus = STT_PAUSE;

        mVideoCallback.onStatusFetched(AVIStatusCallback.STATUS_PROGRESS_CHANGED);
        if (mAudioCallback != null) {
            mAudioCallback.onStatusFetched(AVIStatusCallback.STATUS_PROGRESS_CHANGED);
        }
    }

    /**
     * Only user moves count, so setProgress from code does not cause a seek.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            mProgressChanegd = true;
        }
    }

    /**
     * IV selects the video callback; any other type replaces the single audio callback shared by
     * IA and OA.
     */
    public void setStreamCallback(int type, AVIStreamCallback callback) {
        if (type == IV) mVideoCallback = callback; else mAudioCallback = callback;
    }

    public void setVideoSizeChangedCallback(AVIStreamManager.VideoSizeChangedCallback sizeChangedCallback) {
        mVideoSizeChangedCallback = sizeChangedCallback;
    }
}
