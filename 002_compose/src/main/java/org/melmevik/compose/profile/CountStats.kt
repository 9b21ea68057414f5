package org.melmevik.compose.profile

/** Summary of a count over a run of frames: sample count, p50, p95, and max. */
data class CountStats(
    val samples: Int,
    val p50: Long,
    val p95: Long,
    val max: Long,
)
