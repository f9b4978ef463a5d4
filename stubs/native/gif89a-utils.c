/* Host stand-in for the app's JNI library "gif89a-utils" (NativeGifDecoder, GraphicHelpers.optimizeGifNative,
   NativeGifEncoder), built on giflib. Decoders are keyed by the Java decoder id and give frames composited at
   the screen size (disposal and transparency applied). The app never creates a NativeGifEncoder: its natives
   report failure. */
#include <gif_lib.h>
#include <stdio.h>
#include <sys/stat.h>

#include "jni-utils.h"
#include "ua_taltetec_viewutils_GraphicHelpers.h"
#include "ua_taltetec_viewutils_NativeGifDecoder.h"
#include "ua_taltetec_viewutils_NativeGifEncoder.h"

/* BasicDecoderData's default frame delay: shorter (or missing) GIF delays are played at it. */
#define DEFAULT_DELAY_MS (1000.0 / 24.0)

/* The frames of a GIF composited one after the other. */
typedef struct Compositor {
    GifFileType *gif;
    uint32_t *canvas;   /* ARGB of frame cur; transparent is 0 */
    uint32_t *saved;    /* the canvas before a frame that is disposed to the previous one */
    int cur;
} Compositor;

typedef struct Decoder {
    RegistryEntry entry;
    Compositor c;
    long size;
    char version[7];
} Decoder;

static void compositor_free(Compositor *c)
{
    int err;
    if (c->gif)
        DGifCloseFile(c->gif, &err);
    free(c->canvas);
    free(c->saved);
    memset(c, 0, sizeof(*c));
}

static int compositor_open(Compositor *c, const char *path, jboolean silent)
{
    int err = 0;
    size_t pixels;
    memset(c, 0, sizeof(*c));
    c->cur = -1;
    c->gif = DGifOpenFileName(path, &err);
    if (c->gif && DGifSlurp(c->gif) == GIF_OK && c->gif->ImageCount > 0 && c->gif->SWidth > 0 && c->gif->SHeight > 0) {
        pixels = (size_t)c->gif->SWidth * c->gif->SHeight;
        c->canvas = malloc(pixels * 4);
        c->saved = malloc(pixels * 4);
        if (c->canvas && c->saved)
            return 0;
    }
    if (!silent)
        fprintf(stderr, "gif89a-utils: cannot read %s: %s\n", path, GifErrorString(c->gif ? c->gif->Error : err));
    compositor_free(c);
    return -1;
}

static GraphicsControlBlock frame_control(GifFileType *gif, int k)
{
    GraphicsControlBlock gcb = { DISPOSAL_UNSPECIFIED, false, 0, NO_TRANSPARENT_COLOR };
    DGifSavedExtensionToGCB(gif, k, &gcb);
    return gcb;
}

/* Draws (or with clear, empties) the screen area of frame k. */
static void draw_image(Compositor *c, int k, int clear)
{
    GifFileType *gif = c->gif;
    SavedImage *img = &gif->SavedImages[k];
    GifImageDesc *desc = &img->ImageDesc;
    ColorMapObject *map = desc->ColorMap ? desc->ColorMap : gif->SColorMap;
    int transparent = frame_control(gif, k).TransparentColor, x, y;
    if (!clear && (!map || !img->RasterBits))
        return;
    for (y = 0; y < desc->Height; y++) {
        int sy = desc->Top + y;
        if (sy < 0 || sy >= gif->SHeight)
            continue;
        for (x = 0; x < desc->Width; x++) {
            int sx = desc->Left + x, i;
            if (sx < 0 || sx >= gif->SWidth)
                continue;
            if (clear) {
                c->canvas[sy * gif->SWidth + sx] = 0;
                continue;
            }
            i = img->RasterBits[y * desc->Width + x];
            if (i != transparent && i < map->ColorCount)
                c->canvas[sy * gif->SWidth + sx] = 0xFF000000u | map->Colors[i].Red << 16 | map->Colors[i].Green << 8 | map->Colors[i].Blue;
        }
    }
}

