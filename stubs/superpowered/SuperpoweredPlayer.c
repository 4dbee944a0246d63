/* Stand-in for libSuperpoweredPlayer, the native side of SuperpoweredManager: the two-track
 * player and the metronome (see player.h). The key is taken as given. */
#include "player.h"

#define FN(name) JNICALL Java_com_taltero_app_bridge_managers_SuperpoweredManager_##name

static double highTickMs, lowTickMs;

JNIEXPORT void FN(SuperpoweredPlayer)(JNIEnv *env, jobject self, jstring key, jstring tempPath, jint samplerate, jint buffersize) {
    sp_log(env, "player output %d Hz, buffer %d", samplerate, buffersize);
}

static double tick(JNIEnv *env, const char *apk, jint offset, jint length) {
    double ms = wav_duration(apk, offset, length);
    if (ms < 0) (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "tick sound is not a PCM WAV");
    return ms;
}

JNIEXPORT void FN(MetronomePlayer)(JNIEnv *env, jobject self, jstring key, jstring path1, jstring path2, jstring tempPath,
                                   jint samplerate, jint buffersize, jstring apkPath,
                                   jint fileAoffset, jint fileAlength, jint fileBoffset, jint fileBlength) {
    const char *apk = (*env)->GetStringUTFChars(env, apkPath, NULL);
    highTickMs = tick(env, apk, fileAoffset, fileAlength);
    lowTickMs = highTickMs < 0 ? -1 : tick(env, apk, fileBoffset, fileBlength);
    (*env)->ReleaseStringUTFChars(env, apkPath, apk);
    if (lowTickMs >= 0) sp_log(env, "metronome %d Hz, buffer %d, high tick %.1f ms, low tick %.1f ms", samplerate, buffersize, highTickMs, lowTickMs);
}

JNIEXPORT void FN(spLoadMedias)(JNIEnv *env, jobject self, jstring path1, jstring path2, jboolean local, jstring apkPath,
                                jint fileAoffset, jint fileAlength, jint fileBoffset, jint fileBlength) {
    double duration = 0;
    load(env, path1, &duration);
    load(env, path2, &duration);
    player.duration = duration;
    player.position = player.playing = 0;
    sp_log(env, "loadMedias local=%d duration %.1f ms", local, duration);
}

static void set_playing(JNIEnv *env, int playing) {
    advance();
    player.playing = playing;
    sp_log(env, "playing=%d", playing);
}

JNIEXPORT void FN(spPlayPause)(JNIEnv *env, jobject self) {
    advance(); /* toggles the state as of now */
    set_playing(env, !player.playing);
}

JNIEXPORT void FN(spPlay)(JNIEnv *env, jobject self) {
    set_playing(env, 1);
}

JNIEXPORT void FN(spPause)(JNIEnv *env, jobject self) {
    set_playing(env, 0);
}

JNIEXPORT void FN(spSetPosition)(JNIEnv *env, jobject self, jdouble ms, jboolean stop, jboolean synchronizedStart) {
    set_position(ms, stop);
    sp_log(env, "position %.1f ms, stop=%d, synchronizedStart=%d", player.position, stop, synchronizedStart);
}

JNIEXPORT void FN(spSetTempo)(JNIEnv *env, jobject self, jdouble tempo, jboolean masterTempo) {
    advance();
    player.tempo = tempo;
    sp_log(env, "tempo %.3f, masterTempo=%d", tempo, masterTempo);
}

JNIEXPORT void FN(spSetPitchShiftCents)(JNIEnv *env, jobject self, jint cents) {
    sp_log(env, "pitch shift %d cents", cents);
}

JNIEXPORT jdouble FN(spGetPosition)(JNIEnv *env, jobject self) {
    advance();
    return player.position;
}

JNIEXPORT jdouble FN(spGetDuration)(JNIEnv *env, jobject self) {
    return player.duration;
}

JNIEXPORT void FN(spCrossFade)(JNIEnv *env, jobject self, jint value) {
    sp_log(env, "crossfade %d", value);
}

JNIEXPORT void FN(spPauseMetronome)(JNIEnv *env, jobject self) {
    sp_log(env, "metronome paused");
}

JNIEXPORT void FN(spHighTick)(JNIEnv *env, jobject self, jdouble volume) {
    sp_log(env, "high tick %.1f ms at volume %.2f", highTickMs, volume);
}

JNIEXPORT void FN(spLowTick)(JNIEnv *env, jobject self, jdouble volume) {
    sp_log(env, "low tick %.1f ms at volume %.2f", lowTickMs, volume);
}

JNIEXPORT void FN(spMute)(JNIEnv *env, jobject self, jboolean muted) {
    sp_log(env, "muted=%d", muted);
}
