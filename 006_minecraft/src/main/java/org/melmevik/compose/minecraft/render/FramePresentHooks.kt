package org.melmevik.compose.minecraft.render

import androidx.compose.runtime.internal.StabilityInferred
import org.slf4j.LoggerFactory
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hooks run once per presented frame.
 *
 * Two kinds of hook:
 * - [add]: a callback that runs every frame until its handle is closed.
 * - [later]: a one-shot task that runs after a number of frames.
 */
@StabilityInferred(parameters = 1)
internal object FramePresentHooks {

    /**
     * Copy-on-write so a callback may close its own handle, or add another, while run is
     * iterating; the loop sees the list as it stood when it began.
     */
    private val callbacks = CopyOnWriteArrayList<() -> Unit>()
    private val deferred = ArrayList<Deferred>()

    /**
     * frames counts down in place, once per run, under the deferred lock.
     */
    private class Deferred(var frames: Int, val action: () -> Unit)

    /** Registers [callback] to run every presented frame; returns a handle that unregisters it. */
    fun add(callback: () -> Unit): AutoCloseable {
        callbacks.add(callback)
        return AutoCloseable { callbacks.remove(callback) }
    }

    /** Runs [action] after [frames] more presents (a per-frame countdown via [run]). */
    fun later(frames: Int, action: () -> Unit) {
        synchronized(deferred) { deferred.add(Deferred(frames, action)) }
    }

    /** Runs the per-frame callbacks and the deferred tasks that are due. Failures are logged, not thrown. */
    @JvmStatic
    fun run() {
        // Fast path for idle frames. The two checks are not atomic, so a task added in between
        // waits one more frame.
        if (callbacks.isEmpty() && synchronized(deferred) { deferred.isEmpty() }) return
        for (callback in callbacks) {
            try { callback() } catch (t: Throwable) { LOG.warn("A frame present hook failed", t) }
        }
        // Collect ripe deferred tasks first, then run them, so an action may re-register freely.
        val due = ArrayList<Deferred>()
        synchronized(deferred) {
            val it = deferred.iterator()
            while (it.hasNext()) {
                val entry = it.next()
                // Pre-decrement: later(1) runs on the next run, and a count of 0 or below is due
                // on that same run, so none is skipped.
                if (--entry.frames <= 0) { it.remove(); due.add(entry) }
            }
        }
        for (entry in due) {
            try { entry.action() } catch (t: Throwable) { LOG.warn("A deferred frame task failed", t) }
        }
    }

    private val LOG = LoggerFactory.getLogger("PolyCompose/FramePresentHooks")
}
