/*
 * Shows a health-tips popup that cannot be cancelled by an outside tap or any key, and whose two
 * buttons both call the OnExitListener and close it. The companion flag hasShowingDialog tracks
 * whether one is visible: show, the show and dismiss listeners, onClick and onDismiss all update
 * it. Builder hands its listener to create and also parks it in staticExitListener when shown
 * through a dialog fragment, so createDialog can recover it.
 */
package com.ixtafen.policy.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.ixtafen.event.EwEventSDK
import com.ixtafen.policy.R
import com.ixtafen.policy.dialog.fragment.DFBuilder
import com.ixtafen.policy.dialog.fragment.DFDismissListener
import com.ixtafen.policy.interf.OnExitListener

/**
 * 防沉迷弹窗
 */
class HealthTipsDialog private constructor(context: Context) : Dialog(context, R.style.PolicyDialog),
    View.OnClickListener, DFDismissListener {

    private var listener: OnExitListener? = null

    init {
        setContentView(R.layout.ew_policy_dialog_health_tips)
        findViewById<View?>(R.id.ew_policy_i_know)?.setOnClickListener(this)
        findViewById<View?>(R.id.ew_policy_close)?.setOnClickListener(this)
        setCanceledOnTouchOutside(false)
        // Consuming every key event disables the back key, leaving only the buttons.
        setOnKeyListener { _, _, _ -> true }

        setOnShowListener {
            hasShowingDialog = true
        }
        setOnDismissListener {
            hasShowingDialog = false
        }
    }

    override fun onClick(v: View?) {
        listener?.onExit()
        hasShowingDialog = false
        dismiss()
    }

    override fun onDismiss(savedInstanceState: Boolean) {
        // While state is saved the static listener is kept for the recreated dialog.
        if (!savedInstanceState) {
            staticExitListener = null
            hasShowingDialog = false
        }
    }

    override fun show() {
        hasShowingDialog = true
        // Logs a popup_window event with popup_id non_gametime each time the dialog is shown,
        // before super.show.
        EwEventSDK.getYIFAN().logEvent(context, "popup_window", mapOf("popup_id" to "non_gametime"))
        super.show()
    }

    class Builder : DFBuilder {

        @Deprecated("为支持屏幕旋转，方法已废弃", ReplaceWith("(activity)"))
        constructor(context: Context) : super(context)

        constructor(context: FragmentActivity) : super(context)

        private var listener: OnExitListener? = null

        fun setListener(listener: OnExitListener): Builder {
            this.listener = listener
            return this
        }

        /**
         * The bundle is not read; only the listener carries over, from this Builder or the static
         * copy.
         */
        override fun create(bundle: Bundle): Dialog {
            val dialog = HealthTipsDialog(context)
            dialog.listener = listener ?: HealthTipsDialog.staticExitListener
            return dialog
        }

        override val tag: String get() {
            return HealthTipsDialog.TAG
        }

        override fun onShowDialogFragment() {
            staticExitListener = listener
        }

    }

    companion object {
        const val TAG = "HealthTipsDialog"

        internal fun createDialog(context: Context, bundle: Bundle): Dialog {
            return Builder(context).create(bundle)
        }

        /**
         * Shared by all instances and public, so other code can check whether a health-tips popup
         * is on screen.
         */
        var hasShowingDialog = false

        internal var staticExitListener: OnExitListener? = null

    }

}
