package com.taltero.app.bridge

import android.app.Activity
import android.os.Looper
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy

/**
 * Does React Native's part on the JVM, for the tests and the example: a ReactApplicationContext
 * over the application with a resumed activity, which keeps the events sent to JS, and the
 * modules that NPReactPackage hands the host, by name.
 */
class Host : ReactApplicationContext(RuntimeEnvironment.getApplication()) {

    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val events = ArrayList<Pair<String, Any?>>()
    val modules: Map<String, NativeModule>

    init {
        onHostResume(activity)
        modules = NPReactPackage().createNativeModules(this).associateBy { it.name }
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
        Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, _, args ->
            events.add(args[0] as String to args[1])
        } as T

    /**
     * Calls a module's @ReactMethod by name as the bridge does: a JS number becomes the
     * parameter's Double, Float or Int, and a Promise goes last where the method takes one. Then
     * runs what the main looper holds and answers how the promise settled ("resolve" or "reject"
     * with its arguments), or null.
     */
    fun call(module: String, method: String, vararg jsArgs: Any?): List<Any?>? {
        val target = modules.getValue(module)
        val function = target.javaClass.methods.single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
        var settled: List<Any?>? = null
        val promise = mock(Promise::class.java) { settled = listOf(it.method.name) + it.arguments; null }
        val args = jsArgs.zip(function.parameterTypes) { arg, type ->
            when {
                arg !is Number -> arg
                type == Float::class.java -> arg.toFloat()
                type == Int::class.java -> arg.toInt()
                else -> arg.toDouble()
            }
        } + if (function.parameterTypes.lastOrNull() == Promise::class.java) listOf(promise) else listOf()
        try {
            function.invoke(target, *args.toTypedArray())
        } catch (e: InvocationTargetException) {
            throw e.cause!!
        }
        shadowOf(Looper.getMainLooper()).idle()
        return settled
    }
}
