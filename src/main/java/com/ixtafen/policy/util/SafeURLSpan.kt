/*
 * A link span that opens its URL as usual but ignores ActivityNotFoundException, so a tap that no
 * app handles does nothing.
 */
package com.ixtafen.policy.util

import android.content.ActivityNotFoundException
import android.text.style.URLSpan
import android.view.View

/**
 * A URLSpan whose click is ignored when no activity handles the link.
 */
class SafeURLSpan(url: String?) : URLSpan(url) {

    override fun onClick(widget: View) {
        try {
            super.onClick(widget)
        } catch (e: ActivityNotFoundException) {
        }
    }
}
