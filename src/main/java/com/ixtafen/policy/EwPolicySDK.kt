/*
 * Provides the public entry point for a policy and compliance SDK. It hands out builders for the
 * school-age, privacy, real-name, health-tip and network dialogs, and it answers questions about
 * the stored user profile and the permitted play hour. Builder.initialize sets things up: it loads
 * the shared PolicyStateObj state, restores the saved AuthMode, calls TimeUtil.inspectTime and
 * starts a background network check. When asked, it also arms a timer that announces when the
 * evening play hour starts or ends. isAcceptedPrivatePolicy and isGirl read PolicyStateObj.state,
 * which initialize replaces, so initialize should run first. The timer and the automatic tips
 * share gameTimeTiming, gameTimeNotifier and the Builder's tracked Activity.
 */
package com.ixtafen.policy

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.annotation.IntDef
import androidx.fragment.app.FragmentActivity
import com.ixtafen.config.EwConfigSDK
import com.ixtafen.policy.builder.PolicyContentBuilder
import com.ixtafen.policy.dialog.HealthTipsDialog
import com.ixtafen.policy.dialog.NetworkErrorDialog
import com.ixtafen.policy.dialog.PrivatePolicyDialog
import com.ixtafen.policy.dialog.RealNameAuthDialog
import com.ixtafen.policy.dialog.SchoolAgeDialog
import com.ixtafen.policy.interf.OnExitListener
import com.ixtafen.policy.interf.OnGameTimeChangeListener
import com.ixtafen.policy.interf.OnPolicySupervisionDialogClickListener
import com.ixtafen.policy.interf.OnPrivatePolicyClickListener
import com.ixtafen.policy.interf.OnlineAuthControlProvider
import com.ixtafen.policy.state.PolicySpState
import com.ixtafen.policy.util.DebugSwitch
import com.ixtafen.policy.util.HolidayUtil
import com.ixtafen.policy.util.LocalAuth
import com.ixtafen.policy.util.PolicyChangeNotifier
import com.ixtafen.policy.util.PolicyHttpUtil
import com.ixtafen.policy.util.PolicyStateObj
import com.ixtafen.policy.util.SharedPreferencesUtil
import com.ixtafen.policy.util.TimeUtil
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object EwPolicySDK {

    /**
     * These are the values allowed for publishArea and the PublishArea IntDef; CN_CHINA is the
     * area that willUseRealAuthPlugin forces.
     */
    const val CN_CHINA = 1
    const val GP_OVERSEAS = 2

    //<editor-fold desc="Auth Mode">

    /**
     * 实名认证程度
     */
    enum class AuthMode(val _value: Int) {
        // 真实认证
        RealAuth(4),

        // 数据库比对认证
        DatabaseCompareAuth(3),

        // 服务器自动通过认证
        ServiceAutoPassAuth(2),

        // 本地身份证号校验通过
        LocalIDCardNoAuth(1),

        // 跳过认证
        SkippedAuth(0),

        // 未进行认证
        UnAuth(-1);
    }

    //</editor-fold>

    //<editor-fold desc="属性申明">

    /**
     *
     * Channel
     *
     */
    private var channel: String? = null

    /**
     * 健康游戏定时器是否已在计时
     */
    private var gameTimeTiming = false

    // 默认选择海外区域
    @PublishArea
    internal var publishArea = GP_OVERSEAS

    /**
     * Listeners registered here are told by the timer runnables whether the play hour has just
     * opened (true) or closed (false); Builder.initTimer adds one that shows the health tips
     * dialog.
     */
    private var gameTimeNotifier = PolicyChangeNotifier<OnGameTimeChangeListener>()

    /**
     * These are the weekdays on which the 20:00 hour counts as play time; isGameTime and
     * createHealthTipTimer both also accept any day that HolidayUtil.isHoliday reports.
     */
    private val GAME_DAYS_OF_WEEK = arrayOf(Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY)

    //</editor-fold>

    //<editor-fold desc="初始化">

    /**
     * 初始化
     *
     * @param context Application
     * @param remoteSource EwConfigSDK.RemoteSource 未使用
     */
    @Deprecated("通过Builder完成初始化", ReplaceWith("Builder(context).initialize()", "com.ixtafen.policy.EwPolicySDK.Builder"))
    @JvmStatic
    fun initialize(context: Application, @Suppress("UNUSED_PARAMETER") remoteSource: EwConfigSDK.RemoteSource) {
        // remoteSource is ignored. The real-auth switch forces publishArea to CN_CHINA, and
        // because no exit listener is given, the automatic health-tip timer stays off.
        Builder(context)
            .willUseRealAuthPlugin()
            .initialize()
    }

    @Deprecated("新策略，无需再设置")
    fun setChannel(channel: String) {
        // Only showRealNameAuthDialog reads this value, which it passes to the dialog builder; it
        // stays null until this setter is called.
        this.channel = channel
    }

    //</editor-fold>

    //<editor-fold desc="学龄认证">

    /**
     * 学龄认证
     */
    @Deprecated(message = "使用createSchoolAgeDialog",
        replaceWith = ReplaceWith("EwPolicySDK.createSchoolAgeDialog(context)"))
    @JvmStatic
    fun showSchoolAgeDialog(context: Context, onDismissListener: DialogInterface.OnDismissListener? = null) {
        createSchoolAgeDialog(context).apply {
            if (onDismissListener != null) {
                setOnDismissListener(onDismissListener)
            }
        }.show()
    }

    /**
     * 学龄认证
     */
    @SupportPublishArea(CN_CHINA)
    @JvmStatic
    fun createSchoolAgeDialog(activity: FragmentActivity): SchoolAgeDialog.Builder {
        return SchoolAgeDialog.Builder(activity)
    }

    /**
     * 学龄认证
     */
    @Suppress("KDocUnresolvedReference")
    @Deprecated("为支持屏幕旋转，方法已废弃",
        ReplaceWith("EwPolicySDK.createSchoolAgeDialog(activity)"))
    fun createSchoolAgeDialog(context: Context): SchoolAgeDialog.Builder {
        return SchoolAgeDialog.Builder(context)
    }

    //</editor-fold>

    //<editor-fold desc="隐私协议认证">

    /**
     * 隐私政策授权 中国大陆地区
     */
    @Deprecated(message = "使用createPrivatePolicyDialog",
        replaceWith = ReplaceWith("EwPolicySDK.createPrivatePolicyDialog(context)"))
    @JvmStatic
    fun showPrivatePolicyDialog(
        context: Context, disagreeState: DisagreeState = DisagreeState.OnLineCtrl,
        listener: OnPrivatePolicyClickListener? = null,
    ) {
        createPrivatePolicyDialog(context).apply {
            setDisagreeState(disagreeState)
            // The builder is given CN_CHINA here whatever publishArea currently holds.
            setPublishArea(CN_CHINA)
            if (listener != null) {
                setOnPrivatePolicyClickListener(listener)
            }
        }.show()
    }

    /**
     * 隐私政策授权 中国大陆地区
     */
    @SupportPublishArea(CN_CHINA, GP_OVERSEAS)
    @JvmStatic
    fun createPrivatePolicyDialog(activity: FragmentActivity): PrivatePolicyDialog.Builder {
        return PrivatePolicyDialog.Builder(activity)
    }

    /**
     * 隐私政策授权 中国大陆地区
     */
    @Suppress("KDocUnresolvedReference")
    @Deprecated("为支持屏幕旋转，方法已废弃",
        ReplaceWith("EwPolicySDK.createPrivatePolicyDialog(activity)"))
    fun createPrivatePolicyDialog(context: Context): PrivatePolicyDialog.Builder {
        return PrivatePolicyDialog.Builder(context)
    }

    /**
     * 隐私政策授权 中国大陆地区
     */
    @Deprecated(message = "使用createPolicyContent",
        replaceWith = ReplaceWith("EwPolicySDK.createPolicyContent(context)" +
            ".setTextColor(0x3d3d3d)" +
            ".setBackgroundColor(Color.WHITE)" +
            ".setContentType(PolicyContentBuilder.PRIVACY_POLICY)" +
            ".setPolicyAccount(PolicyAccount.MAINLAND_CHINA)" +
            ".create()",
            "com.ixtafen.policy.EwPolicySDK", "android.graphics.Color",
            "com.ixtafen.policy.builder.PolicyContentBuilder",
            "com.ixtafen.policy.EwPolicySDK.PolicyAccount"))
    @JvmStatic
    fun getPrivatePolicyContent(context: Context): String? {
        // The privacy-policy content for the MAINLAND_CHINA account uses fixed dark grey text on a
        // white background; create() may return null.
        return createPolicyContent(context).setTextColor(0x3d3d3d)
            .setBackgroundColor(Color.WHITE)
            .setContentType(PolicyContentBuilder.PRIVACY_POLICY)
            .setPolicyAccount(PolicyAccount.MAINLAND_CHINA)
            .create()
    }

    /**
     * 隐私政策授权 中国大陆地区
     */
    @Deprecated(message = "使用createPolicyContent",
        replaceWith = ReplaceWith("EwPolicySDK.createPolicyContent(context)" +
            ".setTextColor(0x3d3d3d)" +
            ".setBackgroundColor(Color.WHITE)" +
            ".setContentType(PolicyContentBuilder.TERMS_OF_SERVICE)" +
            ".setPolicyAccount(PolicyAccount.MAINLAND_CHINA)" +
            ".create()",
            "com.ixtafen.policy.EwPolicySDK", "android.graphics.Color",
            "com.ixtafen.policy.builder.PolicyContentBuilder",
            "com.ixtafen.policy.EwPolicySDK.PolicyAccount"))
    @JvmStatic
    fun getTermsOfServiceContent(context: Context): String? {
        // The same styling is applied as in getPrivatePolicyContent, with only the content type
        // switched to terms of service.
        return createPolicyContent(context).setTextColor(0x3d3d3d)
            .setBackgroundColor(Color.WHITE)
            .setContentType(PolicyContentBuilder.TERMS_OF_SERVICE)
            .setPolicyAccount(PolicyAccount.MAINLAND_CHINA)
            .create()
    }

    /**
     * 设置服务协议 包括隐私政策与服务条款 中国大陆地区 全球地区
     */
    @SupportPublishArea(CN_CHINA, GP_OVERSEAS)
    @JvmStatic
    fun createPolicyContent(context: Context): PolicyContentBuilder {
        return PolicyContentBuilder(context)
    }

    /**
     * 隐私协议 是否接受了隐私协议 中国大陆地区 全球地区
     */
    @SupportPublishArea(CN_CHINA, GP_OVERSEAS)
    @JvmStatic
    fun isAcceptedPrivatePolicy(): Boolean {
        // Reads the state object that Builder.initialize replaces with the "policy_state" store;
        // called before initialize, it reads whatever state was in place before.
        return PolicyStateObj.state.hasState(1L)
    }

    //</editor-fold>

    //<editor-fold desc="实名校验">

    /**
     * 实名认证
     *
     * @param context 上下文
     * @param listener Dialog Listener
     * @param provider OnlineAuthControlProvider 可为null
     */
    @Deprecated(message = "使用createRealNameAuthDialog",
        replaceWith = ReplaceWith("createRealNameAuthDialog(context)"))
    @JvmStatic
    fun showRealNameAuthDialog(
        context: Context,
        listener: OnPolicySupervisionDialogClickListener,
        provider: OnlineAuthControlProvider? = null,
    ) {
        createRealNameAuthDialog(context).apply {
            if (provider != null) {
                //使用第三方提供的在线认证
                setProvider(provider)
            }
            setListener(listener)
            // Passes the value from setChannel, which is null unless that deprecated setter was
            // called.
            setChannel(channel)
        }.create().show()
    }

    /**
     * 实名认证
     */
    @SupportPublishArea(CN_CHINA)
    @JvmStatic
    fun createRealNameAuthDialog(activity: FragmentActivity): RealNameAuthDialog.Builder {
        return RealNameAuthDialog.Builder(activity)
    }

    /**
     * 实名认证
     */
    @Suppress("KDocUnresolvedReference")
    @Deprecated("为支持屏幕旋转，方法已废弃",
        ReplaceWith("EwPolicySDK.createRealNameAuthDialog(activity)"))
    fun createRealNameAuthDialog(context: Context): RealNameAuthDialog.Builder {
        return RealNameAuthDialog.Builder(context)
    }

    /**
     * 用于实名认证：获取实名认证状态
     */
    @SupportPublishArea(CN_CHINA)
    @JvmStatic
    fun realNameAuthState(): AuthMode = PolicyStateObj.authState

    //</editor-fold>

    //<editor-fold desc="健康游戏">

    /**
     * 用于健康游戏功能：是否为游戏时间，其他情况自行处理
     */
    @SupportPublishArea(CN_CHINA)
    @JvmStatic
    fun isGameTime(context: Context): Boolean {
        // A DebugSwitch birthday overrides the stored "user_birthday"; when neither exists, 0L is
        // handed to LocalAuth.
        val birthday = DebugSwitch.birthDay
            ?: SharedPreferencesUtil.getSharePreferValue(context, "user_birthday", 0L)
        // Users whom LocalAuth does not class as school age are never restricted, so the result is
        // true for them.
        if (!LocalAuth.isSchoolAge(birthday)) return true

        // The hour comes from server time viewed in the GMT+8 zone, so the device clock and time
        // zone do not decide it.
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"), Locale.CHINA)
        calendar.time = Date(curServerTime())

        // Play is allowed only during hour 20 (20:00 to 20:59) on a Friday, Saturday, Sunday or
        // HolidayUtil holiday. For example, Saturday 20:45 gives true, while Saturday 21:00 and a
        // non-holiday Tuesday 20:30 both give false.
        if (calendar[Calendar.DAY_OF_WEEK] in GAME_DAYS_OF_WEEK || HolidayUtil.isHoliday(calendar)) {
            if (calendar[Calendar.HOUR_OF_DAY] == 20) return true
        }

        return false
    }

    /**
     * 游戏时间数据变动监听器
     */
    @SupportPublishArea(CN_CHINA)
    @JvmStatic
    fun registerGameTimeListener(listener: OnGameTimeChangeListener) {
        gameTimeNotifier.addListener(listener)
    }

    /**
     * 移出对游戏时间数据变动的监听
     */
    @SupportPublishArea(CN_CHINA)
    @JvmStatic
    fun unregisterGameTimeListener(listener: OnGameTimeChangeListener) {
        gameTimeNotifier.removeListener(listener)
    }

    /**
     * 创建健康游戏定时器
     *
     * 20:00 通知游戏时间开始，21:00 通知游戏时间结束
     */
    internal fun createHealthTipTimer(context: Context) {
        // This guard stops repeated calls from stacking callbacks. The flag is cleared only when
        // the posted runnable runs, so a call on a non-play day or after 21:00 leaves it false and
        // schedules nothing.
        if (gameTimeTiming) return
        if (!isSchoolAge(context)) return
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"), Locale.CHINA)
        calendar.time = Date(curServerTime())

        val hourOfDay = calendar[Calendar.HOUR_OF_DAY]

        if (calendar[Calendar.DAY_OF_WEEK] in GAME_DAYS_OF_WEEK
            || HolidayUtil.isHoliday(calendar)) {
            // From 21:00 onward today's play hour has passed, so nothing is scheduled.
            if (hourOfDay < 21) {
                // 定时到下一个时间节点再通知监听者
                gameTimeTiming = true
                // Inside the play hour, the next event is its end at 21:00; earlier in the day,
                // the next event is the start at 20:00.
                if (hourOfDay == 20) {
                    val postDelayed = {
                        gameTimeNotifier.notifyListeners { it.onGameTimeChange(false) }
                        gameTimeTiming = false
                    }
                    // Computes the milliseconds since the current hour began, from epoch time;
                    // GMT+8 is a whole-hour offset, so this lines up with the local hour. At
                    // 20:15:00 this is 900000, which gives a delay of 2700000 ms and a callback at
                    // 21:00.
                    val nowIsAfter = curServerTime() % (1000 * 60 * 60)
                    val delayed = (1000 * 60 * 60) - nowIsAfter
                    // The callback is posted on the main looper so that listeners, such as the one
                    // that opens a dialog, run on the UI thread. The runnable only notifies
                    // listeners and clears gameTimeTiming, so another createHealthTipTimer call is
                    // needed to schedule the next event.
                    Handler(Looper.getMainLooper()).postDelayed(postDelayed, delayed)
                } else {
                    val postDelayed = {
                        gameTimeNotifier.notifyListeners { it.onGameTimeChange(true) }
                        gameTimeTiming = false
                    }
                    val nowIsAgo = curServerTime() % (1000 * 60 * 60)
                    // Takes the whole hours left until 20:00 minus the part of the current hour
                    // already gone. At 18:30 this is 2 × 3600000 − 1800000 = 5400000 ms, so the
                    // callback fires at 20:00.
                    val delayed = (1000 * 60 * 60) * (20 - hourOfDay) - nowIsAgo
                    Handler(Looper.getMainLooper()).postDelayed(postDelayed, delayed)
                }
            }
        }
    }

    /**
     * 判断是否为学龄生
     */
    @SupportPublishArea(CN_CHINA)
    @JvmStatic
    fun isSchoolAge(context: Context): Boolean {
        // Uses the same birthday lookup as isGameTime, so a DebugSwitch birthday also decides
        // school age here.
        val birthday = DebugSwitch.birthDay
            ?: SharedPreferencesUtil.getSharePreferValue(context, "user_birthday", 0L)
        return LocalAuth.isSchoolAge(birthday)
    }

    /**
     * 获取年龄
     */
    @SupportPublishArea(CN_CHINA)
    @JvmStatic
    fun getUserAge(context: Context): Int {
        val birthday = DebugSwitch.birthDay
            ?: SharedPreferencesUtil.getSharePreferValue(context, "user_birthday", 0L)
        return LocalAuth.getUserAge(birthday)
    }

    /**
     * 获取出生年月日
     */
    @SupportPublishArea(CN_CHINA)
    @JvmStatic
    fun getUserBirthday(context: Context): Calendar {
        val birthday = DebugSwitch.birthDay
            ?: SharedPreferencesUtil.getSharePreferValue(context, "user_birthday", 0L)
        return LocalAuth.getUserBirthday(birthday)
    }

    /**
     * 是否是女孩(注意：未认证性别则会返回null)
     * true:女
     * false:男
     * null:未认证性别
     */
    @SupportPublishArea(CN_CHINA)
    @JvmStatic
    fun isGirl(context: Context): Boolean? {
        // Sex is reported only once the state holds flag 4L; otherwise the result is null, even if
        // "user_sex" is stored.
        return if (PolicyStateObj.state.hasState(4L)) {
            // A stored true means girl; a missing value reads as false.
            SharedPreferencesUtil.getSharePreferValue(context, "user_sex", false)
        } else {
            null
        }
    }

    /**
     * 检查游戏时间
     *
     * @param activity Activity
     * @param listener 是否停留在当前页面（防止一直弹窗）
     */
    @SupportPublishArea(CN_CHINA)
    @JvmStatic
    fun checkGameTime(activity: FragmentActivity, listener: OnExitListener): Boolean {
        // While a health tips dialog is already showing, returns false without checking again, so
        // a second dialog is not stacked.
        if (HealthTipsDialog.hasShowingDialog) return false
        // Returns true only when a dialog was shown because the current moment is outside play
        // time.
        return if (!isGameTime(activity)) {
            getHealthTipsDialog(activity, listener).show()
            true
        } else {
            false
        }
    }

    /**
     * 检查游戏时间
     */
    @Suppress("KDocUnresolvedReference")
    @Deprecated("为支持屏幕旋转，方法已废弃",
        ReplaceWith("EwPolicySDK.checkGameTime(activity,listener)"))
    fun checkGameTime(context: Context, listener: OnExitListener): Boolean {
        if (HealthTipsDialog.hasShowingDialog) return false
        return if (!isGameTime(context)) {
            getHealthTipsDialog(context, listener).show()
            true
        } else {
            false
        }
    }

    /**
     * 获取健康游戏提醒弹窗
     *
     * @param listener 是否停留在当前页面（防止一直弹窗）
     */
    @SupportPublishArea(CN_CHINA)
    @JvmStatic
    fun getHealthTipsDialog(activity: FragmentActivity, listener: OnExitListener): HealthTipsDialog.Builder {
        // The listener is attached before the builder is returned, so callers only need to call
        // show().
        return HealthTipsDialog.Builder(activity).setListener(listener)
    }

    /**
     * 获取健康游戏提醒弹窗
     *
     * @param listener 是否停留在当前页面（防止一直弹窗）
     */
    @Suppress("KDocUnresolvedReference")
    @Deprecated("为支持屏幕旋转，方法已废弃",
        ReplaceWith("EwPolicySDK.isNetworkAvailable(activity)"))
    fun getHealthTipsDialog(
        context: Context, listener: OnExitListener,
    ): HealthTipsDialog.Builder {
        return HealthTipsDialog.Builder(context).setListener(listener)
    }

    //</editor-fold>

    //<editor-fold desc="Network">

    /**
     * 服务器是否可用
     */
    @SupportPublishArea(CN_CHINA, GP_OVERSEAS)
    @JvmStatic
    fun isNetworkAvailable(activity: FragmentActivity): Boolean {
        // Builds a fresh NetworkErrorDialog.Builder just to ask it for availability; no dialog is
        // shown here.
        return networkDialogBuilder(activity).isNetworkAvailable()
    }

    /**
     * 服务器是否可用
     */
    @Deprecated(message = "为支持屏幕旋转，方法已废弃",
        replaceWith = ReplaceWith("EwPolicySDK.isNetworkAvailable(activity)"))
    fun isNetworkAvailable(context: Context): Boolean {
        return networkDialogBuilder(context).isNetworkAvailable()
    }

    /**
     * 创建网络提醒弹框
     */
    @SupportPublishArea(CN_CHINA, GP_OVERSEAS)
    @JvmStatic
    fun networkDialogBuilder(activity: FragmentActivity): NetworkErrorDialog.Builder {
        return NetworkErrorDialog.Builder(activity)
    }

    /**
     * 创建网络提醒弹框
     */
    @Suppress("KDocUnresolvedReference")
    @Deprecated("为支持屏幕旋转，方法已废弃",
        ReplaceWith("EwPolicySDK.networkDialogBuilder(activity)"))
    fun networkDialogBuilder(context: Context): NetworkErrorDialog.Builder {
        return NetworkErrorDialog.Builder(context)
    }

    //</editor-fold>

    //<editor-fold desc="属性注解">

    @IntDef(CN_CHINA, GP_OVERSEAS)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class PublishArea

    /**
     * Runtime-retained marker that lists the publish areas a public method is meant for;
     * PublishArea limits each value to CN_CHINA or GP_OVERSEAS.
     */
    @Retention(AnnotationRetention.RUNTIME)
    annotation class SupportPublishArea(@PublishArea vararg val values: Int)

    //</editor-fold>

    //<editor-fold desc="Tool API">

    /**
     * 获取当前服务器时间(毫秒)
     */
    @SupportPublishArea(CN_CHINA, GP_OVERSEAS)
    @JvmStatic
    fun curServerTime(): Long {
        /**
         * This is the time source for isGameTime and the health-tip timer; Builder.initialize
         * calls TimeUtil.inspectTime.
         */
        return TimeUtil.curTime()
    }

    //</editor-fold>

    class Builder(private val application: Application) {

        /**
         * Set by willUseRealAuthPlugin; it enables restoring the saved AuthMode and loading
         * holiday data.
         */
        private var useRealNameAuth: Boolean = false
        private var onExitListener: OnExitListener? = null
        private var autoShowTips: Boolean = false
        /**
         * Weakly holds the last resumed Activity that is not excluded, and is cleared when that
         * Activity pauses, so the Builder does not keep a closed screen alive.
         */
        private var activity: WeakReference<Activity?>? = null
        /**
         * Set when a game-time event arrives while no Activity is tracked; the next qualifying
         * resume replays the check.
         */
        private var missHealthTip = false

        fun willRequestServerTime(@PublishArea publishArea: Int): Builder {
            // This shares its field with willUseRealAuthPlugin, so whichever of the two is called
            // last decides publishArea, while useRealNameAuth keeps its value.
            EwPolicySDK.publishArea = publishArea
            return this
        }

        fun enableAutoShowHealthTipsDialog(listener: OnExitListener): Builder {
            onExitListener = listener
            autoShowTips = true
            return this
        }

        @SupportPublishArea(CN_CHINA)
        fun willUseRealAuthPlugin(): Builder {
            EwPolicySDK.publishArea = CN_CHINA
            useRealNameAuth = true
            return this
        }

        fun initialize() {
            // 初始化政策数据存储器
            PolicyStateObj.state.update(PolicySpState(application, "policy_state"))
            // 获取认证状态
            if (useRealNameAuth) {
                // The saved int is matched against each AuthMode._value. A missing key reads as
                // UnAuth's value, and a value that matches nothing leaves PolicyStateObj.authState
                // unchanged.
                val mode = SharedPreferencesUtil.getSharePreferValue(
                    application, "auth_state", AuthMode.UnAuth._value
                )
                for (m in AuthMode.values()) {
                    if (m._value == mode) {
                        PolicyStateObj.authState = m
                        break
                    }
                }
            }
            // 获取服务器时间
            TimeUtil.inspectTime(application)

            // Network work runs off the calling thread; the probe target is picked from
            // publishArea when the thread runs, not when initialize was called.
            Thread {
                // Without a network connection, this run skips both the server probe and the
                // holiday loading.
                if (!PolicyHttpUtil.getNetworkState(application)) return@Thread

                //检查网络是否可用
                PolicyHttpUtil.isServerEnable(
                    if (publishArea == CN_CHINA) "https://www.baidu.com"
                    else "https://www.google.com", 3, application
                )

                // Holiday data is loaded only on the real-name path, on this background thread, in
                // parallel with the initTimer call below.
                if (useRealNameAuth) {
                    HolidayUtil.initialize(application)
                }
            }.start()
            // The timer is armed on the calling thread, right after the background thread starts.
            if (autoShowTips) {
                initTimer()
            }
        }

        private fun initTimer() {
            // Schedules the next play-hour event; it does nothing for users who are not school age
            // or when a timer is already pending.
            createHealthTipTimer(application)
            registerGameTimeListener(object : OnGameTimeChangeListener {
                override fun onGameTimeChange(isGameTime: Boolean) {
                    // Without an exit listener, game-time events are ignored and no pending check
                    // is recorded.
                    val onExit = onExitListener ?: return
                    val ac = activity?.get()
                    if (ac != null) {
                        // ac is typed Activity, so this call resolves to the Context overload of
                        // checkGameTime.
                        checkGameTime(ac, onExit)
                    } else {
                        // No foreground Activity is tracked, so the check is deferred to the next
                        // resume.
                        missHealthTip = true
                    }
                }
            })
            application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {

                override fun onActivityCreated(createdActivity: Activity, savedInstanceState: Bundle?) {}
                override fun onActivityDestroyed(destroyedActivity: Activity) {}
                override fun onActivitySaveInstanceState(savedActivity: Activity, outState: Bundle) {}
                override fun onActivityStopped(stoppedActivity: Activity) {}
                override fun onActivityStarted(startedActivity: Activity) {}
                override fun onActivityResumed(resumedActivity: Activity) {
                    // 获得准确的Activity
                    for (pre in excludeActivityPrefixes) {
                        // Activities whose class name starts with an excluded prefix are ignored:
                        // they do not become the tracked Activity and do not trigger a pending
                        // check.
                        if (resumedActivity.javaClass.name.startsWith(pre)) return
                    }
                    // A new weak reference is made only when a different Activity comes to the
                    // front.
                    if (activity?.get() != resumedActivity) {
                        activity = WeakReference(resumedActivity)
                    }
                    // A check missed while no Activity was tracked runs now on the resumed one; if
                    // onExitListener is null, the flag stays set.
                    if (missHealthTip) {
                        val onExit = onExitListener ?: return
                        checkGameTime(resumedActivity, onExit)
                        missHealthTip = false
                    }
                }

                override fun onActivityPaused(pausedActivity: Activity) {
                    // Only pausing the tracked Activity clears the reference; pausing any other
                    // Activity leaves it in place.
                    if (activity?.get() == pausedActivity) {
                        activity = null
                    }
                }

                // 不做健康提醒的Activity包名前缀
                private val excludeActivityPrefixes = arrayOf(
                    "com.bytedance", "com.mbridge", "com.anythink", "cn.com.chinatelecom",
                    "cn.m4399", "com.kwad", "com.qq", "com.ss.android", "com.tencent",
                    "com.huawei", "com.baidu", "com.google", "com.android", "com.applovin",
                    "com.chartboost", "com.inmobi", "com.facebook", "com.vungle", "com.smaato",
                    "com.adcolony", "com.ironsource", "com.fyber", "com.unity3d")
            })
        }
    }

    /**
     * no_ runs from 1 to 4 in declaration order.
     */
    enum class DisagreeAction(val no_: Int) {
        /**
         * 直接退出
         */
        Exit(1),

        /**
         * 展示弹窗确认
         */
        ShowDialog(2),

        /**
         * 展示提醒
         */
        ShowToast(3),

        /**
         * 远程控制点击拒绝后的行为
         */
        OnLineCtrl(4),
    }

    /**
     * Declaration order differs from no_ (Invisible is no_ 1 but declared third). Use no_, not the
     * ordinal, wherever a stable number is needed.
     */
    enum class DisagreeState(val no_: Int) {
        /**
         * 组件出现在底部
         */
        OnBottom(2),

        /**
         * 组件出现在左侧
         */
        OnLeft(3),

        /**
         * 组件不可见
         */
        Invisible(1),

        /**
         * 远程控制
         */
        OnLineCtrl(4),
    }

    /**
     * No_ runs from 1 to 11 in declaration order; MAINLAND_CHINA is the account that the
     * deprecated content getters pass to PolicyContentBuilder.
     */
    enum class PolicyAccount(val No_: Int, val accountName: String) {
        MAINLAND_CHINA(1, "示例开发者"),
        GP_FOCUS_APPS(2, "Studio Alpha"),
        GP_IXTAFEN(3, "Studio Beta"),
        GP_CREATIVE_APPS(4, "Studio Gamma"),
        GP_PUZZLE_GAME_FOR_FREE(5, "Studio Delta"),
        GP_HAPPY_COLORING(6, "Studio Epsilon"),
        GP_COLOR_FIT(7, "Studio Zeta"),
        GP_DRAW_APP(8, "Studio Eta"),
        GP_HAPPY_DRAW(9, "Studio Theta"),
        GP_COLOR_JOY(10, "Studio Iota"),
        GP_HUNDONG_SOULBOX(11, "Studio Kappa"),
    }
}
