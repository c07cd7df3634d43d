// Stand-in for the maker's analytics library (its server is not available): events go to the
// Android log.
package com.ixtafen.event

import android.content.Context
import android.util.Log

object EwEventSDK {
    @JvmField
    val YIFAN = Platform()

    fun getYIFAN() = YIFAN

    class Platform {
        fun logEvent(context: Context, name: String, params: Map<String, Any>) {
            Log.i("EwEventSDK", "$name $params")
        }

        fun setUserProperty(context: Context, name: String, value: String) {
            Log.i("EwEventSDK", "$name=$value")
        }
    }
}
