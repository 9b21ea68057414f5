package org.melmevik.compose.effect

import androidx.compose.ui.geometry.Offset

/**
 * Snaps the offset animatable directly to [target] without animation.
 */
internal suspend fun LiquidGlassState.snapToTarget(target: Offset) {
    // Target is applied as given, with no resistance, unlike snapByDelta.
    offsetAnim.snapTo(target)
}
