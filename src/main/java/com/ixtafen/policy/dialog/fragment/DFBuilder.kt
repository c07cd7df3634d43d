/*
 * Collects dialog arguments in a Bundle. The dialog is shown inside a DialogFragmentImp when the
 * context is a FragmentActivity, and as a plain Dialog otherwise.
 */
package com.ixtafen.policy.dialog.fragment

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/**
 * 弹窗创建 Builder
 */
abstract class DFBuilder(
    val context: Context,
) {
    /**
     * Set as the fragment's arguments, so these values are read again whenever the fragment
     * rebuilds the dialog.
     */
    protected val bundle = Bundle()

    /**
     * 添加额外参数
     *
     * @param bundle 参数
     */
    internal fun putBundle(bundle: Bundle): DFBuilder {
        this.bundle.putAll(bundle)
        return this
    }

    @Deprecated(
        "为支持屏幕旋转，方法已废弃",
        ReplaceWith("show(activity)")
    )
    fun create(): Dialog {
        return create(bundle)
    }

    /**
     * 创建弹窗并显示
     */
    fun show() {
        if (context is FragmentActivity){
            val dialogFragmentImp = DialogFragmentImp().apply {
                arguments = bundle
            }
            dialogFragmentImp.show(context.supportFragmentManager, tag)
            onShowDialogFragment()
        } else {
            create(bundle).show()
        }
    }

    /**
     * Serves as the fragment tag. DialogFragmentImp chooses the dialog by this tag, so it must
     * equal that dialog's TAG.
     */
    internal abstract val tag: String

    internal abstract fun create(bundle: Bundle): Dialog

    internal open fun onShowDialogFragment() {
    }
}
