// Stand-in for the GroMore ad SDK: a rewarded video ad; a shown ad always earns its reward.
package com.bytedance.msdk.api.v2.ad.reward

import android.app.Activity
import com.bytedance.msdk.api.AdError
import com.bytedance.msdk.api.reward.RewardItem
import com.bytedance.msdk.api.v2.ad.GMBaseAd
import com.bytedance.msdk.api.v2.slot.GMAdSlotRewardVideo

class GMRewardAd(activity: Activity, adUnitId: String) : GMBaseAd(activity, adUnitId) {
    private var listener: GMRewardedAdListener? = null

    fun setRewardAdListener(listener: GMRewardedAdListener) {
        this.listener = listener
    }

    /**
     * The slot is ignored here, while the real SDK requests the ad with the slot's settings.
     */
    fun loadAd(slot: GMAdSlotRewardVideo, callback: GMRewardedAdLoadCallback) = load({
        callback.onRewardVideoAdLoad()
        callback.onRewardVideoCached()
    }, callback::onRewardVideoLoadFail)

    fun showRewardAd(activity: Activity) = show({
        listener?.run {
            onRewardedAdShow()
            onRewardVerify(RewardItem(true))
            onVideoComplete()
            onRewardedAdClosed()
        }
    }, { listener?.onRewardedAdShowFail(it) })
}

interface GMRewardedAdListener {
    fun onRewardedAdShow()
    fun onRewardedAdShowFail(adError: AdError)
    fun onRewardClick()
    fun onRewardedAdClosed()
    fun onVideoComplete()
    fun onVideoError()
    fun onRewardVerify(rewardItem: RewardItem)
    fun onSkippedVideo()
}

interface GMRewardedAdLoadCallback {
    fun onRewardVideoAdLoad()
    fun onRewardVideoCached()
    fun onRewardVideoLoadFail(adError: AdError)
}
