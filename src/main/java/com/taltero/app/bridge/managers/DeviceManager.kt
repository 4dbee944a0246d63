package com.taltero.app.bridge.managers

import android.view.WindowManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class DeviceManager(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "DeviceManager"
    }

    /**
     * Each value equals its key, so JavaScript can pass a constant straight back as the style
     * argument of the haptic methods.
     */
    override fun getConstants(): Map<String, Any> {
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
        // Nothing happens when no activity is attached. Window flags are changed on the UI thread
        // because bridge calls arrive on a different thread.
        val activity = currentActivity
        if (keepAwake) {
            activity?.runOnUiThread { activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        } else {
            activity?.runOnUiThread { activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        }
    }

    @ReactMethod
    fun hapticNotification(style: String) {
    }

    @ReactMethod
    fun hapticImpact(style: String) {
    }

    @ReactMethod
    fun hapticSelection() {
    }
}
