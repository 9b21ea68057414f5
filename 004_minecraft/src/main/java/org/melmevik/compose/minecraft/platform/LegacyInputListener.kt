package org.melmevik.compose.minecraft.platform

/**
 * See [LegacyInput] — the client's keyboard/mouse observation contract: an observation-only
 * callback with no return value, fired per event batch (see [LegacyInputDispatch]).
 */
fun interface LegacyInputListener {
    /**
     * Nothing is returned, so a listener can observe the event but not consume it.
     */
    fun onEvent()
}
