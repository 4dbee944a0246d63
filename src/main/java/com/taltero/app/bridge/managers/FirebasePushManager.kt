/*
 * Exposes the device's Firebase Cloud Messaging registration token to JavaScript through a
 * promise. getConstants returns an empty map.
 */
package com.taltero.app.bridge.managers

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.firebase.messaging.FirebaseMessaging

class FirebasePushManager(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {


    override fun getName(): String {
        return "FirebasePushManager"
    }

    override fun getConstants(): Map<String, Any> {
        val constants: MutableMap<String, Any> = LinkedHashMap()


        return constants
    }

    /**
     * Each call starts a new token request on FirebaseMessaging, and this module caches nothing
     * between calls.
     */
    @ReactMethod
    fun getFCMToken(promise: Promise) {
        // The promise is resolved with the token once the fetch task succeeds, and rejected if it fails.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            promise.resolve(token)
        }.addOnFailureListener { promise.reject(it) }
    }
}
