/*
 * Robolectric tests for the real-name dialog: local ID checks, an online provider, the skip, close
 * and exit paths, the deprecated plain-Activity entry and input kept across recreation. Each test
 * shows the dialog through EwPolicySDK with listener l, which records in got, in call order,
 * either the auth mode or the strings skip and exit. submit() types a name and ID, taps submit and
 * idles the main looper, then returns the submitted dialog so the caller can see whether it
 * closed. The clock is fixed at noon on 2025-10-12, so ages follow from the birth dates in the two
 * ID numbers. reset() returns the shared auth state to UnAuth.
 */
package com.ixtafen.policy.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.EwPolicySDK.AuthMode
import com.ixtafen.policy.R
import com.ixtafen.policy.PolicyTestKit.at
import com.ixtafen.policy.PolicyTestKit.idValid
import com.ixtafen.policy.interf.OnPolicySupervisionDialogClickListener
import com.ixtafen.policy.interf.OnlineAuthControlProvider
import com.ixtafen.policy.util.PolicyStateObj
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.ixtafen.policy.util"])
class RealNameAuthDialogTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Field initialisers run in order, so the clock is set before the activity below is created.
     */
    private val now = at("2025-10-12T12:00")
    private val ctl = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    private val got = mutableListOf<Any>()
    private val l = object : OnPolicySupervisionDialogClickListener {
        override fun onAuthSucceed(authMode: AuthMode) { got += authMode }
        override fun onSkippedAuth() { got += "skip" }
        override fun onExit() { got += "exit" }
    }
    /**
     * Born 1990-05-20, so 35 at the fixed date; its 17th digit is even (4), and isGirl reports
     * true.
     */
    private val adult = idValid("44030519900520124")
    /**
     * Born 2015-03-01, so 10 and of school age; its 17th digit is odd (3), and isGirl reports
     * false.
     */
    private val minor = idValid("11010520150301003")

    private fun dialog(): Dialog { shadowOf(Looper.getMainLooper()).idle(); return ShadowDialog.getLatestDialog() }
    private fun field(id: Int) = dialog().findViewById<EditText>(id)
    private fun click(id: Int) = dialog().findViewById<android.view.View>(id).performClick()
    /**
     * The dialog is captured before the click, so isShowing is checked on the dialog that was
     * submitted and not on one shown afterwards.
     */
    private fun submit(name: String, id: String): Dialog {
        field(R.id.ew_policy_auth_name).setText(name)
        field(R.id.ew_policy_auth_id_no).setText(id)
        val d = dialog()
        click(R.id.ew_policy_auth_submit)
        shadowOf(Looper.getMainLooper()).idle()
        return d
    }
    private fun show() = EwPolicySDK.createRealNameAuthDialog(ctl.get()).setListener(l)

    @After
    fun reset() { PolicyStateObj.authState = AuthMode.UnAuth }

    @Test
    fun localAuth() {
        show().show()
        // An empty name is refused with a toast, and the dialog stays open.
        assertTrue(submit("", adult).isShowing)
        assertEquals(app.getString(R.string.ew_policy_real_name_empty), ShadowToast.getTextOfLatestToast())
        // A wrong check digit is refused with the invalid-number toast.
        assertTrue(submit("李四", adult.dropLast(1) + (if (adult[17] == '0') '1' else '0')).isShowing)
        assertEquals(app.getString(R.string.ew_policy_real_name_invalid_id_no), ShadowToast.getTextOfLatestToast())
        assertFalse(submit("李四", adult).isShowing)
        assertEquals(listOf<Any>(AuthMode.LocalIDCardNoAuth), got)
        // The second pass checks the same values after clearing the in-memory state and
        // initialising again, so they must come back from storage.
        repeat(2) {
            assertEquals(AuthMode.LocalIDCardNoAuth, EwPolicySDK.realNameAuthState())
            assertEquals(35, EwPolicySDK.getUserAge(app))
            assertEquals(20, EwPolicySDK.getUserBirthday(app)[java.util.Calendar.DAY_OF_MONTH])
            assertEquals(true, EwPolicySDK.isGirl(app))
            assertFalse(EwPolicySDK.isSchoolAge(app))
            PolicyStateObj.authState = AuthMode.UnAuth
            EwPolicySDK.Builder(app).willUseRealAuthPlugin().initialize()
        }
    }

    @Test
    fun provider() {
        val asked = mutableListOf<String?>()
        // Answers are taken in order: null, which the dialog treats as a refusal, then RealAuth.
        val answers = mutableListOf(null, AuthMode.RealAuth)
        show().setAppId("app1").setProvider(object : OnlineAuthControlProvider {
            override fun onlineAuth(appId: String?, channel: String?, name: String, idCardNo: String,
                                    callback: (AuthMode?) -> Unit) {
                asked += listOf(appId, channel, name, idCardNo)
                // The callback runs on another thread, but because that thread is joined it
                // finishes before onlineAuth returns.
                Thread { callback(answers.removeAt(0)) }.apply { start(); join() }
            }
        }).show()
        // A null answer keeps the dialog open and shows the refused toast.
        assertTrue(submit("王五", minor).isShowing)
        assertEquals(app.getString(R.string.ew_policy_real_name_refused), ShadowToast.getTextOfLatestToast())
        assertFalse(submit("王五", minor).isShowing)
        // The provider receives the app id, a null channel because none was set, and the typed
        // name and number.
        assertEquals(listOf("app1", null, "王五", minor), asked.take(4))
        assertEquals(listOf<Any>(AuthMode.RealAuth), got)
        assertEquals(AuthMode.RealAuth, EwPolicySDK.realNameAuthState())
        assertTrue(EwPolicySDK.isSchoolAge(app))
        // Age and sex now come from the minor's number that passed online.
        assertEquals(false, EwPolicySDK.isGirl(app))
    }

    @Test
    fun skipCloseContinueExit() {
        show().show()
        field(R.id.ew_policy_auth_name).setText("赵六")
        // Close asks for confirmation in an ExitConfirmDialog. Continue goes back with the typed
        // name kept; a second close followed by exit closes everything and reports exit.
        click(R.id.ew_policy_close)
        assertTrue(dialog() is ExitConfirmDialog)
        click(R.id.ew_policy_continue)
        assertEquals("赵六", field(R.id.ew_policy_auth_name).text.toString())
        click(R.id.ew_policy_close)
        click(R.id.ew_policy_exit)
        assertFalse(dialog().isShowing)
        show().show()
        // Skip reports skip and records SkippedAuth.
        click(R.id.ew_policy_auth_skip)
        assertEquals(listOf<Any>("exit", "skip"), got)
        assertEquals(AuthMode.SkippedAuth, EwPolicySDK.realNameAuthState())
    }

    @Test
    fun deprecatedOnPlainActivity() {
        val ac = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Deprecated entry point on a plain Activity; local auth still succeeds there.
        @Suppress("DEPRECATION") EwPolicySDK.showRealNameAuthDialog(ac, l)
        assertFalse(submit("孙七", adult).isShowing)
        assertEquals(listOf<Any>(AuthMode.LocalIDCardNoAuth), got)
    }

    @Test
    fun recreateKeepsInput() {
        show().show()
        field(R.id.ew_policy_auth_name).setText("周八")
        field(R.id.ew_policy_auth_id_no).setText(adult)
        ctl.recreate()
        // After recreation the dialog is the DialogFragment under RealNameAuthDialog.TAG and is
        // still showing.
        val d = (ctl.get().supportFragmentManager.findFragmentByTag(RealNameAuthDialog.TAG) as DialogFragment).dialog!!
        assertTrue(d.isShowing)
        assertEquals(adult, d.findViewById<EditText>(R.id.ew_policy_auth_id_no).text.toString())
        // Submitting straight away succeeds, so the name typed before recreation was kept too,
        // since an empty name would be refused.
        d.findViewById<android.view.View>(R.id.ew_policy_auth_submit).performClick()
        assertEquals(listOf<Any>(AuthMode.LocalIDCardNoAuth), got)
    }
}
