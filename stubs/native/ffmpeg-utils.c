/* Host stand-in for the app's JNI library "ffmpeg-utils" (FFMpegDecodeUtils, FFMpegEncodeUtils,
   GlTextureWrapper), built on Debian's FFmpeg 5.1. Decoders are keyed by the Java decoder id; the
   encoder is one global session. GL textures do not exist on the host: those natives report failure. */
#include <pthread.h>
#include <stdio.h>

#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/avstring.h>
#include <libavutil/imgutils.h>
#include <libswscale/swscale.h>

#include "jni-utils.h"
#include "ua_taltetec_ffmpegutils_FFMpegDecodeUtils.h"
#include "ua_taltetec_ffmpegutils_FFMpegEncodeUtils.h"
#include "ua_taltetec_gl_GlTextureWrapper.h"

/* A frame this close ahead of the current one is reached by decoding forward instead of seeking. */
#define FORWARD_DECODE 16

typedef struct Decoder {
    RegistryEntry entry;
    char *path;
    AVFormatContext *fmt;
    AVCodecContext *ctx;
    AVPacket *pkt;
    AVFrame *frame;     /* the current frame */
    AVFrame *next;
    struct SwsContext *sws;
    int stream;
    int frames;
    int64_t *pts;       /* ascending presentation time of every frame; NULL when the file lacks them */
    int64_t *dts;       /* else the decoding time of every frame in file order; NULL when the file lacks them */
    uint8_t *key;       /* with dts: which frames are key frames */
    int64_t seek_dts;   /* after a seek by dts: the time of the packet it should land on */
    int lost;           /* that seek landed elsewhere */
    int cur;            /* index of the current frame; -1 for none, the file then being read from its start */
    int eof;
} Decoder;

static void decoder_free(Decoder *d)
{
    if (!d)
        return;
    sws_freeContext(d->sws);
    av_frame_free(&d->frame);
    av_frame_free(&d->next);
    av_packet_free(&d->pkt);
    avcodec_free_context(&d->ctx);
    avformat_close_input(&d->fmt);
    av_free(d->pts);
    av_free(d->dts);
    av_free(d->key);
    free(d->path);
    free(d);
}

static void decoder_release(RegistryEntry *e)
{
    decoder_free((Decoder *)e);
}

static Registry gDecoders = REGISTRY_INIT(decoder_release);

/* Reopens the file: the next frame decoded is the first one. */
static int rewind_file(Decoder *d)
{
    avformat_close_input(&d->fmt);
    d->cur = -1;
    d->eof = 0;
    d->lost = 0;
    d->seek_dts = AV_NOPTS_VALUE;
    avcodec_flush_buffers(d->ctx);
    /* some formats (FLV) make their streams only while they are read */
    if (avformat_open_input(&d->fmt, d->path, NULL, NULL) < 0 || avformat_find_stream_info(d->fmt, NULL) < 0
            || d->fmt->nb_streams <= (unsigned)d->stream) {
        avformat_close_input(&d->fmt);
        return -1;
    }
    return 0;
}

static int compare_ts(const void *a, const void *b)
{
    int64_t x = *(const int64_t *)a, y = *(const int64_t *)b;
    return x < y ? -1 : x > y;
}

/* Counts the packets of the video stream (one frame each) and keeps their timestamps for seeking. */
static int scan_packets(Decoder *d)
{
    int count = 0, size = 0, has_pts = 1, has_dts = 1;
    int64_t *pts = NULL, *dts = NULL;
    uint8_t *key = NULL;
    while (av_read_frame(d->fmt, d->pkt) >= 0) {
        if (d->pkt->stream_index == d->stream && !(d->pkt->flags & AV_PKT_FLAG_DISCARD)) {
            if (count == size) {
                size = size ? size * 2 : 256;
                if (av_reallocp_array(&pts, size, sizeof(int64_t)) < 0 || av_reallocp_array(&dts, size, sizeof(int64_t)) < 0
                        || av_reallocp_array(&key, size, 1) < 0) {
                    av_packet_unref(d->pkt);
                    count = 0;
                    break;
                }
            }
            pts[count] = d->pkt->pts;
            dts[count] = d->pkt->dts;
            key[count] = (d->pkt->flags & AV_PKT_FLAG_KEY) != 0;
            has_pts &= pts[count] != AV_NOPTS_VALUE;
            has_dts &= dts[count] != AV_NOPTS_VALUE && (count == 0 || dts[count] > dts[count - 1]);
            count++;
        }
        av_packet_unref(d->pkt);
    }
    if (count > 0 && has_pts) {
        qsort(pts, count, sizeof(int64_t), compare_ts);
        d->pts = pts;
        pts = NULL;
    } else if (count > 0 && has_dts) {
        d->dts = dts;
        d->key = key;
        dts = NULL;
        key = NULL;
    }
    av_free(pts);
    av_free(dts);
    av_free(key);
    d->frames = count;
    return rewind_file(d);
}

