package org.melmevik.compose.host

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Mod-facing extension seams. Each `add*` registers one capability and returns an [AutoCloseable]
 * that removes exactly that registration.
 *
 * These are process-global, unlike the per-scene [ComposeOptions].
 */
internal object ComposeHost {
    /**
     * Copy-on-write lists let code iterate the listeners while registrations are added or closed,
     * because each iterator sees a snapshot.
     */
    @JvmStatic
    public val gameInput: MutableList<GameInputLayer> = CopyOnWriteArrayList()
    @JvmStatic
    public fun addGameInput(layer: GameInputLayer): AutoCloseable = register(gameInput, layer)

    @JvmStatic
    public val overlays: MutableList<OverlayRenderer> = CopyOnWriteArrayList()
    @JvmStatic
    public fun addOverlay(overlay: OverlayRenderer): AutoCloseable = register(overlays, overlay)

    /** Listeners run when the host's loaded fonts change. */
    @JvmStatic
    public val fontListeners: MutableList<Runnable> = CopyOnWriteArrayList()
    @JvmStatic
    public fun onFontsChanged(listener: Runnable): AutoCloseable = register(fontListeners, listener)

    /** Observers of legacy host input events. */
    @JvmStatic
    public val legacyInput: MutableList<LegacyInputObserver> = CopyOnWriteArrayList()
    @JvmStatic
    public fun addLegacyInput(observer: LegacyInputObserver): AutoCloseable = register(legacyInput, observer)

    /** Active framerate requests, each wrapped in its own one-element array so equal limits stay
     *  distinct entries that can be removed one at a time. */
    private val framerateRequests: MutableList<IntArray> = CopyOnWriteArrayList()

    /**
     * Requests a framerate limit.
     *
     * Highest request wins. Closing the handle withdraws the request, the same contract as the
     * other `add*` registrations.
     */
    @JvmStatic
    public fun requestFramerate(limit: Int): AutoCloseable =
        register(framerateRequests, intArrayOf(limit))

    /** The highest active request, or null when there is none. */
    @JvmStatic
    public fun requestedFramerate(): Int? {
        // With requests 60, 144 and 60 the result is 144. Closing the 144 handle makes it 60, and
        // closing all of them makes it null.
        var winner: Int? = null
        for (request in framerateRequests) {
            val value = request[0]
            if (winner == null || winner < value) winner = value
        }
        return winner
    }

    /**
     * The same element may be registered twice. Each handle removes one equal entry, so the other
     * registration stays in place.
     */
    private fun <T> register(list: MutableList<T>, element: T): AutoCloseable {
        list += element
        val open = AtomicBoolean(true)
        // Closing the handle more than once removes the element only once.
        return AutoCloseable { if (open.compareAndSet(true, false)) list -= element }
    }
}
