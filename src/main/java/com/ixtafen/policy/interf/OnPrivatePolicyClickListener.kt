/*
 * The two outcomes of a privacy-policy prompt: accepted or exit.
 */
package com.ixtafen.policy.interf

interface OnPrivatePolicyClickListener {
    fun onAccept()
    fun onExit()
}
