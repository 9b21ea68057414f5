package org.melmevik.compose.minecraft.profile.ui

import org.melmevik.compose.profile.ProfileCounter
import org.melmevik.compose.profile.ProfileHost

/**
 * FrameGraph.hostGraph indexes these 1024-slot arrays with the sampler's size, so that size must
 * stay at or below 1024.
 */
class HostTrack(val host: ProfileHost) {
    /** Per-phase frame rows of this host's history ring. */
    val phases = Array(5) { LongArray(1024) }
    val total = LongArray(1024)
    val counters = LongArray(COUNTERS.size)
    var p50 = 0L
    var p95 = 0L
    var p99 = 0L
    var activeFrames = 0
    /** The eased axis scale for this host's graph, fed back by [FrameGraph.hostGraph]. */
    var displayScale = 0f

    companion object {
        /**
         * Built once, and fixes the order that counters slots follow.
         */
        val COUNTERS = ProfileCounter.entries.toTypedArray()
    }
}
