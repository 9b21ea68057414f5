package org.melmevik.compose.state

/** When a [rememberTickState] re-reads its value. */
public enum class TickCadence {
    /** Re-read on the game tick, from the client-tick hook ([TickStates.onClientTick]). */
    Tick,
    /**
     * Re-read every frame, from the per-frame hook ([TickStates.onFrame]). Choose this only when the value
     * genuinely needs to update at frame rate.
     */
    Frame,
}
