/* Stand-in for the app's native library "audioEncoder" (cr.audio.CRAudioEncoder),
 * written from its Java callers: AMR-NB encoding (mode MR122, 12.2 kbit/s) over
 * Debian's libopencore-amrnb. Each 160-sample (320-byte, 8 kHz mono s16 LE) PCM
 * frame becomes one 32-byte AMR frame starting with its TOC byte (RFC 4867 storage
 * framing). Handles are indexes into a small static table (0 = none). */
// gcc: -lopencore-amrnb
#include <jni.h>
#include <string.h>
#include <opencore-amrnb/interf_enc.h>

#define MAX_HANDLES 16
#define PCM_FRAME_BYTES 320

static void *encoders[MAX_HANDLES + 1];

JNIEXPORT jint JNICALL Java_cr_audio_CRAudioEncoder_create(JNIEnv *env, jobject thiz, jintArray handle)
{
    for (jint h = 1; h <= MAX_HANDLES; h++) {
        if (encoders[h] == NULL) {
            encoders[h] = Encoder_Interface_init(0);
            if (encoders[h] == NULL)
                return -1;
            (*env)->SetIntArrayRegion(env, handle, 0, 1, &h);
            return 0;
        }
    }
    return -1;
}

/* Encodes length/320 PCM frames into out; returns the encoded size, or -1. */
JNIEXPORT jint JNICALL Java_cr_audio_CRAudioEncoder_encode(JNIEnv *env, jobject thiz, jint h,
        jbyteArray data, jint length, jbyteArray out, jint destLen)
{
    if (h < 1 || h > MAX_HANDLES || encoders[h] == NULL)
        return -1;
    jbyte *pcm = (*env)->GetByteArrayElements(env, data, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, out, NULL);
    short speech[160];
    unsigned char amr[64];
    int written = 0;
    for (int pos = 0; pos + PCM_FRAME_BYTES <= length; pos += PCM_FRAME_BYTES) {
        memcpy(speech, pcm + pos, PCM_FRAME_BYTES);
        int n = Encoder_Interface_Encode(encoders[h], MR122, speech, amr, 0);
        if (n <= 0 || written + n > destLen) {
            written = -1;
            break;
        }
        memcpy(dst + written, amr, n);
        written += n;
    }
    (*env)->ReleaseByteArrayElements(env, data, pcm, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, dst, 0);
    return written;
}

JNIEXPORT jint JNICALL Java_cr_audio_CRAudioEncoder_close(JNIEnv *env, jobject thiz, jint h)
{
    if (h < 1 || h > MAX_HANDLES || encoders[h] == NULL)
        return -1;
    Encoder_Interface_exit(encoders[h]);
    encoders[h] = NULL;
    return 0;
}