static Decoder *decoder_open(const char *path, jboolean silent)
{
    Decoder *d = calloc(1, sizeof(Decoder));
    const AVCodec *codec = NULL;
    int r = AVERROR(ENOMEM);
    if (!d)
        return NULL;
    d->cur = -1;
    d->path = strdup(path);
    d->pkt = av_packet_alloc();
    d->frame = av_frame_alloc();
    d->next = av_frame_alloc();
    if (d->path && d->pkt && d->frame && d->next
            && (r = avformat_open_input(&d->fmt, path, NULL, NULL)) >= 0
            && (r = avformat_find_stream_info(d->fmt, NULL)) >= 0
            && (r = d->stream = av_find_best_stream(d->fmt, AVMEDIA_TYPE_VIDEO, -1, -1, &codec, 0)) >= 0
            && (r = (d->ctx = avcodec_alloc_context3(codec)) ? 0 : AVERROR(ENOMEM)) >= 0
            && (r = avcodec_parameters_to_context(d->ctx, d->fmt->streams[d->stream]->codecpar)) >= 0) {
        d->ctx->pkt_timebase = d->fmt->streams[d->stream]->time_base;
        if ((r = avcodec_open2(d->ctx, codec, NULL)) >= 0 && (r = scan_packets(d)) >= 0 && d->frames > 0)
            return d;
    }
    if (!silent)
        fprintf(stderr, "ffmpeg-utils: cannot open %s: %s\n", path, r < 0 ? av_err2str(r) : "no frames");
    decoder_free(d);
    return NULL;
}


/* Decodes the next frame into d->frame and gives it its index. */
static int next_frame(Decoder *d)
{
    int r;
    if (!d->fmt)
        return -1;
    for (;;) {
        r = avcodec_receive_frame(d->ctx, d->next);
        if (r >= 0)
            break;
        if (r != AVERROR(EAGAIN) || d->eof)
            return r;
        if (av_read_frame(d->fmt, d->pkt) < 0) {
            d->eof = 1;
            avcodec_send_packet(d->ctx, NULL);
        } else {
            if (d->pkt->stream_index == d->stream) {
                if (d->seek_dts != AV_NOPTS_VALUE)
                    d->lost = d->pkt->dts != d->seek_dts;
                d->seek_dts = AV_NOPTS_VALUE;
                avcodec_send_packet(d->ctx, d->pkt);
            }
            av_packet_unref(d->pkt);
        }
    }
    av_frame_unref(d->frame);
    av_frame_move_ref(d->frame, d->next);
    if (d->pts && d->frame->best_effort_timestamp != AV_NOPTS_VALUE) {
        /* the last frame whose time is not after this one */
        int lo = 0, hi = d->frames - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            if (d->pts[mid] <= d->frame->best_effort_timestamp)
                lo = mid;
            else
                hi = mid - 1;
        }
        d->cur = lo;
    } else {
        d->cur++;
    }
    return 0;
}

/* Makes frame i current; gives the index reached (i, or the next one decoded if i cannot be), or -1. */
static int goto_frame(Decoder *d, int i)
{
    int from_start = 0, k = i;
    if (i < 0 || i >= d->frames)
        return -1;
    if (i < d->cur || i > d->cur + FORWARD_DECODE) {
        while (d->dts && k > 0 && !d->key[k])
            k--;
        if (d->pts && d->fmt && av_seek_frame(d->fmt, d->stream, d->pts[i], AVSEEK_FLAG_BACKWARD) >= 0) {
            d->cur = -1;
        } else if (d->dts && !d->ctx->has_b_frames && d->fmt
                && av_seek_frame(d->fmt, d->stream, d->dts[k], AVSEEK_FLAG_BACKWARD) >= 0) {
            /* frames come in file order: they are counted on from the key frame */
            d->cur = k - 1;
            d->seek_dts = d->dts[k];
        } else if (rewind_file(d) < 0) {
            return -1;
        } else {
            from_start = 1;
        }
        if (!from_start) {
            avcodec_flush_buffers(d->ctx);
            d->eof = 0;
            d->lost = 0;
        }
    }
    while (d->cur < i) {
        int first = d->cur < 0, r = next_frame(d);
        if (r >= 0 && (from_start || !(d->lost || (first && d->cur > i))))
            continue;
        /* the seek landed elsewhere or the frame did not come after it: decode from the start */
        if (rewind_file(d) < 0 || from_start)
            return -1;
        from_start = 1;
    }
    return d->cur;
}

/* Scales the current frame to width x height of the given pixel format into dst. libswscale writes past the
   end of a line whose width is not a multiple of 16, so the frame is scaled into wider, aligned lines and copied out. */
