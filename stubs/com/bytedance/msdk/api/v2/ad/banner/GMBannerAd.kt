// Stand-in for the GroMore ad SDK: a banner ad whose view is a plain 320x50 dp placeholder.
package com.bytedance.msdk.api.v2.ad.banner

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.bytedance.msdk.api.AdError
import com.bytedance.msdk.api.v2.ad.GMBaseAd
import com.bytedance.msdk.api.v2.slot.GMAdSlotBanner

class GMBannerAd(activity: Activity, adUnitId: String) : GMBaseAd(activity, adUnitId) {
    private var listener: GMBannerAdListener? = null
    private val view by lazy {
        val dp = context.resources.displayMetrics.density
        TextView(context).apply {
            text = "Ad"
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.DKGRAY)
            setWidth((320 * dp).toInt())
            setHeight((50 * dp).toInt())
            setOnClickListener { listener?.onAdClicked() }
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    listener?.onAdShow()
                }

                override fun onViewDetachedFromWindow(v: View) {}
            })
        }
    }
    val bannerView: View? get() = if (isReady) view else null

    fun setAdBannerListener(listener: GMBannerAdListener) {
        this.listener = listener
    }

    /**
     * The slot is ignored here, while the GroMore SDK builds its request from it.
     */
    fun loadAd(slot: GMAdSlotBanner, callback: GMBannerAdLoadCallback) =
        load(callback::onAdLoaded, callback::onAdFailedToLoad)
}

interface GMBannerAdListener {
    fun onAdOpened()
    fun onAdLeftApplication()
    fun onAdClosed()
    fun onAdClicked()
    fun onAdShow()
    fun onAdShowFail(adError: AdError)
}

interface GMBannerAdLoadCallback {
    fun onAdLoaded()
    fun onAdFailedToLoad(adError: AdError)
}
