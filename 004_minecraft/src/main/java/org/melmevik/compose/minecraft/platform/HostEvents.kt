package org.melmevik.compose.minecraft.platform

import org.melmevik.compose.host.HostCallbacks
import org.melmevik.compose.state.TickStates
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Frame / tick lifecycle events the embedding mod forwards from its loop. Registration is
 * thread-safe; dispatch is synchronous on the firing thread and each callback is failure-isolated
 * through [HostCallbacks].
 */
internal object HostEvents {
    /**
     * Copy-on-write listener list. Firing reads one array while add and remove swap in a new one
     * under the lock.
     */
    private class Listeners {
        /** copy-on-write snapshot: traversal is a lock-free array read */
        @Volatile
        var snapshot: Array<Runnable> = emptyArray()

        /**
         * A listener may be added more than once; each add returns its own handle.
         */
        fun add(listener: Runnable) {
            synchronized(this) { snapshot = snapshot + listener }
        }

        fun remove(listener: Runnable) {
            synchronized(this) {
                val current = snapshot
                val index = current.indexOf(listener)
                // Removes only the first matching entry, so closing one handle of a
                // twice-registered listener leaves the other.
                if (index >= 0) snapshot = current.filterIndexed { i, _ -> i != index }.toTypedArray()
            }
        }
    }

    private class Delayed(
        var frames: Int,
        val action: Runnable,
    )

    private val frameStart = Listeners()
    private val frameEnd = Listeners()
    private val resourcesReloaded = Listeners()
    private val clientTick = Listeners()
    /**
     * Counts are changed only in postFrameEnd, which is the only place that reads or removes
     * entries.
     */
    private val delayed = ConcurrentLinkedQueue<Delayed>()

    /** number of frames ended since load */
    @JvmStatic
    var frame: Long = 0
        private set

    @JvmStatic
    fun onFrameStart(listener: Runnable): AutoCloseable = register(frameStart, listener)

    @JvmStatic
    fun onFrameEnd(listener: Runnable): AutoCloseable = register(frameEnd, listener)

    @JvmStatic
    fun onResourcesReloaded(listener: Runnable): AutoCloseable = register(resourcesReloaded, listener)

    @JvmStatic
    fun onClientTick(listener: Runnable): AutoCloseable = register(clientTick, listener)

    /**
     * Runs [action] on the thread that ends frames once [frames] frame ends have passed.
     */
    @JvmStatic
    fun afterFrames(
        frames: Int,
        action: Runnable,
    ) {
        // A task queued before a frame end is counted by that frame end, so frames = 2 runs at the
        // second one. Zero or negative runs at the next frame end, like 1.
        delayed.add(Delayed(frames, action))
    }

    @JvmStatic
    fun postFrameStart() {
        TickStates.onFrame()
        fire(frameStart, "A frame start listener")
    }

    @JvmStatic
    fun postFrameEnd() {
        // The count goes up before listeners run, so frame-end listeners see the new value.
        frame++
        // only count down tasks that were queued before this frame end's listeners ran: one
        // posted by a frame-end listener waits for the next frame end
        var queued = if (delayed.isEmpty()) 0 else delayed.size
        fire(frameEnd, "A frame end listener")
        // Checking isEmpty first avoids walking the whole queue, because
        // ConcurrentLinkedQueue.size is not constant-time.
        if (queued == 0) return

        val iterator = delayed.iterator()
        while (queued-- > 0 && iterator.hasNext()) {
            val entry = iterator.next()
            if (--entry.frames <= 0) {
                // drop the task before running it
                iterator.remove()
                // A throwing task is reported and the loop goes on. It is not queued again.
                run(entry.action, "A delayed frame task")
            }
        }
    }

    @JvmStatic
    fun postResourcesReloaded() {
        // listeners always run on the render thread
        RenderThread.execute { fire(resourcesReloaded, "A resource reload listener") }
    }

    @JvmStatic
    fun postClientTick() {
        TickStates.onClientTick()
        fire(clientTick, "A client tick listener")
    }

    private fun register(
        listeners: Listeners,
        listener: Runnable,
    ): AutoCloseable {
        listeners.add(listener)
        return AutoCloseable { listeners.remove(listener) }
    }

    private fun fire(
        listeners: Listeners,
        what: String,
    ) {
        // Listeners added during this pass wait for the next fire. Listeners removed during it
        // still run this time.
        for (listener in listeners.snapshot) run(listener, what)
    }

    private fun run(
        action: Runnable,
        what: String,
    ) {
        // Disabled callbacks are skipped without running.
        if (HostCallbacks.isDisabled(action)) return
        try {
            action.run()
        } catch (t: Throwable) {
            HostCallbacks.failed(action, what, t)
        }
    }
}
