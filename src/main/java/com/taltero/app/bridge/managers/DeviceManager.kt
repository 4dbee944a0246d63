/*
 * Gives JavaScript control over the screen-awake window flag and the device vibrator. getConstants
 * exports style names whose values equal their keys. hapticNotification and hapticImpact match the
 * passed string against those names to pick a VibrationEffect, and a string that matches none does
 * nothing. Every haptic path ends in vibrate.
 */
package com.taltero.app.bridge.managers

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.WindowManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class DeviceManager(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "DeviceManager"
    }

    override fun getConstants(): Map<String, Any> {
        // Keys and values are identical, so JavaScript can pass an exported constant straight back
        // into the haptic methods.
        val constants: MutableMap<String, Any> = LinkedHashMap()
        constants["IMPACT_LIGHT"] = "IMPACT_LIGHT"
        constants["IMPACT_MEDIUM"] = "IMPACT_MEDIUM"
        constants["IMPACT_HEAVY"] = "IMPACT_HEAVY"
        constants["NOTIFICATION_ERROR"] = "NOTIFICATION_ERROR"
        constants["NOTIFICATION_SUCCESS"] = "NOTIFICATION_SUCCESS"
        constants["NOTIFICATION_WARNING"] = "NOTIFICATION_WARNING"
        return constants
    }


    @ReactMethod
    fun keepScreenAwake(keepAwake: Boolean) {
        // When no activity is attached, currentActivity is null and the safe calls skip the
        // change. Window flags are changed inside runOnUiThread because bridge calls do not arrive
        // on the UI thread.
        val activity = currentActivity
        if (keepAwake) {
            activity?.runOnUiThread { activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        } else {
            activity?.runOnUiThread { activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        }
    }

    @ReactMethod
    fun hapticNotification(style: String) {
        // createWaveform takes parallel arrays of timings in milliseconds and amplitudes from 0 to
        // 255, and -1 means play once. NOTIFICATION_SUCCESS traces as 0 ms idle, 30 ms at 150, 60
        // ms off, then 30 ms at full strength.
        when (style) {
            "NOTIFICATION_SUCCESS" -> vibrate(VibrationEffect.createWaveform(longArrayOf(0, 30, 60, 30), intArrayOf(0, 150, 0, VibrationEffect.MAX_AMPLITUDE), -1))
            "NOTIFICATION_WARNING" -> vibrate(VibrationEffect.createWaveform(longArrayOf(0, 40, 100, 40), intArrayOf(0, VibrationEffect.MAX_AMPLITUDE, 0, 150), -1))
            "NOTIFICATION_ERROR" -> vibrate(VibrationEffect.createWaveform(longArrayOf(0, 40, 60, 40, 60, 40), intArrayOf(0, VibrationEffect.MAX_AMPLITUDE, 0, VibrationEffect.MAX_AMPLITUDE, 0, VibrationEffect.MAX_AMPLITUDE), -1))
        }
    }

    @ReactMethod
    fun hapticImpact(style: String) {
        // createOneShot takes a duration and an amplitude, so both rise together: light is 20 ms
        // at 80, medium is 30 ms at 160, and heavy is 40 ms at maximum.
        when (style) {
            "IMPACT_LIGHT" -> vibrate(VibrationEffect.createOneShot(20, 80))
            "IMPACT_MEDIUM" -> vibrate(VibrationEffect.createOneShot(30, 160))
            "IMPACT_HEAVY" -> vibrate(VibrationEffect.createOneShot(40, VibrationEffect.MAX_AMPLITUDE))
        }
    }

    @ReactMethod
    fun hapticSelection() {
        // Uses the shortest and weakest pulse of all the haptics, 10 ms at amplitude 60.
        vibrate(VibrationEffect.createOneShot(10, 60))
    }

    /**
     * Looks up the Vibrator system service on every call instead of keeping a reference.
     */
    private fun vibrate(effect: VibrationEffect) {
        (reactApplicationContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(effect)
    }
}
