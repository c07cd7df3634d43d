/*
 * A click callback whose boolean result decides whether the dialog closes.
 */
package com.ixtafen.policy.interf

import android.view.View

interface OnDialogClickListener {
    /**
     * @return true to dismiss the dialog
     */
    fun onClick(v: View?): Boolean
}
