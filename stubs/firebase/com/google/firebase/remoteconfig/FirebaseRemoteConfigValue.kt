// Stand-in for a Firebase Remote Config value (see FirebaseRemoteConfig.kt).
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigValue(private val bytes: ByteArray) {

    fun asByteArray(): ByteArray = bytes
}
