package org.melmevik.compose.effect

import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.isSpecified

/**
 * A per-shape binding: its uniform [params], its [index] into the effect's table, and the
 * estimator used to adapt style and shadow.
 */
class LiquidBinding private constructor(
    val params: LiquidParams,
    val index: Int,
    val density: Float,
    private val autoStyle: Boolean,
    private val autoShadow: Boolean,
    private val minDp: Float,
) {
    private val estimate = LiquidEstimate()

    /** True when this element adapts itself and therefore needs the backdrop sample. */
    val auto: Boolean get() = !params.clear && (autoStyle || autoShadow)

    /**
     * Measures the supplied backdrop and writes the adapted values.
     * Returns false when nothing adapts or no pixels were given.
     */
    fun adapts(pixels: IntArray): Boolean {
        // Clear surfaces never adapt, so shadow below can assume clear = false.
        if (!auto || pixels.isEmpty()) return false
        estimate.measure(pixels)
        if (autoStyle) params.style = estimate.style(minDp)
        if (autoShadow) params.shadow = estimate.shadow(params.sizeFactor, clear = false)
        return true
    }

    companion object {
        fun of(
            e: Effect.Liquid, index: Int,
            x: Float, y: Float, w: Float, h: Float, corners: FloatArray, density: Density,
        ): LiquidBinding {
            val d = density.density
            // Shorter side in dp, e.g. 120×48 px at density 2 gives 24.
            val minDp = minOf(w, h) / d
            val p = LiquidParams()
            p.thickness = with(density) { e.thickness.toPx() }
            p.refraction = e.refraction
            p.dispersion = e.dispersion
            p.specular = e.specular
            p.clear = e.variant == LiquidVariant.Clear
            p.tint = e.tint
            // Blur in px, NaN when unspecified.
            p.blur = if (e.blur.isSpecified) with(density) { e.blur.toPx() } else Float.NaN
            p.dim = e.dim
            // The four corner radii are taken in array order; corners must hold at least four
            // values.
            p.addShape(x, y, w, h, corners[0], corners[1], corners[2], corners[3])
            if (e.glowCenter.isSpecified) {
                // The glow centre is relative to the shape's origin.
                p.glowX = x + e.glowCenter.x
                p.glowY = y + e.glowCenter.y
                p.glowRadius = with(density) { e.glowRadius.toPx() }
                p.glowStrength = e.glowStrength
            }
            p.appear = e.appear.coerceIn(0f, 1f)
            p.sizeFactor = LiquidMaterial.sizeFactor(minDp)
            // Authored values, or defaults until a backdrop sample adapts them.
            p.style = if (e.style.isNaN()) 0f else e.style
            // A fresh estimator gives the unmeasured default shadow for this size.
            p.shadow = if (e.shadow.isNaN()) LiquidEstimate().shadow(p.sizeFactor, p.clear) else e.shadow
            // NaN authored values are what turn adaptation on for style and shadow.
            return LiquidBinding(p, index, d, e.style.isNaN(), e.shadow.isNaN(), minDp)
        }
    }
}
