/*
 * Builds and runs a privacy-policy consent dialog that the user cannot close with the back key or
 * by touching outside it. The Builder writes every option into a Bundle. create() reads that
 * Bundle back into the dialog's fields, wires one shared click listener for the accept and
 * disagree buttons, and then calls beforeCreate(). beforeCreate() inflates the layout for the
 * publish area, rewrites the link text, can show a read-confirmation checkbox, and places the
 * disagree button. While the checkbox is unticked, accept is blocked by canAccept(), which shows a
 * throttled toast and schedules blinking through Handler messages. The click listener is also kept
 * in the companion's staticListener, so a dialog rebuilt from the saved Bundle can still reach it.
 */
package com.ixtafen.policy.dialog

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams
import androidx.fragment.app.FragmentActivity
import com.ixtafen.config.EwConfigSDK
import com.ixtafen.event.EwEventSDK
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.EwPolicySDK.DisagreeAction
import com.ixtafen.policy.EwPolicySDK.DisagreeState
import com.ixtafen.policy.R
import com.ixtafen.policy.dialog.fragment.DFBuilder
import com.ixtafen.policy.dialog.fragment.DFDismissListener
import com.ixtafen.policy.interf.OnPrivatePolicyClickListener
import com.ixtafen.policy.state.PolicySpState
import com.ixtafen.policy.util.PolicyStateObj
import com.ixtafen.policy.util.SafeURLSpan
import com.ixtafen.policy.util.ToastUtil

/**
 * The constructor is private, so only Builder.create() makes instances. Handler.Callback receives
 * the delayed blink messages and DFDismissListener cleans up on dismissal.
 */
