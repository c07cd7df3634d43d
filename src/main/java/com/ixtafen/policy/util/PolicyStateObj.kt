/*
 * Process-wide holder for the current policy flag store and auth mode. RealNameAuthDialog updates
 * both, and the tests reset them.
 */
package com.ixtafen.policy.util

import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.state.PolicySpState

object PolicyStateObj {

    val state = StateHolder()

    var authState = EwPolicySDK.AuthMode.UnAuth

    class StateHolder {
        private var spState: PolicySpState? = null

        fun update(state: PolicySpState) {
            spState = state
        }

        /**
         * False until update has been called.
         */
        fun hasState(flag: Long): Boolean = spState?.hasState(flag) == true
    }
}
