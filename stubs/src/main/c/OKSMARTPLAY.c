/*
 * Stand-in for the maker's native player engine libOKSMARTPLAY (decoders, renderer, links to
 * cameras and cloud), which can't be had here. It decodes and draws nothing: it keeps each
 * player's state, does the file work that needs no codec, and computes every answer from the
 * calls it got. It implements the natives that com.lorbevex.AppPlayerApi declares.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define API(type, name) JNIEXPORT type JNICALL Java_com_lorbevex_AppPlayerApi_##name

typedef struct {
    jlong texture;
    int width, height, audio_rate, hardware;
    int source_type;
    char *source; /* the kept source as one key, NULL while there is none */
    int playing, paused, position;
    double speed;
    int voice, record_rate, sound_touch, downloading;
    jlong subs[4];
    int camera, frame_rate;
} Player;

static jobject callback;
static char *cache_dir;

static Player *player(jlong object) {
    return (Player *) (intptr_t) object;
}

/* A malloc'd copy of a Java string, NULL for null. */
static char *copy_string(JNIEnv *env, jstring value) {
    if (value == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

static void callback_method(JNIEnv *env, const char *name, const char *signature, ...) {
    if (callback == NULL) {
        return;
    }
    jclass type = (*env)->GetObjectClass(env, callback);
    jmethodID method = (*env)->GetMethodID(env, type, name, signature);
    if (method != NULL) {
        va_list args;
        va_start(args, signature);
        (*env)->CallVoidMethodV(env, callback, method, args);
        va_end(args);
    }
    (*env)->DeleteLocalRef(env, type);
}

static void report_progress(JNIEnv *env, Player *p) {
    callback_method(env, "app_player_progress", "(JIIIIIIIJJ)V", p->texture, 0, p->source_type, 0,
                    p->position, 0, 0, p->audio_rate, (jlong) 0, (jlong) (p->speed * 100));
}

static void report_save(JNIEnv *env, const jint *task, int percent) {
    if (task != NULL) {
        callback_method(env, "onSaveMp4Progress", "(II)V", *task, percent);
    }
}

/*
 * One key for the whole source (type, string, strings, number, numbers), so that two sources
 * compare as strings. Each string is length-prefixed. *pieces counts the parts that are not empty.
 */
static char *source_key(JNIEnv *env, jint type, jstring str, jobjectArray strs, jlong number,
                        jlongArray numbers, int *pieces) {
    char *key;
    size_t size;
    FILE *out = open_memstream(&key, &size);
    *pieces = 0;
    fprintf(out, "%d", type);
    char *text = copy_string(env, str);
    if (text != NULL) {
        fprintf(out, "|s%zu:%s", strlen(text), text);
        *pieces += text[0] != 0;
        free(text);
    }
    if (strs != NULL) {
        jsize count = (*env)->GetArrayLength(env, strs);
        fprintf(out, "|a%d", count);
        for (jsize i = 0; i < count; i++) {
            jstring item = (*env)->GetObjectArrayElement(env, strs, i);
            text = copy_string(env, item);
            fprintf(out, ",%zu:%s", text ? strlen(text) : 0, text ? text : "");
            free(text);
            (*env)->DeleteLocalRef(env, item);
        }
        *pieces += count > 0;
    }
    if (number != 0) {
        fprintf(out, "|n%lld", (long long) number);
        *pieces += 1;
    }
    if (numbers != NULL) {
        jsize count = (*env)->GetArrayLength(env, numbers);
        jlong *items = (*env)->GetLongArrayElements(env, numbers, NULL);
        fprintf(out, "|l%d", count);
        for (jsize i = 0; i < count; i++) {
            fprintf(out, ",%lld", (long long) items[i]);
        }
        (*env)->ReleaseLongArrayElements(env, numbers, items, JNI_ABORT);
        *pieces += count > 0;
    }
    fclose(out);
    return key;
}

static int is_file(const char *path) {
    struct stat st;
    return path != NULL && stat(path, &st) == 0 && S_ISREG(st.st_mode);
}

/* Appends the file at path to out; with a task, reports the percent copied as it goes, ending at 100. */
static int append(JNIEnv *env, FILE *out, const char *path, const jint *task) {
    FILE *in = fopen(path, "rb");
    if (in == NULL) {
        return 0;
    }
    struct stat st;
    fstat(fileno(in), &st);
    char buffer[4096];
    size_t read;
    long long done = 0;
    int last = -1;
    while ((read = fread(buffer, 1, sizeof buffer, in)) > 0) {
        fwrite(buffer, 1, read, out);
        done += read;
        int percent = (int) (done * 100 / st.st_size);
        if (percent != last && percent < 100) {
            report_save(env, task, percent);
            last = percent;
        }
    }
    fclose(in);
    report_save(env, task, 100);
    return !ferror(out);
}

/* Copies src to dest with no transcoding; false when src is missing or dest can't be written. */
static jboolean copy_file(JNIEnv *env, jstring src, jstring dest, const jint *task) {
    char *from = copy_string(env, src), *to = copy_string(env, dest);
    int ok = 0;
    if (is_file(from) && to != NULL) {
        FILE *out = fopen(to, "wb");
        if (out != NULL) {
            ok = append(env, out, from, task);
            ok = fclose(out) == 0 && ok;
        }
    }
    free(from);
    free(to);
    return ok;
}

/* Writes a clip of the kept source and answers its length, end - start; -1 when it can't. */
static jint save_clip(JNIEnv *env, jlong object, jstring path, jint start, jint end, jint channels) {
    Player *p = player(object);
    char *to = copy_string(env, path);
    FILE *out = to != NULL && end > start && p->source != NULL ? fopen(to, "wb") : NULL;
    free(to);
    if (out == NULL) {
        return -1;
    }
    fprintf(out, "clip %s from %d to %d channels %d\n", p->source, start, end, channels);
    return fclose(out) == 0 ? end - start : -1;
}

static jboolean link_sub(jlong object, jlong sub, int slot) {
    if (sub == object) {
        return JNI_FALSE;
    }
    player(object)->subs[slot] = sub;
    return JNI_TRUE;
}

API(void, setProgressCallback)(JNIEnv *env, jclass type, jobject progress) {
    if (callback != NULL) {
        (*env)->DeleteGlobalRef(env, callback);
    }
    callback = progress != NULL ? (*env)->NewGlobalRef(env, progress) : NULL;
}

API(void, setCacheDir)(JNIEnv *env, jclass type, jstring path) {
    free(cache_dir);
    cache_dir = copy_string(env, path);
}

API(jstring, getTmpfileDirPath)(JNIEnv *env, jclass type) {
    char path[4096];
    snprintf(path, sizeof path, "%s/tmp", cache_dir != NULL ? cache_dir : ".");
    return (*env)->NewStringUTF(env, path);
}

static jlong create(jlong texture, jobject surface, jint width, jint height, jint audio_rate, jint hardware) {
    if (surface == NULL || width <= 0 || height <= 0) {
        return 0;
    }
    Player *p = calloc(1, sizeof(Player));
    p->texture = texture;
    p->width = width;
    p->height = height;
    p->audio_rate = audio_rate;
    p->hardware = hardware;
    p->speed = 1;
    return (jlong) (intptr_t) p;
}

API(jlong, createPlayer__JLandroid_view_Surface_2III)(JNIEnv *env, jclass type, jlong texture, jobject surface,
                                                      jint width, jint height, jint audio_rate) {
    return create(texture, surface, width, height, audio_rate, 0);
}

API(jlong, createPlayer__JLandroid_view_Surface_2IIII)(JNIEnv *env, jclass type, jlong texture, jobject surface,
                                                       jint width, jint height, jint audio_rate, jint hardware) {
    return create(texture, surface, width, height, audio_rate, hardware);
}

API(void, changeSize)(JNIEnv *env, jclass type, jlong object, jint width, jint height) {
    player(object)->width = width;
    player(object)->height = height;
}

API(jboolean, destroy)(JNIEnv *env, jclass type, jlong object) {
    free(player(object)->source);
    free(player(object));
    return JNI_TRUE;
}

API(jboolean, setPlayerSource)(JNIEnv *env, jclass type, jlong object, jint source_type, jstring str,
                               jobjectArray strs, jlong number, jlongArray numbers) {
    Player *p = player(object);
    int pieces;
    char *key = source_key(env, source_type, str, strs, number, numbers, &pieces);
    char *path = copy_string(env, str);
    int file_ok = source_type != 0 || is_file(path);
    free(path);
    if (pieces == 0 || !file_ok) {
        free(key);
        return JNI_FALSE;
    }
    free(p->source);
    p->source = key;
    p->source_type = source_type;
    p->position = 0;
    return JNI_TRUE;
}

API(jboolean, checkPlayerSource)(JNIEnv *env, jclass type, jlong object, jint source_type, jstring str,
                                 jobjectArray strs, jlong number, jlongArray numbers) {
    int pieces;
    char *key = source_key(env, source_type, str, strs, number, numbers, &pieces);
    jboolean same = player(object)->source != NULL && strcmp(player(object)->source, key) == 0;
    free(key);
    return same;
}

API(jboolean, start)(JNIEnv *env, jclass type, jlong object) {
    Player *p = player(object);
    if (p->source == NULL) {
        return JNI_FALSE;
    }
    p->playing = 1;
    p->paused = 0;
    report_progress(env, p);
    callback_method(env, "app_player_gps_info", "(JIIFFFF)V", p->texture, 0, 0, 0.0, 0.0, 0.0, 0.0);
    callback_method(env, "app_player_head_info", "(JIII)V", p->texture, 0, p->width, p->height);
    callback_method(env, "app_player_draw_info", "(JIIIFFFF)V", p->texture, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
    return JNI_TRUE;
}

API(jboolean, pause)(JNIEnv *env, jclass type, jlong object) {
    Player *p = player(object);
    if (!p->playing || p->paused) {
        return JNI_FALSE;
    }
    p->paused = 1;
    return JNI_TRUE;
}

API(jboolean, resume)(JNIEnv *env, jclass type, jlong object) {
    Player *p = player(object);
    if (!p->paused) {
        return JNI_FALSE;
    }
    p->paused = 0;
    return JNI_TRUE;
}

API(jboolean, stop)(JNIEnv *env, jclass type, jlong object) {
    player(object)->playing = 0;
    player(object)->paused = 0;
    return JNI_TRUE;
}

API(jboolean, setProgress)(JNIEnv *env, jclass type, jlong object, jint position, jint channel, jint flags) {
    Player *p = player(object);
    if (p->source == NULL) {
        return JNI_FALSE;
    }
    p->position = position;
    report_progress(env, p);
    return JNI_TRUE;
}

API(jboolean, speed)(JNIEnv *env, jclass type, jlong object, jdouble speed) {
    if (speed <= 0) {
        return JNI_FALSE;
    }
    player(object)->speed = speed;
    return JNI_TRUE;
}

API(jboolean, startVoice)(JNIEnv *env, jclass type, jlong object) {
    int was = player(object)->voice;
    player(object)->voice = 1;
    return !was;
}

API(jboolean, stopVoice)(JNIEnv *env, jclass type, jlong object) {
    int was = player(object)->voice;
    player(object)->voice = 0;
    return was;
}

API(jboolean, startVoiceRecord)(JNIEnv *env, jclass type, jlong object, jint rate) {
    Player *p = player(object);
    if (rate <= 0 || p->record_rate != 0) {
        return JNI_FALSE;
    }
    p->record_rate = rate;
    return JNI_TRUE;
}

API(jboolean, stopVoiceRecord)(JNIEnv *env, jclass type, jlong object) {
    int was = player(object)->record_rate != 0;
    player(object)->record_rate = 0;
    return was;
}

API(jboolean, setSoundTouch)(JNIEnv *env, jclass type, jlong object, jint sound_touch) {
    if (sound_touch < 0 || sound_touch > 2) {
        return JNI_FALSE;
    }
    player(object)->sound_touch = sound_touch;
    return JNI_TRUE;
}

/* Writes a black image of width x height as a binary PPM. */
API(jboolean, screenshot)(JNIEnv *env, jclass type, jlong object, jstring path, jint width, jint height,
                          jfloat x_percent, jfloat y_percent, jint sub) {
    char *to = copy_string(env, path);
    FILE *out = to != NULL && width > 0 && height > 0 ? fopen(to, "wb") : NULL;
    free(to);
    if (out == NULL) {
        return JNI_FALSE;
    }
    fprintf(out, "P6\n%d %d\n255\n", width, height);
    unsigned char *row = calloc(width, 3);
    for (int y = 0; y < height; y++) {
        fwrite(row, 3, width, out);
    }
    free(row);
    return fclose(out) == 0;
}

API(jint, save)(JNIEnv *env, jclass type, jlong object, jstring path, jint start, jint end) {
    return save_clip(env, object, path, start, end, 0);
}

API(jint, saveNVR)(JNIEnv *env, jclass type, jlong object, jstring path, jint start, jint end, jint channels) {
    return save_clip(env, object, path, start, end, channels);
}

API(jboolean, startDown)(JNIEnv *env, jclass type, jlong object, jstring path) {
    char *to = copy_string(env, path);
    FILE *out = to != NULL ? fopen(to, "wb") : NULL;
    free(to);
    if (out == NULL) {
        return JNI_FALSE;
    }
    fclose(out);
    player(object)->downloading = 1;
    return JNI_TRUE;
}

API(jboolean, stopDown)(JNIEnv *env, jclass type, jlong object) {
    int was = player(object)->downloading;
    player(object)->downloading = 0;
    return was;
}

API(jboolean, enableSubPlayer)(JNIEnv *env, jclass type, jlong object, jlong sub) {
    return link_sub(object, sub, 0);
}

API(jboolean, enableSub2Player)(JNIEnv *env, jclass type, jlong object, jlong sub) {
    return link_sub(object, sub, 1);
}

API(jboolean, enableSub3Player)(JNIEnv *env, jclass type, jlong object, jlong sub) {
    return link_sub(object, sub, 2);
}

API(jboolean, enableSub4Player)(JNIEnv *env, jclass type, jlong object, jlong sub) {
    return link_sub(object, sub, 3);
}

API(jboolean, disableSubPlayer)(JNIEnv *env, jclass type, jlong object) {
    int any = 0;
    for (int i = 0; i < 4; i++) {
        any |= player(object)->subs[i] != 0;
        player(object)->subs[i] = 0;
    }
    return any;
}

API(jboolean, saveMP4__Ljava_lang_String_2Ljava_lang_String_2III)(JNIEnv *env, jclass type, jstring src, jstring dest,
                                                                  jint with_sub, jint width, jint height) {
    return copy_file(env, src, dest, NULL);
}

API(jboolean, saveMP4__Ljava_lang_String_2Ljava_lang_String_2IIII)(JNIEnv *env, jclass type, jstring src, jstring dest,
                                                                   jint with_sub, jint width, jint height, jint audio_rate) {
    return copy_file(env, src, dest, NULL);
}

API(jboolean, saveMP4Progress)(JNIEnv *env, jclass type, jstring src, jstring dest, jint with_sub, jint width,
                               jint height, jint audio_rate, jint task) {
    return copy_file(env, src, dest, &task);
}

API(jboolean, saveMP4Rate)(JNIEnv *env, jclass type, jstring src, jstring dest, jdouble rate) {
    return rate > 0 && copy_file(env, src, dest, NULL);
}

API(jboolean, tsToMP4)(JNIEnv *env, jclass type, jstring src, jstring dest) {
    return copy_file(env, src, dest, NULL);
}

/* Concatenates the first count files into dest; false when one is missing. */
API(jboolean, mergeTSFiles)(JNIEnv *env, jclass type, jobjectArray paths, jint count, jstring dest, jint file_type) {
    if (paths == NULL || count <= 0 || count > (*env)->GetArrayLength(env, paths)) {
        return JNI_FALSE;
    }
    char **from = calloc(count, sizeof(char *));
    int ok = 1;
    for (jint i = 0; i < count; i++) {
        jstring item = (*env)->GetObjectArrayElement(env, paths, i);
        from[i] = copy_string(env, item);
        ok = ok && is_file(from[i]);
        (*env)->DeleteLocalRef(env, item);
    }
    char *to = copy_string(env, dest);
    FILE *out = ok && to != NULL ? fopen(to, "wb") : NULL;
    ok = out != NULL;
    for (jint i = 0; i < count; i++) {
        ok = ok && append(env, out, from[i], NULL);
        free(from[i]);
    }
    if (out != NULL) {
        ok = fclose(out) == 0 && ok;
    }
    free(from);
    free(to);
    return ok;
}

static void put_le(FILE *out, unsigned value, int bytes) {
    for (int i = 0; i < bytes; i++) {
        fputc((value >> (8 * i)) & 0xff, out);
    }
}

/* Writes dest as a WAV file: a RIFF header for the channels, bits and rate, then src's raw PCM. */
API(jboolean, saveWAVE)(JNIEnv *env, jclass type, jstring src, jstring dest, jint channels, jint bits, jint rate) {
    char *from = copy_string(env, src), *to = copy_string(env, dest);
    struct stat st;
    int ok = 0;
    if (channels > 0 && bits > 0 && bits % 8 == 0 && rate > 0 && is_file(from) && stat(from, &st) == 0 && to != NULL) {
        FILE *out = fopen(to, "wb");
        if (out != NULL) {
            unsigned size = (unsigned) st.st_size;
            fwrite("RIFF", 1, 4, out);
            put_le(out, 36 + size, 4);
            fwrite("WAVEfmt ", 1, 8, out);
            put_le(out, 16, 4);
            put_le(out, 1, 2);
            put_le(out, channels, 2);
            put_le(out, rate, 4);
            put_le(out, rate * channels * bits / 8, 4);
            put_le(out, channels * bits / 8, 2);
            put_le(out, bits, 2);
            fwrite("data", 1, 4, out);
            put_le(out, size, 4);
            ok = append(env, out, from, NULL);
            ok = fclose(out) == 0 && ok;
        }
    }
    free(from);
    free(to);
    return ok;
}

API(jboolean, clearCache)(JNIEnv *env, jclass type, jlong object) {
    player(object)->position = 0;
    return JNI_TRUE;
}

API(jboolean, switchCamera)(JNIEnv *env, jclass type, jlong object, jint mode) {
    if (mode != 0 && mode != 1) {
        return JNI_FALSE;
    }
    player(object)->camera = mode;
    return JNI_TRUE;
}

API(jint, getCameraPosition)(JNIEnv *env, jclass type, jlong object) {
    return player(object)->camera;
}

API(jboolean, changeCameraSourceVideoFrame)(JNIEnv *env, jclass type, jlong object, jint frame_rate) {
    if (frame_rate <= 0) {
        return JNI_FALSE;
    }
    player(object)->frame_rate = frame_rate;
    return JNI_TRUE;
}
