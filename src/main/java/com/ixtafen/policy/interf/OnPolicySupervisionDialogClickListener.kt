/*
 * The real-name flow's outcomes: success with its AuthMode, skipped, or exit.
 */
package com.ixtafen.policy.interf

import com.ixtafen.policy.EwPolicySDK

interface OnPolicySupervisionDialogClickListener {
    fun onAuthSucceed(authMode: EwPolicySDK.AuthMode)
    fun onSkippedAuth()
    fun onExit()
}
