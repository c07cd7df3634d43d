/*
 * Robolectric tests for the privacy-policy dialog. They cover its text for each publish area, the
 * read checkbox, where the disagree button sits and what it does, and how the dialog survives
 * activity recreation. show() builds the dialog through EwPolicySDK with the shared listener l,
 * applies the test's builder settings and returns the shown dialog once the main looper is idle,
 * while acc and ex count accept and exit callbacks. The init block binds PolicyStateObj to the
 * policy_state preferences before any test. Two system properties can override the disagree
 * placement and action, so clear() removes them after each test.
 */
package com.ixtafen.policy.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.EwPolicySDK.DisagreeAction as A
import com.ixtafen.policy.EwPolicySDK.DisagreeState as S
import com.ixtafen.policy.R
import com.ixtafen.policy.interf.OnPrivatePolicyClickListener
import com.ixtafen.policy.state.PolicySpState
import com.ixtafen.policy.util.PolicyStateObj
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PrivatePolicyDialogTest {
    private val ac = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    private var acc = 0
    private var ex = 0
    private val l = object : OnPrivatePolicyClickListener {
        override fun onAccept() { acc++ }
        override fun onExit() { ex++ }
    }

    /**
     * Binds the shared state to this activity's policy_state store, which isAcceptedPrivatePolicy
     * reads from.
     */
    init { PolicyStateObj.state.update(PolicySpState(ac.get(), "policy_state")) }

    @After
    fun clear() {
        System.clearProperty("ew_policy_disagree_state")
        System.clearProperty("ew_policy_disagree_action")
    }

    /**
     * With 0 it runs only tasks already due; a positive value also advances the clock and runs
     * whatever falls due in that time.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun last(): Dialog { idle(); return ShadowDialog.getLatestDialog() }
    private fun Dialog.v(id: Int) = findViewById<View>(id)
    private fun Dialog.tap(id: Int) { v(id).performClick(); idle() }
    /**
     * Defaults to the Chinese-mainland area; b is applied to the builder before show.
     */
    private fun show(area: Int = EwPolicySDK.CN_CHINA, b: PrivatePolicyDialog.Builder.() -> Unit = {}): Dialog {
        EwPolicySDK.createPrivatePolicyDialog(ac.get()).setPublishArea(area)
            .setOnPrivatePolicyClickListener(l).apply(b).show()
        return last()
    }
    /**
     * The disagree button's constraint parameters, used to tell where it sits relative to accept.
     */
    private fun lp(d: Dialog) = d.v(R.id.ew_policy_disagree).layoutParams as LayoutParams

    @Test
    fun layouts() {
        for ((area, text) in listOf(EwPolicySDK.CN_CHINA to "欢迎", EwPolicySDK.GP_OVERSEAS to "By tapping Agree")) {
            val t = show(area).findViewById<TextView>(R.id.ew_policy_private_policy_msg).text as Spanned
            assertTrue(t.startsWith(text))
            assertEquals("ew://${ac.get().packageName}/terms_of_service", t.getSpans(0, t.length, URLSpan::class.java)[0].url)
        }
    }

    @Test
    fun checkBoxAcceptAndRecreate() {
        val d = show { setReadCheckBoxVisible() }
        val bg = d.v(R.id.ew_policy_check_bg)
        // Accepting before the box is ticked shows the checkbox toast, keeps the dialog up and
        // hides the check background.
        d.tap(R.id.ew_policy_accept)
        assertEquals(ac.get().getString(R.string.ew_policy_private_policy_checkbox_toast), ShadowToast.getTextOfLatestToast())
        assertTrue(d.isShowing)
        assertEquals(View.INVISIBLE, bg.visibility)
        // The background stays hidden through 1499 ms, and the next scheduled task brings it back.
        idle(1499)
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertEquals(View.VISIBLE, bg.visibility)
        // Ticking the box hides the background again, but nothing counts as accepted until accept
        // is tapped.
        d.tap(R.id.ew_policy_check)
        assertEquals(View.INVISIBLE, bg.visibility)
        assertFalse(EwPolicySDK.isAcceptedPrivatePolicy())
        d.tap(R.id.ew_policy_accept)
        assertFalse(d.isShowing)
        assertTrue(EwPolicySDK.isAcceptedPrivatePolicy())
        assertEquals(1, acc)
        // P10: settings and checkbox state survive recreation
        show { setReadCheckBoxVisible(); setDisagreeState(S.OnLeft) }.tap(R.id.ew_policy_check)
        ac.recreate()
        // After recreation the dialog is found as the DialogFragment under
        // PrivatePolicyDialog.TAG. The ticked box and the OnLeft placement were kept, and its
        // accept still reaches l.
        val r = (ac.get().supportFragmentManager.findFragmentByTag(PrivatePolicyDialog.TAG) as DialogFragment).dialog!!
        assertTrue(r.v(R.id.ew_policy_check).isSelected)
        assertEquals(R.id.ew_policy_accept, lp(r).rightToLeft)
        r.tap(R.id.ew_policy_accept)
        assertEquals(2, acc)
    }

    @Test
    fun disagreeStates() {
        // Invisible takes the button out of the layout (GONE) rather than hiding it.
        assertEquals(View.GONE, show { setDisagreeState(S.Invisible) }.v(R.id.ew_policy_disagree).visibility)
        val b = show { setDisagreeState(S.OnBottom) }
        // OnBottom places disagree below accept and not beside it.
        assertEquals(R.id.ew_policy_accept, lp(b).topToBottom)
        assertEquals(LayoutParams.UNSET, lp(b).rightToLeft)
        assertEquals(R.id.ew_policy_accept, lp(show { setDisagreeState(S.OnLeft) }).rightToLeft)
        // The default placement is not to the left of accept.
        assertEquals(LayoutParams.UNSET, lp(show()).rightToLeft)
        // OnLineCtrl takes its placement from this property; with "3" the button ends up to the
        // left of accept.
        System.setProperty("ew_policy_disagree_state", "3")
        assertEquals(R.id.ew_policy_accept, lp(show { setDisagreeState(S.OnLineCtrl) }).rightToLeft)
    }

    @Test
    fun disagreeActions() {
        val d = show { setOnClickDisagreeAction(A.Exit) }
        // Exit calls onExit and closes the dialog.
        d.tap(R.id.ew_policy_disagree)
        assertEquals(1, ex)
        assertFalse(d.isShowing)
        val t = show { setOnClickDisagreeAction(A.ShowToast) }
        // With ShowToast the first tap only shows the exit tip and leaves the dialog open.
        t.tap(R.id.ew_policy_disagree)
        assertEquals(ac.get().getString(R.string.ew_policy_exit_policy_tip), ShadowToast.getTextOfLatestToast())
        assertTrue(t.isShowing)
        // A second tap, 500 ms of real time later, exits.
        Thread.sleep(500)
        t.tap(R.id.ew_policy_disagree)
        assertEquals(2, ex)
        // In the overseas area the same setting opens the exit-confirm dialog instead of a toast.
        show(EwPolicySDK.GP_OVERSEAS) { setOnClickDisagreeAction(A.ShowToast) }.tap(R.id.ew_policy_disagree)
        assertTrue(last() is ExitConfirmPolicyDialog)
        // With this property set to "1", a dialog with no disagree action set exits on the first
        // tap.
        System.setProperty("ew_policy_disagree_action", "1")
        show().tap(R.id.ew_policy_disagree)
        assertEquals(3, ex)
        // None of these paths calls onAccept.
        assertEquals(0, acc)
    }

    @Test
    fun deprecatedShowAndExitConfirm() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Deprecated entry point on a plain Activity; with the default area the text is Chinese.
        EwPolicySDK.showPrivatePolicyDialog(a, S.OnBottom, l)
        val d = last()
        assertTrue(d.findViewById<TextView>(R.id.ew_policy_private_policy_msg).text.startsWith("欢迎"))
        // Disagree opens a dialog whose back button returns to the policy dialog, which is still
        // showing. The second disagree ends in ExitConfirmPolicyDialog, whose exit calls onExit
        // once and closes it.
        d.tap(R.id.ew_policy_disagree)
        last().tap(R.id.ew_policy_back)
        val p = last()
        assertTrue(p is PrivatePolicyDialog && p.isShowing)
        p.tap(R.id.ew_policy_disagree)
        val c = last()
        assertTrue(c is ExitConfirmPolicyDialog)
        c.tap(R.id.ew_policy_exit)
        assertEquals(1, ex)
        assertFalse(c.isShowing)
    }
}