@Suppress("DEPRECATION")
class PrivatePolicyDialog private constructor(context: Context) :
    Dialog(context, R.style.PolicyDialog), Handler.Callback, DFDismissListener {

    /**
     * create() assigns this before it calls beforeCreate(), which attaches it to both buttons; a
     * null value leaves the buttons without a handler.
     */
    private var listener: View.OnClickListener? = null
    @EwPolicySDK.PublishArea
    private var publishArea: Int = EwPolicySDK.publishArea
    /**
     * OnLineCtrl means the button position is resolved from remote config inside
     * updateDisagreeState().
     */
    private var disagreeState: DisagreeState = EwPolicySDK.DisagreeState.OnLineCtrl
    private var checkBoxVisible = false
    /**
     * Defaults to true so accept works when no checkbox is shown; setReadCheckBoxVisible() stores
     * false.
     */
    private var checked = true
    /**
     * Time of the last checkbox toast, used to show it at most once every 2000 ms.
     */
    private var lastToast = 0L
    /**
     * Only set when the checkbox is shown; while null, canAccept() skips the blink entirely.
     */
    private var checkBg: View? = null
    private var animator: ObjectAnimator? = null
    private var handler: Handler? = null
    /**
     * Must run after create() has copied the Bundle values and set listener, because the layout
     * choice and checkbox state are decided here.
     */
    private fun beforeCreate() {
        // The checkbox is honoured only for CN_CHINA; for example, GP_OVERSEAS with
        // CheckBoxVisible true ends up false here.
        checkBoxVisible =
            checkBoxVisible && publishArea == EwPolicySDK.CN_CHINA
        // With no visible checkbox, checked is forced to true so canAccept() can never block
        // acceptance.
        checked = !checkBoxVisible || checked

        val layoutId: Int
        val textId: Int
        if (publishArea == EwPolicySDK.CN_CHINA) {
            layoutId = R.layout.ew_policy_dialog_private_policy
            textId = R.string.ew_policy_private_policy_msg
        } else {
            layoutId = R.layout.ew_policy_dialog_private_policy_gp
            textId = R.string.ew_policy_pp_footer
        }

        setContentView(layoutId)

        val btnYes = findViewById<View?>(R.id.ew_policy_accept)
        val btnNo = findViewById<View?>(R.id.ew_policy_disagree)

        btnYes?.setOnClickListener(listener)
        btnNo?.setOnClickListener(listener)

        setCanceledOnTouchOutside(false)
        // Consumes every key, including back; together with the outside-touch setting, only the
        // two buttons can close the dialog.
        setOnKeyListener { _: DialogInterface?, _: Int, _: KeyEvent? -> true }

        val textMsg = findViewById<TextView?>(R.id.ew_policy_private_policy_msg)
        if (textMsg != null) {
            textMsg.movementMethod = LinkMovementMethod.getInstance()
            var tempText = context.resources.getString(textId)
            // Points the placeholder link scheme at the running app's package name; the pattern is
            // compiled as a regex.
            tempText = tempText.replace("ew://ixtafen.com".toRegex(), "ew://" + context.packageName)
            // The cast relies on Html.fromHtml returning a SpannableStringBuilder.
            @Suppress("DEPRECATION") var span = fromHtml(tempText) as SpannableStringBuilder
            val spans = span.getSpans(0, span.length, URLSpan::class.java)
            // getSpans returns a copied array, so spans can be swapped during the loop without
            // skipping any.
            for (urlSpan in spans) {
                if (urlSpan != null) {
                    replaceSafeSpan(span, urlSpan)
                }
            }
            textMsg.text = span
        }

        if (checkBoxVisible) {
            (btnYes?.parent as? ConstraintLayout)?.also {
                val layoutParams0 = it.layoutParams
                if (layoutParams0 is ConstraintLayout.LayoutParams) {
                    // Shrinks the button row's top margin to a third to make room for the checkbox
                    // row, for example 36 px becomes 12 px.
                    layoutParams0.topMargin /= 3
                    it.layoutParams = layoutParams0
                }
            }

            val textCheck = findViewById<TextView?>(R.id.ew_policy_check_text)
            if (textCheck != null) {
                textCheck.movementMethod = LinkMovementMethod.getInstance()
                val tempText = context.resources.getString(
                    R.string.ew_policy_private_policy_checkbox_text
                ).replace("ew://ixtafen.com".toRegex(), "ew://" + context.packageName)
                @Suppress("DEPRECATION") var span = fromHtml(tempText) as SpannableStringBuilder
                val spans = span.getSpans(0, span.length, URLSpan::class.java)
                for (urlSpan in spans) {
                    if (urlSpan != null) {
                        replaceSafeSpan(span, urlSpan)
                    }
                }
                textCheck.text = span
            }

            val btnCheck = findViewById<View?>(R.id.ew_policy_check)
            if (btnCheck != null) {
                btnCheck.isSelected = checked
                btnCheck.visibility = View.VISIBLE
                // Toggles the selection. Ticking the box cancels any queued blink messages and
                // stops a running blink.
                btnCheck.setOnClickListener { view: View ->
                    val selected = !view.isSelected
                    view.isSelected = selected
                    checked = view.isSelected
                    if (checked) {
                        handler?.removeMessages(0)
                        if (animator?.isRunning == true) {
                            animator?.cancel()
                        }
                    }
                }
            }

            checkBg = findViewById(R.id.ew_policy_check_bg)
            checkBg?.visibility = View.INVISIBLE

            // This dismiss listener is installed only in the checkbox branch; it clears
            // staticListener and stops the blink.
            setOnDismissListener { onDismiss(false) }
        }

        // Both buttons are needed because the OnLeft layout anchors each one to the other.
        if (btnYes != null && btnNo != null) {
            updateDisagreeState(btnYes, btnNo, disagreeState)
        }
    }

    /**
     * With false, staticListener is dropped. With either value, pending blink messages are removed
     * and a running animator is cancelled.
     */
    override fun onDismiss(savedInstanceState: Boolean) {
        if (!savedInstanceState) {
            staticListener = null
        }
        handler?.removeMessages(0)
        if (animator?.isRunning == true) {
            animator?.cancel()
        }
    }

    /**
     * Uses FROM_HTML_MODE_LEGACY on API 24 and above, and the single-argument form on older
     * versions.
     */
    @Suppress("DEPRECATION")
    private fun fromHtml(html: String): CharSequence {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(html)
        }
    }

    /**
     * Attaches a SafeURLSpan over the same range with the same flags, then removes the original
     * span.
     */
    private fun replaceSafeSpan(sb: SpannableStringBuilder, urlSpan: URLSpan) {
        val start = sb.getSpanStart(urlSpan)
        val end = sb.getSpanEnd(urlSpan)
        val flags = sb.getSpanFlags(urlSpan)
        val myURLSpan = SafeURLSpan(urlSpan.url)
        sb.setSpan(myURLSpan, start, end, flags)
        sb.removeSpan(urlSpan)
    }

    /**
     * Resolves the final button state and applies it to the layout params inflated from XML.
     */
    private fun updateDisagreeState(
        acceptBtn: View,
        disagreeBtn: View,
        initState: DisagreeState
    ) {
        val state: DisagreeState = if (initState == DisagreeState.OnLineCtrl) {
            // Reads the remote integer with OnBottom's number as the default. OnLineCtrl is
            // skipped in the lookup, and a number that matches nothing becomes OnLeft.
            val no: Int = EwConfigSDK.getUMENG().getIntValue(
                "ew_policy_disagree_state", DisagreeState.OnBottom.no_
            )
            var state: DisagreeState? = null
            for (disagreeState in DisagreeState.values()) {
                if (disagreeState.no_ == no && disagreeState != DisagreeState.OnLineCtrl) {
                    state = disagreeState
                    break
                }
            }
            state ?: DisagreeState.OnLeft
        } else {
            initState
        }

        // Invisible hides the disagree button. OnLeft rebuilds a horizontal spread chain with
        // disagree on the left at weight 1 and accept on the right at weight 2. Any other state
        // keeps the XML layout.
        when (state) {
            DisagreeState.Invisible -> disagreeBtn.visibility = View.GONE
            DisagreeState.OnLeft -> {
                val acceptBtnLp = acceptBtn.layoutParams as LayoutParams
                val disagreeBtnLp = disagreeBtn.layoutParams as LayoutParams
                acceptBtnLp.setMargins(0, 0, 0, 0)
                acceptBtnLp.leftToLeft = LayoutParams.UNSET
                acceptBtnLp.leftToRight = R.id.ew_policy_disagree
                acceptBtnLp.horizontalWeight = 2f
                acceptBtn.layoutParams = acceptBtnLp
                disagreeBtnLp.width = 0
                disagreeBtnLp.topToBottom = LayoutParams.UNSET
                disagreeBtnLp.topToTop = LayoutParams.PARENT_ID
                disagreeBtnLp.rightToRight = LayoutParams.UNSET
                disagreeBtnLp.rightToLeft = R.id.ew_policy_accept
                disagreeBtnLp.horizontalWeight = 1f
                disagreeBtnLp.horizontalChainStyle = LayoutParams.CHAIN_SPREAD
                // A right gap of 12 dp converted to pixels; at density 3.0 this is 36 px.
                disagreeBtnLp.setMargins(
                    0,
                    0, (12 * context.resources.displayMetrics.density).toInt(), 0
                )
                disagreeBtn.layoutParams = disagreeBtnLp
                disagreeBtn.setBackgroundResource(R.drawable.ew_policy_btn_cancel)
            }
            else -> return
        }
    }

    /**
     * Returns true at once when checked. Otherwise it toasts, schedules a blink, and returns
     * false, so the caller keeps the dialog open.
     */
    private fun canAccept(): Boolean {
        if (checked) {
            return true
        }
        val curTime = System.currentTimeMillis()
        // lastToast starts at 0, so the first blocked tap always toasts. Taps at t and t+1500 ms
        // produce only one toast.
        if (curTime - lastToast > 2000L) {
            ToastUtil.showShortToast(context, R.string.ew_policy_private_policy_checkbox_toast)
            lastToast = curTime
        }
        val checkBg = checkBg ?: return false
        if (animator == null) {
            // Created once and reused. The alpha keyframes go 0 to 1 three times and end at 0, all
            // within 1300 ms.
            animator = ObjectAnimator.ofFloat(
                checkBg, "alpha",
                0f, 1f, 0f, 1f, 0f, 1f, 0f
            )
            animator?.apply {
                duration = 1300L
                // 闪烁提示期间显示勾选背景
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        checkBg.visibility = View.VISIBLE
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        checkBg.visibility = View.INVISIBLE
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        checkBg.visibility = View.INVISIBLE
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                    }
                })
            }
        }
        // Cancels a running blink so the next message can start it again from the beginning.
        if (animator?.isRunning == true) {
            animator?.cancel()
        }
        if (handler == null) {
            handler = Handler(Looper.getMainLooper(), this)
        }

        // Two blinks are scheduled. The second, at 4300 ms, starts 1500 ms after the first (1500 +
        // 1300 ms) has ended. Repeated taps add more messages, and handleMessage skips them while
        // a blink is running.
        handler!!.sendEmptyMessageDelayed(0, 1500L)
        handler!!.sendEmptyMessageDelayed(0, 4300L)
        return false
    }

    /**
     * Ignores msg.what; every message just starts the animator if it is not already running.
     */
    override fun handleMessage(msg: Message): Boolean {
        if (animator?.isRunning != true) {
            animator?.start()
        }
        return true
    }

    companion object {
        const val TAG = "PrivatePolicyDialog"
        internal var staticListener: OnPrivatePolicyClickListener? = null
        /**
         * Saves the checkbox state under the same key that create() reads back.
         */
        internal fun onSaveInstanceState(dialog: Dialog, outState: Bundle) {
            if (dialog is PrivatePolicyDialog) {
                outState.putBoolean("CheckBoxChecked", dialog.checked)
            }
        }

        /**
         * Rebuilds the dialog from a saved Bundle using a fresh Builder, which carries no listener
         * of its own.
         */
        internal fun createDialog(context: Context, bundle: Bundle): Dialog {
            return Builder(context)
                .create(bundle)
        }
    }

    /**
     * Options live in the Bundle inherited from DFBuilder, so the same data can rebuild the dialog
     * later.
     */
    class Builder : DFBuilder {

        private var listener: OnPrivatePolicyClickListener? = null

        @Deprecated(
            "为支持屏幕旋转，方法已废弃",
            replaceWith = ReplaceWith(expression = "(activity)")
        )
        constructor(context: Context) : super(context)

        constructor(context: FragmentActivity) : super(context)

        /**
         * 根据账号设置发行区域
         *
         * @param account
         * @return Builder
         */
        @Deprecated(
            "弃用",
            replaceWith = ReplaceWith(
                "setPublishArea(if (EwPolicySDK.PolicyAccount.MAINLAND_CHINA == account)" +
                        " EwPolicySDK.CN_CHINA else EwPolicySDK.GP_OVERSEAS)",
                "com.ixtafen.policy.EwPolicySDK"
            )
        )
        /**
         * Maps MAINLAND_CHINA to CN_CHINA and every other account to GP_OVERSEAS.
         */
        fun setPolicyAccount(account: EwPolicySDK.PolicyAccount): Builder {
            return setPublishArea(
                if (EwPolicySDK.PolicyAccount.MAINLAND_CHINA == account) EwPolicySDK.CN_CHINA else EwPolicySDK.GP_OVERSEAS
            )
        }

        fun setPublishArea(@EwPolicySDK.PublishArea publishArea: Int): Builder {
            bundle.putInt("PublishArea", publishArea)
            return this
        }

        /**
         * Also stores unchecked, so the user must tick the box before accept succeeds.
         */
        fun setReadCheckBoxVisible(): Builder {
            bundle.putBoolean("CheckBoxVisible", true)
            bundle.putBoolean("CheckBoxChecked", false)
            return this
        }

        fun setOnPrivatePolicyClickListener(listener: OnPrivatePolicyClickListener): Builder {
            this.listener = listener
            return this
        }

        /**
         * 设置拒绝按钮的状态(位置),默认通过云端配置该值,默认值[DisagreeState.OnBottom]
         *
         * @param state
         * @return Builder
         */
        fun setDisagreeState(state: DisagreeState): Builder {
            bundle.putInt("DisagreeState", state.no_)
            return this
        }

        /**
         * 设置点击拒绝按钮时的行为,默认通过云端配置该值, 默认值[DisagreeAction.ShowDialog];如果为海外发行,[DisagreeAction.ShowToast]自动转化为[DisagreeAction.ShowDialog]
         *
         * @param action
         * @return Builder
         */
        fun setOnClickDisagreeAction(action: DisagreeAction): Builder {
            bundle.putInt("DisagreeAction", action.no_)
            return this
        }

        /**
         * Turns the Bundle into dialog fields, builds the click listener, calls beforeCreate(),
         * and logs the popup event.
         */
        override fun create(bundle: Bundle): PrivatePolicyDialog {
            val ctx = context
            val dialog = PrivatePolicyDialog(ctx)
            val state: PolicySpState = PolicySpState(ctx, "policy_state")

            var lastClick: Long = 0
            var disagreeAction = DisagreeAction.OnLineCtrl

            // When the key is absent, the default is written back so a rebuild keeps the same
            // area.
            if (bundle.containsKey("PublishArea")) {
                dialog.publishArea = bundle.getInt("PublishArea", EwPolicySDK.publishArea)
            } else {
                bundle.putInt("PublishArea", dialog.publishArea)
            }
            // An absent key keeps OnLineCtrl; a number that matches no state becomes OnLeft.
            if (bundle.containsKey("DisagreeState")) {
                val no: Int = bundle.getInt(
                    "DisagreeState",
                    DisagreeState.OnLineCtrl.no_
                )
                var state: DisagreeState? = null

                for (disagreeState in DisagreeState.values()) {
                    if (disagreeState.no_ == no && disagreeState != DisagreeState.OnLineCtrl) {
                        state = disagreeState
                        break
                    }
                }
                dialog.disagreeState = state ?: DisagreeState.OnLeft
            }
            if (bundle.containsKey("DisagreeAction")) {
                val no: Int = bundle.getInt(
                    "DisagreeAction",
                    DisagreeAction.OnLineCtrl.no_
                )
                var action: DisagreeAction? = null
                for (disagreeAction in DisagreeAction.values()) {
                    if (disagreeAction.no_ == no && disagreeAction != DisagreeAction.OnLineCtrl) {
                        action = disagreeAction
                        break
                    }
                }
                // An unknown number becomes ShowDialog; an absent key leaves OnLineCtrl, which is
                // then resolved on each disagree click.
                disagreeAction = action ?: DisagreeAction.ShowDialog
            }
            if (bundle.containsKey("CheckBoxVisible")) {
                dialog.checkBoxVisible = bundle.getBoolean("CheckBoxVisible")
            }
            if (bundle.containsKey("CheckBoxChecked")) {
                dialog.checked = bundle.getBoolean("CheckBoxChecked")
            }

            // The Builder's own listener wins; otherwise the one published by onShowDialogFragment
            // is used. It is captured once here.
            val mListener = listener ?: staticListener
            dialog.listener = View.OnClickListener {
                if (it?.id == R.id.ew_policy_accept) {
                    if (dialog.canAccept()) {
                        EwEventSDK.YIFAN.logEvent(
                            ctx,
                            "button_click",
                            mapOf("button_id" to "privacy_confirm")
                        )
                        // Records state flag 1 and pushes it to the shared PolicyStateObj before
                        // notifying the listener.
                        state.addState(1)
                        PolicyStateObj.state.update(state)
                        mListener?.onAccept()
                    } else {
                        EwEventSDK.YIFAN.logEvent(
                            ctx,
                            "button_click",
                            mapOf("button_id" to "privacy_confirm_invalid")
                        )
                        // Returns before dismiss(), so the dialog stays open after a blocked
                        // accept.
                        return@OnClickListener
                    }
                } else if (it?.id == R.id.ew_policy_disagree) {
                    var da = disagreeAction
                    if (da == DisagreeAction.OnLineCtrl) {
                        // Resolved again on every click from the remote key, with a ShowDialog
                        // default.
                        val no: Int = EwConfigSDK.getUMENG().getIntValue(
                            "ew_policy_disagree_action", DisagreeAction.ShowDialog.no_
                        )
                        var action: DisagreeAction? = null
                        for (disagreeAction in DisagreeAction.values()) {
                            if (disagreeAction.no_ == no && disagreeAction != DisagreeAction.OnLineCtrl) {
                                action = disagreeAction
                                break
                            }
                        }
                        da = action ?: DisagreeAction.ShowDialog
                    }
                    // The toast flow is used only for CN_CHINA; other areas get the confirm dialog
                    // instead.
                    if (dialog.publishArea != EwPolicySDK.CN_CHINA && da == DisagreeAction.ShowToast) {
                        da = DisagreeAction.ShowDialog
                    }
                    when (da) {
                        DisagreeAction.ShowDialog -> {
                            // Copies the options plus the current checkbox state into the
                            // Builder's Bundle so the confirm dialog can carry them.
                            this.bundle.putAll(bundle)
                            onSaveInstanceState(dialog, this.bundle)
                            showExitConfirmDialog(mListener)
                        }
                        DisagreeAction.ShowToast -> {
                            val cur = System.currentTimeMillis()
                            val dur = cur - lastClick
                            // Handles the double-tap exit. The first tap toasts and stores its
                            // time, and a second tap 1000 ms later exits. A second tap after only
                            // 200 ms neither toasts nor updates lastClick, so a third tap at 600
                            // ms still exits.
                            if (dur in 400..2000) {
                                mListener?.onExit()
                            } else {
                                if (lastClick == 0L || dur > 2000) {
                                    lastClick = cur
                                    ToastUtil.showShortToast(context, R.string.ew_policy_exit_policy_tip)
                                }
                                return@OnClickListener
                            }
                        }
                        DisagreeAction.Exit -> {
                            mListener?.onExit()
                        }
                        else -> {
                        }
                    }
                }
                // Reached after a successful accept, ShowDialog, either exit path, or an unhandled
                // action; the early returns above skip it.
                dialog.dismiss()
            }

            // Runs only after listener and the Bundle fields are in place.
            dialog.beforeCreate()
            var flags = "non_first_time"
            // 首次展示时标记为 first_time
            state.noState(8) {
                flags = "first_time"
            }
            // 发送弹窗事件埋点
            val params = HashMap<String, Any>()
            params["popup_id"] = "privacy"
            params["flags"] = flags
            EwEventSDK.YIFAN.logEvent(ctx, "popup_window", params)

            return dialog
        }

        override val tag: String get() = TAG

        /**
         * Publishes the listener statically, so a dialog rebuilt by createDialog(), which has no
         * Builder listener, still reaches it through the fallback in create().
         */
        override fun onShowDialogFragment() {
            staticListener = listener
        }

        /**
         * Passes the Builder's Bundle, which by now holds the copied options and checkbox state.
         */
        private fun showExitConfirmDialog(listener: OnPrivatePolicyClickListener?) {
            ExitConfirmPolicyDialog.Builder(context)
                .setListener(listener)
                .putBundle(bundle)
                .show()
        }
    }
}
