// Stand-in for the GroMore ad SDK: what its banner, interstitial and rewarded ads share. Results
// come on the main looper; a blank ad unit id fails to load.
package com.bytedance.msdk.api.v2.ad

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.bytedance.msdk.api.AdError

abstract class GMBaseAd(protected val context: Context, val adNetworkRitId: String) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Fixed values here; the GroMore SDK fills in the network id and eCPM from the ad that loaded.
     */
    val adNetworkPlatformId = -1
    val preEcpm = "0"
    var isReady = false
        private set

    fun getAdLoadInfoList(): List<String> = emptyList()

    protected fun load(loaded: () -> Unit, failed: (AdError) -> Unit) {
        handler.post {
            if (adNetworkRitId.isBlank()) failed(AdError(40001, "blank ad unit id"))
            else {
                isReady = true
                loaded()
            }
        }
    }

    protected fun show(shown: () -> Unit, failed: (AdError) -> Unit) {
        handler.post {
            if (isReady) {
                isReady = false
                shown()
            } else failed(AdError(40002, "ad not ready"))
        }
    }

    fun destroy() {
        handler.removeCallbacksAndMessages(null)
        isReady = false
    }
}