/* Brings the canvas to frame i, starting again from the first frame when i is behind. */
static void composite(Compositor *c, int i)
{
    size_t bytes = (size_t)c->gif->SWidth * c->gif->SHeight * 4;
    if (i < c->cur || c->cur < 0) {
        memset(c->canvas, 0, bytes);
        c->cur = -1;
    }
    while (c->cur < i) {
        int k = c->cur + 1;
        if (k > 0) {
            int disposal = frame_control(c->gif, k - 1).DisposalMode;
            if (disposal == DISPOSE_BACKGROUND)
                draw_image(c, k - 1, 1);
            else if (disposal == DISPOSE_PREVIOUS)
                memcpy(c->canvas, c->saved, bytes);
        }
        if (frame_control(c->gif, k).DisposalMode == DISPOSE_PREVIOUS)
            memcpy(c->saved, c->canvas, bytes);
        draw_image(c, k, 0);
        c->cur = k;
    }
}

/* How long frame k is shown, in ms, as the Java side plays it. */
static double shown_delay(GifFileType *gif, int k)
{
    double delay = frame_control(gif, k).DelayTime * 10.0;
    return delay > DEFAULT_DELAY_MS ? delay : DEFAULT_DELAY_MS;
}

static void decoder_free(Decoder *d)
{
    if (!d)
        return;
    compositor_free(&d->c);
    free(d);
}

static void decoder_release(RegistryEntry *e)
{
    decoder_free((Decoder *)e);
}

static Registry gDecoders = REGISTRY_INIT(decoder_release);

static Decoder *decoder_open(JNIEnv *env, jstring path, jboolean silent)
{
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    Decoder *d = p ? calloc(1, sizeof(Decoder)) : NULL;
    struct stat st;
    FILE *f;
    if (d && compositor_open(&d->c, p, silent) == 0) {
        d->size = stat(p, &st) == 0 ? (long)st.st_size : 0;
        /* the signature, GIF87a or GIF89a */
        if ((f = fopen(p, "rb"))) {
            if (fread(d->version, 1, 6, f) != 6)
                d->version[0] = 0;
            fclose(f);
        }
    } else {
        free(d);
        d = NULL;
    }
    if (p)
        (*env)->ReleaseStringUTFChars(env, path, p);
    return d;
}

static void fill_params(JNIEnv *env, jobject params, Decoder *d)
{
    GifFileType *gif = d->c.gif;
    double duration = 0;
    char version[32];
    int k;
    for (k = 0; k < gif->ImageCount; k++)
        duration += shown_delay(gif, k);
    snprintf(version, sizeof(version), "giflib %d.%d.%d", GIFLIB_MAJOR, GIFLIB_MINOR, GIFLIB_RELEASE);
    jni_set_string(env, params, "setCodecName", d->version);
    jni_set_string(env, params, "setVersion", version);
    jni_set(env, params, "setWidth", "(I)V", gif->SWidth);
    jni_set(env, params, "setHeight", "(I)V", gif->SHeight);
    jni_set(env, params, "setSize", "(J)V", (jlong)d->size);
    jni_set(env, params, "setFramesAmount", "(I)V", gif->ImageCount);
    jni_set(env, params, "setDuration", "(D)V", duration / 1000.0);
}

