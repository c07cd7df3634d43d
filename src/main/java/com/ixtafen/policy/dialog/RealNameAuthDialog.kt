/*
 * Shows a form for a name and an ID number, checks both locally, optionally hands them to an
 * online provider, and on success stores birthday, sex, state flag 4 and the auth mode before
 * telling the listener. Skip stores SkippedAuth and closes. Close saves the typed text into the
 * shared bundle and opens ExitConfirmDialog. The listener and provider live on the instance and
 * also in companion statics. The Builder publishes them when the fragment is shown, createDialog
 * falls back to them, and onDismiss clears them unless the dismissal is part of a state save.
 * onSaveInstanceState writes the typed text so that init can refill it.
 */
package com.ixtafen.policy.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import com.ixtafen.event.EwEventSDK
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.R
import com.ixtafen.policy.dialog.fragment.DFBuilder
import com.ixtafen.policy.dialog.fragment.DFDismissListener
import com.ixtafen.policy.interf.OnPolicySupervisionDialogClickListener
import com.ixtafen.policy.interf.OnlineAuthControlProvider
import com.ixtafen.policy.state.PolicySpState
import com.ixtafen.policy.util.LocalAuth
import com.ixtafen.policy.util.PolicyStateObj
import com.ixtafen.policy.util.SharedPreferencesUtil
import com.ixtafen.policy.util.ToastUtil

/**
 * 实名认证弹窗
 */
