/*
 * Lets JavaScript switch the Facebook SDK's automatic app-event logging on or off. getConstants
 * exports an empty map.
 */
package com.taltero.app.bridge.managers

import com.facebook.FacebookSdk
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class FacebookManager(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {


    override fun getName(): String {
        return "FacebookManager"
    }

    override fun getConstants(): Map<String, Any> {
        val constants: MutableMap<String, Any> = LinkedHashMap()

        return constants
    }

    @ReactMethod
    fun enableFacebookAnalytics(enabled: Boolean) {
        // The flag is forwarded unchanged, and this module keeps no state of its own.
        FacebookSdk.setAutoLogAppEventsEnabled(enabled)
    }
}
