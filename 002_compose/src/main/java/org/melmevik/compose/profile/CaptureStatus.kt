package org.melmevik.compose.profile

/**
 * A read-only snapshot of an in-progress capture.
 */
data class CaptureStatus(
    val label: String,
    val startedAtEpochMillis: Long,
    val frames: Int,
    val elapsedNanos: Long,
    val durationNanos: Long,
)
