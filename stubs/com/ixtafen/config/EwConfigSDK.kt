// Stand-in for the maker's remote-config library (its server is not available): values are JVM
// system properties.
package com.ixtafen.config

object EwConfigSDK {
    fun getUMENG() = Umeng

    object Umeng {
        fun getIntValue(key: String, default: Int) = System.getProperty(key)?.toIntOrNull() ?: default
    }

    class RemoteSource
}
