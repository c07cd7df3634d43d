/*
 * Connects a Flutter app to the GMMediationAdSdk ad mediation SDK for three ad kinds: banner,
 * interstitial (full-video) and rewarded. Dart sends commands on the "flutter_gromore_plugin"
 * method channel. onMethodCall dispatches them to private load, show, hide and query helpers and
 * answers at once. The results of loads and displays arrive later through SDK listeners, which
 * push maps onto the "flutter_gromore_plugin.event" stream. Each ad kind keeps one live instance
 * in a field; a new load destroys and replaces it, and the listeners read that field back to
 * report the network name and id. Every helper that touches the SDK or the screen needs mActivity,
 * so onAttachedToActivity must run before any such call.
 */
package com.brarevia.flutter_gromore_plugin

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.bytedance.msdk.api.AdError
import com.bytedance.msdk.api.reward.RewardItem
import com.bytedance.msdk.api.v2.GMMediationAdSdk
import com.bytedance.msdk.api.v2.ad.banner.GMBannerAd
import com.bytedance.msdk.api.v2.ad.banner.GMBannerAdListener
import com.bytedance.msdk.api.v2.ad.banner.GMBannerAdLoadCallback
import com.bytedance.msdk.api.v2.ad.fullvideo.GMFullVideoAd
import com.bytedance.msdk.api.v2.ad.fullvideo.GMFullVideoAdListener
import com.bytedance.msdk.api.v2.ad.fullvideo.GMFullVideoAdLoadCallback
import com.bytedance.msdk.api.v2.ad.reward.GMRewardAd
import com.bytedance.msdk.api.v2.ad.reward.GMRewardedAdListener
import com.bytedance.msdk.api.v2.ad.reward.GMRewardedAdLoadCallback
import com.bytedance.msdk.api.v2.slot.GMAdOptionUtil
import com.bytedance.msdk.api.v2.slot.GMAdSlotBanner
import com.bytedance.msdk.api.v2.slot.GMAdSlotFullVideo
import com.bytedance.msdk.api.v2.slot.GMAdSlotRewardVideo

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * One object handles both channels. It is ActivityAware because building ads, showing them and
 * finding the banner container all go through the current Activity.
 */
class FlutterGromorePlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

  /**
   * These values are sent as "type" in each event map so the Dart side can tell which ad an event
   * belongs to.
   */
  companion object {
    const val BANNER_AD = "bannerAd"
    const val INTERSTITIAL_AD = "interstitialAd"
    const val REWARDED_AD = "rewardedAd"
  }

  /**
   * This is the runtime simple name of the class, used only as the log tag for load failures.
   */
  private val TAG : String = this::class.java.simpleName

  /**
   * Every helper except the event emitters reads this. The empty detach callbacks leave the last
   * Activity referenced here.
   */
  private lateinit var mActivity: Activity
  /**
   * These hold the one live ad of each kind. The listeners read these fields, not a captured
   * instance, when they fire, so they report on whichever ad is stored at that moment.
   */
  private var mTTBannerViewAd: GMBannerAd? = null
  private var mTTFullVideoAd: GMFullVideoAd? = null
  private var mttRewardAd: GMRewardAd? = null

  /**
   * This is the banner view now attached to the content frame, kept so show and hide can remove
   * exactly that view. It is null when no banner is on screen.
   */
  private var bannerView: View? = null
  private lateinit var channel : MethodChannel
  private lateinit var eventChannel: EventChannel
  /**
   * This is set when Dart starts listening. Every emitter uses ?.success, so events raised before
   * that are dropped, not queued.
   */
  private var eventSink: EventChannel.EventSink? = null

  /**
   * Registers both channels and makes no SDK call, so nothing happens until Dart invokes a method.
   * The channel names must match the ones used on the Dart side.
   */
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_gromore_plugin")
    channel.setMethodCallHandler(this)

    // This separate channel carries every asynchronous result as a map whose "method" key names
    // the event.
    eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "flutter_gromore_plugin.event")
    eventChannel.setStreamHandler(
      object : EventChannel.StreamHandler {
        // Only the latest sink is kept, so a second listener replaces the first.
        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
          eventSink = events
        }

        // eventSink keeps its value after a cancel; only a new onListen replaces it.
        override fun onCancel(arguments: Any?) {

        }
      }
    )
  }

  /**
   * Dispatches by method name, and every branch answers synchronously. Load and show calls return
   * success as soon as the request is issued; whether the ad really loaded or displayed is
   * reported later on the event stream. Only the three load calls can return an error, when the
   * adUnitId argument is missing, with the method name as the error code. Unknown names get
   * notImplemented.
   */
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "requestPermissionIfNecessaryOnlyOnce" -> {
        requestPermissionIfNecessaryOnlyOnce()
        result.success(null)
      }
      "updatePrivacyConfig" -> {
        updatePrivacyConfig()
        result.success(null)
      }
      "registerConfigCallback" -> {
        registerConfigCallback()
        result.success(null)
      }
      "loadBannerAd" -> {
        // call.argument yields null both when the key is absent and when its value is null, and
        // either case takes the error branch.
        val adUnitId = call.argument<String>("adUnitId")
        if (adUnitId != null) {
          loadBannerAd(adUnitId)
          result.success(null);
        } else {
          result.error("loadBannerAd", "adUnitId == null", null)
        }
      }
      "showBannerAd" -> {
        showBannerAd()
        result.success(null)
      }
      "hideBannerAd" -> {
        hideBannerAd()
        result.success(null)
      }
      "getBannerHeight" -> {
        // Answers with a computed dp value that does not depend on any banner having been loaded.
        result.success(getBannerHeight())
      }
      "loadInterstitialAd" -> {
        val adUnitId = call.argument<String>("adUnitId")
        if (adUnitId != null) {
          loadInterstitialAd(adUnitId)
          result.success(null);
        } else {
          result.error("loadInterstitialAd", "adUnitId == null", null)
        }
      }
      "showInterstitialAd" -> {
        showInterstitialAd()
        result.success(null)
      }
      "hasInterstitialAd" -> {
        // Returns a Boolean synchronously so Dart can check readiness before calling
        // showInterstitialAd.
        result.success(hasInterstitialAd())
      }

      "loadRewardedAd" -> {
        val adUnitId = call.argument<String>("adUnitId")
        if (adUnitId != null) {
          loadRewardedAd(adUnitId)
          result.success(null);
        } else {
          result.error("loadRewardedAd", "adUnitId == null", null)
        }
      }
      "showRewardedAd" -> {
        showRewardedAd()
        result.success(null)
      }
      "hasRewardedAd" -> {
        result.success(hasRewardedAd())
      }
      else -> {
        result.notImplemented()
      }
    }
  }

  /**
   * Unhooks both channels first, so no new Dart call can reach a helper while the ads are being
   * destroyed.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)

    eventChannel.setStreamHandler(null)
    // Tells a current Dart listener that the stream has finished. Nothing is sent if nobody ever
    // listened.
    eventSink?.endOfStream()
    // No ad outlives the engine: each is destroyed and the banner view taken off the screen.
    mTTBannerViewAd?.destroy()
    mTTFullVideoAd?.destroy()
    mttRewardAd?.destroy()
    (bannerView?.parent as? ViewGroup)?.removeView(bannerView)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // mActivity is lateinit, so any call that needs it before this point throws. A reattach after a
    // config change replaces it.
    mActivity = binding.activity
  }

  /**
   * This is left empty, so mActivity keeps pointing at the detached Activity until a new one
   * attaches.
   */
  override fun onDetachedFromActivity() {

  }

  /**
   * Rebinds mActivity to the recreated Activity by reusing the first-attach path.
   */
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    onAttachedToActivity(binding)
  }

  override fun onDetachedFromActivityForConfigChanges() {

  }

  /**
   * Limits the SDK's permission prompt to once per 24 hours by storing the last request time in
   * the "gromore_config" preferences. The window is 24*1000*60*60 = 86,400,000 ms. On the first
   * run the stored value defaults to -1, so the difference is larger than the window and the
   * request always happens. A request at time T blocks further requests until just after T +
   * 86,400,000.
   */
  private fun requestPermissionIfNecessaryOnlyOnce() {
    val mSharedPreferences = mActivity.getSharedPreferences("gromore_config",
            Context.MODE_PRIVATE)

    var requestTime = mSharedPreferences.getLong("request_permission_time", -1)
    val currentTime = System.currentTimeMillis()
    if (currentTime - requestTime > 24 * 1000 * 60 * 60) {
      // 请求隐私权限
      GMMediationAdSdk.requestPermissionIfNecessary(mActivity)
      requestTime = currentTime
      // commit() writes synchronously on the calling thread, so the new timestamp is stored before
      // the method returns.
      mSharedPreferences.edit().putLong("request_permission_time", requestTime).commit()
    }
  }

  private fun updatePrivacyConfig() {
    // Each call hands the SDK a fresh UpdatePrivacyConfig; the plugin keeps no copy of it.
    GMMediationAdSdk.updatePrivacyConfig(UpdatePrivacyConfig())
  }

  /**
   * Emits onConfigLoad at once if the SDK config has already loaded; otherwise it registers a
   * callback that emits it later. Either way the event goes through eventSink, so Dart must be
   * listening before it calls this or the event is lost.
   */
  private fun registerConfigCallback() {
    if (GMMediationAdSdk.configLoadSuccess()) {
      eventSink?.success(
              mapOf(
                      "method" to "onConfigLoad"
              )
      )
    } else {
      // 注册SDK配置加载回调
      GMMediationAdSdk.registerConfigCallback {
        eventSink?.success(
                mapOf(
                        "method" to "onConfigLoad"
                )
        )
      }
    }
  }

  /**
   * Destroys any earlier banner, builds a new one for adUnitId and starts loading it. Progress
   * comes back as onLoad, onLoadFailed, onDisplay, onDisplayFailed, onClick and onClose events
   * typed BANNER_AD. The view is not attached here; showBannerAd does that.
   */
  private fun loadBannerAd(adUnitId: String) {
    //配置广告请求参数AdSlot
    val adSlot =
      GMAdSlotBanner.Builder()
        .setBannerSize(1)
        .setAllowShowCloseBtn(true)
        .build()

    // Only one banner is kept, so the previous one is destroyed before the field is overwritten.
    mTTBannerViewAd?.destroy()
    mTTBannerViewAd = GMBannerAd(mActivity, adUnitId)
    mTTBannerViewAd?.setAdBannerListener(object : GMBannerAdListener {
      // The opened and left-application callbacks send no event to Dart.
      override fun onAdOpened() {

      }

      override fun onAdLeftApplication() {

      }

      override fun onAdClosed() {
        // Each callback reads the platform id and the network rit id from the field. It forwards
        // them as adnName, through Utils.convertNetworkPlatformName, and as adnId. The !! assumes
        // the field still holds an ad when the callback fires.
        val adnName = Utils.convertNetworkPlatformName(mTTBannerViewAd!!.adNetworkPlatformId)
        val adnId: String = mTTBannerViewAd!!.adNetworkRitId
        eventSink?.success(
                mapOf(
                        "method" to "onClose",
                        "type" to BANNER_AD,
                        "adnName" to adnName,
                        "adnId" to adnId
                )
        )
      }

      override fun onAdClicked() {
        val adnName = Utils.convertNetworkPlatformName(mTTBannerViewAd!!.adNetworkPlatformId)
        val adnId: String = mTTBannerViewAd!!.adNetworkRitId
        eventSink?.success(
                mapOf(
                        "method" to "onClick",
                        "type" to BANNER_AD,
                        "adnName" to adnName,
                        "adnId" to adnId
                )
        )
      }

      override fun onAdShow() {
        val adnName = Utils.convertNetworkPlatformName(mTTBannerViewAd!!.adNetworkPlatformId)
        val adnId: String = mTTBannerViewAd!!.adNetworkRitId
        eventSink?.success(
                mapOf(
                        "method" to "onDisplay",
                        "type" to BANNER_AD,
                        "adnName" to adnName,
                        "adnId" to adnId
                )
        )
      }

      override fun onAdShowFail(adError: AdError) {
        val adnName = Utils.convertNetworkPlatformName(mTTBannerViewAd!!.adNetworkPlatformId)
        val adnId: String = mTTBannerViewAd!!.adNetworkRitId
        // Failure events add the SDK's error code and message to the usual keys.
        eventSink?.success(
                mapOf(
                        "method" to "onDisplayFailed",
                        "type" to BANNER_AD,
                        "code" to adError.code,
                        "message" to adError.message,
                        "adnName" to adnName,
                        "adnId" to adnId
                )
        )
      }

    })
    mTTBannerViewAd?.loadAd(adSlot, object : GMBannerAdLoadCallback {
      // Sends onLoad once the banner has loaded. Dart should wait for it before calling
      // showBannerAd, which adds nothing while bannerView is null.
      override fun onAdLoaded() {
        val adnName = Utils.convertNetworkPlatformName(mTTBannerViewAd!!.adNetworkPlatformId)
        val adnId: String = mTTBannerViewAd!!.adNetworkRitId
        eventSink?.success(
                mapOf(
                        "method" to "onLoad",
                        "type" to BANNER_AD,
                        "adnName" to adnName,
                        "adnId" to adnId
                )
        )
      }

      override fun onAdFailedToLoad(adError: AdError) {
        val adnName = Utils.convertNetworkPlatformName(mTTBannerViewAd!!.adNetworkPlatformId)
        val adnId: String = mTTBannerViewAd!!.adNetworkRitId
        eventSink?.success(
                mapOf(
                        "method" to "onLoadFailed",
                        "type" to BANNER_AD,
                        "code" to adError.code,
                        "message" to adError.message,
                        "adnName" to adnName,
                        "adnId" to adnId
                )
        )
      }
    })
  }

  /**
   * Attaches the current banner to the activity's content frame, anchored at the bottom centre
   * with wrap-content size. Any banner shown earlier is removed first, so calling this twice never
   * adds the same view twice. If the current ad has no view, the old one is still removed and
   * nothing replaces it.
   */
  private fun showBannerAd() {
    val container = mActivity.window.decorView.findViewById<View>(android.R.id.content)
    bannerView?.let {
      (container as FrameLayout).removeView(it)
      bannerView = null
    }
    // This local shadows the field, and the field is set only after addView has run.
    val bannerView = mTTBannerViewAd?.bannerView
    if (bannerView != null) {
      val layoutParams: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT)
      layoutParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
      (container as FrameLayout).addView(bannerView, layoutParams)
      this.bannerView = bannerView
    }
  }

  /**
   * Removes the banner view but keeps the ad, so showBannerAd can put the banner back without a
   * new load.
   */
  private fun hideBannerAd() {
    val container = mActivity.window.decorView.findViewById<View>(android.R.id.content) as FrameLayout
    bannerView?.let {
      container.removeView(it)
      bannerView = null
    }
  }

  /**
   * Estimates the banner height from the screen width alone, using a 320:50 aspect ratio, then
   * converts it to dp. For example, a screen 1080 px wide at density 3.0 gives 1080*50/320 =
   * 168.75 px. px2dip then returns (168.75/3 + 0.5).toInt() = 56.
   */
  private fun getBannerHeight(): Int {
    val windowManager = mActivity.windowManager
    val metrics = DisplayMetrics()
    windowManager.defaultDisplay.getMetrics(metrics)
    val widthPixels = metrics.widthPixels
    val heightPixels = metrics.heightPixels
    val heightPx: Float = widthPixels * 50f / 320
    return px2dip(mActivity, heightPx)
  }

  /**
   * Follows the same lifecycle as the banner: destroy the previous full-video ad, create one for
   * adUnitId, attach the display listener, then load. The slot asks for portrait orientation and
   * passes the default GDT and Baidu option builders. The same fixed user id is sent with every
   * request.
   */
  private fun loadInterstitialAd(adUnitId: String) {
    //创建插全屏广告请求参数AdSlot
    val adSlot = GMAdSlotFullVideo.Builder()
      .setGMAdSlotGDTOption(GMAdOptionUtil.getGMAdSlotGDTOption().build()) //优量汇
      .setGMAdSlotBaiduOption(GMAdOptionUtil.getGMAdSlotBaiduOption().build()) //百青藤
      .setUserID("user123") // 用户id
      .setOrientation(Configuration.ORIENTATION_PORTRAIT) // 设置横竖屏
      .build()

    //加载广告，加载结果回调在GMFullVideoAdLoadCallback中
    mTTFullVideoAd?.destroy()
    mTTFullVideoAd = GMFullVideoAd(mActivity, adUnitId)
    // Display events are typed INTERSTITIAL_AD: onDisplay, onDisplayFailed, onClick, onClose,
    // onVideoComplete and onSkip. A video error sends nothing.
    mTTFullVideoAd?.setFullVideoAdListener(object : GMFullVideoAdListener {
      override fun onFullVideoAdShow() {
        val adnName = Utils.convertNetworkPlatformName(mTTFullVideoAd!!.adNetworkPlatformId)
        val adnId: String = mTTFullVideoAd!!.adNetworkRitId
        eventSink?.success(
                mapOf(
                        "method" to "onDisplay",
                        "type" to INTERSTITIAL_AD,
                        "adnName" to adnName,
                        "adnId" to adnId
                )
        )
      }

      override fun onFullVideoAdShowFail(adError: AdError) {
        val adnName = Utils.convertNetworkPlatformName(mTTFullVideoAd!!.adNetworkPlatformId)
        val adnId: String = mTTFullVideoAd!!.adNetworkRitId
        eventSink?.success(
                mapOf(
                        "method" to "onDisplayFailed",
                        "type" to INTERSTITIAL_AD,
                        "code" to adError.code,
                        "message" to adError.message,
                        "adnName" to adnName,
                        "adnId" to adnId
                )
        )
      }

      override fun onFullVideoAdClick() {
        val adnName = Utils.convertNetworkPlatformName(mTTFullVideoAd!!.adNetworkPlatformId)
        val adnId: String = mTTFullVideoAd!!.adNetworkRitId
        eventSink?.success(
                mapOf(
                        "method" to "onClick",
                        "type" to INTERSTITIAL_AD,
                        "adnName" to adnName,
                        "adnId" to adnId
                )
        )
      }

      override fun onFullVideoAdClosed() {
        val adnName = Utils.convertNetworkPlatformName(mTTFullVideoAd!!.adNetworkPlatformId)
        val adnId: String = mTTFullVideoAd!!.adNetworkRitId
        eventSink?.success(
                mapOf(
                        "method" to "onClose",
                        "type" to INTERSTITIAL_AD,
                        "adnName" to adnName,
                        "adnId" to adnId
                )
        )
      }

      override fun onVideoComplete() {
        val adnName = Utils.convertNetworkPlatformName(mTTFullVideoAd!!.adNetworkPlatformId)
        val adnId: String = mTTFullVideoAd!!.adNetworkRitId
        eventSink?.success(
                mapOf(
                        "method" to "onVideoComplete",
                        "type" to INTERSTITIAL_AD,
                        "adnName" to adnName,
                        "adnId" to adnId
                )
        )
      }

      override fun onSkippedVideo() {
        val adnName = Utils.convertNetworkPlatformName(mTTFullVideoAd!!.adNetworkPlatformId)
        val adnId: String = mTTFullVideoAd!!.adNetworkRitId
        eventSink?.success(
                mapOf(
                        "method" to "onSkip",
                        "type" to INTERSTITIAL_AD,
                        "adnName" to adnName,
                        "adnId" to adnId
                )
        )
      }

      override fun onVideoError() {

      }
    })
    // Dart's onLoad comes from onFullVideoCached, not from onFullVideoAdLoad, so the event marks
    // the point where the material has been cached on the device.
    mTTFullVideoAd?.loadAd(adSlot, object : GMFullVideoAdLoadCallback {
      override fun onFullVideoAdLoad() { //视频广告素材加载完毕

      }

      //视频广告加载失败
      override fun onFullVideoLoadFail(adError: AdError) {
        // Reports the failure to Dart first, then writes it to the error log. The SDK's load-info
        // list is dumped only at debug level.
        val adnName = Utils.convertNetworkPlatformName(mTTFullVideoAd!!.adNetworkPlatformId)
        val adnId: String = mTTFullVideoAd!!.adNetworkRitId
        eventSink?.success(
                mapOf(
                        "method" to "onLoadFailed",
                        "type" to INTERSTITIAL_AD,
                        "code" to adError.code,
                        "message" to adError.message,
                        "adnName" to adnName,
                        "adnId" to adnId
                )
        )
        Log.e(
                TAG, "load interaction ad error : " + adError.code
                        + ", " + adError.message
        )
        if (mTTFullVideoAd != null) {
          Log.d(
                  TAG, "ad load infos: " + mTTFullVideoAd!!.getAdLoadInfoList()
          )
        }
      }

      override fun onFullVideoCached() { //视频广告素材加载到本地回调
        val adnName = Utils.convertNetworkPlatformName(mTTFullVideoAd!!.adNetworkPlatformId)
        val adnId: String = mTTFullVideoAd!!.adNetworkRitId
        eventSink?.success(
                mapOf(
                        "method" to "onLoad",
                        "type" to INTERSTITIAL_AD,
                        "adnName" to adnName,
                        "adnId" to adnId
                )
        )
      }
    })
  }

  /**
   * Returns false when no interstitial has been created, otherwise whatever isReady reports. Dart
   * can use this to avoid showing an ad that is not ready.
   */
  private fun hasInterstitialAd(): Boolean {
    return mTTFullVideoAd?.isReady ?: false
  }

  /**
   * Does nothing when no ad is stored. Display results come back through the listener, not through
   * the method result.
   */
  private fun showInterstitialAd() {
    mTTFullVideoAd?.showFullAd(mActivity);
  }

  /**
   * Mirrors loadInterstitialAd with a reward-video slot and REWARDED_AD as the event type, and
   * adds an onRewarded event.
   */
  private fun loadRewardedAd(adUnitId: String) {
    //创建激励广告请求参数AdSlot
    val adSlot = GMAdSlotRewardVideo.Builder()
      .setGMAdSlotGDTOption(GMAdOptionUtil.getGMAdSlotGDTOption().build()) //优量汇
      .setGMAdSlotBaiduOption(GMAdOptionUtil.getGMAdSlotBaiduOption().build()) //百青藤
      .setUserID("user123") // 用户id
      .setOrientation(Configuration.ORIENTATION_PORTRAIT) // 设置横竖屏
      .build()

    //加载广告，加载结果回调在GMRewardedAdLoadCallback中
    mttRewardAd?.destroy()
    mttRewardAd = GMRewardAd(mActivity, adUnitId)
    // The listener forwards onDisplay, onDisplayFailed, onClick, onClose, onVideoComplete, onSkip
    // and onRewarded. A video error sends nothing.
    mttRewardAd?.setRewardAdListener(object : GMRewardedAdListener {
      override fun onRewardedAdShow() {
        val adnName = Utils.convertNetworkPlatformName(mttRewardAd!!.adNetworkPlatformId)
        val adnId: String = mttRewardAd!!.adNetworkRitId
        eventSink?.success(
                mapOf(
                        "method" to "onDisplay",
                        "type" to REWARDED_AD,
                        "adnName" to adnName,
                        "adnId" to adnId
                )
        )
      }

      override fun onRewardedAdShowFail(adError: AdError) {
        val adnName = Utils.convertNetworkPlatformName(mttRewardAd!!.adNetworkPlatformId)
        val adnId: String = mttRewardAd!!.adNetworkRitId
        eventSink?.success(
                mapOf(
                        "method" to "onDisplayFailed",
                        "type" to REWARDED_AD,
                        "code" to adError.code,
                        "message" to adError.message,
                        "adnName" to adnName,
                        "adnId" to adnId
                )
        )
      }

      override fun onRewardClick() {
        val adnName = Utils.convertNetworkPlatformName(mttRewardAd!!.adNetworkPlatformId)
        val adnId: String = mttRewardAd!!.adNetworkRitId
        eventSink?.success(
                mapOf(
                        "method" to "onClick",
                        "type" to REWARDED_AD,
                        "adnName" to adnName,
                        "adnId" to adnId
                )
        )
      }

      override fun onRewardedAdClosed() {
        val adnName = Utils.convertNetworkPlatformName(mttRewardAd!!.adNetworkPlatformId)
        val adnId: String = mttRewardAd!!.adNetworkRitId
        eventSink?.success(
                mapOf(
                        "method" to "onClose",
                        "type" to REWARDED_AD,
                        "adnName" to adnName,
                        "adnId" to adnId
                )
        )
      }

      override fun onVideoComplete() {
        val adnName = Utils.convertNetworkPlatformName(mttRewardAd!!.adNetworkPlatformId)
        val adnId: String = mttRewardAd!!.adNetworkRitId
        eventSink?.success(
                mapOf(
                        "method" to "onVideoComplete",
                        "type" to REWARDED_AD,
                        "adnName" to adnName,
                        "adnId" to adnId
                )
        )
      }

      override fun onVideoError() {

      }

      // Sends onRewarded only when the SDK marks the reward as verified; an unverified reward
      // produces no event. preEcpm is read from the ad and sent unchanged.
      override fun onRewardVerify(rewardItem: RewardItem) {
        val adnName = Utils.convertNetworkPlatformName(mttRewardAd!!.adNetworkPlatformId)
        val adnId: String = mttRewardAd!!.adNetworkRitId
        if (rewardItem.rewardVerify()) {
          eventSink?.success(
                  mapOf(
                          "method" to "onRewarded",
                          "type" to REWARDED_AD,
                          "adnName" to adnName,
                          "adnId" to adnId,
                          "preEcpm" to mttRewardAd!!.preEcpm
                  )
          )
        }
      }

      override fun onSkippedVideo() {
        val adnName = Utils.convertNetworkPlatformName(mttRewardAd!!.adNetworkPlatformId)
        val adnId: String = mttRewardAd!!.adNetworkRitId
        eventSink?.success(
                mapOf(
                        "method" to "onSkip",
                        "type" to REWARDED_AD,
                        "adnName" to adnName,
                        "adnId" to adnId
                )
        )
      }
    })
    mttRewardAd?.loadAd(adSlot, object : GMRewardedAdLoadCallback {
      // The material has loaded but is not yet cached, so no event is sent; Dart's onLoad waits
      // for onRewardVideoCached.
      override fun onRewardVideoAdLoad() {

      }

      override fun onRewardVideoCached() {
        val adnName = Utils.convertNetworkPlatformName(mttRewardAd!!.adNetworkPlatformId)
        val adnId: String = mttRewardAd!!.adNetworkRitId
        eventSink?.success(
                mapOf(
                        "method" to "onLoad",
                        "type" to REWARDED_AD,
                        "adnName" to adnName,
                        "adnId" to adnId
                )
        ) //通知flutter层 物料已下载
      }

      // Follows the interstitial failure path: the event goes out first, then the error and debug
      // logs.
      override fun onRewardVideoLoadFail(adError: AdError) {
        val adnName = Utils.convertNetworkPlatformName(mttRewardAd!!.adNetworkPlatformId)
        val adnId: String = mttRewardAd!!.adNetworkRitId
        eventSink?.success(
                mapOf(
                        "method" to "onLoadFailed",
                        "type" to REWARDED_AD,
                        "code" to adError.code,
                        "message" to adError.message,
                        "adnName" to adnName,
                        "adnId" to adnId
                )
        )

        Log.e(
                TAG, "load RewardVideo ad error : " + adError.code
                + ", " + adError.message
        )
        if (mttRewardAd != null) {
          Log.d(
                  TAG, "reward ad loadinfos: " + mttRewardAd!!.getAdLoadInfoList()
          )
        }
      }
    })
  }

  /**
   * Uses the same contract as hasInterstitialAd, applied to the rewarded slot.
   */
  private fun hasRewardedAd(): Boolean {
    return mttRewardAd?.isReady ?: false
  }

  /**
   * Dart should wait for onLoad or check hasRewardedAd first; with no ad stored, this call does
   * nothing and still returns success.
   */
  private fun showRewardedAd() {
    mttRewardAd?.showRewardAd(mActivity)
  }

  /**
   * Converts dp to px, rounding positive values to the nearest integer. For example, 50 dp at
   * density 2.75 gives 137.5 + 0.5 = 138.
   */
  private fun dip2px(context: Context, dpValue: Float): Int {
    val scale = context.resources.displayMetrics.density
    return (dpValue * scale + 0.5f).toInt()
  }

  /**
   * Inverse of dip2px with the same rounding. For example, 168.75 px at density 3.0 gives 56.25 +
   * 0.5 = 56.75, which truncates to 56.
   */
  private fun px2dip(context: Context, pxValue: Float): Int {
    val scale = context.resources.displayMetrics.density
    return (pxValue / scale + 0.5f).toInt()
  }

}
