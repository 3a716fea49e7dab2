/*
 * Chooses a video decoder from a stored preference and adapts a decoded Frame to each decoder's
 * own parameter object. createInstance reads an int from the default SharedPreferences: 1 selects
 * VideoDecoder, and any other value, including an absent key read as 0, selects H264Decoder.
 * decodeFrame copies the frame's buffer, offset and length into the subclass's DecodeParam and
 * calls decoder_decode. On success it writes the width to size[0] and the height to size[1]. A
 * per-instance first-frame flag, reset by decoder_create, lets the CRVideoDecoder6 path rebuild
 * the decoder when the first frame exceeds its maximum dimensions.
 */
package libs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import c7.Frame;

import junit.framework.Assert;

abstract public class CRVideoDecoder {
	/**
	 * Set true by decoder_create and cleared once the first frame passes the size check. Only the
	 * CRVideoDecoder6 branch of decodeFrame reads it.
	 */
	private boolean mFirstDecodeFrame = true;
	public static final int DECODE_SUCCESS = 0;
	public static final String KEY_FFMPEG_DECODE_STATUS = "key_ffmpeg_decode_status" ;
	
	//初始化失败，无法创建解码器
	public static final int DECODE_ERROR_CREATEBITMAP = 1;
	public static final int DECODE_ERROR_SUCCESS = 0;
	
	//解码成功，但是将图片数据copy到byte流过程中异常，也就是说此时byte流不是可用的解码图片数据
	public static final int DECODE_ERROR_COPYPIXEL = -2;
	
	//被解码的视频帧中，视频宽高超过D1，而按该宽高重建解码器失败，因而无法解码该图像
	public static final int DECODE_ERROR_TOO_LARGE_FRAME = -3;
	
	public int decoder_create(Object param) {
		mFirstDecodeFrame = true;
		return 0;
	}
	
	public static CRVideoDecoder createInstance(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		if (settings.getInt(CRVideoDecoder.KEY_FFMPEG_DECODE_STATUS, 0) == 1) {
			return new VideoDecoder();
		} else {
			return new H264Decoder();
		}
	}

	public int decodeFrame(Frame aFrame, byte[] rgbBuffer, int[] size) {
		return decodeFrame(this, aFrame, rgbBuffer, size);
	}
	
	protected static int decodeFrame(CRVideoDecoder decoder, Frame aFrame, byte[] rgbBuffer, int[] size) {
		int nRet = 0;
		// Any decoder that is not a VideoDecoder is cast to CRVideoDecoder6, so every other
		// subclass must derive from it.
		if (decoder instanceof VideoDecoder) {
			VideoDecoder aDecoder = (VideoDecoder)decoder;
			VideoDecoder.DecodeParam param = aDecoder.new DecodeParam();
			param.buffer = aFrame.data;
			param.offset = aFrame.offset;
			param.length = aFrame.length;
			param.keyFrm = aFrame.keyFrmFlg;
			param.imgRGB = rgbBuffer;
			
			nRet = aDecoder.decoder_decode(param);
			// size needs at least two elements and is left untouched when decoding fails.
			if (nRet == DECODE_SUCCESS) {
				size[0] = param.imgWidth;
				size[1] = param.imgHeight;
			}
		} else {
			CRVideoDecoder6 aDecoder6 = (CRVideoDecoder6)decoder;
			Assert.assertTrue((decoder instanceof CRVideoDecoder6));
			
			// If reCreate fails, the method returns DECODE_ERROR_TOO_LARGE_FRAME (-3) before the
			// flag is cleared, so the next frame repeats the check.
			if (decoder.mFirstDecodeFrame) {
				if (aFrame.width > CRVideoDecoder6.MAX_WIDTH || aFrame.height > CRVideoDecoder6.MAX_HEIGHT ) {
					int result = aDecoder6.reCreate(aFrame.width, aFrame.height);
					if (result != DECODE_SUCCESS) {
						return DECODE_ERROR_TOO_LARGE_FRAME;
					}
				}
			}
			
			decoder.mFirstDecodeFrame = false;

			CRVideoDecoder6.DecodeParam param = aDecoder6.new DecodeParam();
			param.buffer = aFrame.data;
			param.offset = aFrame.offset;
			param.length = aFrame.length;
			param.imgRGB = rgbBuffer;
			param.out_offset = 0;
			param.out_length = rgbBuffer.length;
			param.width = aFrame.width;
			param.height = aFrame.height;
					
			nRet = aDecoder6.decoder_decode(param);
			if (nRet == DECODE_SUCCESS) {
				// Reports the frame's own width and height, which were copied into param above,
				// unless the decoder changes them.
				size[0] = param.width;
				size[1] = param.height;
			}
		}
		return nRet;
	}

	public abstract int decoder_decode(Object param);
	public abstract void decoder_close();
}
