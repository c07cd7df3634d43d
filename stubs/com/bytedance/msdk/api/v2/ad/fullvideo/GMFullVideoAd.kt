// Stand-in for the GroMore ad SDK: an interstitial (full-screen video) ad.
package com.bytedance.msdk.api.v2.ad.fullvideo

import android.app.Activity
import com.bytedance.msdk.api.AdError
import com.bytedance.msdk.api.v2.ad.GMBaseAd
import com.bytedance.msdk.api.v2.slot.GMAdSlotFullVideo

class GMFullVideoAd(activity: Activity, adUnitId: String) : GMBaseAd(activity, adUnitId) {
    private var listener: GMFullVideoAdListener? = null

    fun setFullVideoAdListener(listener: GMFullVideoAdListener) {
        this.listener = listener
    }

    fun loadAd(slot: GMAdSlotFullVideo, callback: GMFullVideoAdLoadCallback) = load({
        callback.onFullVideoAdLoad()
        callback.onFullVideoCached()
    }, callback::onFullVideoLoadFail)

    /**
     * Fires show, complete and close at once; the GroMore SDK plays a full-screen video before
     * these.
     */
    fun showFullAd(activity: Activity) = show({
        listener?.run {
            onFullVideoAdShow()
            onVideoComplete()
            onFullVideoAdClosed()
        }
    }, { listener?.onFullVideoAdShowFail(it) })
}

interface GMFullVideoAdListener {
    fun onFullVideoAdShow()
    fun onFullVideoAdShowFail(adError: AdError)
    fun onFullVideoAdClick()
    fun onFullVideoAdClosed()
    fun onVideoComplete()
    fun onSkippedVideo()
    fun onVideoError()
}

interface GMFullVideoAdLoadCallback {
    fun onFullVideoAdLoad()
    fun onFullVideoLoadFail(adError: AdError)
    fun onFullVideoCached()
}
