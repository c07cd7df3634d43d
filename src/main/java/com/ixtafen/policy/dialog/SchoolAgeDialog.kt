/*
 * Shows a dialog about school age. Its HTML message has tappable links and is filled in with an
 * age, which comes from the "Age" bundle key and defaults to 8. The Builder stores the age in its
 * bundle. create(bundle) reads the age back, attaches a dismiss listener and builds the views
 * through beforeCreate. When the dialog is shown through a fragment, the listener is kept in
 * staticListener, so a dialog rebuilt by createDialog can still reach it.
 */
package com.ixtafen.policy.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.ixtafen.event.EwEventSDK
import com.ixtafen.policy.R
import com.ixtafen.policy.dialog.fragment.DFBuilder
import com.ixtafen.policy.dialog.fragment.DFDismissListener

/**
 * 上下学提示弹窗
 */
class SchoolAgeDialog private constructor(context: Context) : Dialog(context, R.style.PolicyDialog),
    View.OnClickListener, DFDismissListener {

    /**
     * Called on a real dismissal. It comes from the Builder that made this dialog, or from
     * staticListener when the fragment rebuilds the dialog.
     */
    private var dismissListener: DialogInterface.OnDismissListener? = null
    /**
     * Default used when the bundle has no "Age". create sets this field before beforeCreate
     * formats the message.
     */
    private var age = 8

    /**
     * Must run after age is set, because the message is formatted only here. Both the acknowledge
     * view and the close view lead to onClick, and so to dismiss.
     */
    private fun beforeCreate() {
        setContentView(R.layout.ew_policy_dialog_school_age)
        findViewById<View?>(R.id.ew_policy_i_know)?.setOnClickListener(this)
        findViewById<View?>(R.id.ew_policy_close)?.setOnClickListener(this)
        setCanceledOnTouchOutside(false)
        // Swallow all key events so the dialog cannot be dismissed with the back key
        setOnKeyListener { _, _, _ -> true }
        // A plain dialog, shown without a DialogFragment, reports its own dismissal.
        setOnDismissListener { onDismiss(false) }
        val ewPolicySchoolAgeMsg = findViewById<TextView>(R.id.ew_policy_school_age_msg)
        ewPolicySchoolAgeMsg.movementMethod = LinkMovementMethod.getInstance()
        // The string resource takes the age as a format argument, so setAge(12) puts 12 into the
        // text.
        val msg = context.resources.getString(R.string.ew_policy_school_age_msg, age)
        ewPolicySchoolAgeMsg.text = fromHtml(msg)
    }

    /**
     * From API 24 on, the call needs a mode flag; legacy mode keeps the parsing of the older
     * one-argument call.
     */
    private fun fromHtml(html: String): CharSequence = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(html)
    }

    override fun onClick(v: View) {
        dismiss()
    }

    override fun show() {
        // Logs a popup event with popup_id schoolAge every time show runs, before the window
        // appears.
        EwEventSDK.YIFAN.logEvent(
            context,
            "popup_window",
            mapOf("popup_id" to "schoolAge")
        )
        super.show()
    }

    override fun onDismiss(savedInstanceState: Boolean) {
        // True means the activity is going away with its state saved. In that case staticListener
        // is kept, so the recreated dialog can still report the real dismissal later.
        if (!savedInstanceState) {
            dismissListener?.onDismiss(this)
            staticListener = null
        }
    }

    /**
     * 上下学提示配置 Builder
     */
    class Builder : DFBuilder {
        private var dismissListener: DialogInterface.OnDismissListener? = null

        @Deprecated(
            "为支持屏幕旋转，方法已废弃",
            ReplaceWith("(activity)")
        )
        constructor(context: Context) : super(context)
        constructor(context: FragmentActivity) : super(context)

        /**
         * 设定上下学提示弹窗消失监听器
         *
         * @param onDismissListener 监听器
         * @return Builder
         */
        fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener): Builder {
            dismissListener = onDismissListener
            return this
        }

        /**
         * 设定年龄
         *
         * @param age 年龄
         * @return Builder
         */
        fun setAge(age: Int): Builder {
            bundle.putInt("Age", age)
            return this
        }

        /**
         * 创建 SchoolAgeDialog
         *
         * @return SchoolAgeDialog
         */
        override fun create(bundle: Bundle): Dialog {
            // An age found in the bundle wins. If there is none, the default 8 is written into the
            // bundle.
            val dialog = SchoolAgeDialog(context)
            if (bundle.containsKey("Age")) {
                dialog.age = bundle.getInt("Age", dialog.age)
            } else {
                bundle.putInt("Age", dialog.age)
            }
            // A deprecated Builder made by createDialog has no listener of its own, so it falls
            // back to staticListener.
            dialog.dismissListener = dismissListener ?: staticListener
            dialog.beforeCreate()
            return dialog
        }

        override val tag: String
            get() = TAG

        override fun onShowDialogFragment() {
            // The listener is parked statically because the fragment rebuilds the dialog through a
            // new Builder, which cannot reach this one.
            staticListener = dismissListener
        }

    }

    companion object {
        /**
         * A single slot shared by all instances, so a later show overwrites any listener still
         * pending.
         */
        internal var staticListener: DialogInterface.OnDismissListener? = null

        const val TAG = "SchoolAgeDialog"

        @Suppress("DEPRECATION")
        internal fun createDialog(context: Context, bundle: Bundle): Dialog {
            return Builder(context).create(bundle)
        }
    }
}
