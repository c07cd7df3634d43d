/*
 * Typed get and set helpers over the single "ew_policy" preferences file. The overload is chosen
 * by the type of the default or the value.
 */
package com.ixtafen.policy.util

import android.content.Context
import android.content.SharedPreferences

object SharedPreferencesUtil {

    private fun sp(context: Context): SharedPreferences =
        context.getSharedPreferences("ew_policy", Context.MODE_PRIVATE)

    /**
     * A literal 0 picks the Int overload and 0L picks the Long one. Reading a key with a different
     * type than it was stored with makes SharedPreferences throw ClassCastException.
     */
    fun getSharePreferValue(context: Context, key: String, default: Long): Long = sp(context).getLong(key, default)

    fun getSharePreferValue(context: Context, key: String, default: Int): Int = sp(context).getInt(key, default)

    fun getSharePreferValue(context: Context, key: String, default: Boolean): Boolean =
        sp(context).getBoolean(key, default)

    fun setSharePreferValue(context: Context, key: String, value: Long) {
        // apply writes to disk in the background, but the in-memory value changes at once, so an
        // immediate read sees it.
        sp(context).edit().putLong(key, value).apply()
    }

    fun setSharePreferValue(context: Context, key: String, value: Int) {
        sp(context).edit().putInt(key, value).apply()
    }

    fun setSharePreferValue(context: Context, key: String, value: Boolean) {
        sp(context).edit().putBoolean(key, value).apply()
    }
}
