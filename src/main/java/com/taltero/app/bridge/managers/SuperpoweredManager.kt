/*
 * Exposes a native audio player and metronome to JavaScript by forwarding React method calls to
 * JNI functions in the SuperpoweredPlayer library. At construction the module records where two
 * raw tick sounds sit inside the app's package file. initialize then loads the library once and
 * creates the native player and metronome with the device's output sample rate, buffer size, cache
 * directory and those package offsets. initialize must run before any other method, because the
 * external functions resolve only after System.loadLibrary. Methods that take a promise resolve
 * true as soon as the native call returns, or resolve the native value for position and duration;
 * the rest return nothing to JS.
 */
package com.taltero.app.bridge.managers

import android.content.Context
import android.media.AudioManager
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.taltero.app.R
import java.io.IOException

class SuperpoweredManager(
    val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "SuperpoweredManager"

    override fun getConstants(): Map<String, Any> = mapOf()

    /**
     * This flag is set only after both native objects are created. Later initialize calls skip
     * loading entirely, so passing a different key again has no effect.
     */
    private var superpoweredLoaded = false

    /**
     * Path of the installed package file. Native code receives it as apkPath, together with byte
     * offsets into it.
     */
    val packageCodePath: String = reactContext.packageCodePath

    val highPitchOffset: Int
    val highPitchLength: Int
    val lowPitchOffset: Int
    val lowPitchLength: Int

    init {
        // openRawResourceFd gives a descriptor into the package file itself, so startOffset and
        // length locate each sound's bytes there rather than in a separate file.
        val highPitchFd = reactContext.resources.openRawResourceFd(R.raw.highpitch)
        val lowPitchFd = reactContext.resources.openRawResourceFd(R.raw.lowpitch)

        // Offsets and lengths arrive as Long and are narrowed to Int to match the native
        // signatures.
        highPitchOffset   = highPitchFd.startOffset.toInt()
        highPitchLength   = highPitchFd.length.toInt()
        lowPitchOffset   = lowPitchFd.startOffset.toInt()
        lowPitchLength   = lowPitchFd.length.toInt()

        // Closing the descriptors does not invalidate the offsets, since those offsets refer to
        // the package file. If closing the high one throws, the low one is left open.
        try {
            highPitchFd.parcelFileDescriptor.close()
            lowPitchFd.parcelFileDescriptor.close()
        } catch (e: IOException) {
            Log.d("", "Pitches file descriptors close error.")
        }
    }

    private fun loadSuperpowered(key: String) {
        if (!superpoweredLoaded) {
            val audioManager = reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            var samplerate: String? = null
            var buffersize: String? = null

            // Both properties come back as decimal strings, such as "48000" and "256", and are
            // parsed below.
            audioManager.let {
                samplerate = it.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
                buffersize = it.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)
            }

            // Fall back to common defaults when the device reports nothing
            val samplerateValue = samplerate?.toInt() ?: 44100
            val buffersizeValue = buffersize?.toInt() ?: 512

            // The cache directory's path is handed to both native objects as their temporary
            // working path.
            val tempPath = reactContext.cacheDir.getAbsolutePath();

            System.loadLibrary("SuperpoweredPlayer")

            SuperpoweredPlayer(
                key,
                tempPath,
                samplerateValue,
                buffersizeValue,
            )

            // The metronome gets empty media paths and instead finds its two tick sounds by offset
            // and length within packageCodePath.
            MetronomePlayer(
                key,
                "",
                "",
                tempPath,
                samplerateValue,
                buffersizeValue,
                packageCodePath,
                highPitchOffset,
                highPitchLength,
                lowPitchOffset,
                lowPitchLength
            )

            superpoweredLoaded = true
        }
    }

    @ReactMethod
    fun initialize(key: String, promise: Promise) {
        loadSuperpowered(key)
        promise.resolve(true)
    }

    @ReactMethod
    fun loadMedias(path1: String, path2: String, local: Boolean, promise: Promise) {
        // Unlike the metronome setup, all four offset and length arguments are zero here, while
        // local is passed through unchanged.
        spLoadMedias(path1, path2, local, packageCodePath, 0,0,0,0)
        promise.resolve(true)
    }

    @ReactMethod
    fun playPause(promise: Promise) {
        spPlayPause()
        promise.resolve(true)
    }

    @ReactMethod
    fun play(promise: Promise) {
        spPlay()
        promise.resolve(true)
    }

    @ReactMethod
    fun pause(promise: Promise) {
        spPause()
        promise.resolve(true)
    }

    @ReactMethod
    fun setPosition(ms: Double, stop: Boolean, synchronizedStart: Boolean, promise: Promise) {
        spSetPosition(ms, stop, synchronizedStart)
        promise.resolve(true)
    }

    @ReactMethod
    fun getPosition(promise: Promise) {
        // Resolves with the Double the native side returns, without conversion.
        promise.resolve(spGetPosition())
    }

    @ReactMethod
    fun getDuration(promise: Promise) {
        promise.resolve(spGetDuration())
    }

    @ReactMethod
    fun setTempo(tempo: Double, masterTempo: Boolean) {
        spSetTempo(tempo, masterTempo)
    }

    @ReactMethod
    fun setPitchShiftCents(pitchShiftCents: Int) {
        spSetPitchShiftCents(pitchShiftCents)
    }

    @ReactMethod
    fun crossFader(value: Int) {
        spCrossFade(value)
    }

    @ReactMethod
    fun pauseMetronome() {
        spPauseMetronome()
    }

    @ReactMethod
    fun highTick(volume: Double) {
        spHighTick(volume)
    }

    @ReactMethod
    fun lowTick(volume: Double) {
        spLowTick(volume)
    }

    @ReactMethod
    fun mute(muted: Boolean) {
        spMute(muted)
    }

    //region Native code
    private external fun SuperpoweredPlayer(key: String, tempPath: String, samplerate: Int, buffersize: Int)
    private external fun MetronomePlayer(key: String, path1: String, path2: String, tempPath: String, samplerate: Int, buffersize: Int,
                                         apkPath: String, fileAoffset: Int, fileAlength: Int, fileBoffset: Int, fileBlength: Int)
    private external fun spLoadMedias(path1: String, path2: String, local: Boolean, apkPath: String,
                                      fileAoffset: Int, fileAlength: Int, fileBoffset: Int, fileBlength: Int)
    /**
     * Each external function binds to a native symbol built from this class's package, class name
     * and method name.
     */
    private external fun spPlayPause()
    private external fun spPlay()
    private external fun spPause()
    private external fun spSetPosition(ms: Double, stop: Boolean, synchronizedStart: Boolean)
    private external fun spSetTempo(tempo: Double, masterTempo: Boolean)
    private external fun spSetPitchShiftCents(pitchShiftCents: Int)
    private external fun spGetPosition(): Double
    private external fun spGetDuration(): Double
    private external fun spCrossFade(value: Int)
    private external fun spPauseMetronome()
    private external fun spHighTick(volume: Double)
    private external fun spLowTick(volume: Double)
    private external fun spMute(muted: Boolean)
    //endregion

}
