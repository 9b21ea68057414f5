package org.melmevik.compose.runtime

import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.snapshots.Snapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * One frame-driven [Recomposer] for node trees. Nothing runs on its own: the host calls [frame]
 * once per rendered frame, and recomposition, effects and `withFrameNanos` awaiters of every
 * composition on this clock run inside that call, on the calling thread.
 */
class PolyComposeClock {
    private val clock = BroadcastFrameClock()
    private val scope = CoroutineScope(Dispatchers.Unconfined + clock + SupervisorJob())

    /** The recomposer that compositions driven by this clock are created with. */
    val recomposer = Recomposer(scope.coroutineContext)

    init {
        // Undispatched, so the recomposer is running and waiting for work before the first frame.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { recomposer.runRecomposeAndApplyChanges() }
    }

    /**
     * Runs one frame at [nanos]: state written since the last frame is published, then every frame
     * awaiter (pending recomposition, animations) runs. Returns whether any awaiter ran.
     */
    fun frame(nanos: Long): Boolean {
        // Writes made outside a snapshot reach the recomposer only through apply notifications.
        Snapshot.sendApplyNotifications()
        if (!clock.hasAwaiters) return false
        clock.sendFrame(nanos)
        return true
    }
}