static int convert_frame(Decoder *d, uint8_t *dst[4], int dst_stride[4], int width, int height, enum AVPixelFormat format)
{
    AVFrame *f = d->frame;
    uint8_t *tmp[4];
    int tmp_stride[4], r = -1;
    if (d->cur < 0 || !f->data[0])
        return -1;
    d->sws = sws_getCachedContext(d->sws, f->width, f->height, f->format, width, height, format,
            SWS_BILINEAR, NULL, NULL, NULL);
    if (!d->sws || av_image_alloc(tmp, tmp_stride, FFALIGN(width, 16), height, format, 64) < 0)
        return -1;
    if (sws_scale(d->sws, (const uint8_t * const *)f->data, f->linesize, 0, f->height, tmp, tmp_stride) > 0) {
        av_image_copy(dst, dst_stride, (const uint8_t **)tmp, tmp_stride, format, width, height);
        r = 0;
    }
    av_freep(&tmp[0]);
    return r;
}

/* Draws the current frame into the bitmap: stretched over it, or (fit) scaled to fit and centred on black. */
static int frame_to_bitmap(JNIEnv *env, Decoder *d, jobject bitmap, int fit)
{
    int bw, bh, w, h, x = 0, y = 0, i, r = -1;
    uint32_t *argb;
    if (d->cur < 0 || bitmap_size(env, bitmap, &bw, &bh) < 0 || !(argb = malloc((size_t)bw * bh * 4)))
        return -1;
    w = bw;
    h = bh;
    if (fit) {
        if ((int64_t)d->frame->width * bh > (int64_t)d->frame->height * bw)
            h = FFMAX(1, (int)((int64_t)bw * d->frame->height / d->frame->width));
        else
            w = FFMAX(1, (int)((int64_t)bh * d->frame->width / d->frame->height));
        x = (bw - w) / 2;
        y = (bh - h) / 2;
        for (i = 0; i < bw * bh; i++)
            argb[i] = 0xFF000000;
    }
    {
        uint8_t *dst[4] = { (uint8_t *)(argb + (size_t)y * bw + x) };
        int stride[4] = { bw * 4 };
        if (convert_frame(d, dst, stride, w, h, AV_PIX_FMT_RGB32) == 0)
            r = bitmap_pixels(env, bitmap, argb, bw, bh, 1);
    }
    free(argb);
    return r;
}

/* Writes the current frame as width x height pixels at bpp (16 RGB565, 32 RGBA, 12 YUV420P) into a direct buffer. */
static int frame_to_buffer(JNIEnv *env, Decoder *d, int width, int height, int bpp, jobject buffer)
{
    enum AVPixelFormat format = bpp == 16 ? AV_PIX_FMT_RGB565LE : bpp == 32 ? AV_PIX_FMT_RGBA
            : bpp == 12 ? AV_PIX_FMT_YUV420P : AV_PIX_FMT_NONE;
    uint8_t *pixels = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    jlong capacity = buffer ? (*env)->GetDirectBufferCapacity(env, buffer) : -1;
    uint8_t *dst[4];
    int stride[4];
    int size = format == AV_PIX_FMT_NONE || width <= 0 || height <= 0 ? -1 : av_image_get_buffer_size(format, width, height, 1);
    if (!pixels || size < 0 || capacity < size
            || av_image_fill_arrays(dst, stride, pixels, format, width, height, 1) < 0)
        return -1;
    return convert_frame(d, dst, stride, width, height, format);
}

static double stream_duration(Decoder *d)
{
    AVStream *st = d->fmt->streams[d->stream];
    double fps = av_q2d(av_guess_frame_rate(d->fmt, st, NULL));
    if (st->duration != AV_NOPTS_VALUE && st->duration > 0)
        return st->duration * av_q2d(st->time_base);
    if (d->fmt->duration != AV_NOPTS_VALUE && d->fmt->duration > 0)
        return d->fmt->duration / (double)AV_TIME_BASE;
    /* no duration in the file: from the frame rate, else the app's default of 24 frames a second */
    return d->frames / (fps > 0 ? fps : 24.0);
}

static const char *library_version(void)
{
    static char version[256];
    unsigned f = avformat_version(), c = avcodec_version(), s = swscale_version(), u = avutil_version();
    snprintf(version, sizeof(version), "FFmpeg %s (libavformat %u.%u.%u, libavcodec %u.%u.%u, libswscale %u.%u.%u, libavutil %u.%u.%u)",
            av_version_info(), f >> 16, f >> 8 & 255, f & 255, c >> 16, c >> 8 & 255, c & 255,
            s >> 16, s >> 8 & 255, s & 255, u >> 16, u >> 8 & 255, u & 255);
    return version;
}

