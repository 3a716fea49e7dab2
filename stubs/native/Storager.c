/*
 * Stand-in for the "Storager" native library that libs.ReaderWriter loads:
 * a plain RIFF/AVI writer and reader written for this project.
 *
 * File layout: RIFF 'AVI ' { LIST 'hdrl' { avih, LIST 'strl' x3 (strh, strf;
 * the video one also strd = the 100 bytes of private data) }, LIST 'movi' { chunks },
 * idx1 }.  Stream 0 is video ('00dc'), stream 1 remote audio ('01wb'), stream 2
 * local audio ('02wb').  Each chunk holds one record exactly as pumped: it starts
 * at the 12-byte storage head (utc-sec u32, ts-ms u32 at +4, key u8 at +8), so
 * every frame keeps its timestamp, key-frame flag and stream.  idx1 flags key
 * frames with AVIIF_KEYFRAME.
 *
 * The reader scans the chunks of 'movi' (also when the writer did not close the
 * file).  Timestamps it returns are milliseconds from the first record of the
 * file; fileTimeInterval is the last one, and setCurrentPos takes the same scale.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ERROR_END_OF_FILE      (-8)
#define ERROR_BUFFER_TOO_SMALL (-9)
#define ERROR_NO_THIS_STREAM   (-101)
#define ERROR_NO_MORE_KEYFRM   (-102)
#define ERROR_EXCEED_INTERVAL  (-102) /* StreamWriter.CRSW_ERROR_CHGFILE_EXCEED_INTERVAL */
#define ERROR_WRITE            (-1)

#define STREAMS      3
#define PRIVATE_SIZE 100
#define MAX_HANDLES  64
#define AVIIF_KEYFRAME 0x10

static const char *CHUNK_IDS[STREAMS] = { "00dc", "01wb", "02wb" };

typedef struct {
	char id[4];
	uint32_t flags, offset, size;
} IndexEntry;

typedef struct {
	FILE *fp;
	int maxInterval;
	int hasFirst;
	uint32_t firstTs, lastTs;
	int width, height;
	uint32_t frames[STREAMS];
	uint32_t moviStart; /* file offset of the 'movi' fourcc */
	IndexEntry *index;
	int indexCount, indexCap;
	unsigned char privateData[PRIVATE_SIZE];
} Writer;

typedef struct {
	long offset; /* file offset of the chunk data */
	int size;
	int ts;      /* ms from the first record */
	int key;
} Entry;

typedef struct {
	FILE *fp;
	Entry *entries[STREAMS];
	int count[STREAMS], cap[STREAMS];
	int cursor[STREAMS];
	int prevLimit; /* video key frames before this index are "previous" */
	int interval;
	unsigned char privateData[PRIVATE_SIZE];
} Reader;

static void *handles[MAX_HANDLES];
static pthread_mutex_t handlesLock = PTHREAD_MUTEX_INITIALIZER;

static jint handle_put(void *p) {
	jint h = 0;
	pthread_mutex_lock(&handlesLock);
	for (int i = 0; i < MAX_HANDLES; i++) {
		if (handles[i] == NULL) {
			handles[i] = p;
			h = i + 1;
			break;
		}
	}
	pthread_mutex_unlock(&handlesLock);
	return h;
}

static void *handle_get(jint h) {
	return (h > 0 && h <= MAX_HANDLES) ? handles[h - 1] : NULL;
}

static void handle_free(jint h) {
	pthread_mutex_lock(&handlesLock);
	if (h > 0 && h <= MAX_HANDLES) handles[h - 1] = NULL;
	pthread_mutex_unlock(&handlesLock);
}

static uint32_t get_u32(const unsigned char *p) {
	return p[0] | (p[1] << 8) | (p[2] << 16) | ((uint32_t) p[3] << 24);
}

