package org.melmevik.compose.effect

import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Density
import org.melmevik.compose.backend.ChainEffect
import org.melmevik.compose.render.PolyEffect

/**
 * A [androidx.compose.ui.graphics.RenderEffect] that runs this [Effect] as a single-pass chain.
 */
public fun Effect.asRenderEffect(): RenderEffect =
    ChainEffect(listOf(this)).asComposeRenderEffect()

/**
 * Fold this chain into one [androidx.compose.ui.graphics.RenderEffect] that runs every pass in order.
 */
public fun List<Effect>.asRenderEffect(): RenderEffect = ChainEffect(toList()).asComposeRenderEffect()

/** Resolve a draw-layer [Effect] into the [PolyEffect] the renderer understands.
 *  [Effect.Liquid] has no draw-layer form and resolves to null. */
internal fun Effect.toPoly(density: Density): PolyEffect? = with(density) {
    // Dp values become pixels through density. Blur keeps hard edges for every tile mode except
    // Decal. An unspecified tint colour yields null, and the tint alpha is the colour's alpha
    // times alpha, clamped to 0..1: 0.8 × 0.5 gives 0.4. The colour matrix is copied so later
    // writes to the effect's array do not reach the pass.
    when (this@toPoly) {
        is Effect.Blur -> PolyEffect.Blur(radius.toPx(), clampEdges = edgeTreatment != TileMode.Decal)
        is Effect.ColorMatrix -> PolyEffect.ColorMatrix(matrix.values.copyOf())
        is Effect.Tint -> if (color.isSpecified) PolyEffect.Tint(
            color.copy(alpha = (color.alpha * alpha).coerceIn(0f, 1f)).toArgb(),
        ) else null
        is Effect.Refract -> PolyEffect.Refract(
            band = band.toPx(),
            strength = strength.coerceIn(0f, 1f),
            dispersion = dispersion,
        )
        is Effect.Highlight -> PolyEffect.Highlight(color.toArgb(), width.toPx(), angle)
        is Effect.Noise -> PolyEffect.Noise(amount.coerceIn(0f, 1f), scale.toPx())
        is Effect.Custom -> PolyEffect.Custom(shader.poly, params)
        is Effect.Liquid -> null
    }
}
