package org.melmevik.compose.minecraft.render

import org.melmevik.compose.minecraft.platform.HostEvents
import org.slf4j.LoggerFactory
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Per-frame hooks, run from the host's frame-start event.
 *
 * Callbacks registered with [add] run every frame; tasks queued with [later] run once after the given number of
 * frames. A failing hook or task is logged and does not stop the others.
 */
object FramePresentHooks {
    @JvmStatic
    fun run() {
        // The callback list can be checked without a lock, but the deferred list is guarded by its
        // own monitor. A task queued just after this check waits for the next frame.
        if (callbacks.isEmpty() && synchronized(deferred) { deferred.isEmpty() }) return
        // Iteration walks a snapshot of the CopyOnWriteArrayList. A callback that registers or
        // closes a hook mid-loop doesn't throw, and the change applies from the next frame.
        for (callback in callbacks) {
            try {
                callback()
            } catch (t: Throwable) {
                LOG.warn("A frame present hook failed", t)
            }
        }
        // Run any deferred task whose frame count has elapsed. Collect under the lock, run outside it.
        val due = ArrayList<Deferred>()
        synchronized(deferred) {
            val it = deferred.iterator()
            while (it.hasNext()) {
                val d = it.next()
                // Each frame counts down by one, so later(2, a) runs `a` on the second frame after
                // queuing. A count of 0 or less runs on the next frame.
                if (--d.frames <= 0) {
                    it.remove()
                    due.add(d)
                }
            }
        }
        // Due tasks run after the lock is released. A task that calls later() then adds to the
        // list instead of changing it mid-iteration, and other threads aren't blocked while tasks
        // run.
        for (d in due) {
            try {
                d.action()
            } catch (t: Throwable) {
                LOG.warn("A deferred frame task failed", t)
            }
        }
    }

    /**
     * `frames` is only read and changed while holding the `deferred` monitor.
     */
    private class Deferred(var frames: Int, val action: () -> Unit)

    /**
     * The handle removes one occurrence of the callback, so adding the same lambda twice needs two
     * closes.
     */
    fun add(callback: () -> Unit): AutoCloseable {
        callbacks.add(callback)
        return AutoCloseable { callbacks.remove(callback) }
    }

    /**
     * Run [action] once, after [frames] more frames have started.
     */
    fun later(frames: Int, action: () -> Unit) {
        synchronized(deferred) { deferred.add(Deferred(frames, action)) }
    }

    /**
     * Every access goes through synchronized(deferred).
     */
    private val deferred = ArrayList<Deferred>()

    private val callbacks = CopyOnWriteArrayList<() -> Unit>()

    private val LOG = LoggerFactory.getLogger("PolyCompose/FramePresentHooks")

    /**
     * Hooking runs when the object is first initialised, so the first add() or later() starts
     * per-frame running.
     */
    init {
        HostEvents.onFrameStart { run() }
    }
}
