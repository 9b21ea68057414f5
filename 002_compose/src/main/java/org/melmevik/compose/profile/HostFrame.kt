package org.melmevik.compose.profile

/** Raw per-host data for one frame. Values are nanoseconds or counter sizes. */
public class HostFrame(public val host: String, private val values: LongArray) {
    /** Sum of the first four phases. */
    public val cpuNanos: Long get() {
        var sum = 0L
        // Only slots 0 to 3 are summed, so the fifth phase slot is never part of CPU time.
        for (p in 0 until 4) sum += this.values[p]
        return sum
    }

    /**
     * Reads by the Gpu phase's ordinal, so ProfilePhase order must match the array layout.
     */
    public val gpuNanos: Long get() = this.values[ProfilePhase.Gpu.ordinal]

    public fun phase(phase: ProfilePhase): Long = this.values[phase.ordinal]

    // Counters are stored after the five phase slots.
    public fun counter(counter: ProfileCounter): Long = this.values[5 + counter.ordinal]
}
