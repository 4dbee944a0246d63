// Stand-in for Firebase Remote Config. Its server is replaced by a JSON file of keys and values
// named by the system property firebase.remoteconfig.file: fetch reads that file.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.io.File

class FirebaseRemoteConfig private constructor() {

    private var settings = FirebaseRemoteConfigSettings.Builder().build()
    private var defaults: Map<String, String> = emptyMap()
    private var active: Map<String, String> = emptyMap()
    private var pending: Map<String, String>? = null
    private var lastFetchMillis = 0L

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        this.settings = settings
        return Tasks.forResult(null)
    }

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void?> {
        this.defaults = defaults.mapValues { it.value.toString() }
        return Tasks.forResult(null)
    }

    /** Values fetched less than [minimumFetchIntervalInSeconds] ago are kept instead of read again. */
    fun fetch(minimumFetchIntervalInSeconds: Long): Task<Void?> {
        if (lastFetchMillis > 0 && System.currentTimeMillis() - lastFetchMillis < minimumFetchIntervalInSeconds * 1000) {
            return Tasks.forResult(null)
        }
        return try {
            val path = System.getProperty(SERVER_FILE) ?: throw IllegalStateException("$SERVER_FILE is not set")
            val json = JSONObject(File(path).readText())
            pending = json.keys().asSequence().associateWith { json.get(it).toString() }
            lastFetchMillis = System.currentTimeMillis()
            Tasks.forResult(null)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    /** Makes the fetched values active; the task answers whether that changed anything. */
    fun activate(): Task<Boolean> {
        val fetched = pending ?: return Tasks.forResult(false)
        pending = null
        // The real activate answers true whenever a newer fetch is applied. This stub answers
        // false when the fetched values equal the active ones.
        val changed = fetched != active
        active = fetched
        return Tasks.forResult(changed)
    }

    fun fetchAndActivate(): Task<Boolean> =
        fetch(settings.minimumFetchIntervalInSeconds).onSuccessTask { activate() }

    private fun raw(key: String): String? = active[key] ?: defaults[key]

    fun getString(key: String): String = raw(key) ?: ""

    fun getBoolean(key: String): Boolean = raw(key)?.lowercase() in setOf("1", "true", "t", "yes", "y", "on")

    fun getLong(key: String): Long = raw(key)?.trim()?.toLongOrNull() ?: 0L

    fun getValue(key: String) = FirebaseRemoteConfigValue(raw(key)?.toByteArray() ?: ByteArray(0))

    companion object {
        const val SERVER_FILE = "firebase.remoteconfig.file"

        private val shared = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = shared
    }
}