class RealNameAuthDialog private constructor(
    private val host: Context,
    private val bundle: Bundle,
) : Dialog(host, R.style.PolicyDialog), View.OnClickListener, DFDismissListener {

    /**
     * Null until the Builder's create assigns it. Every use goes through ?., so a dialog without a
     * listener still dismisses normally.
     */
    private var listener: OnPolicySupervisionDialogClickListener? = null
    /**
     * When null, submit accepts a locally valid ID number as LocalIDCardNoAuth with no online
     * step.
     */
    private var provider: OnlineAuthControlProvider? = null
    private val nameView: EditText
    private val idNoView: EditText

    init {
        setContentView(R.layout.ew_policy_dialog_real_name_auth)
        nameView = findViewById(R.id.ew_policy_auth_name)
        idNoView = findViewById(R.id.ew_policy_auth_id_no)
        // Refills text saved before a rebuild or before the close-and-continue round trip. A
        // missing key gives null, which the field shows as empty.
        nameView.setText(bundle.getString(NAME))
        idNoView.setText(bundle.getString(ID_NO))
        // Looked up as nullable, so a layout that lacks one of these buttons just leaves it
        // without a handler.
        findViewById<View?>(R.id.ew_policy_auth_submit)?.setOnClickListener(this)
        findViewById<View?>(R.id.ew_policy_auth_skip)?.setOnClickListener(this)
        findViewById<View?>(R.id.ew_policy_close)?.setOnClickListener(this)
        // Outside touches never dismiss, so the form is left only through its own buttons.
        setCanceledOnTouchOutside(false)
        // Only back is swallowed: other keys must still reach the two EditTexts.
        setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
    }

    /**
     * Stores the raw text. Trimming and uppercasing happen only in submit.
     */
    private fun saveInput(outState: Bundle) {
        outState.putString(NAME, nameView.text.toString())
        outState.putString(ID_NO, idNoView.text.toString())
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ew_policy_auth_submit -> submit()
            R.id.ew_policy_auth_skip -> {
                // The mode is saved before the callback, so the listener already sees
                // PolicyStateObj.authState as SkippedAuth.
                saveAuthMode(EwPolicySDK.AuthMode.SkippedAuth)
                listener?.onSkippedAuth()
                dismiss()
            }
            R.id.ew_policy_close -> {
                // The exit-confirm dialog's continue rebuilds this dialog from the bundle.
                saveInput(bundle)
                // The listener and provider travel with the exit dialog, so its choices still
                // reach the same callbacks.
                ExitConfirmDialog.Builder(host).setListener(listener).setProvider(provider)
                    .putBundle(bundle).show()
                dismiss()
            }
        }
    }

    /**
     * Checks run in order: an empty field, then the ID check, then the provider. For example, a
     * name of "  a " trims to "a" and passes the first check.
     */
    private fun submit() {
        val name = nameView.text.toString().trim()
        // Uppercasing lets a lowercase check character pass validation, and it is stored in the
        // same form.
        val id = idNoView.text.toString().trim().uppercase()
        val p = provider
        when {
            name.isEmpty() || id.isEmpty() -> ToastUtil.showShortToast(context, R.string.ew_policy_real_name_empty)
            !LocalAuth.isValidIDCardNo(id) -> ToastUtil.showShortToast(context, R.string.ew_policy_real_name_invalid_id_no)
            // Without a provider, the local check is the whole authentication.
            p == null -> succeed(id, EwPolicySDK.AuthMode.LocalIDCardNoAuth)
            else -> {
                // The provider may call back on any thread, so the result is posted to the main
                // looper before toasts, preferences, the listener and dismiss run.
                val main = Handler(Looper.getMainLooper())
                p.onlineAuth(bundle.getString(APP_ID), bundle.getString(CHANNEL), name, id) { mode ->
                    main.post {
                        // A null mode means the provider refused. The dialog stays open so the
                        // user can correct the input and submit again.
                        if (mode == null) ToastUtil.showShortToast(context, R.string.ew_policy_real_name_refused)
                        else succeed(id, mode)
                    }
                }
            }
        }
    }

    /**
     * submit has already validated the ID, so the birth date is a real date. Sex comes from the
     * parity of the 17th character: 2 gives true, 3 gives false.
     */
    private fun succeed(id: String, mode: EwPolicySDK.AuthMode) {
        SharedPreferencesUtil.setSharePreferValue(context, "user_birthday", LocalAuth.getBirthdayFromIDCardNo(id))
        SharedPreferencesUtil.setSharePreferValue(context, "user_sex", LocalAuth.isGirlFromIDCardNo(id))
        // Bit 4 is ORed into the "policy_state" file, so other bits are kept. The holder points at
        // this store, so hasState(4) reads true at once.
        val state = PolicySpState(context, "policy_state")
        state.addState(4)
        PolicyStateObj.state.update(state)
        // Saved before the listener runs, so the callback sees the new mode both in memory and
        // under "auth_state".
        saveAuthMode(mode)
        EwEventSDK.getYIFAN().setUserProperty(context, "auth_mode", mode.name)
        listener?.onAuthSucceed(mode)
        dismiss()
    }

    private fun saveAuthMode(mode: EwPolicySDK.AuthMode) {
        // The mode's _value goes into the "ew_policy" file, and the in-memory copy is updated as
        // well.
        SharedPreferencesUtil.setSharePreferValue(context, "auth_state", mode._value)
        PolicyStateObj.authState = mode
    }

    override fun show() {
        // The popup event is logged each time show is called, before the dialog appears.
        EwEventSDK.getYIFAN().logEvent(context, "popup_window", mapOf("popup_id" to "realNameAuth"))
        super.show()
    }

    override fun onDismiss(savedInstanceState: Boolean) {
        // A state-save dismissal keeps the statics for the recreated dialog.
        if (!savedInstanceState) {
            staticListener = null
            staticProvider = null
        }
    }

    /**
     * 实名认证配置 Builder
     */
    class Builder : DFBuilder {
        /**
         * Stay null on the Builder that createDialog makes, which is what triggers the fallback to
         * the statics in create.
         */
        private var listener: OnPolicySupervisionDialogClickListener? = null
        private var provider: OnlineAuthControlProvider? = null

        @Deprecated("为支持屏幕旋转，方法已废弃", ReplaceWith("(activity)"))
        constructor(context: Context) : super(context)
        constructor(context: FragmentActivity) : super(context)

        /**
         * The app id goes into the DFBuilder bundle that the dialog receives, so it survives
         * rebuilds. Objects such as the listener cannot, which is why the statics exist.
         */
        fun setAppId(appId: String): Builder {
            bundle.putString(APP_ID, appId)
            return this
        }

        fun setChannel(channel: String?): Builder {
            bundle.putString(CHANNEL, channel)
            return this
        }

        fun setListener(listener: OnPolicySupervisionDialogClickListener): Builder {
            this.listener = listener
            return this
        }

        /**
         * 使用第三方提供的在线认证
         */
        fun setProvider(provider: OnlineAuthControlProvider): Builder {
            this.provider = provider
            return this
        }

        override fun create(bundle: Bundle): Dialog = RealNameAuthDialog(context, bundle).apply {
            // A dialog rebuilt through createDialog has a fresh Builder and uses the statics.
            listener = this@Builder.listener ?: staticListener
            provider = this@Builder.provider ?: staticProvider
        }

        override val tag: String
            get() = TAG

        /**
         * Publishes this Builder's values, nulls included, so a later createDialog picks them up.
         * Showing a second dialog overwrites the first one's values.
         */
        override fun onShowDialogFragment() {
            staticListener = listener
            staticProvider = provider
        }
    }

    companion object {
        /**
         * Also returned by the Builder's tag property and used as the fragment tag.
         */
        const val TAG = "RealNameAuthDialog"
        /**
         * Bundle keys. NAME and ID_NO are shared by saveInput and init, so the saved text comes
         * back into the right fields.
         */
        private const val APP_ID = "AppId"
        private const val CHANNEL = "Channel"
        private const val NAME = "AuthName"
        private const val ID_NO = "AuthIdNo"

        /**
         * One pair is shared by all instances, so only the most recently shown dialog's callbacks
         * are kept.
         */
        internal var staticListener: OnPolicySupervisionDialogClickListener? = null
        internal var staticProvider: OnlineAuthControlProvider? = null

        @Suppress("DEPRECATION")
        internal fun createDialog(context: Context, bundle: Bundle): Dialog {
            // The fresh Builder has null fields, so create takes the listener and provider from
            // the statics.
            return Builder(context).create(bundle)
        }

        /**
         * Any other dialog type is ignored through the safe cast.
         */
        internal fun onSaveInstanceState(dialog: Dialog, outState: Bundle) {
            (dialog as? RealNameAuthDialog)?.saveInput(outState)
        }
    }
}
