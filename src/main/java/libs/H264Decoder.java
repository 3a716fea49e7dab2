package libs;

import java.nio.ByteBuffer;

import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

/**
 * H.264 decoder in Java (org.jcodec, baseline and main profile): an Annex-B access
 * unit in, an RGB565 picture out. Used when the ffmpeg decoder is not.
 */
public class H264Decoder extends CRVideoDecoder6 {
	private org.jcodec.codecs.h264.H264Decoder mDecoder;
	private byte[][] mYuv;

	public int decoder_create(Object param) {
		super.decoder_create(param);
		CreateParam cp = (param != null) ? (CreateParam) param : new CreateParam();
		mDecoder = new org.jcodec.codecs.h264.H264Decoder();
		// the decoder writes whole macroblocks
		mYuv = Picture.create((cp.mMaxWidth + 15) & ~15, (cp.mMaxHeight + 15) & ~15, ColorSpace.YUV420J).getData();
		return 0;
	}

	public int decoder_decode(Object param) {
		DecodeParam aParam = (DecodeParam) param;
		Picture pic;
		try {
			pic = mDecoder.decodeFrame(ByteBuffer.wrap(aParam.buffer, aParam.offset, aParam.length).slice(), mYuv);
		} catch (RuntimeException e) {
			return -1;
		}
		if (pic == null) {
			return -1;
		}
		int w = pic.getCroppedWidth();
		int h = pic.getCroppedHeight();
		if (w * h * 2 > aParam.out_length) {
			return DECODE_ERROR_TOO_LARGE_FRAME;
		}
		toRGB565(pic, w, h, aParam.imgRGB, aParam.out_offset);
		aParam.width = w;
		aParam.height = h;
		return 0;
	}

	public void decoder_close() {
		mDecoder = null;
		mYuv = null;
	}

	/** BT.601 video range YUV 4:2:0 to RGB565, low byte first (as Bitmap.copyPixelsFromBuffer reads it). */
	private static void toRGB565(Picture pic, int w, int h, byte[] out, int off) {
		byte[] y = pic.getPlaneData(0), u = pic.getPlaneData(1), v = pic.getPlaneData(2);
		int yStride = pic.getPlaneWidth(0), cStride = pic.getPlaneWidth(1);
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				// jcodec keeps samples as value - 128
				int c = 298 * (y[j * yStride + i] + 128 - 16);
				int d = u[(j >> 1) * cStride + (i >> 1)];
				int e = v[(j >> 1) * cStride + (i >> 1)];
				int r = clip((c + 409 * e + 128) >> 8);
				int g = clip((c - 100 * d - 208 * e + 128) >> 8);
				int b = clip((c + 516 * d + 128) >> 8);
				int px = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
				out[off++] = (byte) px;
				out[off++] = (byte) (px >> 8);
			}
		}
	}

	private static int clip(int x) {
		return x < 0 ? 0 : (x > 255 ? 255 : x);
	}
}
