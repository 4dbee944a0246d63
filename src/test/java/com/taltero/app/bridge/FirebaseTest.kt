/*
 * Drives the four Firebase modules through Host, with the stub SDK classes under stubs/firebase on
 * the classpath. Analytics and Crashlytics write what they would upload to android.util.Log, which
 * Robolectric's ShadowLog keeps for each tag. Messaging resolves a random token, and Remote Config
 * reads a JSON file named by a system property. Each promise comes back as Host.call's list of
 * "resolve" or "reject" followed by its arguments. Each stub holds its state in one shared
 * instance, so a setting a test changes can outlast that test.
 */
package com.taltero.app.bridge

import com.facebook.react.bridge.BaseJavaModule
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.common.JavascriptException
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.mockStatic
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class FirebaseTest {

    private val host = Host()

    /**
     * Only messages logged under this tag are kept, in the order they were written.
     */
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun analyticsConstantsAreTheEventNames() {
        // SCORE maps to "score" here, yet the stub's Event object has no SCORE, so the module's
        // constants hold more than the stub's event names.
        val constants = (host.modules.getValue("FirebaseAnalyticsManager") as BaseJavaModule).constants!!
        assertEquals("tutorial_begin", constants["TUTORIAL_BEGIN"])
        assertEquals("remove_from_cart", constants["REMOVE_FROM_CART"])
        assertEquals("score", constants["SCORE"])
    }

    @Test
    fun eventsCarryUserAndParametersWhileCollectionIsEnabled() {
        host.call("FirebaseAnalyticsManager", "enableFirebaseAnalytics", true)
        host.call("FirebaseAnalyticsManager", "setUserId", "u1")
        host.call("FirebaseAnalyticsManager", "setUserProperty", "plan", "pro")
        // The stub sorts bundle keys, which gives points, song, won in the expected line. The
        // empty "list" array does not appear in the log, so the module leaves it out of the
        // bundle. 12.0 stays a Double.
        host.call("FirebaseAnalyticsManager", "logEvent", "score", JavaOnlyMap.of("song", "a", "points", 12.0, "won", true, "list", JavaOnlyArray()))
        // A null parameter map logs as an event with {}.
        host.call("FirebaseAnalyticsManager", "logEvent", "play", null)
        host.call("FirebaseAnalyticsManager", "enableFirebaseAnalytics", false)
        // Collection is off at this point, so the stub returns before logging and only two lines
        // are expected.
        host.call("FirebaseAnalyticsManager", "logEvent", "download", null)
        assertEquals(
            listOf("event score {points=12.0, song=a, won=true} userId=u1 userProperties={plan=pro}",
                "event play {} userId=u1 userProperties={plan=pro}"),
            logs("FirebaseAnalytics")
        )
    }

    @Test
    fun crashlyticsRecordsNonFatalErrorsWithTheJsStackAndThrowsFatalOnes() {
        // One JS stack frame as the bridge passes it. lineNumber and column are Doubles, as every
        // JS number is.
        val frames = JavaOnlyArray.of(JavaOnlyMap.of("methodName", "render", "file", "App.js", "lineNumber", 12.0, "column", 4.0))
        host.call("FirebaseCrashlyticsManager", "setUserId", "u1")
        host.call("FirebaseCrashlyticsManager", "log", "opened score")
        host.call("FirebaseCrashlyticsManager", "recordException", "TypeError: x", frames, false)
        val report = logs("FirebaseCrashlytics").single()
        // The stub prints each StackTraceElement with toString, which gives
        // "class.method(file:line)". ".render@12(App.js:4)" therefore shows an empty class name,
        // "render@12" as the method and the column 4 as the element's line.
        assertTrue(report, report.contains("at .render@12(App.js:4)") && report.contains("userId=u1") && report.contains("opened score"))
        assertTrue(report, report.contains("TypeError: x"))

        // With collection off, the stub's recordException returns before logging, so the count
        // stays at one.
        host.call("FirebaseCrashlyticsManager", "enableCrashlytics", false)
        host.call("FirebaseCrashlyticsManager", "recordException", "TypeError: y", frames, false)
        assertEquals(1, logs("FirebaseCrashlytics").size)

        // A fatal record reaches the caller as a JavascriptException instead of being logged. Host
        // unwraps it from the reflective InvocationTargetException.
        val fatal = assertThrows(JavascriptException::class.java) {
            host.call("FirebaseCrashlyticsManager", "recordException", "TypeError: z", frames, true)
        }
        assertTrue(fatal.message!!, fatal.message!!.startsWith("TypeError: z") && fatal.message!!.contains("render"))
        // Turns collection back on, because the Crashlytics stub instance is shared.
        host.call("FirebaseCrashlyticsManager", "enableCrashlytics", true)
    }

    @Test
    fun pushTokenIsResolvedAndStaysTheSame() {
        // Host.call gives null when the promise never settles, and !! makes that fail the test
        // here.
        val token = host.call("FirebasePushManager", "getFCMToken")!!
        assertEquals("resolve", token[0])
        assertTrue((token[1] as String).isNotEmpty())
        // The stub makes its token lazily, once, so a second call resolves with an equal list.
        assertEquals(token, host.call("FirebasePushManager", "getFCMToken"))

        // The failed task is built before mockStatic, because inside the block every static method
        // of Tasks is mocked, forException included. There the stub's forResult call gets this
        // task, and the module rejects.
        val offline = Tasks.forException<String>(IOException("SERVICE_NOT_AVAILABLE"))
        mockStatic(Tasks::class.java).use {
            it.`when`<Task<String>> { Tasks.forResult(any<String>()) }.thenReturn(offline)
            assertEquals("reject", host.call("FirebasePushManager", "getFCMToken")?.get(0))
        }
    }

    @Test
    fun remoteConfigReadsDefaultsThenFetchedAndActivatedValues() {
        // This temp file plays the Remote Config server for the stub's fetch.
        val server = File.createTempFile("remote", ".json")
        server.writeText("""{"greeting": "hello", "count": 3, "on": "yes", "layout": {"rows": 2}}""")
        System.setProperty(FirebaseRemoteConfig.SERVER_FILE, server.path)
        host.call("FirebaseRemoteConfigManager", "initRemoteConfig",
            JavaOnlyMap.of("greeting", "hi", "count", 12.0, "ratio", 0.5, "on", false), 0, false)
        assertEquals(listOf("resolve", "hi"), host.call("FirebaseRemoteConfigManager", "getStringValue", "greeting"))
        assertEquals(listOf("resolve", 12.0), host.call("FirebaseRemoteConfigManager", "getNumberValue", "count"))
        assertEquals(listOf("resolve", 0.0), host.call("FirebaseRemoteConfigManager", "getNumberValue", "ratio"))
        // The default false is stored as the string "false", which is not in the stub's set of
        // true strings.
        assertEquals(listOf("resolve", false), host.call("FirebaseRemoteConfigManager", "getBooleanValue", "on"))

        // fetchConfigNow(false) leaves the fetched values pending: the next read still gives the
        // default "hi".
        assertEquals(listOf("resolve", null), host.call("FirebaseRemoteConfigManager", "fetchConfigNow", false))
        assertEquals(listOf("resolve", "hi"), host.call("FirebaseRemoteConfigManager", "getStringValue", "greeting"))
        // Activation swaps the fetched values in. "yes" reads as true, and the nested object comes
        // back as its JSON text.
        assertEquals(listOf("resolve", null), host.call("FirebaseRemoteConfigManager", "activateConfig"))
        assertEquals(listOf("resolve", "hello"), host.call("FirebaseRemoteConfigManager", "getStringValue", "greeting"))
        assertEquals(listOf("resolve", 3.0), host.call("FirebaseRemoteConfigManager", "getNumberValue", "count"))
        assertEquals(listOf("resolve", true), host.call("FirebaseRemoteConfigManager", "getBooleanValue", "on"))
        assertEquals(listOf("resolve", """{"rows":2}"""), host.call("FirebaseRemoteConfigManager", "getJSONValue", "layout"))

        server.writeText("""{"greeting": "hey"}""")
        // With true, the call fetches and also activates, as the next read of "hey" shows.
        assertEquals(listOf("resolve", null), host.call("FirebaseRemoteConfigManager", "fetchConfigNow", true))
        assertEquals(listOf("resolve", "hey"), host.call("FirebaseRemoteConfigManager", "getStringValue", "greeting"))
        server.writeText("not json")
        // JSONObject cannot parse the file, so the stub answers with a failed task and the promise
        // rejects.
        assertEquals("reject", host.call("FirebaseRemoteConfigManager", "fetchConfigNow", true)!![0])
        System.clearProperty(FirebaseRemoteConfig.SERVER_FILE)
        // Without the property, the stub throws IllegalStateException inside fetch, which also
        // rejects.
        assertEquals("reject", host.call("FirebaseRemoteConfigManager", "fetchConfigNow", false)!![0])

        System.setProperty(FirebaseRemoteConfig.SERVER_FILE, server.path)
        server.writeText("""{"greeting": "hello again"}""")
        // After re-initializing with empty defaults, -1 and true, the next read gives the file's
        // new value, so this call has fetched and activated.
        host.call("FirebaseRemoteConfigManager", "initRemoteConfig", JavaOnlyMap(), -1, true)
        assertEquals(listOf("resolve", "hello again"), host.call("FirebaseRemoteConfigManager", "getStringValue", "greeting"))
        server.delete()
    }
}