static void fill_params(JNIEnv *env, jobject params, Decoder *d)
{
    AVStream *st = d->fmt->streams[d->stream];
    AVCodecContext *c = d->ctx;
    const AVPixFmtDescriptor *desc = av_pix_fmt_desc_get(c->pix_fmt);
    const AVDictionaryEntry *tag = NULL;
    const char *profile = avcodec_profile_name(c->codec_id, c->profile);
    double duration = stream_duration(d);
    double fps = av_q2d(av_guess_frame_rate(d->fmt, st, NULL));
    char info[4096], context[1024];
    int n;
    if (!(fps > 0))
        fps = d->frames / duration;
    n = snprintf(info, sizeof(info), "Container: %s (%s)\nBit rate: %" PRId64 "\nStreams: %u\n",
            d->fmt->iformat->name, d->fmt->iformat->long_name, d->fmt->bit_rate, d->fmt->nb_streams);
    while (n < (int)sizeof(info) && (tag = av_dict_get(d->fmt->metadata, "", tag, AV_DICT_IGNORE_SUFFIX)))
        n += snprintf(info + n, sizeof(info) - n, "%s: %s\n", tag->key, tag->value);
    snprintf(context, sizeof(context),
            "Codec: %s (%s)\nProfile: %s\nPixel format: %s\nTime base: %d/%d\nFrame rate: %d/%d\nBit rate: %" PRId64 "\nB-frames delay: %d\n",
            c->codec->name, c->codec->long_name, profile ? profile : "none", desc ? desc->name : "none",
            st->time_base.num, st->time_base.den, st->avg_frame_rate.num, st->avg_frame_rate.den,
            c->bit_rate, c->has_b_frames);
    jni_set(env, params, "setFramesAmount", "(I)V", d->frames);
    jni_set(env, params, "setWidth", "(I)V", c->width);
    jni_set(env, params, "setHeight", "(I)V", c->height);
    jni_set(env, params, "setSize", "(J)V", (jlong)(d->fmt->pb ? avio_size(d->fmt->pb) : 0));
    jni_set(env, params, "setFps", "(D)V", fps);
    jni_set(env, params, "setDuration", "(D)V", duration);
    jni_set_string(env, params, "setCodecName", c->codec->name);
    jni_set_string(env, params, "setCodecInfo", info);
    jni_set_string(env, params, "setCodecContextInfo", context);
    jni_set_string(env, params, "setVersion", library_version());
    jni_set(env, params, "setHardwareAccelerationFlag", "(Z)V", JNI_FALSE);
    jni_set(env, params, "setBitsPerPixel", "(I)V", desc ? FFMAX(av_get_bits_per_pixel(desc), 1) : 16);
    jni_set(env, params, "setColored", "(Z)V", (jboolean)(desc && desc->nb_components >= 3));
    jni_set(env, params, "setYuv", "(Z)V", JNI_FALSE);
    jni_set(env, params, "setPixelFormat", "(I)V", (jint)c->pix_fmt);
    jni_set_string(env, params, "setPixelFormatName", desc ? desc->name : "none");
    jni_set(env, params, "setDataSize", "(I)V", av_image_get_buffer_size(AV_PIX_FMT_YUV420P, c->width, c->height, 1));
}

static Decoder *open_path(JNIEnv *env, jstring path, jboolean silent)
{
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    Decoder *d = p ? decoder_open(p, silent) : NULL;
    if (p)
        (*env)->ReleaseStringUTFChars(env, path, p);
    return d;
}

static void set_status(JNIEnv *env, jobject status)
{
    if (status)
        jni_set(env, status, "set", "(Z)V", JNI_TRUE);
}

jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
    av_log_set_level(AV_LOG_ERROR);
    return JNI_VERSION_1_6;
}

/* ---- FFMpegDecodeUtils ---- */

JNIEXPORT jint JNICALL Java_ua_taltetec_ffmpegutils_FFMpegDecodeUtils_readNativeNew
  (JNIEnv *env, jclass cls, jstring path, jint id, jint start, jboolean silent, jobject params)
{
    Decoder *d = open_path(env, path, silent);
    if (!d) {
        registry_replace(&gDecoders, id, NULL);
        return -1;
    }
    if (params)
        fill_params(env, params, d);
    registry_replace(&gDecoders, id, &d->entry);
    return d->frames;
}

