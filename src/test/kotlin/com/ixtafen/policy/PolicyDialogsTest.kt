/*
 * Robolectric tests for the SDK's policy-content builder and for its school-age and network-error
 * dialogs on a FragmentActivity. Dialogs are shown through the paused main looper, so last() and
 * tap() idle it after each show or click before they read ShadowDialog's latest dialog. Listener
 * callbacks are counted or recorded to check that each button fires exactly once and closes its
 * dialog. The checks also cover an activity that has been backgrounded and a plain Activity
 * reached through the deprecated entry points.
 */
package com.ixtafen.policy

import android.app.Activity
import android.app.Dialog
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.ixtafen.policy.EwPolicySDK.PolicyAccount
import com.ixtafen.policy.builder.PolicyContentBuilder.Companion.TERMS_OF_SERVICE
import com.ixtafen.policy.dialog.NetworkErrorDialog
import com.ixtafen.policy.exception.EwPolicyException
import com.ixtafen.policy.interf.OnNetworkErrorClickListener
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PolicyDialogsTest {
    private val ac = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    /**
     * Idling first lets pending show transactions run; without it the latest dialog could still be
     * the previous one.
     */
    private fun last(): Dialog { shadowOf(Looper.getMainLooper()).idle(); return ShadowDialog.getLatestDialog() }
    private fun Dialog.tap(id: Int) { findViewById<TextView>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Asserts that s contains every part, using the missing part as the failure message.
     */
    private fun has(s: String, vararg parts: String) = parts.forEach { assertTrue(it, s.contains(it)) }

    @Test
    fun policyContent() {
        fun b() = EwPolicySDK.createPolicyContent(ac)
        // The 0xFF alpha byte of the background is dropped, so 0xFF00FF00 is written as #00FF00.
        has(b().setPolicyAccount(PolicyAccount.MAINLAND_CHINA).setTextColor(0x123456).setBackgroundColor(0xFF00FF00.toInt()).create(),
            "隐私政策", "示例开发者", "color:#123456", "background:#00FF00", "Privacy@ixtafen.cc")
        // Colours that are not set fall back to #3D3D3D text on #FFFFFF.
        has(b().setPolicyAccount(PolicyAccount.GP_IXTAFEN).setContentType(TERMS_OF_SERVICE).create(),
            "Terms of Service", "Studio Beta", "#3D3D3D", "#FFFFFF")
        // The third argument picks the language: false gives the English Privacy Policy here, and
        // true gives the Chinese terms below.
        val c = b().setCustomPolicyAccount("Acme", "a@b.c", false).create()
        has(c, "Privacy Policy", "Acme", "a@b.c")
        assertFalse(c.contains("Privacy@ixtafen.cc") || c.contains("["))
        has(b().setCustomPolicyAccount("甲", "x@y.z", true).setContentType(TERMS_OF_SERVICE).create(), "用户协议", "甲", "x@y.z")
        // The shortcut getters give the Chinese text with the built-in developer name and default
        // colours.
        has(EwPolicySDK.getPrivatePolicyContent(ac)!!, "隐私政策", "示例开发者", "#3D3D3D")
        has(EwPolicySDK.getTermsOfServiceContent(ac)!!, "用户协议", "示例开发者")
        // create() with no account set throws EwPolicyException.
        assertThrows(EwPolicyException::class.java) { b().create() }
    }

    @Test
    fun schoolAge() {
        var n = 0
        // Without setAge the message shows 8, the default age.
        for ((age, s) in listOf(10 to "10岁", null to "8岁")) {
            // The dismiss listener counts each close; n must reach 4 over the four dialogs.
            EwPolicySDK.createSchoolAgeDialog(ac).apply { age?.let { setAge(it) } }.setOnDismissListener { n++ }.show()
            val d = last()
            has(d.findViewById<TextView>(R.id.ew_policy_school_age_msg).text.toString(), s)
            d.tap(R.id.ew_policy_i_know)
            assertFalse(d.isShowing)
        }
        // Closed after the activity came back from the background, and as a plain dialog.
        val ctl = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        EwPolicySDK.createSchoolAgeDialog(ctl.get()).setOnDismissListener { n++ }.show()
        // Takes the activity through stop, state saving and restart while the dialog is up; the
        // tap afterwards must still close it and fire the listener.
        ctl.pause().stop().saveInstanceState(Bundle()).restart().resume()
        last().tap(R.id.ew_policy_i_know)
        @Suppress("DEPRECATION")
        EwPolicySDK.showSchoolAgeDialog(Robolectric.buildActivity(Activity::class.java).setup().get()) { n++ }
        last().tap(R.id.ew_policy_i_know)
        assertEquals(4, n)
    }

    @Test
    fun network() {
        assertTrue(EwPolicySDK.isNetworkAvailable(ac))
        // With a network present no dialog is shown.
        assertNull(ShadowDialog.getLatestDialog())
        shadowOf(ac.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // With no active network, the check itself puts up a NetworkErrorDialog.
        assertFalse(EwPolicySDK.isNetworkAvailable(ac))
        assertTrue(last() is NetworkErrorDialog)
        val r = mutableListOf<String>()
        val l = object : OnNetworkErrorClickListener {
            override fun onClickIKnow() { r += "know" }
            override fun onGotoSetting() { r += "set" }
        }
        for (id in listOf(R.id.ew_policy_i_know, R.id.ew_policy_goto_setting)) {
            // The builder form also returns false and shows the dialog, once per button being
            // tested.
            assertFalse(EwPolicySDK.networkDialogBuilder(ac).setListener(l).isNetworkAvailable())
            val d = last()
            d.tap(id)
            assertFalse(d.isShowing)
        }
        assertEquals(listOf("know", "set"), r)
        // The go-to-settings button starts the system settings screen.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(ac).nextStartedActivity.action)
    }
}
