package org.melmevik.compose.effect

import androidx.compose.ui.geometry.Offset

/**
 * Animates the offset back to [Offset.Zero] via [animateOffsetTo].
 */
internal suspend fun LiquidGlassState.resetOffset() {
    // Reuses animateOffsetTo, so a reset moves the same way as any other animated offset change.
    animateOffsetTo(Offset.Zero)
}
