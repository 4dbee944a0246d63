/*
 * Registers the app's native modules with React Native. The framework calls createNativeModules
 * with the application context, and each manager is built with that same context. Each manager is
 * then reachable from JavaScript under the name its getName returns. The package contributes no
 * native views.
 */
package com.taltero.app.bridge

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import com.taltero.app.bridge.managers.DeviceManager
import com.taltero.app.bridge.managers.FacebookManager
import com.taltero.app.bridge.managers.FirebaseAnalyticsManager
import com.taltero.app.bridge.managers.FirebaseCrashlyticsManager
import com.taltero.app.bridge.managers.FirebasePushManager
import com.taltero.app.bridge.managers.FirebaseRemoteConfigManager
import com.taltero.app.bridge.managers.SuperpoweredManager
import com.taltero.app.bridge.managers.SuperpoweredRecordManager

class NPReactPackage : ReactPackage {

    // add native views
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<View, ReactShadowNode<*>>> {
        // Returned empty, so this package registers no view managers and JavaScript gets only the
        // modules listed below.
        val managers: MutableList<ViewManager<View, ReactShadowNode<*>>> = ArrayList()
        return managers
    }

    // add native modules/objects/hooks
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        val modules: MutableList<NativeModule> = ArrayList()

        // A fresh instance of every manager is built on each call, and all of them share the
        // passed-in ReactApplicationContext.
        modules.add(DeviceManager(reactContext))
        modules.add(FacebookManager(reactContext))
        modules.add(FirebasePushManager(reactContext))
        modules.add(FirebaseAnalyticsManager(reactContext))
        modules.add(FirebaseCrashlyticsManager(reactContext))
        modules.add(FirebaseRemoteConfigManager(reactContext))
        modules.add(SuperpoweredManager(reactContext))
        modules.add(SuperpoweredRecordManager(reactContext))

        return modules
    }
}
