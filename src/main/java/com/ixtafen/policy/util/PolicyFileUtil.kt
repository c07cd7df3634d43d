/*
 * Reads a raw resource as text. The stream closes through use, and any exception, such as an
 * unknown id, becomes null.
 */
package com.ixtafen.policy.util

import android.content.Context

object PolicyFileUtil {

    /**
     * The raw resource's UTF-8 text, or null on failure.
     */
    fun readRawFile(context: Context, id: Int): String? = try {
        context.resources.openRawResource(id).use { it.readBytes().toString(Charsets.UTF_8) }
    } catch (e: Exception) {
        null
    }
}
