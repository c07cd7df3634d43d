/*
 * Robolectric tests for EwPolicySDK's startup, the play-time rules for minors, age data and
 * ID-number checks. PolicyTestKit turns GMT+8 local times into epoch millis and moves the
 * Robolectric clock, which the instrumented util package reads as its current time, so each test
 * calls at() before the behaviour it checks. Age comes from the stored user_birthday preference
 * unless DebugSwitch.birthDay is set, which then wins. That override, the auth state and the
 * health-tips showing flag are global and outlive a test, so reset() puts them back afterwards.
 * Timed behaviour is driven mostly through the paused main looper rather than by real waiting.
 */
package com.ixtafen.policy

import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.ixtafen.config.EwConfigSDK
import com.ixtafen.policy.EwPolicySDK.AuthMode
import com.ixtafen.policy.PolicyTestKit.at
import com.ixtafen.policy.PolicyTestKit.idValid
import com.ixtafen.policy.PolicyTestKit.ms
import com.ixtafen.policy.dialog.HealthTipsDialog
import com.ixtafen.policy.interf.OnExitListener
import com.ixtafen.policy.interf.OnGameTimeChangeListener
import com.ixtafen.policy.state.PolicySpState
import com.ixtafen.policy.util.*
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
import java.time.Duration
import java.time.OffsetDateTime
import java.util.Calendar

/** Times are GMT+8; instrumenting util lets SystemClock (forward only) drive TimeUtil's System.currentTimeMillis. */
object PolicyTestKit {
    /**
     * Appends a +08:00 offset to a local date-time such as "2025-10-12T19:30" and returns its
     * epoch milliseconds, so every test time reads as GMT+8 wall-clock time.
     */
    fun ms(t: String) = OffsetDateTime.parse("$t+08:00").toInstant().toEpochMilli()
    /**
     * check throws when setCurrentTimeMillis returns false, which the Robolectric clock does when
     * asked to go backwards, so within one test successive at() calls must move forward.
     */
    fun at(t: String) = check(SystemClock.setCurrentTimeMillis(ms(t)))
    /**
     * Adds a check character to 17 digits: each digit is multiplied by the weight at its position,
     * the sum is taken mod 11, and that index picks from "10X98765432". For "11010519491231002"
     * the sum is 167, and 167 % 11 = 2 picks 'X', as idNumberRules asserts.
     */
    fun idValid(id17: String) = id17 + "10X98765432"[id17.indices.sumOf {
        (id17[it] - '0') * intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)[it] } % 11]
}

