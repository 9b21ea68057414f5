package org.melmevik.compose.profile

import java.util.LinkedHashSet

/** The finished record of one capture session. */
public class ProfileCapture internal constructor(
    public val label: String,
    public val kind: CaptureKind,
    public val startedAtEpochMillis: Long,
    public val environment: Map<String, String>,
    public val gpuTiming: GpuTiming,
    public val recompositionsTracked: Boolean,
    public val frames: List<FrameRecord>,
    spikes: List<ProfileSpike>,
) {
    /** Spikes from the whole capture. */
    public var spikes: List<ProfileSpike> = spikes
        /**
         * Only this module can replace the spike list after construction.
         */
        internal set

    /** Distinct host names in first-seen order. */
    public val hosts: List<String> by lazy {
        // Duplicates are dropped but first-seen order is kept, so hosts A, B, A give [A, B].
        // Computed once, on first access.
        val seen = LinkedHashSet<String>()
        for (f in this.frames) for (h in f.hosts) seen.add(h.host)
        seen.toList()
    }

    /** Distinct series keys in first-seen order. */
    public val seriesKeys: List<String> by lazy {
        val seen = LinkedHashSet<String>()
        for (f in this.frames) for (s in f.series) seen.add(s.series)
        seen.toList()
    }

    /**
     * Assumes frames are in time order; zero when there are no frames.
     */
    public val durationNanos: Long
        get() = if (this.frames.isEmpty()) 0L else this.frames.last().endNanos - this.frames.first().startNanos
}
