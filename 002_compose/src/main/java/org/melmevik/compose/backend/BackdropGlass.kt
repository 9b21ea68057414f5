package org.melmevik.compose.backend

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Draws a frosted glass backdrop covering [size] through the renderer. Does nothing when the size or [alpha]
 * is not positive, or when the canvas is not a [PolyDrawCanvas].
 */
fun DrawScope.drawBackdropGlass(
    size: Size,
    cornerRadiusPx: Float,
    bandPx: Float,
    refraction: Float,
    alpha: Float
) {
    if (size.width <= 0f || size.height <= 0f || alpha <= 0f) return
    (drawContext.canvas as? PolyDrawCanvas)?.polyOp {
        // Drawn from the local origin over the full size; radius, band and refraction pass through
        // unchanged.
        it.renderer.backdropGlass(0f, 0f, size.width, size.height, cornerRadiusPx, bandPx, refraction, alpha)
    }
}
