package org.melmevik.compose.profile

/**
 * Measure [block] as [phase], with this frontend as the ambient host for its extent.
 * A null receiver just runs [block].
 */
inline fun <T> ProfileHost?.measure(phase: ProfilePhase, block: () -> T): T {
    if (this == null) return block()
    // The host becomes ambient before the phase opens and is restored only after it closes, so
    // nested calls see the right host.
    val previous = FrameProfiler.enter(this)
    begin(phase)
    try {
        return block()
    } finally {
        end()
        FrameProfiler.exit(previous)
    }
}

/** Run [block] with this frontend as the ambient host, without opening a phase. */
inline fun <T> ProfileHost?.within(block: () -> T): T {
    if (this == null) return block()
    val previous = FrameProfiler.enter(this)
    try {
        return block()
    } finally {
        FrameProfiler.exit(previous)
    }
}

/**
 * Run [block] with this frontend nested inside [parent]'s open phase, carving the measured CPU from
 * the parent so the pass is not counted twice. Only measures while profiling is enabled.
 */
inline fun <T> ProfileHost?.measureSlice(parent: ProfileHost?, phase: ProfilePhase, block: () -> T): T {
    // Unlike [measure], this checks [FrameProfiler.enabled] and skips the work when profiling is
    // off.
    if (this == null || !FrameProfiler.enabled) return block()
    val previous = FrameProfiler.enter(this)
    // The start time is taken before [begin], so the time carved from the parent includes this
    // phase's own begin and end.
    val start = System.nanoTime()
    begin(phase)
    try {
        return block()
    } finally {
        end()
        FrameProfiler.exit(previous)
        parent?.carve(System.nanoTime() - start)
    }
}
