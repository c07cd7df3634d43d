// Stand-in for the GroMore ad SDK: its entry point. The config "loads" on the main looper.
package com.bytedance.msdk.api.v2

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

object GMMediationAdSdk {
    private var configLoaded = false
    var privacyConfig: GMPrivacyConfig? = null
        private set

    fun requestPermissionIfNecessary(context: Context) {
        // This only logs; the GroMore SDK asks the user for runtime permissions.
        Log.d("GMMediationAdSdk", "requestPermissionIfNecessary")
    }

    fun updatePrivacyConfig(config: GMPrivacyConfig) {
        privacyConfig = config
    }

    fun configLoadSuccess() = configLoaded

    fun registerConfigCallback(callback: ConfigCallback) {
        Handler(Looper.getMainLooper()).post {
            configLoaded = true
            callback.configLoad()
        }
    }

    fun interface ConfigCallback {
        fun configLoad()
    }
}

abstract class GMPrivacyConfig
