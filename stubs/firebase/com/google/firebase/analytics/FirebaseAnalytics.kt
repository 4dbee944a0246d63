// Stand-in for Firebase Analytics, which needs Google Play services and Google's servers: each
// event is written to android.util.Log (tag FirebaseAnalytics) instead of being uploaded.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    /**
     * This stub defines ten event names. The real FirebaseAnalytics.Event defines many more, such
     * as LEVEL_UP.
     */
    object Event {
        const val TUTORIAL_BEGIN = "tutorial_begin"
        const val TUTORIAL_COMPLETE = "tutorial_complete"
        const val LOGIN = "login"
        const val SIGN_UP = "sign_up"
        const val PRESENT_OFFER = "present_offer"
        const val SEARCH = "search"
        const val SELECT_CONTENT = "select_content"
        const val ADD_TO_CART = "add_to_cart"
        const val BEGIN_CHECKOUT = "begin_checkout"
        const val REMOVE_FROM_CART = "remove_from_cart"
    }

    private var collectionEnabled = true
    private var userId: String? = null
    private val userProperties = LinkedHashMap<String, String?>()

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    fun setUserId(id: String?) {
        userId = id
    }

    fun setUserProperty(name: String, value: String?) {
        userProperties[name] = value
    }

    fun logEvent(name: String, params: Bundle?) {
        if (!collectionEnabled) return
        val values = params?.keySet()?.sorted()?.joinToString { "$it=${params.get(it)}" }.orEmpty()
        Log.i("FirebaseAnalytics", "event $name {$values} userId=$userId userProperties=$userProperties")
    }

    companion object {
        private val shared = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = shared
    }
}
