/*
 * Checks the ysdk plug-in against YSDKApi. The tests call YSDKApi's registered listeners directly
 * to act as the SDK, and read its "YSDK" log lines to see what the plug-in asked for. The helpers
 * read the latest alert and popup and fetch the stored login ret. They also send anti-addiction
 * notices of a given type and ret, idling the main looper so the plug-in's UI appears. Logout
 * after each test clears login state for the next one.
 */
package com.brarevia.flutter_ysdk_plugin

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.brarevia.PluginHost
import com.tencent.ysdk.api.YSDKApi
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet
import com.tencent.ysdk.module.user.UserLoginRet
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FlutterYsdkPluginTest {
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val host = PluginHost(FlutterYsdkPlugin(), "flutter_ysdk_plugin", activity)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun alert() = ShadowAlertDialog.getLatestAlertDialog()
    private fun popup() = shadowOf(activity.application).latestPopupWindow
    /**
     * Fills a UserLoginRet from the stored login record and returns its ret code.
     */
    private fun record() = UserLoginRet().also { YSDKApi.getLoginRecord(it) }.ret
    private fun send(type: Int, ret: Int = 0) {
        // !! fails fast if init has not registered a listener.
        YSDKApi.registeredAntiAddictListener!!.onTimeLimitNotify(AntiAddictRet().also {
            it.ret = ret
            it.type = type
            it.title = "T$type"
            it.content = "C$type"
            // Titles and contents such as T2 and C2 let the assertions tell notice types apart.
            it.url = "about:blank"
        })
        idle()
    }

    @After
    fun logout() = YSDKApi.logout()

    @Test
    fun loginFlags() {
        host.call("init")
        // init reports one login success and logs init and then setAntiAddictGameStart.
        assertEquals(listOf("onUserLoginSuccess"), host.methods())
        assertEquals(listOf("init", "setAntiAddictGameStart"), ShadowLog.getLogsForTag("YSDK").map { it.msg })
        val users = YSDKApi.registeredUserListener!!
        // A notice with flag 3101 leaves a nonzero ret. That notice and a default notice add no
        // events, so the count stays at 1.
        users.OnLoginNotify(UserLoginRet().also { it.flag = 3101 })
        assertNotEquals(0, record())
        users.OnLoginNotify(UserLoginRet())
        assertEquals(1, host.events.size)
        // guestLogin stores ret 0 and adds a second success event.
        host.call("guestLogin")
        assertEquals(0, record())
        assertEquals(listOf("onUserLoginSuccess", "onUserLoginSuccess"), host.methods())
    }

    @Test
    fun callsAndActivityResultReachYsdk() {
        host.call("showDebugIcon")
        host.call("setAntiAddictLogEnable", mapOf("enable" to true))
        // Without "enable" the plug-in passes false.
        host.call("setAntiAddictLogEnable")
        // The plug-in registered one activity-result listener. It forwards to YSDK and returns
        // false.
        assertFalse(host.binding.activityResultListeners.single().onActivityResult(7, 1, null))
        assertEquals(
            listOf("showDebugIcon $activity", "setAntiAddictLogEnable true", "setAntiAddictLogEnable false", "onActivityResult 7 1 null"),
            ShadowLog.getLogsForTag("YSDK").map { it.msg })
    }

    @Test
    fun antiAddictInstructions() {
        host.call("init")
        // A notice with ret 1 shows nothing. The ret 0 notice that follows shows an alert.
        send(1, ret = 1)
        assertNull(alert())
        send(1)
        val notice = alert()
        assertEquals("T1", shadowOf(notice).title)
        assertEquals("C1", shadowOf(notice).message)
        // While the notice alert is open, type 3 shows no popup. After the alert is dismissed,
        // type 3 opens the web popup.
        send(3)
        assertNull(popup())
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(notice.isShowing)
        send(3)
        val web = popup()
        assertTrue(web.isShowing)
        assertNotNull(web.contentView.findViewById<View>(R.id.pop_window_webview))
        // The popup's close button hides it.
        web.contentView.findViewById<View>(R.id.pop_window_close).performClick()
        assertFalse(web.isShowing)
        // Type 2 shows an alert with a positive button.
        send(2)
        assertEquals("T2", shadowOf(alert()).title)
        assertTrue(alert().isShowing)
        assertNotNull(alert().getButton(AlertDialog.BUTTON_POSITIVE))
    }

    @Test
    fun registrationWindowClose() {
        host.call("init")
        val close = YSDKApi.registeredWindowCloseListener!!
        // A window close while logged in shows nothing. After logout, the same listener shows a
        // tips alert.
        close.onWindowClose()
        assertNull(alert())
        YSDKApi.logout()
        close.onWindowClose()
        assertTrue(alert().isShowing)
        assertEquals("游戏温馨提示", shadowOf(alert()).title)
    }
}
