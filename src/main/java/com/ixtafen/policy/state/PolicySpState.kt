/*
 * Keeps bit flags as one Long under "state" and rereads it on every check, so instances on the
 * same file stay in step.
 */
package com.ixtafen.policy.state

import android.content.Context

/**
 * Bit flags kept as one Long in the SharedPreferences file [name].
 */
class PolicySpState(context: Context, name: String) {

    private val sp = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    private val state: Long
        get() = sp.getLong("state", 0L)

    /**
     * All bits of the flag must be set. A flag of 0 is always present.
     */
    fun hasState(flag: Long): Boolean = (state and flag) == flag

    fun addState(flag: Long) {
        sp.edit().putLong("state", state or flag).apply()
    }

    /**
     * Runs [block] only while [flag] is unset, then sets it.
     */
    fun noState(flag: Long, block: () -> Unit) {
        // The flag is set only after block returns, so if block throws, the flag stays unset.
        if (!hasState(flag)) {
            block()
            addState(flag)
        }
    }
}
