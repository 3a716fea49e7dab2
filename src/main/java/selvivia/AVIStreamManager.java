/*
 * Ties one AVI file path to a fetcher and up to two stream handlers, one for video and one shared
 * by both audio streams, and gives callers a single status callback. getInstance keeps one manager
 * per path. start opens the file, creates handlers for the streams present and registers them with
 * the fetcher. It then starts the handler threads before the fetcher, because the handlers' queues
 * must exist before frames arrive. Integer status codes from the fetcher and handlers come back
 * through onStatusFetched and are translated into StatusCallback.Status values for the client.
 */
package selvivia;

import android.content.Context;
import android.media.AudioTrack;
import android.widget.SeekBar;

import java.util.HashMap;
import java.util.Map;

public class AVIStreamManager implements AVIStreamFetcher.AVIStatusCallback {


    public interface VideoSizeChangedCallback {
        void onVideoSizeChanged(AVIStreamManager asm, int w, int h);
    }

    /**
     * Chooses a fetcher stream index in hasStream, setStreamEnable and isStreamEnable; IV is the
     * default index.
     */
    public enum StreamType {
        IV,
        IA,
        OA
    }

    private static final String TAG = "AVIStreamManager";
    private AVIStreamFetcher    mStreamFetcher;
    private String              mAVIPath;
    private AVIStreamHandler    mVideoHandler;
    private AVIStreamHandler    mAudioHandler;

    private StatusCallback      mStatusCallback;

    private AudioTrack          mAudioTrack;

    public interface StatusCallback {
        enum Status {
                END_OF_FILE,
                READ_FILE_ERROR,
                DECODE_VIDEO_ERROR,
                DECODE_AUDIO_ERROR
        }
        boolean onAVIStatusCallback(AVIStreamManager asm, Status status);

    }

    /**
     * Holds one manager per path; entries stay after stop, so getInstance returns the same manager
     * for a later restart.
     */
    private static final Map<String, AVIStreamManager> sInstanceMap = new HashMap<String, AVIStreamManager>();


    private AVIStreamManager(String aviPath) {
        mAVIPath = aviPath;
    }



