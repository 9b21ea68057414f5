/*
 * Collects up to eight rounded rectangles and a set of liquid-glass material values for one node,
 * and turns them into a backdrop effect. addShape packs each rectangle into shapes and corners,
 * and clearShapes resets the count so one instance can be reused. addEffects reads the
 * accessibility flags from LiquidGlassSettings and builds the blur, tint, fill and refraction
 * effects from the current fields. draw builds the effect chain, measures the bounding box of all
 * shapes and asks the canvas renderer for one backdrop effect over it, or paints a flat fill per
 * shape when that support is missing. It then strokes the outlines when contrast is increased.
 */
package org.melmevik.compose.effect

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.toArgb
import org.melmevik.compose.backend.PolyDrawCanvas
import org.melmevik.compose.backend.clipTo
import org.melmevik.compose.render.PolyBackdrop
import org.melmevik.compose.render.PolyEffect
import org.melmevik.compose.render.PolyEffectChain

/**
 * Reusable accumulator for the liquid-glass shapes and parameters of one node. Shapes pack 5 floats each;
 * per-shape corner radii are only handed to the effect when the corners differ.
 */
class LiquidParams {
    var thickness = 0f
    var refraction = 1f
    var dispersion = 0.1f
    var specular = 1f

    /** Clear variant: lighter default blur. */
    var clear = false
    /** Backdrop tint color; unspecified = none. */
    var tint: Color = Color.Unspecified
    /** Backdrop blur radius in px; `NaN` = derived from [sizeFactor]. */
    var blur = Float.NaN
    var dim = 0f

    /** True once all shape slots are taken. */
    val full: Boolean get() = count >= 8
    /**
     * Only count and cornered are reset; old array values stay but are never read, since every
     * reader stops at count.
     */
    fun clearShapes() { count = 0; cornered = false }

    /** 5 floats per shape: x, y, width, height, top-left radius. */
    val shapes = FloatArray(8 * 5)
    /** 4 corner radii per shape: top-left, top-right, bottom-right, bottom-left. */
    val corners = FloatArray(8 * 4)
    /**
     * Slots filled so far, from 0 to 8; the next shape is written at count * 5 in shapes and count
     * * 4 in corners.
     */
    var count = 0
    /**
     * Becomes true when any added shape has unequal corners, and clearShapes is the only thing
     * that clears it. It decides whether corners are copied into the effect and whether draw clips
     * to paths.
     */
    var cornered = false
    private set
        var spacing = 0f
    var glowX = 0f; var glowY = 0f
    var glowRadius = 0f
    var glowStrength = 0f
    var appear = 1f
    var style = 0f       // >= 0.5 selects the dark material
    var shadow = 0f
    /**
     * Drives the default blur and is also passed to the liquid effect as its content factor.
     */
    var sizeFactor = 0f
    var sampleId = 0

    /**
     * Append one rounded rect; radii are clamped to half the shorter side. Ignored when full or when the
     * rect is empty.
     */
    fun addShape(x: Float, y: Float, w: Float, h: Float, topLeft: Float, topRight: Float, bottomRight: Float, bottomLeft: Float) {
        // Radii are clamped to 0 through half the shorter side: for w = 40 and h = 20 the limit is
        // 10, so 15 becomes 10 and -3 becomes 0.
        if (count >= 8 || w <= 0f || h <= 0f) return
        val r = count * 5
        val maxRadius = minOf(w, h) * 0.5f
        val tl = topLeft.coerceIn(0f, maxRadius)
        val tr = topRight.coerceIn(0f, maxRadius)
        val br = bottomRight.coerceIn(0f, maxRadius)
        val bl = bottomLeft.coerceIn(0f, maxRadius)
        shapes[r] = x; shapes[r + 1] = y; shapes[r + 2] = w; shapes[r + 3] = h; shapes[r + 4] = tl
        val cornersAt = count * 4
        corners[cornersAt] = tl; corners[cornersAt + 1] = tr; corners[cornersAt + 2] = br; corners[cornersAt + 3] = bl
        // Equality is tested after clamping, so radii that clamp to the same value still count as
        // uniform.
        if (tr != tl || br != tl || bl != tl) cornered = true
        count++
    }

