package com.taltero.app.bridge

import com.facebook.internal.FacebookInitProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseJavaModule
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mockStatic
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * The start, not part of the test run: does React Native's part for NPReactPackage under
 * Robolectric. Prints each module's name and constants, then makes the calls of the JSON file
 * that the system property "calls" names, each [module, method, arguments...], and prints what
 * came back to JS, the events sent to it and the stand-ins' log lines.
 */
@RunWith(RobolectricTestRunner::class)
class BridgeExample {

    /** A JSON value as the bridge hands it on: numbers as Doubles, objects and arrays readable. */
    private fun js(value: Any?): Any? = when (value) {
        is JSONObject -> JavaOnlyMap.of(*value.keys().asSequence().flatMap { sequenceOf(it, js(value.get(it))) }.toList().toTypedArray())
        is JSONArray -> JavaOnlyArray.from((0 until value.length()).map { js(value.get(it)) })
        is Number -> value.toDouble()
        JSONObject.NULL -> null
        else -> value
    }

    private fun carried(value: Any?) = value == null || value is Boolean || value is Int || value is Double ||
        value is Float || value is String || value is ReadableMap || value is ReadableArray

    @Test
    fun run() {
        Robolectric.setupContentProvider(FacebookInitProvider::class.java)
        mockStatic(Arguments::class.java).use { arguments ->
            arguments.`when`<WritableMap> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
            val host = Host()
            host.modules.values.forEach { println("${it.name} ${(it as BaseJavaModule).constants.orEmpty()}") }
            val calls = JSONArray(File(System.getProperty("calls")).readText())
            for (i in 0 until calls.length()) {
                val call = calls.getJSONArray(i)
                println("> $call")
                ShadowLog.clear()
                try {
                    val settled = host.call(call.getString(0), call.getString(1), *(2 until call.length()).map { js(call.get(it)) }.toTypedArray())
                    if (settled != null && settled[0] == "resolve" && !carried(settled[1])) {
                        println("  error: the bridge can't carry a ${settled[1]!!.javaClass.name}")
                    } else if (settled != null) {
                        println("  ${settled[0]}: ${settled.drop(1).joinToString()}")
                    }
                } catch (e: Throwable) {
                    println("  threw $e")
                }
                ShadowLog.getLogs().filter { it.tag.startsWith("Firebase") || it.tag == "Superpowered" }.forEach { println("  [${it.tag}] ${it.msg}") }
                host.events.forEach { println("  event ${it.first}: ${it.second}") }
                host.events.clear()
            }
        }
    }
}
