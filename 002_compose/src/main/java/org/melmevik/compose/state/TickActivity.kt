package org.melmevik.compose.state

/**
 * A piece of UI whose on-screen presence can stop and later resume.
 *
 * Whether it is on screen ([active]) is polled when its tick states sample. Call [resume] when it
 * comes back so those states update again right away rather than on their next sample.
 */
public class TickActivity(private val isActive: () -> Boolean) {
    public val active: Boolean
        get() = isActive()

    /**
     * The number of tick states that are currently paused, kept up to date by [TickStateEntry.awake]
     * and [TickStateEntry.wake].
     */
    internal var dormant = 0

    /**
     * Call this when the UI is shown again, so its paused tick states are read and updated at once.
     * Does nothing while none of them are paused.
     */
    public fun resume() {
        // The paused count lets this skip scanning both registry lists when no tick state of this
        // activity is paused.
        if (dormant > 0) TickStates.resume(this)
    }
}