JNIEXPORT jboolean JNICALL Java_ua_taltetec_viewutils_NativeGifDecoder_releaseDecoderNative
  (JNIEnv *env, jclass cls, jint id, jboolean silent)
{
    return registry_replace(&gDecoders, id, NULL) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_ua_taltetec_viewutils_NativeGifDecoder_readParamsNative
  (JNIEnv *env, jclass cls, jstring path, jboolean silent, jobject params)
{
    Decoder *d = decoder_open(env, path, silent);
    if (!d)
        return JNI_FALSE;
    if (params)
        fill_params(env, params, d);
    decoder_free(d);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_ua_taltetec_viewutils_NativeGifDecoder_readNative
  (JNIEnv *env, jclass cls, jstring path, jint id, jboolean load_all, jint first, jboolean silent, jobject params)
{
    Decoder *d = decoder_open(env, path, silent);
    if (!d) {
        registry_replace(&gDecoders, id, NULL);
        return -1;
    }
    if (params)
        fill_params(env, params, d);
    if (first >= 0 && first < d->c.gif->ImageCount)
        composite(&d->c, first);
    registry_replace(&gDecoders, id, &d->entry);
    return d->c.gif->ImageCount;
}

JNIEXPORT jobject JNICALL Java_ua_taltetec_viewutils_NativeGifDecoder_readFrameBitmapNative
  (JNIEnv *env, jclass cls, jstring path, jboolean silent, jint index)
{
    Decoder *d = decoder_open(env, path, silent);
    jobject bitmap = NULL;
    if (!d)
        return NULL;
    if (index >= 0 && index < d->c.gif->ImageCount) {
        composite(&d->c, index);
        bitmap = bitmap_create(env, d->c.gif->SWidth, d->c.gif->SHeight);
        if (bitmap && bitmap_pixels(env, bitmap, d->c.canvas, d->c.gif->SWidth, d->c.gif->SHeight, 1) < 0) {
            (*env)->DeleteLocalRef(env, bitmap);
            bitmap = NULL;
        }
    }
    decoder_free(d);
    return bitmap;
}

JNIEXPORT jint JNICALL Java_ua_taltetec_viewutils_NativeGifDecoder_getFrameBitmapNative
  (JNIEnv *env, jclass cls, jint id, jint index, jobject image)
{
    Decoder *d = (Decoder *)registry_lock(&gDecoders, id);
    int w, h, result = -1;
    if (!d)
        return -1;
    if (index >= 0 && index < d->c.gif->ImageCount && bitmap_size(env, image, &w, &h) == 0
            && w == d->c.gif->SWidth && h == d->c.gif->SHeight) {
        composite(&d->c, index);
        if (bitmap_pixels(env, image, d->c.canvas, w, h, 1) == 0)
            result = index;
    }
    registry_unlock(&d->entry);
    return result;
}

JNIEXPORT jint JNICALL Java_ua_taltetec_viewutils_NativeGifDecoder_getFramePixelsNative
  (JNIEnv *env, jclass cls, jint id, jint index, jint bpp, jobject buffer)
{
    Decoder *d = (Decoder *)registry_lock(&gDecoders, id);
    uint8_t *out = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    jlong capacity = buffer ? (*env)->GetDirectBufferCapacity(env, buffer) : -1;
    int result = -1;
    size_t i, pixels;
    if (!d)
        return -1;
    pixels = (size_t)d->c.gif->SWidth * d->c.gif->SHeight;
    if (out && (bpp == 16 || bpp == 32) && capacity >= (jlong)(pixels * bpp / 8)
            && index >= 0 && index < d->c.gif->ImageCount) {
        composite(&d->c, index);
        for (i = 0; i < pixels; i++) {
            uint32_t p = d->c.canvas[i];
            if (bpp == 16) {
                uint16_t v = (p >> 8 & 0xF800) | (p >> 5 & 0x07E0) | (p >> 3 & 0x001F);
                out[2 * i] = v & 255;
                out[2 * i + 1] = v >> 8;
            } else {
                out[4 * i] = p >> 16;
                out[4 * i + 1] = p >> 8;
                out[4 * i + 2] = p;
                out[4 * i + 3] = p >> 24;
            }
        }
        result = index;
    }
    registry_unlock(&d->entry);
    return result;
}

JNIEXPORT jdouble JNICALL Java_ua_taltetec_viewutils_NativeGifDecoder_getFrameDelayNative
  (JNIEnv *env, jclass cls, jint id, jint index)
{
    Decoder *d = (Decoder *)registry_lock(&gDecoders, id);
    double result = 0;
    if (!d)
        return 0;
    if (index >= 0 && index < d->c.gif->ImageCount)
        result = frame_control(d->c.gif, index).DelayTime * 10.0;
    registry_unlock(&d->entry);
    return result;
}

JNIEXPORT jint JNICALL Java_ua_taltetec_viewutils_NativeGifDecoder_getFrameIndexByTimeNative
  (JNIEnv *env, jclass cls, jint id, jdouble sec)
{
    Decoder *d = (Decoder *)registry_lock(&gDecoders, id);
    double end = 0;
    int k, result = -1;
    if (!d)
        return -1;
    for (k = 0; sec >= 0 && k < d->c.gif->ImageCount && result < 0; k++) {
        end += shown_delay(d->c.gif, k) / 1000.0;
        if (sec < end)
            result = k;
    }
    registry_unlock(&d->entry);
    return result;
}

JNIEXPORT jdouble JNICALL Java_ua_taltetec_viewutils_NativeGifDecoder_getTimeByFrameIndexNative
  (JNIEnv *env, jclass cls, jint id, jint index)
{
    Decoder *d = (Decoder *)registry_lock(&gDecoders, id);
    double result = -1.0;
    int k;
    if (!d)
        return -1.0;
    if (index >= 0 && index < d->c.gif->ImageCount) {
        result = 0;
        for (k = 0; k < index; k++)
            result += shown_delay(d->c.gif, k) / 1000.0;
    }
    registry_unlock(&d->entry);
    return result;
}

/* DGifSlurp decodes every frame when the file is read, so all of them are loaded. */
static jint loaded_frames(jint id)
{
    Decoder *d = (Decoder *)registry_lock(&gDecoders, id);
    int result = 0;
    if (d) {
        result = d->c.gif->ImageCount;
        registry_unlock(&d->entry);
    }
    return result;
}

JNIEXPORT jint JNICALL Java_ua_taltetec_viewutils_NativeGifDecoder_getLoadedFramesAmountNative
  (JNIEnv *env, jclass cls, jint id)
{
    return loaded_frames(id);
}

JNIEXPORT jint JNICALL Java_ua_taltetec_viewutils_NativeGifDecoder_loadFramesNative
  (JNIEnv *env, jclass cls, jint id, jint max_frames)
{
    return loaded_frames(id);
}

/* ---- NativeGifEncoder: never created by the app ---- */

JNIEXPORT jint JNICALL Java_ua_taltetec_viewutils_NativeGifEncoder_initNative
  (JNIEnv *env, jclass cls, jstring path, jint width, jint height, jint bpp, jint quality, jint fps)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_ua_taltetec_viewutils_NativeGifEncoder_addFramePixelsNative
  (JNIEnv *env, jclass cls, jintArray data)
{
    return -1;
}

JNIEXPORT void JNICALL Java_ua_taltetec_viewutils_NativeGifEncoder_closeNative
  (JNIEnv *env, jclass cls)
{
}

/* ---- GraphicHelpers.optimizeGifNative ---- */

/* Colours of a palette with a hash from colour to index. */
typedef struct Palette {
    uint32_t keys[1024];
    uint8_t index[1024];
    GifColorType colors[256];
    int count;
} Palette;

/* The index of an opaque colour, added if new; -1 when the palette already holds limit colours. */
static int palette_index(Palette *p, uint32_t color, int limit)
{
    unsigned h = (color * 2654435761u) >> 22;
    while (p->keys[h] && p->keys[h] != color)
        h = (h + 1) & 1023;
    if (!p->keys[h]) {
        if (p->count >= limit)
            return -1;
        p->keys[h] = color;
        p->index[h] = p->count;
        p->colors[p->count].Red = color >> 16 & 255;
        p->colors[p->count].Green = color >> 8 & 255;
        p->colors[p->count].Blue = color & 255;
        p->count++;
    }
    return p->index[h];
}

/* A colour map of the palette plus one free entry for transparency. */
static ColorMapObject *palette_map(Palette *p)
{
    int size = 2;
    while (size < p->count + 1)
        size *= 2;
    return GifMakeMapObject(size, p->colors);
}

static int copy_file(const char *src, const char *dst)
{
    FILE *in = fopen(src, "rb"), *out = in ? fopen(dst, "wb") : NULL;
    char buffer[65536];
    size_t n;
    int result = in && out ? 0 : -1;
    while (result == 0 && (n = fread(buffer, 1, sizeof(buffer), in)) > 0)
        if (fwrite(buffer, 1, n, out) != n)
            result = -1;
    if (in)
        fclose(in);
    if (out && fclose(out) != 0)
        result = -1;
    return result;
}

/* Writes src's application extensions (the loop count) that precede its first frame. */
static int put_application_extensions(GifFileType *out, SavedImage *first)
{
    int i, r = GIF_OK;
    for (i = 0; i < first->ExtensionBlockCount && r == GIF_OK; i++) {
        ExtensionBlock *b = &first->ExtensionBlocks[i];
        if (b->Function != APPLICATION_EXT_FUNC_CODE)
            continue;
        r = EGifPutExtensionLeader(out, APPLICATION_EXT_FUNC_CODE);
        if (r == GIF_OK)
            r = EGifPutExtensionBlock(out, b->ByteCount, b->Bytes);
        while (r == GIF_OK && i + 1 < first->ExtensionBlockCount && first->ExtensionBlocks[i + 1].Function == CONTINUE_EXT_FUNC_CODE) {
            i++;
            r = EGifPutExtensionBlock(out, first->ExtensionBlocks[i].ByteCount, first->ExtensionBlocks[i].Bytes);
        }
        if (r == GIF_OK)
            r = EGifPutExtensionTrailer(out);
    }
    return r;
}

/* Rewrites the frames of src: each one holds only the area that changed against the previous frame as shown
   (level >= 1), unchanged pixels in it transparent (level >= 2), in at most colors colours. 0 on success, 1 if
   the frames need more colours than that, -1 on an error. */
static int write_optimized(Compositor *c, const char *dst, int level, int colors)
{
    GifFileType *gif = c->gif, *out;
    int w = gif->SWidth, h = gif->SHeight, n = gif->ImageCount, k, x, y, i, err, result = -1;
    size_t pixels = (size_t)w * h;
    uint32_t *shown = malloc(pixels * 4), *base = calloc(pixels, 4);
    GifPixelType *raster = malloc(pixels);
    Palette *global = calloc(1, sizeof(Palette)), *local = malloc(sizeof(Palette)), *pal;
    ColorMapObject *global_map = NULL;
    if (!shown || !base || !raster || !global || !local)
        goto done;
    /* one palette for all frames when their colours fit */
    for (k = 0; k < n && global; k++) {
        SavedImage *img = &gif->SavedImages[k];
        ColorMapObject *map = img->ImageDesc.ColorMap ? img->ImageDesc.ColorMap : gif->SColorMap;
        int transparent = frame_control(gif, k).TransparentColor;
        for (i = 0; map && img->RasterBits && i < img->ImageDesc.Width * img->ImageDesc.Height; i++) {
            int v = img->RasterBits[i];
            if (v != transparent && v < map->ColorCount
                    && palette_index(global, 0xFF000000u | map->Colors[v].Red << 16 | map->Colors[v].Green << 8 | map->Colors[v].Blue, colors - 1) < 0) {
                free(global);
                global = NULL;
                break;
            }
        }
    }
    if (global && !(global_map = palette_map(global)))
        goto done;
    out = EGifOpenFileName(dst, false, &err);
    if (!out)
        goto done;
    EGifSetGifVersion(out, true);
    result = EGifPutScreenDesc(out, w, h, 8, 0, global_map) == GIF_OK && put_application_extensions(out, &gif->SavedImages[0]) == GIF_OK ? 0 : -1;
    composite(c, 0);
    memcpy(shown, c->canvas, pixels * 4);
    for (k = 0; k < n && result == 0; k++) {
        /* shown: frame k as displayed, base: the screen before it is drawn, c->canvas: frame k + 1 */
        int left = w, top = h, right = -1, bottom = -1, transparent;
        GraphicsControlBlock gcb = { DISPOSE_DO_NOT, false, frame_control(gif, k).DelayTime, NO_TRANSPARENT_COLOR };
        GifByteType extension[4];
        ColorMapObject *local_map = NULL;
        if (k + 1 < n)
            composite(c, k + 1);
        for (y = 0; y < h; y++) {
            for (x = 0; x < w; x++) {
                i = y * w + x;
                /* a pixel that turns transparent next can only be cleared by disposing of this frame */
                int cleared = k + 1 < n && c->canvas[i] == 0 && shown[i] != 0;
                if (cleared)
                    gcb.DisposalMode = DISPOSE_BACKGROUND;
                if (cleared || shown[i] != base[i] || level < 1) {
                    left = x < left ? x : left;
                    right = x > right ? x : right;
                    top = y < top ? y : top;
                    bottom = y > bottom ? y : bottom;
                }
            }
        }
        if (right < 0)
            left = top = right = bottom = 0;
        pal = global;
        if (!pal) {
            memset(local, 0, sizeof(Palette));
            pal = local;
        }
        for (y = top; y <= bottom && result == 0; y++) {
            for (x = left; x <= right; x++) {
                i = y * w + x;
                if (shown[i] != 0 && !(level >= 2 && shown[i] == base[i]) && palette_index(pal, shown[i], colors - 1) < 0) {
                    result = 1;
                    break;
                }
            }
        }
        if (result != 0)
            break;
        transparent = pal->count;
        for (y = top; y <= bottom; y++) {
            for (x = left; x <= right; x++) {
                i = y * w + x;
                raster[(y - top) * (right - left + 1) + x - left] = shown[i] == 0 || (level >= 2 && shown[i] == base[i])
                        ? transparent : palette_index(pal, shown[i], colors - 1);
            }
        }
        gcb.TransparentColor = transparent;
        EGifGCBToExtension(&gcb, extension);
        if (!global && !(local_map = palette_map(local)))
            result = -1;
        if (result == 0 && (EGifPutExtension(out, GRAPHICS_EXT_FUNC_CODE, 4, extension) != GIF_OK
                || EGifPutImageDesc(out, left, top, right - left + 1, bottom - top + 1, false, local_map) != GIF_OK))
            result = -1;
        for (y = 0; result == 0 && y <= bottom - top; y++)
            if (EGifPutLine(out, raster + y * (right - left + 1), right - left + 1) != GIF_OK)
                result = -1;
        GifFreeMapObject(local_map);
        /* the screen before the next frame */
        memcpy(base, shown, pixels * 4);
        if (gcb.DisposalMode == DISPOSE_BACKGROUND)
            for (y = top; y <= bottom; y++)
                memset(base + y * w + left, 0, (right - left + 1) * 4);
        memcpy(shown, c->canvas, pixels * 4);
    }
    if (EGifCloseFile(out, &err) != GIF_OK && result == 0)
        result = -1;
done:
    GifFreeMapObject(global_map);
    free(shown);
    free(base);
    free(raster);
    free(global);
    free(local);
    return result;
}

JNIEXPORT jboolean JNICALL Java_ua_taltetec_viewutils_GraphicHelpers_optimizeGifNative
  (JNIEnv *env, jclass cls, jstring src_path, jstring dst_path, jint level, jint colors, jboolean uncompressed_read)
{
    const char *src = src_path ? (*env)->GetStringUTFChars(env, src_path, NULL) : NULL;
    const char *dst = dst_path ? (*env)->GetStringUTFChars(env, dst_path, NULL) : NULL;
    Compositor c;
    struct stat src_stat, dst_stat;
    int result = -1;
    if (src && dst && compositor_open(&c, src, JNI_FALSE) == 0) {
        result = write_optimized(&c, dst, level, colors < 2 ? 2 : colors > 256 ? 256 : colors);
        compositor_free(&c);
        /* a file that cannot be made smaller is kept as it is */
        if (result > 0 || (result == 0 && stat(src, &src_stat) == 0 && stat(dst, &dst_stat) == 0 && dst_stat.st_size > src_stat.st_size))
            result = copy_file(src, dst);
    }
    if (src)
        (*env)->ReleaseStringUTFChars(env, src_path, src);
    if (dst)
        (*env)->ReleaseStringUTFChars(env, dst_path, dst);
    return result == 0 ? JNI_TRUE : JNI_FALSE;
}
