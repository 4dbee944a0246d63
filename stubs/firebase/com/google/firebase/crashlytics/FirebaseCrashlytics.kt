// Stand-in for Firebase Crashlytics, which needs Google's servers: each report is written to
// android.util.Log (tag FirebaseCrashlytics) instead of being uploaded.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    private var collectionEnabled = true
    private var userId: String? = null
    private val lines = ArrayList<String>()

    /** Keeps the line for the next report. */
    fun log(message: String) {
        lines.add(message)
    }

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    fun setUserId(identifier: String) {
        userId = identifier
    }

    fun recordException(throwable: Throwable) {
        if (!collectionEnabled) return
        val frames = throwable.stackTrace.joinToString("\n") { "  at $it" }
        Log.e("FirebaseCrashlytics", "non-fatal ${throwable.message}\n$frames\nuserId=$userId\nlog:\n" + lines.joinToString("\n"))
        lines.clear()
    }

    companion object {
        private val shared = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = shared
    }
}
