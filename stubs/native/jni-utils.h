/* JNI helpers shared by the host builds of ffmpeg-utils and gif89a-utils. Bitmaps are read, written and
   created through the Java API (libjnigraphics does not exist on the host); no Java exception is left
   pending, failures come back as return values. */
#ifndef JNI_UTILS_H
#define JNI_UTILS_H

#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* Clears a pending Java exception; nonzero if there was one. */
static inline int jni_failed(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env))
        return 0;
    (*env)->ExceptionClear(env);
    return 1;
}

/* Calls the void method name(sig) of obj with the given arguments. */
static inline void jni_set(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID method = (*env)->GetMethodID(env, cls, name, sig);
    if (method) {
        va_list args;
        va_start(args, sig);
        (*env)->CallVoidMethodV(env, obj, method, args);
        va_end(args);
    }
    jni_failed(env);
    (*env)->DeleteLocalRef(env, cls);
}

/* A Java string from C text that may hold invalid UTF-8 (file metadata): such bytes become '?'. */
static inline jstring jni_string(JNIEnv *env, const char *text)
{
    size_t n = strlen(text), i = 0, k;
    unsigned char *s = (unsigned char *)malloc(n + 1);
    jstring result;
    if (!s)
        return NULL;
    memcpy(s, text, n + 1);
    while (i < n) {
        size_t len = s[i] < 0x80 ? 1 : (s[i] & 0xE0) == 0xC0 ? 2 : (s[i] & 0xF0) == 0xE0 ? 3 : 0;
        for (k = 1; len && k < len; k++)
            if (i + k >= n || (s[i + k] & 0xC0) != 0x80)
                len = 0;
        if (len == 0 || (len == 2 && s[i] < 0xC2)) {
            s[i++] = '?';
        } else {
            i += len;
        }
    }
    result = (*env)->NewStringUTF(env, (const char *)s);
    free(s);
    jni_failed(env);
    return result;
}

static inline void jni_set_string(JNIEnv *env, jobject obj, const char *name, const char *text)
{
    jstring value = jni_string(env, text);
    jni_set(env, obj, name, "(Ljava/lang/String;)V", value);
    (*env)->DeleteLocalRef(env, value);
}

/* A String[] of count items, or NULL. */
static inline jobjectArray jni_string_array(JNIEnv *env, char **items, int count)
{
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jobjectArray result = cls ? (*env)->NewObjectArray(env, count, cls, NULL) : NULL;
    int i;
    for (i = 0; result && i < count; i++) {
        jstring item = jni_string(env, items[i]);
        (*env)->SetObjectArrayElement(env, result, i, item);
        (*env)->DeleteLocalRef(env, item);
    }
    if (jni_failed(env))
        result = NULL;
    return result;
}

static inline int jni_call_int(JNIEnv *env, jobject obj, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID method = (*env)->GetMethodID(env, cls, name, "()I");
    int result = method ? (*env)->CallIntMethod(env, obj, method) : -1;
    (*env)->DeleteLocalRef(env, cls);
    return jni_failed(env) ? -1 : result;
}

/* Width and height of a live bitmap; -1 if it has none. */
static inline int bitmap_size(JNIEnv *env, jobject bitmap, int *width, int *height)
{
    if (!bitmap)
        return -1;
    *width = jni_call_int(env, bitmap, "getWidth");
    *height = jni_call_int(env, bitmap, "getHeight");
    return (*width > 0 && *height > 0) ? 0 : -1;
}

/* Copies width x height ARGB pixels into the bitmap (write) or out of it (!write) with setPixels/getPixels. */
static inline int bitmap_pixels(JNIEnv *env, jobject bitmap, uint32_t *argb, int width, int height, int write)
{
    jintArray array = (*env)->NewIntArray(env, width * height);
    jclass cls;
    jmethodID method;
    int result = -1;
    if (!array) {
        jni_failed(env);
        return -1;
    }
    cls = (*env)->GetObjectClass(env, bitmap);
    method = (*env)->GetMethodID(env, cls, write ? "setPixels" : "getPixels", "([IIIIIII)V");
    if (method) {
        if (write)
            (*env)->SetIntArrayRegion(env, array, 0, width * height, (const jint *)argb);
        (*env)->CallVoidMethod(env, bitmap, method, array, 0, width, 0, 0, width, height);
        if (!write && !(*env)->ExceptionCheck(env))
            (*env)->GetIntArrayRegion(env, array, 0, width * height, (jint *)argb);
        result = 0;
    }
    if (jni_failed(env))
        result = -1;
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, array);
    return result;
}

/* A new ARGB_8888 bitmap, or NULL. FindClass inside a native call resolves with the caller's (sandbox) loader. */
static inline jobject bitmap_create(JNIEnv *env, int width, int height)
{
    jclass bitmap_class = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass config_class = bitmap_class ? (*env)->FindClass(env, "android/graphics/Bitmap$Config") : NULL;
    jobject result = NULL;
    if (config_class) {
        jfieldID field = (*env)->GetStaticFieldID(env, config_class, "ARGB_8888", "Landroid/graphics/Bitmap$Config;");
        jmethodID create = (*env)->GetStaticMethodID(env, bitmap_class, "createBitmap",
                "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
        jobject config = field ? (*env)->GetStaticObjectField(env, config_class, field) : NULL;
        if (config && create)
            result = (*env)->CallStaticObjectMethod(env, bitmap_class, create, width, height, config);
    }
    if (jni_failed(env))
        result = NULL;
    return result;
}

/* Native objects keyed by the Java id, each locked while a call works on it. An object starts with its
   RegistryEntry; the registry's free_entry frees it. */
typedef struct RegistryEntry {
    jint id;
    pthread_mutex_t lock;
    struct RegistryEntry *link;
} RegistryEntry;

typedef struct Registry {
    pthread_mutex_t lock;
    RegistryEntry *entries;
    void (*free_entry)(RegistryEntry *);
} Registry;

#define REGISTRY_INIT(free_entry) { PTHREAD_MUTEX_INITIALIZER, NULL, free_entry }

/* The entry registered under id, locked; NULL if there is none. */
static inline RegistryEntry *registry_lock(Registry *r, jint id)
{
    RegistryEntry *e;
    pthread_mutex_lock(&r->lock);
    for (e = r->entries; e && e->id != id; e = e->link)
        ;
    if (e)
        pthread_mutex_lock(&e->lock);
    pthread_mutex_unlock(&r->lock);
    return e;
}

static inline void registry_unlock(RegistryEntry *e)
{
    pthread_mutex_unlock(&e->lock);
}

/* Frees the entry registered under id (waiting for a call in progress on it), then registers e if given;
   nonzero if there was one. */
static inline int registry_replace(Registry *r, jint id, RegistryEntry *e)
{
    RegistryEntry **p, *old = NULL;
    pthread_mutex_lock(&r->lock);
    for (p = &r->entries; *p; p = &(*p)->link) {
        if ((*p)->id == id) {
            old = *p;
            *p = old->link;
            break;
        }
    }
    if (old) {
        pthread_mutex_lock(&old->lock);
        pthread_mutex_unlock(&old->lock);
        pthread_mutex_destroy(&old->lock);
    }
    if (e) {
        e->id = id;
        pthread_mutex_init(&e->lock, NULL);
        e->link = r->entries;
        r->entries = e;
    }
    pthread_mutex_unlock(&r->lock);
    if (old)
        r->free_entry(old);
    return old != NULL;
}

#endif
