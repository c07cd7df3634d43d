/*
 * Checks the gromore plug-in's permission throttling, privacy config, config callbacks and the
 * banner, interstitial and rewarded ad lifecycles. The checks use replies, GMMediationAdSdk state
 * and the events PluginHost records.
 */
package com.brarevia.flutter_gromore_plugin

import android.view.Gravity
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.brarevia.PluginHost
import com.bytedance.msdk.api.v2.GMMediationAdSdk
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FlutterGromorePluginTest {
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val host = PluginHost(FlutterGromorePlugin(), "flutter_gromore_plugin", activity)
    /**
     * One ad unit id used by every load.
     */
    private val unit = mapOf("adUnitId" to "u1")

    /**
     * Availability must go from false to true on load and back to false on show. The events must
     * match the expected sequence exactly.
     */
    private fun fullAd(name: String, vararg events: String) {
        assertEquals(false, host.call("has$name"))
        host.call("load$name", unit)
        assertEquals(true, host.call("has$name"))
        host.call("show$name")
        assertEquals(false, host.call("has$name"))
        assertEquals(events.toList(), host.methods())
    }

    @Test
    fun permissionAtMostOnceADay() {
        val prefs = activity.getSharedPreferences("gromore_config", 0)
        // Counts the log lines under the GMMediationAdSdk tag as the number of permission
        // requests.
        val asks = {
            host.call("requestPermissionIfNecessaryOnlyOnce")
            ShadowLog.getLogsForTag("GMMediationAdSdk").size
        }
        assertEquals(1, asks())
        // The first request stores its time in "gromore_config".
        val t = prefs.getLong("request_permission_time", 0)
        assertTrue(System.currentTimeMillis() - t in 0..5000)
        // A second call on the same day asks nothing and leaves the stored time unchanged.
        assertEquals(1, asks())
        assertEquals(t, prefs.getLong("request_permission_time", 0))
        // Moving the stored time back by one day plus one millisecond makes the next call ask
        // again.
        prefs.edit().putLong("request_permission_time", t - 86400001).commit()
        assertEquals(2, asks())
    }

    @Test
    fun privacyConfigAndConfigCallback() {
        val before = GMMediationAdSdk.privacyConfig
        host.call("updatePrivacyConfig")
        // Each call installs a new UpdatePrivacyConfig instance.
        assertNotSame(before, GMMediationAdSdk.privacyConfig)
        assertTrue(GMMediationAdSdk.privacyConfig is UpdatePrivacyConfig)
        host.call("registerConfigCallback")
        // Registering twice gives two onConfigLoad events, not one.
        host.call("registerConfigCallback")
        assertEquals(listOf("onConfigLoad", "onConfigLoad"), host.methods())
    }

    @Test
    fun banner() {
        host.call("loadBannerAd", unit)
        // The load event reports the unit id as adnId.
        assertEquals(mapOf("method" to "onLoad", "type" to "bannerAd", "adnName" to "custom", "adnId" to "u1"), host.events[0])
        val content = activity.findViewById<FrameLayout>(android.R.id.content)
        host.call("showBannerAd")
        // Two shows attach only one view, but each one emits onDisplay.
        host.call("showBannerAd")
        assertEquals(1, content.childCount)
        val lp = content.getChildAt(0).layoutParams as FrameLayout.LayoutParams
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, lp.gravity)
        host.call("hideBannerAd")
        assertEquals(0, content.childCount)
        // The banner height stays positive after hiding.
        assertTrue(host.call("getBannerHeight") as Int > 0)
        // A blank unit id gives onLoadFailed instead of onLoad.
        host.call("loadBannerAd", mapOf("adUnitId" to " "))
        assertEquals(listOf("onLoad", "onDisplay", "onDisplay", "onLoadFailed"), host.methods())
    }

    @Test
    fun interstitial() = fullAd("InterstitialAd", "onLoad", "onDisplay", "onVideoComplete", "onClose")

    @Test
    fun rewarded() {
        // A load without arguments fails with code loadRewardedAd.
        assertEquals("error loadRewardedAd", host.call("loadRewardedAd"))
        fullAd("RewardedAd", "onLoad", "onDisplay", "onRewarded", "onVideoComplete", "onClose")
        // The third event, onRewarded, carries preEcpm as the string "0".
        assertEquals("0", host.events[2]["preEcpm"])
    }
}
