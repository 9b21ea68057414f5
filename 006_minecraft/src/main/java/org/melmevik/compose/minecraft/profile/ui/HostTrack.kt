package org.melmevik.compose.minecraft.profile.ui

import org.melmevik.compose.profile.ProfileCounter
import org.melmevik.compose.profile.ProfileHost

/**
 * One host's live-view state: its per-phase ring buffers, frame totals, counters and
 * percentile readouts, drawn by [FrameGraph.hostGraph].
 */
class HostTrack(val host: ProfileHost) {
    /**
     * Five phase buffers, matching rowCount 5 in hostGraph; all buffers hold 1024 samples.
     */
    val phases: Array<LongArray> = Array(5) { LongArray(1024) }
    val total: LongArray = LongArray(1024)
    /**
     * One slot per ProfileCounter entry, indexed in entry order.
     */
    val counters: LongArray = LongArray(COUNTERS.size)
    var p50: Long = 0
    var p95: Long = 0
    var p99: Long = 0
    var activeFrames: Int = 0

    /** Eased live-view stacked scale - see [FrameGraph.drawStacked]. */
    var displayScale: Float = 0f

    companion object {
        /** All host counters, in entry order. */
        val COUNTERS: Array<ProfileCounter> = ProfileCounter.entries.toTypedArray()
    }
}
