/*
 * Keeps an ordered list of listeners of any type and runs an action on each in turn.
 */
package com.ixtafen.policy.util

class PolicyChangeNotifier<T> {

    private val listeners = mutableListOf<T>()

    fun addListener(listener: T) {
        // Duplicates are kept, so a listener added twice is notified twice. remove drops only one
        // occurrence.
        listeners.add(listener)
    }

    fun removeListener(listener: T) {
        listeners.remove(listener)
    }

    /**
     * Iterates a copy, so [action] may add or remove listeners.
     */
    fun notifyListeners(action: (T) -> Unit) {
        listeners.toList().forEach(action)
    }
}
