/*
 * Drives the eyesdk plug-in through PluginHost and checks its dialogs, events and stored policy
 * state. Shared SDK state is reset before and after each test: the debug birthday, the health-tips
 * flag, the auth mode, the state holder and the server-time area. This makes tests independent of
 * their order. Dialogs are found as the most recently shown one and clicked with the main looper
 * idled afterwards, so follow-up dialogs and events exist before the assertions.
 */
package com.brarevia.flutter_eyesdk_plugin

import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.brarevia.PluginHost
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.R
import com.ixtafen.policy.dialog.HealthTipsDialog
import com.ixtafen.policy.dialog.PrivatePolicyDialog
import com.ixtafen.policy.state.PolicySpState
import com.ixtafen.policy.util.DebugSwitch
import com.ixtafen.policy.util.PolicyStateObj
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FlutterEyesdkPluginTest {
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val plugin = FlutterEyesdkPlugin()
    /**
     * Building the host attaches the plug-in right away, once for each test instance.
     */
    private val host = PluginHost(plugin, "flutter_eyesdk_plugin", activity)

    private fun dialog() = ShadowDialog.getLatestDialog()
    private fun <T : View> view(id: Int) = dialog().findViewById<T>(id)
    private fun click(id: Int) {
        view<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Before
    @After
    fun reset() {
        DebugSwitch.birthDay = null
        HealthTipsDialog.hasShowingDialog = false
        PolicyStateObj.authState = EwPolicySDK.AuthMode.UnAuth
        // Points the holder at an empty "none" file, so no flag set in an earlier test is seen.
        PolicyStateObj.state.update(PolicySpState(activity, "none"))
        // Every test starts with GP_OVERSEAS configured. The ewpolicy test expects the matching GP
        // accept text and a hidden disagree button.
        EwPolicySDK.Builder(activity.application).willRequestServerTime(EwPolicySDK.GP_OVERSEAS)
    }

    @Test
    fun platformVersionAndUnknownMethod() {
        // An unhandled name is answered with notImplemented.
        assertEquals("Android 15", host.call("getPlatformVersion"))
        assertEquals("notImplemented", host.call("nothing"))
    }

    @Test
    fun initLoadsPolicyState() {
        // Bit 1 is set in "policy_state" before init. The assertions show that acceptance reads
        // false before init and true after it.
        PolicySpState(activity, "policy_state").addState(1)
        assertFalse(EwPolicySDK.isAcceptedPrivatePolicy())
        host.call("init")
        assertTrue(EwPolicySDK.isAcceptedPrivatePolicy())
    }

    @Test
    fun ewpolicyShowsGpDialogAndAccepts() {
        // The call's reply is a string. The dialog stays up until it is clicked.
        assertEquals("隐私弹框", host.call("ewpolicy"))
        assertEquals(activity.getString(R.string.ew_policy_agree_gp), view<TextView>(R.id.ew_policy_accept).text.toString())
        assertEquals(View.GONE, view<View>(R.id.ew_policy_disagree).visibility)
        // Accepting emits exactly one onPolicyAccept event and closes the dialog.
        click(R.id.ew_policy_accept)
        assertEquals(listOf("onPolicyAccept"), host.methods())
        assertTrue(EwPolicySDK.isAcceptedPrivatePolicy())
        assertFalse(dialog().isShowing)
    }

    @Test
    fun ewpolicyShowsOnActivityRecreatedByConfigChange() {
        val recreated = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The plug-in must switch to the reattached activity, so the dialog fragment has to land
        // in the recreated activity's fragment manager.
        plugin.onDetachedFromActivityForConfigChanges()
        plugin.onReattachedToActivityForConfigChanges(ActivityPluginBinding(recreated))
        host.call("ewpolicy")
        assertNotNull(recreated.supportFragmentManager.findFragmentByTag(PrivatePolicyDialog.TAG))
    }

    @Test
    fun realNameAuthEvents() {
        // Without arguments the call fails with code RealNameAuth and no dialog appears.
        assertEquals("error RealNameAuth", host.call("realnameauth"))
        assertNull(dialog())
        // With an app id the reply is null and a new dialog opens. Each later auth() reopens it
        // for the next path.
        val auth = { assertNull(host.call("realnameauth", mapOf("appid" to "a1"))) }
        auth()
        view<EditText>(R.id.ew_policy_auth_name).setText("张三")
        view<EditText>(R.id.ew_policy_auth_id_no).setText("11010519491231002X")
        // A name plus an ID with a valid check character passes the local check, which yields
        // onAuthSucceed.
        click(R.id.ew_policy_auth_submit)
        auth()
        click(R.id.ew_policy_auth_skip)
        auth()
        // Close opens the exit-confirm dialog, and its exit button yields onAuthExit.
        click(R.id.ew_policy_close)
        click(R.id.ew_policy_exit)
        // One event for each path, in the order the paths were taken.
        assertEquals(listOf("onAuthSucceed", "onAuthSkipped", "onAuthExit"), host.methods())
        assertFalse(dialog().isShowing)
    }

    // The device clock is faked (instrumented TimeUtil): Friday 20:30, then Monday 10:00 GMT+8.
    @Test
    @Config(instrumentedPackages = ["com.ixtafen.policy.util"])
    fun checkGameTimeShowsTipsOutsideGameTime() {
        SystemClock.setCurrentTimeMillis(1797597000000)
        // Ten 365-day years before the first clock value keeps the user under 18 for both calls.
        // The clock then advances by 221,400,000 ms, which is 61.5 hours.
        DebugSwitch.birthDay = 1797597000000 - 10 * 365 * 86400000L
        host.call("checkgametime")
        assertNull(dialog())
        SystemClock.setCurrentTimeMillis(1797818400000)
        host.call("checkgametime")
        assertTrue(dialog().isShowing)
        assertNotNull(view<View>(R.id.ew_policy_i_know))
        assertEquals(emptyList<Any>(), host.methods())
    }
}
