/*
 * Bundles a sample count with p50, p95, p99 and maximum nanosecond values.
 */
package org.melmevik.compose.profile

/** Percentiles in nanoseconds. */
public data class PhaseStats(
    public val samples: Int,
    public val p50Nanos: Long,
    public val p95Nanos: Long,
    public val p99Nanos: Long,
    public val maxNanos: Long,
) {
    /**
     * Empty: zero samples, every value zero.
     */
    public companion object {
        @JvmField
        public val Empty: PhaseStats = PhaseStats(0, 0L, 0L, 0L, 0L)
    }
}
