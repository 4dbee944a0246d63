/* Stand-in for the Superpowered audio engine and the device's audio output, shared by
 * SuperpoweredPlayer.c and SuperpoweredRecordPlayer.c. No sound is made: the engine keeps the
 * player's state (media duration from the WAV headers, playing, position advanced by the elapsed
 * time times the tempo) and writes each call to android.util.Log, tag Superpowered. */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

static struct {
    double duration, position, tempo, updatedAt; /* ms, ms, rate, monotonic ms */
    int playing;
} player = {0, 0, 1, 0, 0};

static void sp_log(JNIEnv *env, const char *format, ...) {
    char line[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "Superpowered"), (*env)->NewStringUTF(env, line));
}

static double now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000.0 + t.tv_nsec / 1e6;
}

static uint32_t le32(const unsigned char *b) {
    return b[0] | b[1] << 8 | b[2] << 16 | (uint32_t) b[3] << 24;
}

/* Duration in ms of the PCM WAV held in the file at path, from offset, within length bytes
 * (0: to the end of the file); -1 when it doesn't open as a PCM WAV. */
static double wav_duration(const char *path, long offset, long length) {
    unsigned char header[12], chunk[8], format[16];
    double duration = -1;
    uint32_t byteRate = 0;
    long at = 12;
    FILE *file = fopen(path, "rb");
    if (!file) return -1;
    if (fseek(file, offset, SEEK_SET) == 0 && fread(header, 1, 12, file) == 12
        && !memcmp(header, "RIFF", 4) && !memcmp(header + 8, "WAVE", 4)) {
        while (fread(chunk, 1, 8, file) == 8) {
            uint32_t size = le32(chunk + 4);
            at += 8;
            if (!memcmp(chunk, "fmt ", 4) && size >= 16 && fread(format, 1, 16, file) == 16) {
                byteRate = format[0] == 1 && format[1] == 0 ? le32(format + 8) : 0;
                fseek(file, size - 16 + (size & 1), SEEK_CUR);
            } else if (!memcmp(chunk, "data", 4)) {
                if (byteRate && (!length || at + size <= length)) duration = size * 1000.0 / byteRate;
                break;
            } else {
                fseek(file, size + (size & 1), SEEK_CUR);
            }
            at += size + (size & 1);
        }
    }
    fclose(file);
    return duration;
}

/* Brings the position up to now; answers 1 when playback has just reached the end and stopped. */
static int advance(void) {
    double now = now_ms();
    int ended = 0;
    if (player.playing) {
        player.position += (now - player.updatedAt) * player.tempo;
        if (player.position >= player.duration) {
            player.position = player.duration;
            player.playing = 0;
            ended = 1;
        }
    }
    player.updatedAt = now;
    return ended;
}

static void load(JNIEnv *env, jstring jpath, double *duration) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    double ms = wav_duration(path, 0, 0);
    if (ms > *duration) *duration = ms;
    sp_log(env, "open %s: %.1f ms", path, ms < 0 ? 0 : ms);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
}

static void set_position(double ms, jboolean stop) {
    advance();
    player.position = ms < 0 ? 0 : ms > player.duration ? player.duration : ms;
    if (stop) player.playing = 0;
}
