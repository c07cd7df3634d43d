/*
 * Shows a network error popup offering either to acknowledge or to open the system settings, and
 * logs analytics events on show and on the settings button. Builder collects a click listener plus
 * optional show and dismiss callbacks. create copies them into the dialog, falling back to the
 * static copies stored by onShowDialogFragment, so createDialog can rebuild a working dialog. The
 * dialog's own show and dismiss listeners forward to those callbacks and keep the shared
 * hasShowingDialog flag in step. Builder.isNetworkAvailable checks connectivity and shows the
 * popup when there is none.
 */
package com.ixtafen.policy.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.ixtafen.event.EwEventSDK
import com.ixtafen.policy.R
import com.ixtafen.policy.dialog.fragment.DFBuilder
import com.ixtafen.policy.dialog.fragment.DFDismissListener
import com.ixtafen.policy.interf.OnNetworkErrorClickListener
import com.ixtafen.policy.util.PolicyHttpUtil

class NetworkErrorDialog private constructor(context: Context) : Dialog(context, R.style.PolicyDialog),
    View.OnClickListener, DFDismissListener {

    private var listener: OnNetworkErrorClickListener? = null
    private var dismissListener: DialogInterface.OnDismissListener? = null
    private var showListener: DialogInterface.OnShowListener? = null

    init {
        setContentView(R.layout.ew_policy_dialog_network_error)
        findViewById<View?>(R.id.ew_policy_i_know)?.setOnClickListener(this)
        findViewById<View?>(R.id.ew_policy_goto_setting)?.setOnClickListener(this)

        // Registered in init, before create assigns the callbacks; the lambdas read the fields
        // when fired, so they see the values set later.
        setOnShowListener { di ->
            showListener?.onShow(di)
            hasShowingDialog = true
        }
        setOnDismissListener { di ->
            dismissListener?.onDismiss(di)
            hasShowingDialog = false
        }
    }

    /**
     * Unless state is being saved, the dismiss callback is called here as well and both static
     * listeners are dropped.
     */
    override fun onDismiss(savedInstanceState: Boolean) {
        if (!savedInstanceState) {
            dismissListener?.onDismiss(this)
            staticDismissListener = null
            staticListener = null
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ew_policy_i_know -> listener?.onClickIKnow()
            R.id.ew_policy_goto_setting -> {
                // The event is logged before the settings screen opens, and the listener is told
                // afterwards.
                EwEventSDK.getYIFAN().logEvent(context, "button_click", mapOf("button_id" to "goto_setting"))
                context.startActivity(Intent(Settings.ACTION_SETTINGS))
                listener?.onGotoSetting()
            }
        }
        // Every click, on either button, closes the dialog.
        dismiss()
    }

    override fun show() {
        EwEventSDK.getYIFAN().logEvent(context, "popup_window", mapOf("popup_id" to "networkError"))
        super.show()
    }

    class Builder : DFBuilder {

        @Deprecated("为支持屏幕旋转，方法已废弃", ReplaceWith("(activity)"))
        constructor(context: Context) : super(context)

        constructor(context: FragmentActivity) : super(context)

        private var listener: OnNetworkErrorClickListener? = null
        private var dismissListener: DialogInterface.OnDismissListener? = null
        private var showListener: DialogInterface.OnShowListener? = null

        fun setListener(listener: OnNetworkErrorClickListener): Builder {
            this.listener = listener
            return this
        }

        fun setOnShowListener(listener: DialogInterface.OnShowListener): Builder {
            this.showListener = listener
            return this
        }

        fun setOnDismissListener(listener: DialogInterface.OnDismissListener): Builder {
            this.dismissListener = listener
            return this
        }

        override fun create(bundle: Bundle): Dialog {
            val dialog = NetworkErrorDialog(context)
            dialog.apply {
                this.listener = this@Builder.listener ?: staticListener
                this.dismissListener = this@Builder.dismissListener ?: staticDismissListener
                // The show callback has no static fallback, so a dialog rebuilt through
                // createDialog gets none.
                this.showListener = this@Builder.showListener
            }
            return dialog
        }

        override val tag: String get() {
            return NetworkErrorDialog.TAG
        }

        override fun onShowDialogFragment() {
            staticListener = listener
            staticDismissListener = dismissListener
            // Calls the show callback at once with null as the dialog, so callbacks must accept a
            // null argument.
            showListener?.onShow(null)
        }

        /**
         * Returns true when PolicyHttpUtil reports a network; otherwise it calls this Builder's
         * show and returns false, e.g. offline means the popup appears and the caller gets false.
         */
        fun isNetworkAvailable(): Boolean {
            return if (PolicyHttpUtil.getNetworkState(context)) true else {
                show()
                false
            }
        }

    }

    companion object {
        const val TAG = "NetworkErrorDialog"

        internal fun createDialog(context: Context, bundle: Bundle): Dialog {
            return Builder(context).create(bundle)
        }

        /**
         * Shared by all instances; set on show and cleared on dismiss of any NetworkErrorDialog.
         */
        internal var hasShowingDialog = false

        internal var available = false
        internal var staticListener: OnNetworkErrorClickListener? = null
        internal var staticDismissListener: DialogInterface.OnDismissListener? = null

    }

}
