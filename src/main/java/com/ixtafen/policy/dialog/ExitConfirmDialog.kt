/*
 * Shows an exit-confirmation dialog that cannot be cancelled; its two buttons either hand off to
 * the real-name authentication dialog or record an unauthenticated exit. The Builder wires up the
 * click behaviour when it creates the dialog. When shown as a fragment, it copies its listener and
 * provider into companion fields, so createDialog, which starts from a bare Builder, can fall back
 * to them. Those fields are cleared when a dismissal reports no saved instance state.
 */
package com.ixtafen.policy.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import com.ixtafen.event.EwEventSDK
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.R
import com.ixtafen.policy.dialog.fragment.DFBuilder
import com.ixtafen.policy.dialog.fragment.DFDismissListener
import com.ixtafen.policy.interf.OnPolicySupervisionDialogClickListener
import com.ixtafen.policy.interf.OnlineAuthControlProvider

class ExitConfirmDialog private constructor(context: Context) : Dialog(context, R.style.PolicyDialog), View.OnClickListener, DFDismissListener {

    companion object {
        const val TAG = "ExitConfirmDialog"

        internal var staticListener: OnPolicySupervisionDialogClickListener? = null
        internal var staticProvider: OnlineAuthControlProvider? = null

        internal fun createDialog(context: Context, bundle: Bundle): Dialog {
            return Builder(context).create(bundle)
        }
    }

    class Builder(context: Context) : DFBuilder(context) {
        private var onExitListener: OnPolicySupervisionDialogClickListener? = null
        private var provider: OnlineAuthControlProvider? = null

        fun setListener(clickListener: OnPolicySupervisionDialogClickListener?): Builder {
            onExitListener = clickListener
            return this
        }

        fun setProvider(provider: OnlineAuthControlProvider?): Builder {
            this.provider = provider
            return this
        }

        override fun create(bundle: Bundle): ExitConfirmDialog {
            // The listener is fixed when the dialog is created, while the provider is looked up at
            // click time and can pick up a later staticProvider.
            val listener = onExitListener ?: staticListener
            return ExitConfirmDialog(context).apply {
                clickListener = View.OnClickListener { v ->
                    when (v?.id) {
                        R.id.ew_policy_continue -> {
                            val realNameBuilder = RealNameAuthDialog.Builder(this@Builder.context)
                            if (listener != null)
                                realNameBuilder.setListener(listener)
                            (provider ?: staticProvider)?.let {
                                realNameBuilder.setProvider(it)
                            }
                            // The same bundle is handed on to the real-name dialog's builder.
                            realNameBuilder.putBundle(bundle).show()
                        }
                        R.id.ew_policy_exit -> {
                            // auth_mode is set to UnAuth unless the bundle sets CloseAuthMode;
                            // onExit still fires either way when a listener exists.
                            if (!bundle.getBoolean("CloseAuthMode", false))
                                EwEventSDK.getYIFAN().setUserProperty(this@Builder.context, "auth_mode", EwPolicySDK.AuthMode.UnAuth.name)
                            listener?.onExit()
                        }
                    }
                }
            }
        }

        override fun onShowDialogFragment() {
            staticListener = onExitListener
            staticProvider = provider
        }

        override val tag: String
            get() = ExitConfirmDialog.TAG
    }

    private var clickListener: View.OnClickListener? = null

    init {
        setContentView(R.layout.ew_policy_dialog_auth_exit_confirm)
        findViewById<View?>(R.id.ew_policy_continue)?.setOnClickListener(this)
        findViewById<View?>(R.id.ew_policy_exit)?.setOnClickListener(this)
        setCanceledOnTouchOutside(false)
        // Returning true consumes every key event, so the back key cannot close the dialog.
        setOnKeyListener { _, _, _ -> true }
    }

    override fun onClick(v: View?) {
        // The click behaviour runs before dismissing, so a press on either button also closes this
        // dialog.
        clickListener?.onClick(v)
        dismiss()
    }

    override fun onDismiss(savedInstanceState: Boolean) {
        if (!savedInstanceState) {
            staticListener = null
            staticProvider = null
        }
    }

}
