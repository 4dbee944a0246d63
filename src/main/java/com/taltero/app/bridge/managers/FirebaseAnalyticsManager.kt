/*
 * Forwards analytics calls from JavaScript to one FirebaseAnalytics instance created with the
 * module. getConstants exports event names, so JavaScript can pass them back as the type argument
 * of logEvent. logEvent converts the JavaScript parameter map into a Bundle before logging. The
 * other methods pass their arguments through unchanged.
 */
package com.taltero.app.bridge.managers

import android.os.Bundle
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseAnalyticsManager(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {


    override fun getName(): String {
        return "FirebaseAnalyticsManager"
    }

    /**
     * Obtained once at construction from the application context and shared by every method below.
     */
    val analytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(reactApplicationContext)

    override fun getConstants(): Map<String, Any> {
        val constants: MutableMap<String, Any> = LinkedHashMap()

        // Entries from here to REMOVE_FROM_CART map to Firebase's predefined event names.
        constants["TUTORIAL_BEGIN"] = FirebaseAnalytics.Event.TUTORIAL_BEGIN
        constants["TUTORIAL_COMPLETE"] = FirebaseAnalytics.Event.TUTORIAL_COMPLETE

        constants["LOGIN"] = FirebaseAnalytics.Event.LOGIN
        constants["SIGN_UP"] = FirebaseAnalytics.Event.SIGN_UP
        constants["PRESENT_OFFER"] = FirebaseAnalytics.Event.PRESENT_OFFER
        constants["SEARCH"] = FirebaseAnalytics.Event.SEARCH

        constants["SELECT_CONTENT"] = FirebaseAnalytics.Event.SELECT_CONTENT

        constants["ADD_TO_CART"] = FirebaseAnalytics.Event.ADD_TO_CART
        constants["BEGIN_CHECKOUT"] = FirebaseAnalytics.Event.BEGIN_CHECKOUT
        constants["REMOVE_FROM_CART"] = FirebaseAnalytics.Event.REMOVE_FROM_CART

        // From SCORE on, the values are app-defined lowercase strings rather than Firebase
        // constants, and they are logged under exactly these names.
        constants["SCORE"] = "score"

        constants["DOWNLOAD"] = "download"

        constants["PLAY"] = "play"
        constants["ANNOTATION"] = "annotation"
        constants["ADD_FAVORITE"] = "add_favorite"

        constants["COMPOSITION_PURCHASE"] = "composition_purchase"
        constants["SUBSCRIPTION"] = "subscription"

        constants["TEST"] = "test"


        return constants
    }

    @ReactMethod
    fun enableFirebaseAnalytics(enabled: Boolean) {
        // Turns collection on or off for the whole Firebase Analytics instance, not just for this
        // module.
        analytics.setAnalyticsCollectionEnabled(enabled)
    }

    @ReactMethod
    fun setUserId(userId: String) {
        analytics.setUserId(userId)
    }

    @ReactMethod
    fun setUserProperty(key: String, value: String) {
        // Key and value are forwarded as given, with no check against the exported constants.
        analytics.setUserProperty(key, value)
    }

    @ReactMethod
    fun logEvent(type: String, parameters: ReadableMap?) {
        // Only String, Int, Float, Double and Boolean values are copied. A value of any other type,
        // including nested maps and lists, is left out. A null map logs the event with an empty
        // bundle.
        val params = Bundle()

        if (parameters != null) {
            // Each entry keeps its original key. For example, {level: 3.0, name: "a", tags: [1]}
            // gives a Bundle with level as a double and name as a string, while tags is dropped.
            parameters.toHashMap().forEach {
                when (val value = it.value) {
                    is String -> params.putString(it.key, value)
                    is Int -> params.putInt(it.key, value)
                    is Float -> params.putFloat(it.key, value)
                    is Double -> params.putDouble(it.key, value)
                    is Boolean -> params.putBoolean(it.key, value)
                }
            }
        }

        // type is used as the event name exactly as passed, usually one of the exported constants.
        analytics.logEvent(type, params)
    }
}