/**
 * Because the util package reads the Robolectric clock, looper.idleFor also moves the SDK's notion
 * of now, not just the queued tasks.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.ixtafen.policy.util"])
class EwPolicySDKTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each onExit call adds one entry, so exits.size is the number of exits reported.
     */
    private val exits = mutableListOf<Int>()
    private val onExit = object : OnExitListener { override fun onExit() { exits += 1 } }
    /**
     * The main looper is paused; idleFor advances the clock and runs every task that falls due in
     * that span, which is how the timer test steps through half hours.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    /**
     * willUseRealAuthPlugin is what lets the stored auth state be restored (see
     * initRestoresAuthState); auto also makes the SDK put up the health-tips dialog by itself,
     * reporting exit through onExit.
     */
    private fun init(auto: Boolean = false) = EwPolicySDK.Builder(app).willUseRealAuthPlugin()
        .apply { if (auto) enableAutoShowHealthTipsDialog(onExit) }.initialize()
    /**
     * Stores epoch millis under user_birthday, the value that DebugSwitch.birthDay overrides while
     * it is set.
     */
    private fun birthday(t: String) = SharedPreferencesUtil.setSharePreferValue(app, "user_birthday", ms(t))
    /**
     * Null when no dialog was shown or when the latest one is of another type.
     */
    private fun tips() = ShadowDialog.getLatestDialog() as? HealthTipsDialog

    @After
    fun reset() {
        DebugSwitch.birthDay = null
        HealthTipsDialog.hasShowingDialog = false
        PolicyStateObj.authState = AuthMode.UnAuth
    }

    @Test
    fun initRestoresAuthState() {
        // The stored 2 comes back as ServiceAutoPassAuth, but only once the builder uses the real
        // auth plugin, as the next asserts show.
        SharedPreferencesUtil.setSharePreferValue(app, "auth_state", 2)
        EwPolicySDK.Builder(app).initialize()
        assertEquals(AuthMode.UnAuth, EwPolicySDK.realNameAuthState())
        init()
        assertEquals(AuthMode.ServiceAutoPassAuth, EwPolicySDK.realNameAuthState())
        // Clears the in-memory state so the deprecated entry point has to restore it from
        // preferences again.
        PolicyStateObj.authState = AuthMode.UnAuth
        @Suppress("DEPRECATION") EwPolicySDK.initialize(app, EwConfigSDK.RemoteSource())
        assertEquals(AuthMode.ServiceAutoPassAuth, EwPolicySDK.realNameAuthState())
    }

    @Test
    fun healthTipTimer() {
        // Half an hour before 20:00, the point at which isGameTime turns true in gameTimeAndCheck.
        at("2025-10-12T19:30")
        // A 2015 birthday makes the user 10 at this date, so the game-time rules apply.
        DebugSwitch.birthDay = ms("2015-01-01T00:00")
        init(true)
        val ac = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val heard = mutableListOf<Boolean>()
        // Fails the test if it is ever called, which proves that the unregister below removes it.
        val gone = object : OnGameTimeChangeListener { override fun onGameTimeChange(isGameTime: Boolean) = fail() }
        EwPolicySDK.registerGameTimeListener(object : OnGameTimeChangeListener {
            override fun onGameTimeChange(isGameTime: Boolean) { heard += isGameTime }
        })
        EwPolicySDK.registerGameTimeListener(gone)
        EwPolicySDK.unregisterGameTimeListener(gone)
        // At 20:00 the listener hears game time start exactly once, and no tips dialog appears.
        looper.idleFor(Duration.ofMinutes(30))
        assertEquals(listOf(true), heard)
        assertNull(tips())
        looper.idleFor(Duration.ofMinutes(30))
        // A second init at 20:30 leaves the registered listener in place; it still hears exactly
        // one change at 21:00.
        init(true)
        // While the activity is paused, the 21:00 end is still reported to listeners, but the tips
        // dialog waits for resume.
        ac.pause()
        looper.idleFor(Duration.ofMinutes(30))
        assertEquals(listOf(true, false), heard)
        assertNull(tips())
        ac.resume()
        looper.idle()
        // i-know on the auto-shown dialog calls the onExit passed to
        // enableAutoShowHealthTipsDialog.
        tips()!!.findViewById<View>(R.id.ew_policy_i_know).performClick()
        assertEquals(1, exits.size)
    }

    @Test
    fun gameTimeAndCheck() {
        // Reflection with a null receiver sets the private static holidays set to empty, so no
        // listed holiday can turn a date into game time.
        HolidayUtil::class.java.getDeclaredField("holidays").apply { isAccessible = true }.set(null, emptySet<String>())
        birthday("2015-01-01T00:00")
        at("2025-09-30T20:30")
        init()
        assertEquals(ms("2025-09-30T20:30"), EwPolicySDK.curServerTime())
        // A minor at 20:30 on Tuesday 2025-09-30 is not in game time.
        assertFalse(EwPolicySDK.isGameTime(app))
        // The override (age 25) wins over the stored minor birthday, and the adult is in game time
        // at the same moment.
        DebugSwitch.birthDay = ms("2000-01-01T00:00")
        assertTrue(EwPolicySDK.isGameTime(app))
        DebugSwitch.birthDay = null
        at("2025-10-01T20:30")
        // Polls up to 250 times, 20 ms of real time apart (about 5 s), for isGameTime to turn
        // true; the assert below fails if it never does.
        repeat(250) { if (!EwPolicySDK.isGameTime(app)) Thread.sleep(20) }
        assertTrue(EwPolicySDK.isGameTime(app))
        at("2025-10-12T19:59")
        assertFalse(EwPolicySDK.isGameTime(app))
        val ac = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The first call returns true and the tips dialog appears; the second call, made while
        // that dialog is still up, returns false.
        assertTrue(EwPolicySDK.checkGameTime(ac, onExit))
        looper.idle()
        assertFalse(EwPolicySDK.checkGameTime(ac, onExit))
        tips()!!.findViewById<View>(R.id.ew_policy_i_know).performClick()
        assertEquals(1, exits.size)
        at("2025-10-12T20:00")
        assertTrue(EwPolicySDK.isGameTime(app))
        // In game time checkGameTime returns false and shows nothing.
        assertFalse(EwPolicySDK.checkGameTime(ac, onExit))
        at("2025-10-12T20:59")
        assertTrue(EwPolicySDK.isGameTime(app))
        // The window runs from 20:00 up to, but not including, 21:00: 20:59 is still game time and
        // 21:00 is not.
        at("2025-10-12T21:00")
        assertFalse(EwPolicySDK.isGameTime(app))
    }

    @Test
    fun userAge() {
        // Noon on 2025-10-12, one day before the 18th birthday stored below.
        at("2025-10-12T12:00")
        init()
        birthday("2007-10-13T00:00")
        SharedPreferencesUtil.setSharePreferValue(app, "user_sex", true)
        // 17, because 2007-10-13 has not yet come this year; at 17 the user is still of school
        // age.
        assertEquals(17, EwPolicySDK.getUserAge(app))
        assertTrue(EwPolicySDK.isSchoolAge(app))
        val b = EwPolicySDK.getUserBirthday(app)
        // Calendar months are zero-based, so 9 is October; hour 0 matches the stored midnight.
        assertEquals(listOf(2007, 9, 13, 0), listOf(Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY).map { b[it] })
        // Null even though user_sex is stored, until addState(4) is recorded in policy_state.
        assertNull(EwPolicySDK.isGirl(app))
        PolicySpState(app, "policy_state").addState(4)
        assertEquals(true, EwPolicySDK.isGirl(app))
        // The override falls exactly on the 18th birthday, which already counts as 18 and ends
        // school age.
        DebugSwitch.birthDay = ms("2007-10-12T00:00")
        assertEquals(18, EwPolicySDK.getUserAge(app))
        assertFalse(EwPolicySDK.isSchoolAge(app))
    }

    @Test
    fun idNumberRules() {
        // The clock matters for the last bad case, whose birth date 2025-10-13 is one day after
        // this time.
        at("2025-10-12T12:00")
        val ok = idValid("44030519900520123")
        val x = idValid("11010519491231002")
        assertEquals('X', x[17])
        assertTrue(LocalAuth.isValidIDCardNo(ok) && LocalAuth.isValidIDCardNo(x))
        // Rejected in turn: a wrong check digit, 17 and 19 characters, a letter at index 3, the
        // non-existent date 2000-02-30 and a birth date after today. The last two have correct
        // check characters, so only their dates fail.
        val bad = listOf(ok.dropLast(1) + (if (ok[17] == '0') '1' else '0'), ok.dropLast(1), ok + "1",
            ok.replaceRange(3, 4, "A"), idValid("44030520000230123"), idValid("44030520251013123"))
        bad.forEach { assertFalse(it, LocalAuth.isValidIDCardNo(it)) }
    }
}
