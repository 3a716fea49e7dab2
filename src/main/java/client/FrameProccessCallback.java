/*
 * Callback interface a ClientRes uses to report errors, end flags and fetched frame data, with two
 * frame-overflow constants.
 */
package client;

import java.nio.ByteBuffer;

public interface FrameProccessCallback {

    static public final int FRAMES_OVERFLOW_IGNORE = 0;
    static public final int FRAMES_OVERFLOW_WAIT = 1;

    void seeError(ClientRes res, int errorCode);

    boolean onEndflagFetched(ClientRes res);

    int onFrameDataFetched(ClientRes pSender, ByteBuffer frameData);

}
