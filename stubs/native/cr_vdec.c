/*
 * Stand-in for the native library cr_vdec behind libs.VideoDecoder (the ffmpeg
 * software decoder), written from its Java side (libs/VideoDecoder.java,
 * libs/CRVideoDecoder.java, android/util/VideoDecodeShell.data2FfmpegFrame,
 * MCUApplication's probe). It is not the original library: it decodes with
 * Debian's libavcodec and converts with libswscale.
 *
 * decode() gets the frame from its 16-byte video head: the video head, a 12-byte
 * header, then the H.264 Annex-B access unit. It writes the picture as RGB565
 * (native order, as Bitmap.copyPixelsFromBuffer reads it) into imgRGB and sets
 * imgWidth/imgHeight; it returns 0, or -1 when no picture came out or it does not
 * fit. Handles are small numbers (1..MAX_DECODERS), not pointers.
 */
// gcc: -lavcodec -lswscale -lavutil
#include <jni.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>
#include <libavutil/imgutils.h>

#define MAX_DECODERS 16
#define HEAD_LEN (16 + 12)

typedef struct {
	AVCodecContext *ctx;
	AVPacket *pkt;
	AVFrame *frame;
	struct SwsContext *sws;
} Decoder;

static Decoder decoders[MAX_DECODERS];

static Decoder *get(jint handle) {
	if (handle < 1 || handle > MAX_DECODERS || decoders[handle - 1].ctx == NULL)
		return NULL;
	return &decoders[handle - 1];
}

/* libavcodec needs no global set-up since ffmpeg 4 */
JNIEXPORT void JNICALL Java_libs_VideoDecoder_gloable_1init(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_libs_VideoDecoder_gloable_1terminate(JNIEnv *env, jobject self) {
}

JNIEXPORT jint JNICALL Java_libs_VideoDecoder_create(JNIEnv *env, jobject self) {
	const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_H264);
	if (codec == NULL)
		return 0;
	for (int i = 0; i < MAX_DECODERS; i++) {
		Decoder *d = &decoders[i];
		if (d->ctx != NULL)
			continue;
		d->ctx = avcodec_alloc_context3(codec);
		d->ctx->thread_count = 1;               /* a picture out for each frame in */
		d->ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
		if (avcodec_open2(d->ctx, codec, NULL) < 0) {
			avcodec_free_context(&d->ctx);
			return 0;
		}
		d->pkt = av_packet_alloc();
		d->frame = av_frame_alloc();
		d->sws = NULL;
		return i + 1;
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_libs_VideoDecoder_decode(JNIEnv *env, jobject self, jint handle,
		jintArray options, jobject param) {
	Decoder *d = get(handle);
	if (d == NULL || param == NULL)
		return -1;
	jclass cls = (*env)->GetObjectClass(env, param);
	jbyteArray buffer = (jbyteArray) (*env)->GetObjectField(env, param,
			(*env)->GetFieldID(env, cls, "buffer", "[B"));
	jint offset = (*env)->GetIntField(env, param, (*env)->GetFieldID(env, cls, "offset", "I"));
	jint length = (*env)->GetIntField(env, param, (*env)->GetFieldID(env, cls, "length", "I"));
	jint imgFmt = (*env)->GetIntField(env, param, (*env)->GetFieldID(env, cls, "imgFmt", "I"));
	jbyteArray imgRGB = (jbyteArray) (*env)->GetObjectField(env, param,
			(*env)->GetFieldID(env, cls, "imgRGB", "[B"));
	if (buffer == NULL || imgRGB == NULL || imgFmt != 1 || length <= HEAD_LEN
			|| offset < 0 || offset + length > (*env)->GetArrayLength(env, buffer))
		return -1;

	if (av_new_packet(d->pkt, length - HEAD_LEN) < 0)
		return -1;
	(*env)->GetByteArrayRegion(env, buffer, offset + HEAD_LEN, length - HEAD_LEN, (jbyte *) d->pkt->data);
	int ret = avcodec_send_packet(d->ctx, d->pkt);
	av_packet_unref(d->pkt);
	if (ret < 0 || avcodec_receive_frame(d->ctx, d->frame) < 0)
		return -1;

	int w = d->frame->width, h = d->frame->height;
	jint capacity = (*env)->GetArrayLength(env, imgRGB);
	if ((jlong) w * h * 2 > capacity) {
		av_frame_unref(d->frame);
		return -1;
	}
	d->sws = sws_getCachedContext(d->sws, w, h, d->frame->format, w, h, AV_PIX_FMT_RGB565,
			SWS_BILINEAR, NULL, NULL, NULL);
	jbyte *rgb = (*env)->GetByteArrayElements(env, imgRGB, NULL);
	uint8_t *dst[4] = { (uint8_t *) rgb };
	int dstStride[4] = { w * 2 };
	sws_scale(d->sws, (const uint8_t * const *) d->frame->data, d->frame->linesize, 0, h, dst, dstStride);
	(*env)->ReleaseByteArrayElements(env, imgRGB, rgb, 0);
	av_frame_unref(d->frame);

	(*env)->SetIntField(env, param, (*env)->GetFieldID(env, cls, "imgWidth", "I"), w);
	(*env)->SetIntField(env, param, (*env)->GetFieldID(env, cls, "imgHeight", "I"), h);
	return 0;
}

JNIEXPORT void JNICALL Java_libs_VideoDecoder_close(JNIEnv *env, jobject self, jint handle) {
	Decoder *d = get(handle);
	if (d == NULL)
		return;
	sws_freeContext(d->sws);
	av_frame_free(&d->frame);
	av_packet_free(&d->pkt);
	avcodec_free_context(&d->ctx);
}