    /**
     * Snapshot into a fresh effect chain.
     */
    fun effects(density: Float): PolyEffectChain = PolyEffectChain(ArrayList<PolyEffect>(LIST_CAPACITY).also { addEffects(it, density) })

    /** Append blur, tint and fill effects as enabled, followed by the liquid refraction. */
    fun addEffects(list: MutableList<PolyEffect>, density: Float) {
        // Both flags are read once here, so every effect built in this call uses the same
        // settings.
        val reduceTransparency = LiquidGlassSettings.reduceTransparency
        val increaseContrast = LiquidGlassSettings.increaseContrast
        val contentFactor = sizeFactor
        // default blur grows with the size factor; the clear variant stays light.
        val blurDp =
            if (!blur.isNaN()) blur / density
            else if (clear) 0.5f * contentFactor else LiquidMaterial.lerp(2f, 8f, contentFactor)
        // Reduced transparency makes the blur much stronger: 2 dp becomes 2 * 3 + 4 = 10 dp.
        val accessibleBlurDp = if (reduceTransparency) blurDp * 3f + 4f else blurDp
        // For example, 10 dp at density 2 with appear 0.5 gives 10 px. Results of 0.05 px or less
        // add no blur effect.
        val backdropBlurPx = accessibleBlurDp * density * appear
        if (backdropBlurPx > MIN_BLUR_PX) list += PolyEffect.Blur(backdropBlurPx, true)
        if (tint.isSpecified && tint.alpha > 0f) {
            list += PolyEffect.ColorMatrix(LiquidMaterial.tintMatrix(tint, tint.alpha * appear))
        }
        val dark = style >= 0.5f
        // Increased contrast takes priority, so at most one opaque fill is added; the fill is
        // stronger under contrast (0.88) than under reduced transparency (0.6).
        when {
            increaseContrast -> list += PolyEffect.Tint(LiquidMaterial.fill(dark, 0.88f * appear))
            reduceTransparency -> list += PolyEffect.Tint(LiquidMaterial.fill(dark, 0.6f * appear))
        }
        var refractMul = refraction
        // With both reduced transparency and reduced motion set, refraction becomes 0.25 * 0.6 =
        // 0.15 of its value.
        if (reduceTransparency) refractMul *= 0.25f
        if (LiquidGlassSettings.reduceMotion) refractMul *= 0.6f
        // The shape and corner data are copied up to count, so later addShape or clearShapes calls
        // leave this effect unchanged. Corners are passed as null when all shapes have uniform
        // radii.
        list +=
            PolyEffect.Liquid(
                thickness,
                refractMul,
                if (reduceTransparency || increaseContrast) 0f else dispersion,
                if (increaseContrast) 0f else specular,
                shapes.copyOf(count * 5),
                count,
                spacing,
                glowX,
                glowY,
                glowRadius,
                glowStrength,
                appear,
                if (increaseContrast) (if (dark) 1f else 0f) else style,
                shadow,
                dim,
                contentFactor,
                clear,
                sampleId,
                if (cornered) corners.copyOf(count * 4) else null,
            )
    }

