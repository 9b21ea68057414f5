package org.melmevik.compose.effect

import androidx.compose.ui.geometry.Offset

/**
 * Applies incremental drag [delta] as a resisted offset, snapping the
 * offset animatable to the current value plus the resisted delta.
 */
internal suspend fun LiquidGlassState.snapByDelta(delta: Offset) {
    // Resistance applies to each delta rather than to the total offset, and snapping makes the
    // offset follow the drag with no animation lag.
    val target = (offsetAnim.value + resisted(delta))
    offsetAnim.snapTo(target)
}
