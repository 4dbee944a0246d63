/* Stand-in for libSuperpoweredRecordPlayer, the native side of SuperpoweredRecordManager: the
 * single-track player (see player.h), which calls back into the manager object that made it. The
 * key is taken as given. */
#include "player.h"

#define FN(name) JNICALL Java_com_taltero_app_bridge_managers_SuperpoweredRecordManager_##name

static jobject manager;

static void call(JNIEnv *env, const char *name, const char *signature, ...) {
    va_list args;
    va_start(args, signature);
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, manager), name, signature);
    (*env)->CallVoidMethodV(env, manager, method, args);
    va_end(args);
}

/* Brings the position up to now and tells the manager when playback has reached the end. */
static void update(JNIEnv *env) {
    if (advance()) {
        call(env, "onPlayerPlaying", "(Z)V", JNI_FALSE);
        call(env, "onPlayerComplete", "()V");
    }
}

static void set_playing(JNIEnv *env, int playing) {
    update(env);
    if (player.playing != playing) {
        player.playing = playing;
        call(env, "onPlayerPlaying", "(Z)V", (jboolean) playing);
    }
    sp_log(env, "playing=%d", playing);
}

JNIEXPORT void FN(SuperpoweredRecordPlayer)(JNIEnv *env, jobject self, jstring key, jstring tempPath, jint samplerate, jint buffersize) {
    if (manager) (*env)->DeleteGlobalRef(env, manager);
    manager = (*env)->NewGlobalRef(env, self);
    sp_log(env, "record player output %d Hz, buffer %d", samplerate, buffersize);
}

JNIEXPORT void FN(spLoadMedia)(JNIEnv *env, jobject self, jstring path, jstring apkPath, jint fileOffset, jint fileLength) {
    double duration = 0;
    set_playing(env, 0);
    load(env, path, &duration);
    player.duration = duration;
    player.position = 0;
    call(env, "onPlayerReady", "(D)V", duration);
}

JNIEXPORT void FN(spPlayPause)(JNIEnv *env, jobject self) {
    update(env); /* toggles the state as of now */
    set_playing(env, !player.playing);
}

JNIEXPORT void FN(spPlay)(JNIEnv *env, jobject self) {
    set_playing(env, 1);
}

JNIEXPORT void FN(spPause)(JNIEnv *env, jobject self) {
    set_playing(env, 0);
}

JNIEXPORT void FN(spSetPosition)(JNIEnv *env, jobject self, jdouble ms, jboolean stop, jboolean synchronizedStart) {
    update(env);
    if (stop) set_playing(env, 0);
    set_position(ms, stop);
    sp_log(env, "position %.1f ms, stop=%d, synchronizedStart=%d", player.position, stop, synchronizedStart);
    call(env, "onPlayerProgress", "(DD)V", player.position, player.duration);
    update(env);
}

JNIEXPORT jdouble FN(spGetPosition)(JNIEnv *env, jobject self) {
    update(env);
    return player.position;
}

JNIEXPORT jdouble FN(spGetDuration)(JNIEnv *env, jobject self) {
    return player.duration;
}
