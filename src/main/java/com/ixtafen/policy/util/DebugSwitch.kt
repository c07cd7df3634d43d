/*
 * Holds a process-wide birthday override that the tests set and reset.
 */
package com.ixtafen.policy.util

object DebugSwitch {

    /**
     * Birthday (ms) used instead of the stored one when set.
     */
    var birthDay: Long? = null
}
