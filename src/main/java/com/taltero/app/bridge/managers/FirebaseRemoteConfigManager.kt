/*
 * Bridges Firebase Remote Config to JavaScript through a React Native module that holds one config
 * instance. JS calls initRemoteConfig first to set the fetch interval and in-app defaults, and it
 * can also start a background fetch and activate. fetchConfigNow and activateConfig then put
 * fetched values into effect and report the outcome through a promise. The four getters read the
 * active value for a key and resolve it at once.
 */
package com.taltero.app.bridge.managers

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

class FirebaseRemoteConfigManager(
    reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Every method shares this single instance, so settings and defaults persist from one call to
     * the next.
     */
    val remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    override fun getName(): String = "FirebaseRemoteConfigManager"

    override fun getConstants(): Map<String, Any> = mapOf()

    @ReactMethod
    fun initRemoteConfig(defaultParameters: ReadableMap, minimumFetchInterval: Float, fetchAndActivateNow: Boolean) {
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .apply {
                // A negative interval keeps the SDK's default minimum interval. Otherwise the
                // value is truncated, so 90.7 becomes 90 seconds.
                if (minimumFetchInterval >= 0)
                    setMinimumFetchIntervalInSeconds(minimumFetchInterval.toLong())
            }
            .build()
        remoteConfig.setConfigSettingsAsync(configSettings)

        val defaultParamsMap: Map<String, Any> = mutableMapOf<String, Any>().apply {
            defaultParameters.toHashMap().forEach {
                // For example, 3.0 % 1.0 is 0.0, so 3.0 is stored as 3L, while 2.5 leaves a
                // remainder of 0.5 and stays a Double.
                val value = it.value
                // Only String, Int, Float, Double and Boolean values become defaults. Any other value
                // type from JS is skipped without error. A whole Double is kept as a Long so getLong reads it.
                when (value) {
                    is String -> put(it.key, value)
                    is Int -> put(it.key, value)
                    is Float -> put(it.key, value)
                    is Double -> put(it.key, if (value % 1.0 == 0.0) value.toLong() else value)
                    is Boolean -> put(it.key, value)
                }
            }
        }
        remoteConfig.setDefaultsAsync(defaultParamsMap)

        if (fetchAndActivateNow) {
            // Passing 0 as the interval makes this fetch ignore the minimum set above. Activation
            // runs only after a successful fetch, and a failed fetch is dropped silently.
            remoteConfig.fetch(0).addOnSuccessListener {
                remoteConfig.activate()
            }
        }
    }

    @ReactMethod
    fun fetchConfigNow(activate: Boolean, promise: Promise) {
        // fetchAndActivate honours the configured minimum interval, so it may reuse cached values.
        // The other branch fetches with a zero interval but leaves the result inactive until
        // activateConfig runs.
        if (activate) {
            remoteConfig.fetchAndActivate().addOnCompleteListener {
                if (it.isSuccessful) {
                    promise.resolve(null)
                } else {
                    promise.reject(it.exception)
                }
            }
        } else {
            remoteConfig.fetch(0).addOnCompleteListener {
                if (it.isSuccessful) {
                    promise.resolve(null)
                } else {
                    promise.reject(it.exception)
                }
            }
        }
    }

    @ReactMethod
    fun activateConfig(promise: Promise) {
        remoteConfig.activate().addOnCompleteListener {
            if (it.isSuccessful) {
                promise.resolve(null)
            } else {
                promise.reject(it.exception)
            }
        }
    }

    @ReactMethod
    fun getStringValue(key: String, promise: Promise) {
        // The getters read only activated values or defaults, so a fetch without activation does
        // not change what they return.
        remoteConfig.getString(key).let {
            promise.resolve(it)
        }
    }

    @ReactMethod
    fun getBooleanValue(key: String, promise: Promise) {
        remoteConfig.getBoolean(key).let {
            promise.resolve(it)
        }
    }

    @ReactMethod
    fun getNumberValue(key: String, promise: Promise) {
        // Numbers are read with getLong, so JS receives whole numbers only, as a Double.
        remoteConfig.getLong(key).toDouble().let {
            promise.resolve(it)
        }
    }

    @ReactMethod
    fun getJSONValue(key: String, promise: Promise) {
        // The value's bytes are resolved as UTF-8 text, without JSON parsing.
        String(remoteConfig.getValue(key).asByteArray(), Charsets.UTF_8).let {
            promise.resolve(it)
        }
    }

}
