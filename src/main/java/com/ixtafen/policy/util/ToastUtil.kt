/*
 * Shows a short toast for a string resource. Callers run it on the main thread, as
 * RealNameAuthDialog does by posting first.
 */
package com.ixtafen.policy.util

import android.content.Context
import android.widget.Toast

object ToastUtil {

    fun showShortToast(context: Context, stringId: Int) {
        Toast.makeText(context, stringId, Toast.LENGTH_SHORT).show()
    }
}
