package org.melmevik.compose.profile

/** A value-semantic snapshot of one series: its frame counts plus per-name timing and counter stats. */
data class SeriesSnapshot(
    val key: String,
    val frames: Int,
    val framesSinceActive: Long,
    val timings: Map<String, PhaseStats>,
    val counts: Map<String, CountStats>,
)
