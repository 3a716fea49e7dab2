/*
 * Binds the CRVideoDecoder6 contract to a native MPEG-4 library loaded when the class initializes,
 * keeping the native handle in the inherited mHandle; create opens it, decode writes RGB output,
 * close releases it.
 */
package libs;

import junit.framework.Assert;

/**
 * MPEG4 decoder.
 */
public class Mpeg4Decoder extends CRVideoDecoder6 {
    static {
        System.loadLibrary("Mpeg4Decoder");
    }

    public int decoder_create(Object param) {
        super.decoder_create(param);

        // Create must not run twice without a close in between; close zeroes the handle so the
        // decoder can be opened again.
        Assert.assertEquals(0, mHandle);
        mHandle = open();
        return (mHandle == 0) ? -1 : 0;
    }

    public int decoder_decode(Object param) {
        DecodeParam aParam = (DecodeParam)param;
        return decode(aParam.buffer, aParam.offset, aParam.length,
                    aParam.imgRGB, null);
    }

    public void decoder_close() {
        if (mHandle != 0) {
            close(mHandle);
            mHandle = 0;
        }
    }

    public native int open();
    public native int decode(byte[] srcBuffer, int srcOffset, int srcLength,
            byte[] imgData,
            int[] sz);
    public native int close(int handle);
}
