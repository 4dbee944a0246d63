/*
 * Reports JavaScript errors and breadcrumb messages to Firebase Crashlytics. recordException
 * rebuilds a Java stack trace from the JavaScript frame array and wraps the formatted message in a
 * JavascriptException. It logs the formatted trace, then either throws the exception or records it
 * as non-fatal. The remaining methods forward to the shared Crashlytics instance.
 */
package com.taltero.app.bridge.managers

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.common.JavascriptException
import com.facebook.react.util.JSStackTrace
import com.google.firebase.crashlytics.FirebaseCrashlytics

class FirebaseCrashlyticsManager(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {


    override fun getName(): String {
        return "FirebaseCrashlyticsManager"
    }

    @ReactMethod
    fun log(message: String) {
        FirebaseCrashlytics.getInstance().log(message)
    }

    @ReactMethod
    fun enableCrashlytics(enabled: Boolean) {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled)
    }

    @ReactMethod
    fun setUserId(userId: String) {
        FirebaseCrashlytics.getInstance().setUserId(userId)
    }

    @ReactMethod
    fun recordException(title: String, frameArray: ReadableArray, isFatal: Boolean) {
        // One slot per JavaScript frame, filled in the same order as frameArray.
        val stackTraceElements =
            arrayOfNulls<StackTraceElement>(frameArray.size())
        for (i in 0 until frameArray.size()) {
            val frameMap = frameArray.getMap(i)
            // The function part is the method name, "@" and the line number. For example,
            // methodName "render" with lineNumber 42 gives "render@42", and a frame without
            // methodName gives "Unknown Function@42".
            val methodName: String = if (frameMap.hasKey("methodName")) {
                frameMap.getString("methodName")!! + "@"
            } else {
                "Unknown Function@"
            }
            val func = methodName + frameMap.getInt("lineNumber")
            // The JavaScript column is placed in StackTraceElement's line-number slot, and the
            // class name is left empty.
            val column = frameMap.getInt("column")
            stackTraceElements[i] =
                StackTraceElement("", func, frameMap.getString("file"), column)
        }

        val exception = JavascriptException(
            JSStackTrace.format(
                title,
                frameArray
            )
        )
        // Replacing the trace makes the report show the JavaScript frames rather than the point
        // where the exception was built here.
        exception.stackTrace = stackTraceElements

        // The formatted trace is added to the Crashlytics log before the exception is thrown or
        // recorded.
        FirebaseCrashlytics.getInstance()
            .log(JSStackTrace.format(title, frameArray))

        // A fatal error is thrown out of this method rather than passed to recordException.
        if (isFatal) {
            throw exception
        } else {
            FirebaseCrashlytics.getInstance().recordException(exception)
        }
    }
}
