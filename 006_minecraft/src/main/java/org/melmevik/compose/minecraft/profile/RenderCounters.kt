package org.melmevik.compose.minecraft.profile

import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfileCounter

/** Counts the renderer's draw operations and submitted batches into the frame profiler. */
object RenderCounters {
    /** One draw operation received by the renderer. */
    @JvmStatic
    fun op() {
        FrameProfiler.count(ProfileCounter.DrawOps, 1L)
    }

    /** One batch of [vertexCount] vertices submitted to the GPU. */
    @JvmStatic
    fun batch(vertexCount: Int) {
        FrameProfiler.count(ProfileCounter.Batches, 1L)
        FrameProfiler.count(ProfileCounter.Vertices, vertexCount.toLong())
    }
}
