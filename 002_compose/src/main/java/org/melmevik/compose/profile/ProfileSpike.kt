package org.melmevik.compose.profile

/**
 * One detected spike: the frame, what happened, and the split of where the
 * time went. [medianFrameNanos] is the recent baseline and [thresholdNanos]
 * the limit it was judged against. [capture] is the slice around the frame.
 */
class ProfileSpike(
    val frame: Long,
    val epochMillis: Long,
    val reason: SpikeReason,
    val hostNanos: Long,
    val frameNanos: Long,
    val medianFrameNanos: Long,
    val thresholdNanos: Long,
    val culprit: SpikeCulprit,
    val capture: ProfileCapture,
)
