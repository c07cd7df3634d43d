/*
 * An unchecked exception that carries only a message string.
 */
package com.ixtafen.policy.exception

class EwPolicyException(message: String) : RuntimeException(message)
