/* Stand-in for the app's AMR decoder library "audioDecoder" (audio.decoder.CRAudioDecoder),
 * written from its Java callers: decodes one or more AMR-NB frames, each starting with
 * its TOC byte (RFC 4867 storage framing), into 8 kHz mono s16 LE PCM (320 bytes per
 * frame) over Debian's libopencore-amrnb. Handles are indexes into a small static table
 * (0 = failure). */
// gcc: -lopencore-amrnb
#include <jni.h>
#include <string.h>
#include <opencore-amrnb/interf_dec.h>

#define MAX_HANDLES 16
#define PCM_FRAME_BYTES 320

/* speech bytes after the TOC byte, by frame type (TOC bits 6..3) */
static const int frame_sizes[16] = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, 0, 0, 0, 0 };

static void *decoders[MAX_HANDLES + 1];

JNIEXPORT jint JNICALL Java_audio_decoder_CRAudioDecoder_create(JNIEnv *env, jobject thiz)
{
    for (jint h = 1; h <= MAX_HANDLES; h++) {
        if (decoders[h] == NULL) {
            decoders[h] = Decoder_Interface_init();
            return decoders[h] == NULL ? 0 : h;
        }
    }
    return 0;
}

/* Decodes the whole AMR frames of in (as many as fit in out); sets lenOut[0] to the
 * PCM byte count. Returns 0, or -1 for a bad handle or when no frame could be decoded. */
JNIEXPORT jint JNICALL Java_audio_decoder_CRAudioDecoder_decode(JNIEnv *env, jobject thiz, jint h,
        jbyteArray in, jbyteArray out, jintArray lenOut)
{
    if (h < 1 || h > MAX_HANDLES || decoders[h] == NULL)
        return -1;
    jint inLen = (*env)->GetArrayLength(env, in);
    jint outCap = (*env)->GetArrayLength(env, out);
    jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, out, NULL);
    short speech[160];
    jint written = 0;
    int pos = 0;
    while (pos < inLen && written + PCM_FRAME_BYTES <= outCap) {
        int size = 1 + frame_sizes[(src[pos] >> 3) & 0x0F];
        if (pos + size > inLen)
            break;
        Decoder_Interface_Decode(decoders[h], (unsigned char *) src + pos, speech, 0);
        memcpy(dst + written, speech, PCM_FRAME_BYTES);
        written += PCM_FRAME_BYTES;
        pos += size;
    }
    (*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, dst, 0);
    (*env)->SetIntArrayRegion(env, lenOut, 0, 1, &written);
    return (written == 0 && inLen > 0) ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_audio_decoder_CRAudioDecoder_close(JNIEnv *env, jobject thiz, jint h)
{
    if (h < 1 || h > MAX_HANDLES || decoders[h] == NULL)
        return -1;
    Decoder_Interface_exit(decoders[h]);
    decoders[h] = NULL;
    return 0;
}