static void put_u32(unsigned char *p, uint32_t v) {
	p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

static void put_u16(unsigned char *p, uint32_t v) {
	p[0] = v; p[1] = v >> 8;
}

/* ---------------------------------------------------------------- writer */

#define STRL_VIDEO_SIZE (4 + 8 + 56 + 8 + 40 + 8 + PRIVATE_SIZE)
#define STRL_AUDIO_SIZE (4 + 8 + 56 + 8 + 18)
#define HDRL_SIZE (4 + 8 + 56 + 8 + STRL_VIDEO_SIZE + 2 * (8 + STRL_AUDIO_SIZE))
#define HEADER_SIZE (12 + 8 + HDRL_SIZE + 12) /* RIFF, LIST hdrl, LIST movi head */

static unsigned char *put_chunk_head(unsigned char *p, const char *id, uint32_t size) {
	memcpy(p, id, 4);
	put_u32(p + 4, size);
	return p + 8;
}

/* Writes the whole header at offset 0 from the writer's current state. */
static int write_header(Writer *w, uint32_t fileSize, uint32_t moviSize) {
	unsigned char hdr[HEADER_SIZE];
	unsigned char *p = hdr;
	uint32_t duration = w->hasFirst ? w->lastTs - w->firstTs : 0;
	uint32_t total = w->frames[0];
	memset(hdr, 0, sizeof(hdr));

	p = put_chunk_head(p, "RIFF", fileSize > 8 ? fileSize - 8 : 0);
	memcpy(p, "AVI ", 4); p += 4;
	p = put_chunk_head(p, "LIST", HDRL_SIZE);
	memcpy(p, "hdrl", 4); p += 4;

	p = put_chunk_head(p, "avih", 56);
	put_u32(p + 0, total > 1 && duration ? (uint32_t) ((uint64_t) duration * 1000 / (total - 1)) : 0);
	put_u32(p + 12, 0x10); /* AVIF_HASINDEX */
	put_u32(p + 16, total);
	put_u32(p + 24, STREAMS);
	put_u32(p + 32, w->width);
	put_u32(p + 36, w->height);
	p += 56;

	for (int s = 0; s < STREAMS; s++) {
		p = put_chunk_head(p, "LIST", s == 0 ? STRL_VIDEO_SIZE : STRL_AUDIO_SIZE);
		memcpy(p, "strl", 4); p += 4;
		p = put_chunk_head(p, "strh", 56);
		memcpy(p, s == 0 ? "vids" : "auds", 4);
		if (s == 0) memcpy(p + 4, "H264", 4);
		put_u32(p + 20, 1);                   /* dwScale */
		put_u32(p + 24, s == 0 ? 25 : 50);    /* dwRate: nominal */
		put_u32(p + 32, w->frames[s]);        /* dwLength */
		put_u32(p + 40, 0xFFFFFFFF);          /* dwQuality */
		if (s == 0) {
			put_u16(p + 52, w->width);
			put_u16(p + 54, w->height);
		}
		p += 56;
		if (s == 0) {
			p = put_chunk_head(p, "strf", 40); /* BITMAPINFOHEADER */
			put_u32(p + 0, 40);
			put_u32(p + 4, w->width);
			put_u32(p + 8, w->height);
			put_u16(p + 12, 1);
			put_u16(p + 14, 24);
			memcpy(p + 16, "H264", 4);
			p += 40;
			p = put_chunk_head(p, "strd", PRIVATE_SIZE);
			memcpy(p, w->privateData, PRIVATE_SIZE);
			p += PRIVATE_SIZE;
		} else {
			p = put_chunk_head(p, "strf", 18); /* WAVEFORMATEX: AMR, 8 kHz mono */
			put_u16(p + 2, 1);
			put_u32(p + 4, 8000);
			put_u32(p + 8, 1600);
			put_u16(p + 12, 1);
			put_u16(p + 14, 16);
			p += 18;
		}
	}

	p = put_chunk_head(p, "LIST", moviSize);
	memcpy(p, "movi", 4); p += 4;

	if (fseek(w->fp, 0, SEEK_SET) != 0) return -1;
	return fwrite(hdr, 1, sizeof(hdr), w->fp) == sizeof(hdr) ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_libs_ReaderWriter_writer_1create(JNIEnv *env, jobject self, jstring path,
		jint videoFormat, jint videoWidth, jint videoHeight, jint samplesPerSec, jint channels) {
	const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *fp = fopen(cpath, "wb+");
	(*env)->ReleaseStringUTFChars(env, path, cpath);
	if (fp == NULL) return 0;
	Writer *w = calloc(1, sizeof(Writer));
	w->fp = fp;
	/* StreamWriter passes its maximum time interval (ms) here */
	w->maxInterval = videoWidth;
	if (write_header(w, HEADER_SIZE, 4) != 0) {
		fclose(fp);
		free(w);
		return 0;
	}
	w->moviStart = HEADER_SIZE - 4;
	jint h = handle_put(w);
	if (h == 0) {
		fclose(fp);
		free(w);
	}
	return h;
}

JNIEXPORT void JNICALL Java_libs_ReaderWriter_setPrivateData(JNIEnv *env, jobject self, jint handle, jbyteArray data) {
	Writer *w = handle_get(handle);
	if (w == NULL || data == NULL) return;
	jsize n = (*env)->GetArrayLength(env, data);
	memset(w->privateData, 0, PRIVATE_SIZE);
	(*env)->GetByteArrayRegion(env, data, 0, n < PRIVATE_SIZE ? n : PRIVATE_SIZE, (jbyte *) w->privateData);
}

static jint pump(JNIEnv *env, jint handle, int stream, jbyteArray stream_, jint offset, jint length) {
	Writer *w = handle_get(handle);
	if (w == NULL || length < 12) return ERROR_WRITE;
	unsigned char *rec = malloc(length + 1);
	(*env)->GetByteArrayRegion(env, stream_, offset, length, (jbyte *) rec);
	uint32_t ts = get_u32(rec + 4);
	int key = rec[8] == 1;
	if (!w->hasFirst) {
		w->hasFirst = 1;
		w->firstTs = ts;
	} else if (w->maxInterval > 0 && (int32_t) (ts - w->firstTs) > w->maxInterval) {
		free(rec);
		return ERROR_EXCEED_INTERVAL;
	}
	if ((int32_t) (ts - w->lastTs) > 0 || w->indexCount == 0) w->lastTs = ts;
	if (stream == 0 && length >= 16) {
		w->width = rec[12] | (rec[13] << 8);
		w->height = rec[14] | (rec[15] << 8);
	}

	if (fseek(w->fp, 0, SEEK_END) != 0) {
		free(rec);
		return ERROR_WRITE;
	}
	long pos = ftell(w->fp);
	unsigned char head[8];
	memcpy(head, CHUNK_IDS[stream], 4);
	put_u32(head + 4, length);
	rec[length] = 0; /* pad byte: chunks are word aligned */
	int ok = fwrite(head, 1, 8, w->fp) == 8
			&& fwrite(rec, 1, length + (length & 1), w->fp) == (size_t) (length + (length & 1));
	free(rec);
	if (!ok) return ERROR_WRITE;

	if (w->indexCount == w->indexCap) {
		w->indexCap = w->indexCap ? w->indexCap * 2 : 1024;
		w->index = realloc(w->index, w->indexCap * sizeof(IndexEntry));
	}
	IndexEntry *e = &w->index[w->indexCount++];
	memcpy(e->id, CHUNK_IDS[stream], 4);
	e->flags = key ? AVIIF_KEYFRAME : 0;
	e->offset = pos - w->moviStart;
	e->size = length;
	w->frames[stream]++;
	return 0;
}

JNIEXPORT jint JNICALL Java_libs_ReaderWriter_pumpVideo(JNIEnv *env, jobject self, jint handle,
		jbyteArray stream, jint offset, jint length) {
	return pump(env, handle, 0, stream, offset, length);
}

JNIEXPORT jint JNICALL Java_libs_ReaderWriter_pumpRemoteAudio(JNIEnv *env, jobject self, jint handle,
		jbyteArray stream, jint offset, jint length) {
	return pump(env, handle, 1, stream, offset, length);
}

JNIEXPORT jint JNICALL Java_libs_ReaderWriter_pumpLocalAudio(JNIEnv *env, jobject self, jint handle,
		jbyteArray stream, jint offset, jint length) {
	return pump(env, handle, 2, stream, offset, length);
}

JNIEXPORT void JNICALL Java_libs_ReaderWriter_writer_1close(JNIEnv *env, jobject self, jint handle) {
	Writer *w = handle_get(handle);
	if (w == NULL) return;
	handle_free(handle);
	fseek(w->fp, 0, SEEK_END);
	long moviEnd = ftell(w->fp);
	unsigned char head[8];
	memcpy(head, "idx1", 4);
	put_u32(head + 4, w->indexCount * 16);
	fwrite(head, 1, 8, w->fp);
	for (int i = 0; i < w->indexCount; i++) {
		unsigned char e[16];
		memcpy(e, w->index[i].id, 4);
		put_u32(e + 4, w->index[i].flags);
		put_u32(e + 8, w->index[i].offset);
		put_u32(e + 12, w->index[i].size);
		fwrite(e, 1, 16, w->fp);
	}
	long fileSize = ftell(w->fp);
	/* movi list size: from the 'movi' fourcc to the end of the last chunk */
	write_header(w, fileSize, moviEnd - w->moviStart);
	fclose(w->fp);
	free(w->index);
	free(w);
}

/* ---------------------------------------------------------------- reader */

static int stream_of(const unsigned char *id) {
	for (int s = 0; s < STREAMS; s++)
		if (memcmp(id, CHUNK_IDS[s], 4) == 0) return s;
	return -1;
}

/* Reads the chunks of a list from start to end; collects 'movi' records and 'strd'. */
static void scan(Reader *r, long start, long end, int inMovi, int *hasBase, uint32_t *base) {
	unsigned char head[12];
	long pos = start;
	while (end < 0 || pos + 8 <= end) {
		if (fseek(r->fp, pos, SEEK_SET) != 0 || fread(head, 1, 8, r->fp) != 8) break;
		uint32_t size = get_u32(head + 4);
		long next = pos + 8 + size + (size & 1);
		if (memcmp(head, "LIST", 4) == 0) {
			if (fread(head + 8, 1, 4, r->fp) != 4) break;
			int movi = memcmp(head + 8, "movi", 4) == 0;
			int hdrl = memcmp(head + 8, "hdrl", 4) == 0 || memcmp(head + 8, "strl", 4) == 0;
			/* an unclosed file has movi size 4: its chunks run to the end of the file */
			if (movi && size <= 4) next = -1;
			if (movi || hdrl) scan(r, pos + 12, next, movi, hasBase, base);
			if (next < 0) break;
		} else if (memcmp(head, "strd", 4) == 0) {
			unsigned n = size < PRIVATE_SIZE ? size : PRIVATE_SIZE;
			if (fread(r->privateData, 1, n, r->fp) != n) break;
		} else if (inMovi) {
			int s = stream_of(head);
			if (s < 0 && end < 0) break; /* past the records of an unclosed file */
			if (s >= 0 && size >= 12) {
				unsigned char sh[12];
				if (fread(sh, 1, 12, r->fp) != 12) break;
				uint32_t ts = get_u32(sh + 4);
				if (!*hasBase) {
					*hasBase = 1;
					*base = ts;
				}
				if (r->count[s] == r->cap[s]) {
					r->cap[s] = r->cap[s] ? r->cap[s] * 2 : 1024;
					r->entries[s] = realloc(r->entries[s], r->cap[s] * sizeof(Entry));
				}
				Entry *e = &r->entries[s][r->count[s]++];
				e->offset = pos + 8;
				e->size = size;
				e->ts = (int32_t) (ts - *base);
				e->key = sh[8] == 1;
				if (e->ts > r->interval) r->interval = e->ts;
			}
		}
		pos = next;
	}
}

JNIEXPORT jint JNICALL Java_libs_ReaderWriter_reader_1create(JNIEnv *env, jobject self, jstring path, jint flag) {
	const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *fp = fopen(cpath, "rb");
	(*env)->ReleaseStringUTFChars(env, path, cpath);
	if (fp == NULL) return 0;
	unsigned char riff[12];
	if (fread(riff, 1, 12, fp) != 12 || memcmp(riff, "RIFF", 4) != 0 || memcmp(riff + 8, "AVI ", 4) != 0) {
		fclose(fp);
		return 0;
	}
	Reader *r = calloc(1, sizeof(Reader));
	r->fp = fp;
	int hasBase = 0;
	uint32_t base = 0;
	fseek(fp, 0, SEEK_END);
	scan(r, 12, ftell(fp), 0, &hasBase, &base);
	jint h = handle_put(r);
	if (h == 0) {
		fclose(fp);
		for (int s = 0; s < STREAMS; s++) free(r->entries[s]);
		free(r);
	}
	return h;
}

JNIEXPORT jint JNICALL Java_libs_ReaderWriter_queryStreamInfo(JNIEnv *env, jobject self, jint handle, jobject si) {
	Reader *r = handle_get(handle);
	if (r == NULL) return -1;
	jclass cls = (*env)->GetObjectClass(env, si);
	(*env)->SetBooleanField(env, si, (*env)->GetFieldID(env, cls, "videoExist", "Z"), r->count[0] > 0);
	(*env)->SetBooleanField(env, si, (*env)->GetFieldID(env, cls, "remoteAudioExist", "Z"), r->count[1] > 0);
	(*env)->SetBooleanField(env, si, (*env)->GetFieldID(env, cls, "localAudioExist", "Z"), r->count[2] > 0);
	(*env)->SetIntField(env, si, (*env)->GetFieldID(env, cls, "fileTimeInterval", "I"), r->interval);
	jbyteArray pd = (*env)->GetObjectField(env, si, (*env)->GetFieldID(env, cls, "privateData", "[B"));
	if (pd != NULL) {
		jsize n = (*env)->GetArrayLength(env, pd);
		(*env)->SetByteArrayRegion(env, pd, 0, n < PRIVATE_SIZE ? n : PRIVATE_SIZE, (jbyte *) r->privateData);
	}
	return 0;
}

/* first index of stream s whose timestamp is >= ts (or > ts when after) */
static int lower_bound(Reader *r, int s, int ts, int after) {
	int i = 0;
	while (i < r->count[s] && (after ? r->entries[s][i].ts <= ts : r->entries[s][i].ts < ts)) i++;
	return i;
}

JNIEXPORT jint JNICALL Java_libs_ReaderWriter_setCurrentPos(JNIEnv *env, jobject self, jint handle, jint timestamp) {
	Reader *r = handle_get(handle);
	if (r == NULL) return -1;
	for (int s = 0; s < STREAMS; s++) r->cursor[s] = lower_bound(r, s, timestamp, 0);
	r->prevLimit = lower_bound(r, 0, timestamp, 1);
	return 0;
}

/* Copies entry i of stream s into the Java buffer; len carries the capacity in, the size out. */
static jint read_entry(JNIEnv *env, Reader *r, int s, int i, jintArray timestamp, jbyteArray buf, jint offset,
		jintArray length, jintArray keyOut) {
	Entry *e = &r->entries[s][i];
	jint cap;
	(*env)->GetIntArrayRegion(env, length, 0, 1, &cap);
	if (e->size > cap) return ERROR_BUFFER_TOO_SMALL;
	unsigned char *data = malloc(e->size);
	if (fseek(r->fp, e->offset, SEEK_SET) != 0 || fread(data, 1, e->size, r->fp) != (size_t) e->size) {
		free(data);
		return ERROR_END_OF_FILE;
	}
	(*env)->SetByteArrayRegion(env, buf, offset, e->size, (jbyte *) data);
	free(data);
	jint size = e->size, ts = e->ts, key = e->key;
	(*env)->SetIntArrayRegion(env, timestamp, 0, 1, &ts);
	(*env)->SetIntArrayRegion(env, length, 0, 1, &size);
	if (keyOut != NULL) (*env)->SetIntArrayRegion(env, keyOut, 0, 1, &key);
	r->cursor[s] = i + 1;
	if (s == 0) r->prevLimit = i + 1;
	return 0;
}

static jint read_next(JNIEnv *env, jint handle, int s, jintArray timestamp, jbyteArray buf, jint offset,
		jintArray length, jintArray key) {
	Reader *r = handle_get(handle);
	if (r == NULL || r->count[s] == 0) return ERROR_NO_THIS_STREAM;
	if (r->cursor[s] >= r->count[s]) return ERROR_END_OF_FILE;
	return read_entry(env, r, s, r->cursor[s], timestamp, buf, offset, length, key);
}

JNIEXPORT jint JNICALL Java_libs_ReaderWriter_readNextVideo(JNIEnv *env, jobject self, jint handle,
		jintArray timestamp, jbyteArray stream, jint offset, jintArray length, jintArray nextIsKeyFrm) {
	return read_next(env, handle, 0, timestamp, stream, offset, length, nextIsKeyFrm);
}

JNIEXPORT jint JNICALL Java_libs_ReaderWriter_readNextRemoteAudio(JNIEnv *env, jobject self, jint handle,
		jintArray timestamp, jbyteArray stream, jint offset, jintArray length, jintArray param) {
	return read_next(env, handle, 1, timestamp, stream, offset, length, param);
}

JNIEXPORT jint JNICALL Java_libs_ReaderWriter_readNextLocalAudio(JNIEnv *env, jobject self, jint handle,
		jintArray timestamp, jbyteArray stream, jint offset, jintArray length, jintArray param) {
	return read_next(env, handle, 2, timestamp, stream, offset, length, param);
}

/* Reads video key frame i and moves the audio streams to its time. */
static jint read_key(JNIEnv *env, Reader *r, int i, jintArray timestamp, jbyteArray buf, jint offset, jintArray length) {
	jint ret = read_entry(env, r, 0, i, timestamp, buf, offset, length, NULL);
	if (ret == 0)
		for (int s = 1; s < STREAMS; s++) r->cursor[s] = lower_bound(r, s, r->entries[0][i].ts, 0);
	return ret;
}

JNIEXPORT jint JNICALL Java_libs_ReaderWriter_readNextVideoKeyFrm(JNIEnv *env, jobject self, jint handle,
		jintArray timestamp, jbyteArray stream, jint offset, jintArray length) {
	Reader *r = handle_get(handle);
	if (r == NULL || r->count[0] == 0) return ERROR_NO_THIS_STREAM;
	for (int i = r->cursor[0]; i < r->count[0]; i++)
		if (r->entries[0][i].key) return read_key(env, r, i, timestamp, stream, offset, length);
	return ERROR_NO_MORE_KEYFRM;
}

JNIEXPORT jint JNICALL Java_libs_ReaderWriter_readPrevVideoKeyFrm(JNIEnv *env, jobject self, jint handle,
		jintArray timestamp, jbyteArray stream, jint offset, jintArray length) {
	Reader *r = handle_get(handle);
	if (r == NULL || r->count[0] == 0) return ERROR_NO_THIS_STREAM;
	for (int i = r->prevLimit - 1; i >= 0; i--)
		if (r->entries[0][i].key) return read_key(env, r, i, timestamp, stream, offset, length);
	return ERROR_NO_MORE_KEYFRM;
}

JNIEXPORT void JNICALL Java_libs_ReaderWriter_reader_1close(JNIEnv *env, jobject self, jint handle) {
	Reader *r = handle_get(handle);
	if (r == NULL) return;
	handle_free(handle);
	fclose(r->fp);
	for (int s = 0; s < STREAMS; s++) free(r->entries[s]);
	free(r);
}
