/*
 * Exposes a second native player, from the SuperpoweredRecordPlayer library, to JavaScript and
 * relays its state back as device events. initialize loads the library once and creates the native
 * player with the device's output sample rate, buffer size and cache directory. loadMedia and the
 * transport and seek calls then forward straight to JNI, resolving true or the native position and
 * duration. The four onPlayer methods have no Kotlin caller here; they turn their arguments into
 * maps emitted to JS listeners under the names ready, progress, complete and playing.
 */
package com.taltero.app.bridge.managers

import android.content.Context
import android.media.AudioManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class SuperpoweredRecordManager(
    val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "SuperpoweredRecordManager"

    override fun getConstants(): Map<String, Any> = mapOf()

    /**
     * Guards the one-time load. Once it is true, a second initialize resolves true without
     * touching the native side.
     */
    private var superpoweredLoaded = false

    val packageCodePath: String = reactContext.packageCodePath

    private fun loadSuperpowered(key: String) {
        if (!superpoweredLoaded) {
            val audioManager = reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            var samplerate: String? = null
            var buffersize: String? = null

            // getProperty gives the sample rate and frames per buffer as decimal strings, or null
            // when the device does not report them.
            audioManager.let {
                samplerate = it.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
                buffersize = it.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)
            }

            // Fall back to common defaults when the device reports nothing
            val samplerateValue = samplerate?.toInt() ?: 44100
            val buffersizeValue = buffersize?.toInt() ?: 512

            val tempPath = reactContext.cacheDir.getAbsolutePath();

            // The library must be loaded before the constructor call below and every other
            // external function, since they bind only once it is loaded.
            System.loadLibrary("SuperpoweredRecordPlayer")

            SuperpoweredRecordPlayer(
                key,
                tempPath,
                samplerateValue,
                buffersizeValue,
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
    fun loadMedia(path: String, promise: Promise) {
        // The file offset and length are passed as zero, with the package path supplied alongside
        // the media path.
        spLoadMedia(path, packageCodePath,0,0)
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
        promise.resolve(spGetPosition())
    }

    @ReactMethod
    fun getDuration(promise: Promise) {
        promise.resolve(spGetDuration())
    }

    /**
     * Emits through the JS device event emitter, so listeners subscribed to eventName receive
     * eventData, which may be null.
     */
    private fun sendEvent(eventName: String, eventData: WritableMap?) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, eventData)
    }

    // Callback method
    @Suppress("unused")
    fun onPlayerReady(duration: Double) {
        // For example, a duration of 182.5 arrives in JS as { duration: 182.5 }.
        val eventData: WritableMap = Arguments.createMap()
        eventData.putDouble("duration", duration)
        sendEvent("ready", eventData)
    }

    // Callback method
    @Suppress("unused")
    fun onPlayerProgress(position: Double, duration: Double) {
        val eventData: WritableMap = Arguments.createMap()
        eventData.putDouble("position", position)
        eventData.putDouble("duration", duration)
        sendEvent("progress", eventData)
    }

    // Callback method
    @Suppress("unused")
    fun onPlayerComplete() {
        // The complete event carries no payload, so its listeners receive null.
        sendEvent("complete", null)
    }

    // Callback method
    @Suppress("unused")
    fun onPlayerPlaying(isPlaying: Boolean) {
        // The playing flag is sent under the same name as the event itself.
        val eventData: WritableMap = Arguments.createMap()
        eventData.putBoolean("playing", isPlaying)
        sendEvent("playing", eventData)
    }

    //region Native code
    private external fun SuperpoweredRecordPlayer(key: String, tempPath: String, samplerate: Int, buffersize: Int)
    private external fun spLoadMedia(path: String, apkPath: String,
                                     fileOffset: Int, fileLength: Int)
    private external fun spPlayPause()
    private external fun spPlay()
    private external fun spPause()
    private external fun spSetPosition(ms: Double, stop: Boolean, synchronizedStart: Boolean)
    private external fun spGetPosition(): Double
    private external fun spGetDuration(): Double
    //endregion
}
