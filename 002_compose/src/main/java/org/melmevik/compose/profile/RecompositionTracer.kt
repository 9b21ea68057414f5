package org.melmevik.compose.profile

import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionTracer

/**
 * A [CompositionTracer] that counts recompositions per composable for the active [FrameProfiler]
 * host. See [CompositionTracer] for the contract.
 *
 * Thread affinity: [isTraceInProgress] returns false on every thread except [owner], so only a single
 * thread ever emits trace events and the per-frame counters need no synchronization.
 */
class RecompositionTracer(private val owner: Thread) : CompositionTracer {

    /** True while this tracer is installed as the global [Composer] tracer. Off by default. */
    @Volatile
    var installed = false
        private set

    override fun isTraceInProgress(): Boolean {
        if (FrameProfiler.enabled && FrameProfiler.trackRecompositions) {
            return Thread.currentThread() === owner
        }
        // The profiler stopped or recomposition tracking was turned off while we were installed:
        // uninstall so the tracer doesn't linger as the global tracer.
        if (installed) uninstall()
        return false
    }

    /** Lifetime count of trace events on [owner] that arrived while [FrameProfiler.active] was null. */
    var unattributed = 0L

    override fun traceEventStart(key: Int, dirty1: Int, dirty2: Int, info: String) {
        // Events from any other thread are dropped, so the unsynchronized per-frame counters are
        // only ever touched on owner.
        if (Thread.currentThread() !== owner) return
        val active = FrameProfiler.active
        // With no active host the event counts only toward unattributed and is otherwise
        // discarded.
        if (active == null) { unattributed++; return }
        // Ignored hosts get no name or recomposition counts.
        if (active.ignored) return
        val entry = active.names.getOrPut(info) { NameCount(FrameProfiler.nameId(info)) }
        // Post-increment yields the old count, so only a name's first recomposition in a frame
        // adds it to touchedNames and the list never holds duplicates.
        if (entry.count++ == 0) active.touchedNames.add(entry)
        active.count(RECOMPOSITIONS, 1L)
    }

    override fun traceEventEnd() {}

    /** Install as the global [Composer] tracer. */
    fun install() {
        Composer.setTracer(this)
        installed = true
    }

    /** Uninstall the global [Composer] tracer (idempotent). */
    fun uninstall() {
        // Clearing the flag first means a reentrant isTraceInProgress call sees installed false
        // and does not uninstall again.
        installed = false
        Composer.setTracer(null)
    }

    private companion object {
        // Ordinal cached once for the per-recomposition hot path.
        val RECOMPOSITIONS = ProfileCounter.Recompositions.ordinal
    }
}
