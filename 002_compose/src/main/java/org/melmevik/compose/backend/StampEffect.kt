package org.melmevik.compose.backend

import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StampedPathEffectStyle

/**
 * A path effect that stamps a shape repeatedly along a path instead of stroking it.
 *
 * @property contours the stamp shape, one float array per contour.
 * @property closed parallel to [contours], whether that contour is closed.
 * @property advance spacing between stamps.
 * @property phase offset along the path at which the first stamp is placed.
 * @property style how each stamp is placed along the path.
 */
internal class StampEffect(
    val contours: List<FloatArray>,
    val closed: BooleanArray,
    val advance: Float,
    val phase: Float,
    val style: StampedPathEffectStyle,
) : PathEffect
