/*
 * Shows a confirmation before leaving the game that the outside tap and every key cannot cancel.
 * Its title, message and button texts come from the CN strings when the publish area is
 * EwPolicySDK.CN_CHINA and from the GP strings otherwise. Builder.create builds the dialog,
 * settles the area from the bundle, wraps the caller's OnPrivatePolicyClickListener in a click
 * handler, and only then calls beforeCreate. When shown through a dialog fragment, the listener is
 * parked in staticListener, so createDialog, whose Builder has no listener, can still reach it.
 */
package com.ixtafen.policy.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.R
import com.ixtafen.policy.dialog.fragment.DFBuilder
import com.ixtafen.policy.dialog.fragment.DFDismissListener
import com.ixtafen.policy.interf.OnDialogClickListener
import com.ixtafen.policy.interf.OnPrivatePolicyClickListener

class ExitConfirmPolicyDialog private constructor(context: Context) : Dialog(context, R.style.PolicyDialog),
    View.OnClickListener, DFDismissListener {

    private var clickListener: OnDialogClickListener? = null
    /**
     * Starts at the SDK-wide area; create overwrites it from the bundle before beforeCreate reads
     * it.
     */
    @EwPolicySDK.PublishArea
    private var publishArea: Int = EwPolicySDK.publishArea

    /**
     * Must run after publishArea and clickListener are set, because it chooses the texts from the
     * area and routes both buttons to onClick.
     */
    private fun beforeCreate() {
        setContentView(R.layout.ew_policy_dialog_policy_exit_confirm)
        // CN_CHINA uses the CN texts, every other area the GP texts
        val isCN = publishArea == EwPolicySDK.CN_CHINA
        findViewById<TextView>(R.id.ew_exit_confirm_title).
        setText(if (isCN) R.string.ew_policy_exit_policy_confirm_title
        else R.string.ew_policy_exit_policy_confirm_title_gp)
        findViewById<TextView>(R.id.ew_exit_confirm_desc).
        setText(if (isCN) R.string.ew_policy_exit_policy_confirm_msg
        else R.string.ew_policy_exit_policy_confirm_msg_gp)
        findViewById<TextView>(R.id.ew_policy_back).
        setText(if (isCN) R.string.ew_policy_back
        else R.string.ew_policy_back_gp)
        findViewById<TextView>(R.id.ew_policy_exit).
        setText(if (isCN) R.string.ew_policy_exit_game
        else R.string.ew_policy_exit_game_gp)
        findViewById<View?>(R.id.ew_policy_back)?.setOnClickListener(this)
        findViewById<View?>(R.id.ew_policy_exit)?.setOnClickListener(this)

        setCanceledOnTouchOutside(false)
        // Returning true consumes every key event, including back, so only the two buttons can
        // close the dialog.
        setOnKeyListener { _, _, _ -> true }
    }

    override fun onDismiss(savedInstanceState: Boolean) {
        // The static listener is kept while state is being saved, so the dialog rebuilt after
        // recreation still finds it.
        if (!savedInstanceState) {
            staticListener = null
        }
    }

    override fun onClick(v: View?) {
        // The handler built in create always returns true, so either button dismisses the dialog.
        if (clickListener?.onClick(v) == true) {
            dismiss()
        }
    }

    class Builder(context: Context) : DFBuilder(context) {

        private var onExitListener: OnPrivatePolicyClickListener? = null

        fun setListener(onExitListener: OnPrivatePolicyClickListener?): Builder {
            this.onExitListener = onExitListener
            return this
        }

        fun setPublishArea(@EwPolicySDK.PublishArea publishArea: Int): Builder {
            bundle.putInt("PublishArea", publishArea)
            return this
        }

        override fun create(bundle: Bundle): ExitConfirmPolicyDialog {
            // Prefers the listener set on this Builder; a Builder made by createDialog has none
            // and falls back to staticListener.
            val listener = onExitListener ?: staticListener
            return ExitConfirmPolicyDialog(context).apply {
                if (bundle.containsKey("PublishArea")) {
                    publishArea = bundle.getInt("PublishArea", EwPolicySDK.publishArea)
                } else {
                    // Writing the default into the bundle keeps the area in the bundle that the
                    // back button hands on to PrivatePolicyDialog.
                    bundle.putInt("PublishArea", publishArea)
                }
                clickListener = object : OnDialogClickListener {
                    override fun onClick(v: View?): Boolean {
                        when (v?.id) {
                            R.id.ew_policy_exit -> listener?.onExit()
                            R.id.ew_policy_back -> {
                                // Back opens the privacy policy dialog again with the same bundle
                                // and listener, then this dialog is dismissed by onClick.
                                PrivatePolicyDialog.Builder(this@Builder.context).apply {
                                    if (listener != null) {
                                        setOnPrivatePolicyClickListener(listener)
                                    }
                                }.putBundle(bundle).show()
                            }
                        }
                        return true
                    }
                }
                beforeCreate()
            }
        }

        override val tag: String get() {
            return TAG
        }

        override fun onShowDialogFragment() {
            // Stores the builder's listener for createDialog; it is cleared again by onDismiss
            // unless state is being saved.
            staticListener = onExitListener
        }

    }

    companion object {
        const val TAG = "ExitConfirmPolicyDialog"

        internal var staticListener: OnPrivatePolicyClickListener? = null

        internal fun createDialog(context: Context, bundle: Bundle): Dialog {
            return Builder(context).create(bundle)
        }
    }

}
