package com.ixtafen.policy.dialog.fragment

/**
 * DialogFragment 关闭监听
 */
interface DFDismissListener {

    /**
     * 关闭时调用
     *
     * @param savedInstanceState Activity 销毁时为true, 调用dismiss()为false
     */
    fun onDismiss(savedInstanceState: Boolean)
}