JNIEXPORT jboolean JNICALL Java_ua_taltetec_ffmpegutils_FFMpegDecodeUtils_releaseDecoderNative
  (JNIEnv *env, jclass cls, jint id, jboolean silent)
{
    return registry_replace(&gDecoders, id, NULL) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_ua_taltetec_ffmpegutils_FFMpegDecodeUtils_getCurrentFrameIndexNativeNew
  (JNIEnv *env, jclass cls, jint id)
{
    Decoder *d = (Decoder *)registry_lock(&gDecoders, id);
    int result = d ? d->cur : -1;
    if (d)
        registry_unlock(&d->entry);
    return result;
}

enum { MOVE_NEXT, MOVE_PREV, MOVE_FIRST, MOVE_LAST };

static jboolean move_to(jint id, int move)
{
    Decoder *d = (Decoder *)registry_lock(&gDecoders, id);
    int result;
    if (!d)
        return JNI_FALSE;
    result = goto_frame(d, move == MOVE_NEXT ? d->cur + 1 : move == MOVE_PREV ? d->cur - 1 : move == MOVE_FIRST ? 0 : d->frames - 1);
    registry_unlock(&d->entry);
    return result >= 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_ua_taltetec_ffmpegutils_FFMpegDecodeUtils_nextFrameNativeNew
  (JNIEnv *env, jclass cls, jint id)
{
    return move_to(id, MOVE_NEXT);
}

JNIEXPORT jboolean JNICALL Java_ua_taltetec_ffmpegutils_FFMpegDecodeUtils_prevFrameNativeNew
  (JNIEnv *env, jclass cls, jint id)
{
    return move_to(id, MOVE_PREV);
}

JNIEXPORT jboolean JNICALL Java_ua_taltetec_ffmpegutils_FFMpegDecodeUtils_moveToFirstNativeNew
  (JNIEnv *env, jclass cls, jint id)
{
    return move_to(id, MOVE_FIRST);
}

JNIEXPORT jboolean JNICALL Java_ua_taltetec_ffmpegutils_FFMpegDecodeUtils_moveToLastNativeNew
  (JNIEnv *env, jclass cls, jint id)
{
    return move_to(id, MOVE_LAST);
}

/* Decodes frame index (or keeps the current one when index < 0) into the bitmap; the index drawn or -1. */
static jint bitmap_frame(JNIEnv *env, jint id, jint index, jobject bitmap, jobject status)
{
    Decoder *d = (Decoder *)registry_lock(&gDecoders, id);
    int result = -1;
    if (!d)
        return -1;
    result = index < 0 ? d->cur : goto_frame(d, index);
    if (result >= 0 && frame_to_bitmap(env, d, bitmap, 0) == 0)
        set_status(env, status);
    else
        result = -1;
    registry_unlock(&d->entry);
    return result;
}

JNIEXPORT jint JNICALL Java_ua_taltetec_ffmpegutils_FFMpegDecodeUtils_getFrameBitmapNativeNew
  (JNIEnv *env, jclass cls, jint id, jint index, jobject bitmap, jobject status)
{
    return index < 0 ? -1 : bitmap_frame(env, id, index, bitmap, status);
}

JNIEXPORT jint JNICALL Java_ua_taltetec_ffmpegutils_FFMpegDecodeUtils_getCurrentFrameBitmapNativeNew
  (JNIEnv *env, jclass cls, jint id, jobject bitmap, jobject status)
{
    return bitmap_frame(env, id, -1, bitmap, status);
}

JNIEXPORT jint JNICALL Java_ua_taltetec_ffmpegutils_FFMpegDecodeUtils_getForwardFrameBitmapNative
  (JNIEnv *env, jclass cls, jint id, jint index, jobject bitmap, jobject status)
{
    return index < 0 ? -1 : bitmap_frame(env, id, index, bitmap, status);
}

static jint pixels_frame(JNIEnv *env, jint id, jint index, jint width, jint height, jint bpp, jobject buffer)
{
    Decoder *d = (Decoder *)registry_lock(&gDecoders, id);
    int result;
    if (!d)
        return -1;
    result = index < 0 ? d->cur : goto_frame(d, index);
    if (result >= 0 && frame_to_buffer(env, d, width, height, bpp, buffer) < 0)
        result = -1;
    registry_unlock(&d->entry);
    return result;
}

JNIEXPORT jint JNICALL Java_ua_taltetec_ffmpegutils_FFMpegDecodeUtils_getFramePixelsNativeNew
  (JNIEnv *env, jclass cls, jint id, jint index, jint width, jint height, jint bpp, jobject buffer)
{
    return index < 0 ? -1 : pixels_frame(env, id, index, width, height, bpp, buffer);
}

JNIEXPORT jint JNICALL Java_ua_taltetec_ffmpegutils_FFMpegDecodeUtils_getCurrentFramePixelsNativeNew
  (JNIEnv *env, jclass cls, jint id, jint width, jint height, jint bpp, jobject buffer)
{
    return pixels_frame(env, id, -1, width, height, bpp, buffer);
}

JNIEXPORT jint JNICALL Java_ua_taltetec_ffmpegutils_FFMpegDecodeUtils_getFrameTextureNativeNew
  (JNIEnv *env, jclass cls, jint texture, jint id, jint index, jint width, jint height, jint bpp)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_ua_taltetec_ffmpegutils_FFMpegDecodeUtils_getCurrentFrameTextureNativeNew
  (JNIEnv *env, jclass cls, jint texture, jint id, jint width, jint height, jint bpp)
{
    return -1;
}

JNIEXPORT jstring JNICALL Java_ua_taltetec_ffmpegutils_FFMpegDecodeUtils_getFrameInfoNative
  (JNIEnv *env, jclass cls, jint id, jint index)
{
    Decoder *d = (Decoder *)registry_lock(&gDecoders, id);
    char info[512] = "";
    if (d) {
        AVRational tb = d->fmt ? d->fmt->streams[d->stream]->time_base : (AVRational){ 0, 1 };
        if (index >= 0 && index == d->cur) {
            AVFrame *f = d->frame;
            int64_t ts = f->best_effort_timestamp;
            snprintf(info, sizeof(info), "PTS: %" PRId64 "\nTime: %.3f s\nKey frame: %s\nPicture type: %c\nSize: %dx%d\nPixel format: %s\n",
                    ts, ts == AV_NOPTS_VALUE ? 0.0 : ts * av_q2d(tb), f->key_frame ? "yes" : "no",
                    av_get_picture_type_char(f->pict_type), f->width, f->height,
                    av_get_pix_fmt_name(f->format) ? av_get_pix_fmt_name(f->format) : "none");
        } else if (index >= 0 && index < d->frames && d->pts) {
            snprintf(info, sizeof(info), "PTS: %" PRId64 "\nTime: %.3f s\n", d->pts[index], d->pts[index] * av_q2d(tb));
        }
        registry_unlock(&d->entry);
    }
    return jni_string(env, info);
}

JNIEXPORT jstring JNICALL Java_ua_taltetec_ffmpegutils_FFMpegDecodeUtils_getPixelFormatNameNative
  (JNIEnv *env, jclass cls, jint value)
{
    const char *name = av_get_pix_fmt_name(value);
    return jni_string(env, name ? name : "none");
}

JNIEXPORT jboolean JNICALL Java_ua_taltetec_ffmpegutils_FFMpegDecodeUtils_readParamsNativeNew
  (JNIEnv *env, jclass cls, jstring path, jboolean silent, jobject params)
{
    Decoder *d = open_path(env, path, silent);
    if (!d)
        return JNI_FALSE;
    if (params)
        fill_params(env, params, d);
    decoder_free(d);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_ua_taltetec_ffmpegutils_FFMpegDecodeUtils_readPreviewBitmapNativeNew
  (JNIEnv *env, jclass cls, jstring path, jboolean silent, jint index, jobject bitmap, jobject params)
{
    Decoder *d = open_path(env, path, silent);
    int result = -1;
    if (!d)
        return -1;
    if (params)
        fill_params(env, params, d);
    if (goto_frame(d, index) >= 0 && frame_to_bitmap(env, d, bitmap, 1) == 0)
        result = d->frames;
    decoder_free(d);
    return result;
}

enum { LIST_FORMATS, LIST_ENCODERS, LIST_DECODERS };

/* "name: description" of each muxer, encoder or decoder. */
static jobjectArray name_list(JNIEnv *env, int kind)
{
    void *it = NULL;
    char **items = NULL, *item;
    int count = 0, size = 0, i;
    jobjectArray result;
    for (;;) {
        if (kind == LIST_FORMATS) {
            const AVOutputFormat *f = av_muxer_iterate(&it);
            if (!f)
                break;
            /* the library info dialog appends formats without a separator */
            item = av_asprintf("%s: %s\n", f->name, f->long_name ? f->long_name : "");
        } else {
            const AVCodec *c = av_codec_iterate(&it);
            if (!c)
                break;
            if (kind == LIST_ENCODERS ? !av_codec_is_encoder(c) : !av_codec_is_decoder(c))
                continue;
            item = av_asprintf("%s: %s", c->name, c->long_name ? c->long_name : "");
        }
        if (item && count == size) {
            char **grown = realloc(items, (size = size ? size * 2 : 256) * sizeof(char *));
            if (!grown)
                av_freep(&item);
            else
                items = grown;
        }
        if (!item)
            break;
        items[count++] = item;
    }
    result = jni_string_array(env, items, count);
    for (i = 0; i < count; i++)
        av_free(items[i]);
    free(items);
    return result;
}

JNIEXPORT jobjectArray JNICALL Java_ua_taltetec_ffmpegutils_FFMpegDecodeUtils_getDecodersNative
  (JNIEnv *env, jclass cls)
{
    return name_list(env, LIST_DECODERS);
}

/* ---- FFMpegEncodeUtils: one global session ---- */

static pthread_mutex_t gEncoderLock = PTHREAD_MUTEX_INITIALIZER;
static struct {
    AVFormatContext *fmt;
    AVCodecContext *ctx;
    AVStream *st;
    AVFrame *frame;
    AVPacket *pkt;
    struct SwsContext *sws;
    uint32_t *argb;
} gEncoder;

static void encoder_free(void)
{
    if (gEncoder.fmt && !(gEncoder.fmt->oformat->flags & AVFMT_NOFILE))
        avio_closep(&gEncoder.fmt->pb);
    avformat_free_context(gEncoder.fmt);
    avcodec_free_context(&gEncoder.ctx);
    av_frame_free(&gEncoder.frame);
    av_packet_free(&gEncoder.pkt);
    sws_freeContext(gEncoder.sws);
    free(gEncoder.argb);
    memset(&gEncoder, 0, sizeof(gEncoder));
}

/* Sends a frame (NULL flushes) and writes the packets that come out. */
static int encode_frame(AVFrame *frame)
{
    int r = avcodec_send_frame(gEncoder.ctx, frame);
    while (r >= 0) {
        r = avcodec_receive_packet(gEncoder.ctx, gEncoder.pkt);
        if (r == AVERROR(EAGAIN) || r == AVERROR_EOF)
            return 0;
        if (r < 0)
            break;
        if (!gEncoder.pkt->duration)
            gEncoder.pkt->duration = 1;
        av_packet_rescale_ts(gEncoder.pkt, gEncoder.ctx->time_base, gEncoder.st->time_base);
        gEncoder.pkt->stream_index = gEncoder.st->index;
        r = av_interleaved_write_frame(gEncoder.fmt, gEncoder.pkt);
    }
    return r;
}

JNIEXPORT jboolean JNICALL Java_ua_taltetec_ffmpegutils_FFMpegEncodeUtils_initNative
  (JNIEnv *env, jclass cls, jboolean silent)
{
    av_log_set_level(silent ? AV_LOG_QUIET : AV_LOG_ERROR);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_ua_taltetec_ffmpegutils_FFMpegEncodeUtils_startEncodingNative
  (JNIEnv *env, jclass cls, jstring path, jstring encoder_type, jstring mime_type, jstring format_type,
   jint bit_rate, jfloat quality, jfloat fps, jint width, jint height, jint bpp)
{
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    const char *e = encoder_type ? (*env)->GetStringUTFChars(env, encoder_type, NULL) : NULL;
    const char *f = format_type ? (*env)->GetStringUTFChars(env, format_type, NULL) : NULL;
    const AVCodec *codec = NULL;
    AVRational rate = av_d2q(fps > 0 ? fps : 24.0, 65535);
    int r = -1;
    pthread_mutex_lock(&gEncoderLock);
    encoder_free();
    if (p && e && f && width > 0 && height > 0) {
        enum AVCodecID id = !strcmp(e, "h263") ? AV_CODEC_ID_H263 : !strcmp(e, "mpeg4") ? AV_CODEC_ID_MPEG4
                : !strcmp(e, "flv") ? AV_CODEC_ID_FLV1 : !strcmp(e, "h264") ? AV_CODEC_ID_H264 : AV_CODEC_ID_NONE;
        codec = avcodec_find_encoder(id);
        if (codec && avformat_alloc_output_context2(&gEncoder.fmt, NULL, f, p) >= 0
                && (gEncoder.st = avformat_new_stream(gEncoder.fmt, NULL))
                && (gEncoder.ctx = avcodec_alloc_context3(codec))) {
            AVCodecContext *c = gEncoder.ctx;
            c->width = width;
            c->height = height;
            c->pix_fmt = AV_PIX_FMT_YUV420P;
            c->bit_rate = quality > 0 && quality <= 1 ? (int64_t)(bit_rate * (double)quality) : bit_rate;
            c->framerate = rate;
            c->time_base = av_inv_q(rate);
            if (gEncoder.fmt->oformat->flags & AVFMT_GLOBALHEADER)
                c->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
            gEncoder.st->time_base = c->time_base;
            gEncoder.frame = av_frame_alloc();
            gEncoder.pkt = av_packet_alloc();
            gEncoder.argb = malloc((size_t)width * height * 4);
            if (gEncoder.frame && gEncoder.pkt && gEncoder.argb
                    && (r = avcodec_open2(c, codec, NULL)) >= 0
                    && (r = avcodec_parameters_from_context(gEncoder.st->codecpar, c)) >= 0
                    && ((gEncoder.fmt->oformat->flags & AVFMT_NOFILE)
                        || (r = avio_open(&gEncoder.fmt->pb, p, AVIO_FLAG_WRITE)) >= 0)
                    && (r = avformat_write_header(gEncoder.fmt, NULL)) >= 0) {
                gEncoder.frame->format = c->pix_fmt;
                gEncoder.frame->width = width;
                gEncoder.frame->height = height;
                gEncoder.frame->pts = 0;
                r = av_frame_get_buffer(gEncoder.frame, 0);
            } else if (r >= 0) {
                r = -1;
            }
        }
        if (r < 0) {
            if (av_log_get_level() > AV_LOG_QUIET)
                fprintf(stderr, "ffmpeg-utils: cannot encode %s as %s/%s: %s\n", p, f, e, codec ? av_err2str(r) : "no encoder");
            encoder_free();
        }
    }
    pthread_mutex_unlock(&gEncoderLock);
    if (p)
        (*env)->ReleaseStringUTFChars(env, path, p);
    if (e)
        (*env)->ReleaseStringUTFChars(env, encoder_type, e);
    if (f)
        (*env)->ReleaseStringUTFChars(env, format_type, f);
    return r >= 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_ua_taltetec_ffmpegutils_FFMpegEncodeUtils_addFrameImageToEncodingNative
  (JNIEnv *env, jclass cls, jobject bitmap)
{
    int w, h, r = -1;
    pthread_mutex_lock(&gEncoderLock);
    if (gEncoder.ctx && bitmap_size(env, bitmap, &w, &h) == 0 && w == gEncoder.ctx->width && h == gEncoder.ctx->height
            && bitmap_pixels(env, bitmap, gEncoder.argb, w, h, 0) == 0 && av_frame_make_writable(gEncoder.frame) >= 0) {
        const uint8_t *src[4] = { (const uint8_t *)gEncoder.argb };
        int stride[4] = { w * 4 };
        gEncoder.sws = sws_getCachedContext(gEncoder.sws, w, h, AV_PIX_FMT_RGB32, w, h, AV_PIX_FMT_YUV420P,
                SWS_BILINEAR, NULL, NULL, NULL);
        if (gEncoder.sws && sws_scale(gEncoder.sws, src, stride, 0, h, gEncoder.frame->data, gEncoder.frame->linesize) > 0) {
            r = encode_frame(gEncoder.frame);
            gEncoder.frame->pts++;
        }
    }
    pthread_mutex_unlock(&gEncoderLock);
    return r >= 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_ua_taltetec_ffmpegutils_FFMpegEncodeUtils_finishEncodingNative
  (JNIEnv *env, jclass cls)
{
    int r = -1;
    pthread_mutex_lock(&gEncoderLock);
    if (gEncoder.ctx) {
        r = encode_frame(NULL);
        if (av_write_trailer(gEncoder.fmt) < 0)
            r = -1;
        encoder_free();
    }
    pthread_mutex_unlock(&gEncoderLock);
    return r >= 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobjectArray JNICALL Java_ua_taltetec_ffmpegutils_FFMpegEncodeUtils_getFormatsNative
  (JNIEnv *env, jclass cls)
{
    return name_list(env, LIST_FORMATS);
}

JNIEXPORT jobjectArray JNICALL Java_ua_taltetec_ffmpegutils_FFMpegEncodeUtils_getEncodersNative
  (JNIEnv *env, jclass cls)
{
    return name_list(env, LIST_ENCODERS);
}

/* ---- GlTextureWrapper: no GL context on the host ---- */

JNIEXPORT jboolean JNICALL Java_ua_taltetec_gl_GlTextureWrapper_initTextureLoggingNativeNew
  (JNIEnv *env, jclass cls, jint texture, jboolean log)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_ua_taltetec_gl_GlTextureWrapper_initTextureAttributesNativeNew
  (JNIEnv *env, jclass cls, jint texture, jboolean colored, jfloat l, jfloat t, jfloat r, jfloat b)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_ua_taltetec_gl_GlTextureWrapper_initTextureMatricesNativeNew
  (JNIEnv *env, jclass cls, jint texture, jobject view, jobject projection, jobject model)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_ua_taltetec_gl_GlTextureWrapper_initTexturePixelsNativeNew
  (JNIEnv *env, jclass cls, jint texture, jint width, jint height, jint bpp, jobject pixels)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_ua_taltetec_gl_GlTextureWrapper_initTextureImageNativeNew
  (JNIEnv *env, jclass cls, jint texture, jobject image)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_ua_taltetec_gl_GlTextureWrapper_clearTexturePixelsNativeNew
  (JNIEnv *env, jclass cls, jint texture)
{
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_ua_taltetec_gl_GlTextureWrapper_onDrawFrameNativeNew
  (JNIEnv *env, jclass cls, jint texture)
{
    return -1;
}

JNIEXPORT jboolean JNICALL Java_ua_taltetec_gl_GlTextureWrapper_initTextureInternalDataNativeNew
  (JNIEnv *env, jclass cls, jint texture, jobject data)
{
    return JNI_FALSE;
}