    /**
     * Draw the backdrop effect over the bounds of all shapes, or a flat fill per shape when the renderer has no
     * backdrop support; outlines the shapes when contrast is increased.
     */
    fun draw(scope: DrawScope, fallback: Color, alpha: Float) {
        // With no shapes, almost no appearance or no alpha, nothing is drawn and no effect is
        // built.
        if (count == 0 || appear <= MIN_APPEAR || alpha <= 0f) return
        // These start at the extreme values so the first shape replaces them; the count check
        // above ensures at least one shape is read.
        var left = Float.MAX_VALUE
        var top = Float.MAX_VALUE
        var right = -Float.MAX_VALUE
        var bottom = -Float.MAX_VALUE
        for (i in 0 until count) {
            val r = i * 5
            left = minOf(left, shapes[r])
            top = minOf(top, shapes[r + 1])
            right = maxOf(right, shapes[r] + shapes[r + 2])
            bottom = maxOf(bottom, shapes[r + 1] + shapes[r + 3])
        }
        val effect = effects(scope.density)
        // Without a specified fallback, a 0.6 fill in the current light or dark style is used.
        val fallbackColor = if (fallback.isSpecified) fallback.toArgb() else LiquidMaterial.fill(style >= 0.5f, 0.6f)
        val backdrop =
            PolyBackdrop(
                0,
                effect,
                1,
                effect.outset,
                !clear,
                fallbackColor,
            )
        // The renderer lambda reads these local copies and not the mutable fields.
        val shapeCopy = shapes.copyOf(count * 5)
        val n = count
        // Paths are built only for shapes with mixed corners; with uniform radii, the fifth packed
        // float is enough.
        val roundPaths =
            if (cornered) Array(n) { i -> Path().also { it.addRoundRect(roundRect(i)) } }
            else null
        (scope.drawContext.canvas as? PolyDrawCanvas)?.polyOp { canvas ->
            val r = canvas.renderer
            // Bit 0 of effectSupport marks backdrop support; one call then covers the whole
            // bounding box.
            if (r.effectSupport() and 1 != 0) {
                r.backdropEffect(left, top, right - left, bottom - top, 0f, backdrop, alpha)
            } else {
                for (i in 0 until n) {
                    val shapeOffset = i * 5
                    val force = LiquidMaterial.scaled(fallbackColor, alpha * appear)
                    // With uniform corners, the rectangle's own radius argument rounds it.
                    // Otherwise the rect is drawn square and clipped to the shape's path.
                    if (roundPaths == null) {
                        r.rect(
                            shapeCopy[shapeOffset],
                            shapeCopy[shapeOffset + 1],
                            shapeCopy[shapeOffset + 2],
                            shapeCopy[shapeOffset + 3],
                            force,
                            shapeCopy[shapeOffset + 4],
                        )
                    } else {
                        // save and restore limit each clip to a single shape.
                        r.save()
                        r.clipTo(roundPaths[i])
                        r.rect(
                            shapeCopy[shapeOffset],
                            shapeCopy[shapeOffset + 1],
                            shapeCopy[shapeOffset + 2],
                            shapeCopy[shapeOffset + 3],
                            force,
                            0f,
                        )
                        r.restore()
                    }
                }
            }
        }
        // The setting is read again here, separately from the read in addEffects.
        if (LiquidGlassSettings.increaseContrast) {
            // The outline is white on the dark style and black on the light style, faded by alpha
            // and appear.
            val edge = (if (style >= 0.5f) Color.White else Color.Black).copy(alpha = alpha * appear)
            // A width equal to density gives a stroke of one dp.
            val stroke = Stroke(width = scope.density)
            for (i in 0 until n) {
                if (roundPaths != null) {
                    scope.drawPath(roundPaths[i], edge, style = stroke)
                } else {
                    val shapeOffset = i * 5
                    scope.drawRoundRect(
                        edge,
                        Offset(shapes[shapeOffset], shapes[shapeOffset + 1]),
                        Size(shapes[shapeOffset + 2], shapes[shapeOffset + 3]),
                        CornerRadius(
                            shapes[shapeOffset + 4],
                        ),
                        stroke,
                    )
                }
            }
        }
    }

    /**
     * Rebuilds shape i from its packed position and size plus its four corner radii.
     */
    private fun roundRect(i: Int): RoundRect {
        val o = i * 5
        val c = i * 4
        return RoundRect(
            left = shapes[o],
            top = shapes[o + 1],
            right = shapes[o] + shapes[o + 2],
            bottom = shapes[o + 1] + shapes[o + 3],
            topLeftCornerRadius = CornerRadius(corners[c]),
            topRightCornerRadius = CornerRadius(corners[c + 1]),
            bottomRightCornerRadius = CornerRadius(corners[c + 2]),
            bottomLeftCornerRadius = CornerRadius(corners[c + 3]),
        )
    }

    /**
     * LIST_CAPACITY matches the at most four effects addEffects appends: blur, color matrix, fill
     * and liquid.
     */
    private companion object {
        const val LIST_CAPACITY = 4
        const val MIN_BLUR_PX = 0.05f
        const val MIN_APPEAR = 0.001f
    }
}
