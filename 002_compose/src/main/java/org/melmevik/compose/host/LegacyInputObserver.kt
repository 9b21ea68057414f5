package org.melmevik.compose.host

/**
 * An extra input sink that is notified of drained input. The default implementations do nothing.
 */
interface LegacyInputObserver {
    /** Called for drained mouse input; returns false by default. */
    fun onDrainedMouse(): Boolean = false

    /** Called for drained keyboard input. */
    fun onDrainedKeyboard() {}
}