    public void start(final Context context, StatusCallback calback, final  RenderSurfaceView sv, SeekBar sb ) {
        int result;
        final AVIStreamFetcher streamFetcher;

        streamFetcher = new AVIStreamFetcher();
        streamFetcher.setSeekbar(sb);

        this.mStatusCallback        = calback;
        // Zero means the file opened; any other result returns without starting anything, though
        // the client callback is already stored.
        result                      = streamFetcher.create(this.mAVIPath);

        if (result == 0) {

            if (streamFetcher.hasStream(AVIStreamFetcher.IV)) {
                this.mVideoHandler = AVIStreamHandler.createVideoInstance(context, sv, this);
                streamFetcher.setStreamCallback(AVIStreamFetcher.IV, this.mVideoHandler);


                // Called on the fetcher's thread: it posts setFixedSize to the UI thread and
                // blocks until that runs, with the done flag covering a notify that fires before
                // wait; if called on the UI thread, the posted runnable could not run while it
                // waits.
                final VideoSizeChangedCallback sizeCallback = new VideoSizeChangedCallback() {
                    @Override
                    public void onVideoSizeChanged(AVIStreamManager asm, final int w, final int h) {
                        final VideoSizeChangedCallback self = this;
                        final boolean[] done = new boolean[1];

                        // 在UI线程设置尺寸，当前线程等待设置完成
                        sv.post( new Runnable() {
                            @Override
                            public void run() {
                                sv.setFixedSize(w, h);
                                // self is the same object as this in the waiting block below, so
                                // notify reaches that wait.
                                synchronized (self) {
                                    done[0] = true;
                                    self.notify();
                                }
                            }
                        });

                        synchronized (this) {
                            try {
                                while (!done[0]) {
                                    this.wait();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                };

                streamFetcher.setVideoSizeChangedCallback(sizeCallback);
            }

            // A single audio handler serves both audio streams, so their frames share one queue,
            // one decoder and one AudioTrack.
            if( streamFetcher.hasStream(AVIStreamFetcher.IA) || streamFetcher.hasStream(AVIStreamFetcher.OA)) {
                this.mAudioHandler = AVIStreamHandler.createAudioInstance(context, this);
                if (streamFetcher.hasStream(AVIStreamFetcher.IA)) {
                    streamFetcher.setStreamCallback(AVIStreamFetcher.IA, this.mAudioHandler);
                }
                if (streamFetcher.hasStream(AVIStreamFetcher.OA)) {
                    streamFetcher.setStreamCallback(AVIStreamFetcher.OA, this.mAudioHandler);
                }
            }

            // Playback starts only when a video stream exists; handler threads start before the
            // fetcher so the frame queues are ready.
            if (this.mVideoHandler != null) {

                this.mVideoHandler.setStatusCallback(this);
                this.mVideoHandler.setSeekbar(sb);
                this.mVideoHandler.startThread("VideoHandler", streamFetcher.getBlockQueueCapacity());

                if (this.mAudioHandler != null) {
                    this.mAudioHandler.setStatusCallback(this);
                    this.mAudioHandler.startThread("AudioHandler", streamFetcher.getBlockQueueCapacity());
                }

                streamFetcher.start();
                Thread.yield();

                // Assigned only after the fetcher starts, so isRending turns true only for a
                // started session.
                this.mStreamFetcher = streamFetcher;
            } else {
                // With no video stream the file is closed, and stop disposes of any audio handler
                // created above, whose thread never started.
                streamFetcher.close();
                stop();
            }
        }
    }

    /**
     * Closes the fetcher first so no new frames arrive, then stops each handler, which joins its
     * thread and releases its decoders.
     */
    public void stop() {
        if (this.mStreamFetcher != null) {
            mStreamFetcher.close();
            this.mStreamFetcher = null;
        }

        if (mAudioHandler != null) {
            mAudioHandler.stop();
            this.mAudioHandler = null;
        }

        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            this.mAudioTrack = null;
        }

        if (this.mVideoHandler != null) {
            this.mVideoHandler.stop();
            this.mVideoHandler = null;
        }
    }

    public static AVIStreamManager getInstance(String aviPath) {

        AVIStreamManager asm;
        if ( sInstanceMap.containsKey(aviPath))
            asm = sInstanceMap.get(aviPath);
        else  {
            sInstanceMap.put(aviPath, (asm = new AVIStreamManager(aviPath)));
        }
        return asm;
    }



    /**
     * Codes other than the three listed map to a null status; the client's answer is returned, and
     * true makes a handler wait or keep its loop alive.
     */
    @Override
    public boolean onStatusFetched(int status) {
        StatusCallback.Status aviStatus = null;
        switch(status) {
            case STATUS_END_OF_FILE:
                aviStatus = StatusCallback.Status.END_OF_FILE;
                break;
            case AVIStreamHandler.STATUS_ERROR_VIDEO_DECODER:
                aviStatus = StatusCallback.Status.DECODE_VIDEO_ERROR;
                break;
            case AVIStreamHandler.STATUS_ERROR_AUDIO_DECODER:
                aviStatus = StatusCallback.Status.DECODE_AUDIO_ERROR;
                break;
        }

        return (this.mStatusCallback != null)  ? mStatusCallback.onAVIStatusCallback(this, aviStatus) : false;
    }

    public boolean isRending() {
        return this.mStreamFetcher != null;
    }

    /**
     * Returns false when no session is running.
     */
    public boolean hasStream(StreamType streamType) {

        boolean                               ret;
        final AVIStreamFetcher streamFetcher  = this.mStreamFetcher;
        if (streamFetcher == null)
            ret = false;
        else {
            int streamIndex = AVIStreamFetcher.IV;
            switch (streamType) {
                case IA:
                    streamIndex = AVIStreamFetcher.IA;
                    break;
                case OA:
                    streamIndex = AVIStreamFetcher.OA;
                    break;
            }
            ret = streamFetcher.hasStream(streamIndex);
        }

        return ret;
    }

    /**
     * Does nothing unless a session is running.
     */
    public void setStreamEnable(StreamType streamType, boolean enable) {
        final AVIStreamFetcher streamFetcher  = this.mStreamFetcher;
        if (streamFetcher != null) {
            int streamIndex = AVIStreamFetcher.IV;
            switch (streamType) {
                case IA:
                    streamIndex = AVIStreamFetcher.IA;
                    break;
                case OA:
                    streamIndex = AVIStreamFetcher.OA;
                    break;
            }
            streamFetcher.setStreamEnable(streamIndex, enable);
        }
    }

    public boolean isStreamEnable(StreamType streamType) {
        boolean                               ret;
        final AVIStreamFetcher streamFetcher  = this.mStreamFetcher;
        if (streamFetcher == null)
            ret = false;
        else {
            int streamIndex = AVIStreamFetcher.IV;
            switch (streamType) {
                case IA:
                    streamIndex = AVIStreamFetcher.IA;
                    break;
                case OA:
                    streamIndex = AVIStreamFetcher.OA;
                    break;
            }
            ret = streamFetcher.isStreamTypeEnable(streamIndex);
        }

        return ret;
    }
}
