/*
 * A callback that receives whether it is currently game time.
 */
package com.ixtafen.policy.interf

interface OnGameTimeChangeListener {
    fun onGameTimeChange(isGameTime: Boolean)
}
