/*
 * Checks that NPReactPackage hands its eight modules and no view managers, then drives
 * DeviceManager and FacebookManager through Host, which calls their React methods by name over a
 * Robolectric activity. The keep-screen-on flag is read from that activity's window, vibrations
 * from Robolectric's ShadowVibrator, and the automatic logging setting from FacebookSdk. JUnit
 * makes a new instance for each test method, so each test gets its own Host.
 */
package com.taltero.app.bridge

import android.content.Context
import android.os.Vibrator
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import com.facebook.FacebookSdk
import com.facebook.react.bridge.BaseJavaModule
import com.facebook.internal.FacebookInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator

@RunWith(RobolectricTestRunner::class)
class BridgeTest {

    private val host = Host()

    @Test
    fun packageHandsEightModulesAndNoViewManagers() {
        assertEquals(
            setOf("DeviceManager", "FacebookManager", "FirebasePushManager", "FirebaseAnalyticsManager", "FirebaseCrashlyticsManager",
                "FirebaseRemoteConfigManager", "SuperpoweredManager", "SuperpoweredRecordManager"),
            host.modules.keys
        )
        // The count is checked as well as the names because Host's associateBy keeps only the last
        // of any modules that share a name.
        assertEquals(8, NPReactPackage().createNativeModules(host).size)
        assertTrue(NPReactPackage().createViewManagers(host).isEmpty())
    }

    /**
     * The infix and binds tighter than !=, so this is (flags and FLAG_KEEP_SCREEN_ON) != 0, true
     * only while the window has the keep-screen-on bit.
     */
    private fun screenKeptOn() = host.activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0

    @Test
    fun keepScreenAwakeSetsAndClearsTheFlagOfTheCurrentActivity() {
        host.call("DeviceManager", "keepScreenAwake", true)
        assertTrue(screenKeptOn())
        host.call("DeviceManager", "keepScreenAwake", false)
        assertFalse(screenKeptOn())

        // After the host is destroyed, the test expects keepScreenAwake(true) to leave the flag
        // off.
        host.onHostDestroy()
        host.call("DeviceManager", "keepScreenAwake", true)
        assertFalse(screenKeptOn())
    }

    @Test
    fun eachHapticStyleGivesItsOwnVibrationAndAnUnknownStyleNone() {
        val vibrator = shadowOf(host.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        // Style names come from DeviceManager's constants. With SELECTION added, seven distinct
        // results need at least six constant values, each starting with IMPACT or NOTIFICATION to
        // reach one of the two methods below.
        val styles = (host.modules.getValue("DeviceManager") as BaseJavaModule).constants!!.values.map { it as String }
        val vibrations = (styles + "SELECTION").map { style ->
            ShadowVibrator.reset()
            when {
                style.startsWith("IMPACT") -> host.call("DeviceManager", "hapticImpact", style)
                style.startsWith("NOTIFICATION") -> host.call("DeviceManager", "hapticNotification", style)
                else -> host.call("DeviceManager", "hapticSelection")
            }
            assertTrue(style, vibrator.isVibrating)
            // A one-shot vibration shows up in milliseconds and a waveform in pattern, so the pair
            // tells styles apart whichever kind they use.
            vibrator.milliseconds to vibrator.pattern?.toList()
        }
        assertEquals(7, vibrations.toSet().size)

        ShadowVibrator.reset()
        // Each method is given a style from the other family, which the test expects to start no
        // vibration.
        host.call("DeviceManager", "hapticImpact", "NOTIFICATION_ERROR")
        host.call("DeviceManager", "hapticNotification", "SOFT")
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun enableFacebookAnalyticsTurnsAutomaticLoggingOnAndOff() {
        // The Facebook SDK's content provider initializes the SDK, which has to happen before the
        // manager changes its settings.
        Robolectric.setupContentProvider(FacebookInitProvider::class.java)
        host.call("FacebookManager", "enableFacebookAnalytics", true)
        assertTrue(FacebookSdk.getAutoLogAppEventsEnabled())
        host.call("FacebookManager", "enableFacebookAnalytics", false)
        assertFalse(FacebookSdk.getAutoLogAppEventsEnabled())
    }
}
