package org.melmevik.compose.effect

import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.isSpecified
import kotlin.math.min

/**
 * A liquid surface's resolved params plus its content adaptation: when the
 * style or shadow of the [Effect.Liquid] is NaN ("auto"), measured backdrop
 * pixels decide the value written into [params].
 */
class LiquidBinding private constructor(
    val params: LiquidParams,
    /** Index of this surface. */
    val index: Int,
    /** Pixel density the binding was built with. */
    val density: Float,
    /** Style follows the measured backdrop (no explicit override). */
    private val autoStyle: Boolean,
    /** Shadow follows the measured backdrop (no explicit override). */
    private val autoShadow: Boolean,
    /** The surface's shorter side, dp. */
    private val minDp: Float,
) {
    /** Statistics of the backdrop behind this surface. */
    private val estimate = LiquidEstimate()

    /** Whether this binding adapts to measured pixels: not clear, and an auto style or shadow. */
    val auto: Boolean get() = !params.clear && (autoStyle || autoShadow)

    /**
     * Measures [pixels] and writes the resulting auto style/shadow into
     * [params]. Returns whether the binding adapted.
     */
    fun adapts(pixels: IntArray): Boolean {
        if (!auto) return false
        // An empty sample leaves the estimate and params untouched and reports no adaptation.
        if (pixels.isEmpty()) return false
        estimate.measure(pixels)
        if (autoStyle) params.style = estimate.style(minDp)
        // Passing false for clear matches auto, which is false for clear surfaces.
        if (autoShadow) params.shadow = estimate.shadow(params.sizeFactor, false)
        return true
    }

    companion object {
        /**
         * Builds the binding for [e]. A NaN style or shadow on [e] means
         * "auto": it starts at a neutral value and is later driven by
         * [adapts].
         */
        fun of(
            e: Effect.Liquid,
            index: Int,
            x: Float,
            y: Float,
            w: Float,
            h: Float,
            corners: FloatArray,
            density: Density,
        ): LiquidBinding = with(density) {
            val dp = density.density
            // Shorter side in dp, e.g. w = 300 px, h = 120 px at density 2 gives 60 dp.
            val minDp = min(w, h) / dp
            val params = LiquidParams().apply {
                thickness = e.thickness.toPx()
                refraction = e.refraction
                dispersion = e.dispersion
                specular = e.specular
                clear = e.variant == LiquidVariant.Clear
                tint = e.tint
                blur = if (e.blur.isSpecified) e.blur.toPx() else Float.NaN
                dim = e.dim
                // Corners are passed in array order, indices 0 to 3; the array needs at least four
                // entries.
                addShape(x, y, w, h, corners[0], corners[1], corners[2], corners[3])
                if (e.glowCenter.isSpecified) {
                    // The glow center is given relative to the surface and converted here to the
                    // same absolute space as x and y.
                    glowX = x + e.glowCenter.x
                    glowY = y + e.glowCenter.y
                    glowRadius = e.glowRadius.toPx()
                    glowStrength = e.glowStrength
                }
                appear = e.appear.coerceIn(0f, 1f)
                sizeFactor = LiquidMaterial.sizeFactor(minDp)
                style = if (e.style.isNaN()) 0f else e.style
                // An auto shadow starts from what a fresh, unmeasured estimate yields for this
                // size, until adapts measures real pixels.
                shadow = if (e.shadow.isNaN()) LiquidEstimate().shadow(sizeFactor, clear) else e.shadow
            }
            LiquidBinding(params, index, dp, e.style.isNaN(), e.shadow.isNaN(), minDp)
        }
    }
}
