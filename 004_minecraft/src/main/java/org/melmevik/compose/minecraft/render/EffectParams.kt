package org.melmevik.compose.minecraft.render

import org.melmevik.compose.render.PolyEffect
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Mapping from the [PolyEffect] scene node into the flat uniform floats the
 * effect shaders read, kept to primitives so the math is pure.
 *
 * Draw-space sizes (highlight widths, noise scale, liquid geometry) are
 * multiplied by the draw->bitmap scale (see [scaleOf]); positions are mapped
 * through the scale and translate. Liquid corner radii are reordered when
 * the mapping is mirrored.
 */
internal object EffectParams {
    // Legacy refraction model constants; see [legacyPad].
    const val LEGACY_FROST = 2.5f
    const val LEGACY_DISPERSION = 0.12f
    const val LEGACY_REACH = 1.12f

    // Blur tuning; [MAX_LEVEL] caps [blurLevel].
    const val SIGMA_SCALE = 0.57735f
    const val SIGMA_BIAS = 0.5f
    const val COARSE_SIGMA = 4f
    const val MAX_LEVEL = 3

    // effect modes
    const val MODE_BACKDROP = 0
    const val MODE_FALLBACK = 1
    const val MODE_LAYER = 2
    const val MODE_LIQUID = 3

    // packed liquid uniforms: float count and section offsets
    const val LIQUID_FLOATS = 80
    /**
     * Layout of the 80 floats: 0..7 scalars, 8..39 rects (4 per shape, 8 shapes), 40..71 radii,
     * 72..75 glow, 76..79 params.
     */
    const val LIQUID_RECTS = 8
    const val LIQUID_RADII = LIQUID_RECTS * 5
    const val LIQUID_GLOW = LIQUID_RADII + 32
    const val LIQUID_PARAMS = LIQUID_GLOW + 4

    /** Draw->bitmap scale factor: mean of |sx| and |sy|, flip-agnostic. */
    fun scaleOf(sx: Float, sy: Float): Float = (abs(sx) + abs(sy)) * 0.5f

    /**
     * min/max keep low below high under a negative scale. Example: origin 10, size 20, scale -1,
     * translate 100 maps to 90 and 70, so low is 70 and high is 90.
     */
    fun lowEdge(origin: Float, size: Float, scale: Float, translate: Float): Float =
        min(origin * scale + translate, (origin + size) * scale + translate)

    fun highEdge(origin: Float, size: Float, scale: Float, translate: Float): Float =
        max(origin * scale + translate, (origin + size) * scale + translate)

    /** Downsample level for [sigma]: floor(log2(sigma / 2)), clamped to 0..[MAX_LEVEL]. */
    fun blurLevel(sigma: Float): Int {
        // Example: sigma 8 gives log2(4) = 2, so level 2. Sigma under 4 gives 0 and 32 is capped
        // at 3. Sigma of zero or less yields -Infinity or NaN, which convert and clamp to 0.
        val raw = ln(sigma / 2f) / ln(2f)
        return floor(raw).toInt().coerceIn(0, MAX_LEVEL)
    }

    /** Scaled liquid band, rounded and clamped to 1..255. */
    fun legacyBand(band: Float, scale: Float): Int = (band * scale).coerceIn(1f, 255f).roundToInt()

    /** Scaled liquid corner radius, rounded and clamped to 0..255. */
    fun legacyRadius(radius: Float, scale: Float): Int = (radius * scale).roundToInt().coerceIn(0, 255)

    /** 0-255 refraction byte from the 0-1 refraction slider. */
    fun legacyStrength(refraction: Float): Int = (refraction.coerceIn(0f, 1f) * 255f).roundToInt()

    /** Padding around a legacy liquid pane, in bitmap px. */
    fun legacyPad(band: Int, strength: Int): Float =
        LEGACY_FROST + band * strength / 255f * LEGACY_REACH

    /** Writes the 4x4 part of the 4x5 color matrix [m], transposed, into [out] at [at]; identity when [m] is null. */
    fun matrixInto(m: FloatArray?, out: FloatArray, at: Int) {
        for (j in 0 until 4) {
            for (i in 0 until 4) {
                // [m] is row-major 4x5 (row i, column j at i*5+j); [out] receives it column-major.
                out[at + j * 4 + i] = if (m != null) m[i * 5 + j] else if (i == j) 1f else 0f
            }
        }
    }

    /** Writes the offset column of the 4x5 color matrix [m], divided by 255, into [out] at [at]. */
    fun matrixOffsetInto(m: FloatArray, out: FloatArray, at: Int) {
        // Column 4 of each row, in 0-255 units, scaled to 0-1.
        for (i in 0 until 4) out[at + i] = m[i * 5 + 4] / 255f
    }

    /** Highlight sweep: width in bitmap px (draw-space width scaled), direction from the draw-space angle. */
    fun highlightInto(h: PolyEffect.Highlight, scale: Float, out: FloatArray, at: Int) {
        // Angle is in degrees.
        val rad = Math.toRadians(h.angle.toDouble())
        out[at] = h.width * scale
        out[at + 1] = cos(rad).toFloat()
        out[at + 2] = sin(rad).toFloat()
    }

    /** Grain: amount verbatim, scale multiplied by [scale]. */
    fun noiseInto(n: PolyEffect.Noise, scale: Float, out: FloatArray, at: Int) {
        out[at] = n.amount
        out[at + 1] = n.scale * scale
    }

    /** Liquid uniforms: scalar knobs, [PolyEffect.Liquid] shapes placed in bitmap space through the map, corner radii reordered on mirror. */
    fun packLiquid(
        l: PolyEffect.Liquid,
        sx: Float, sy: Float, tx: Float, ty: Float, scale: Float,
    ): FloatArray {
        val out = FloatArray(LIQUID_FLOATS)
        out[0] = l.thickness * scale
        out[1] = l.refraction
        out[2] = l.dispersion
        out[3] = l.specular
        out[4] = l.spacing * scale
        // The loop writes rects at 8 + i*4, so shapeCount has to stay at or below LIQUID_RECTS to
        // keep clear of the radii.
        out[5] = l.shapeCount.toFloat()
        out[6] = l.sizeFactor
        out[7] = if (l.clear) 1f else 0f
        val s = l.shapes
        val k = l.corners
        val flipX = sx < 0f
        val flipY = sy < 0f
        for (i in 0 until l.shapeCount) {
            // [s] holds 5 floats per shape: x, y, width, height, then a uniform radius used when
            // [k] is null.
            val o = i * 5
            // Stored as low x, low y, high x, high y in bitmap space.
            out[8 + i * 4] = lowEdge(s[o], s[o + 2], sx, tx)
            out[8 + i * 4 + 1] = lowEdge(s[o + 1], s[o + 3], sy, ty)
            out[8 + i * 4 + 2] = highEdge(s[o], s[o + 2], sx, tx)
            out[8 + i * 4 + 3] = highEdge(s[o + 1], s[o + 3], sy, ty)
            val r = LIQUID_RADII + i * 4
            if (k == null) {
                val circle = s[o + 4] * scale
                out[r] = circle
                out[r + 1] = circle
                out[r + 2] = circle
                out[r + 3] = circle
            } else {
                val c = i * 4
                // a flip swaps the draw-space top/bottom rows and left/right sides
                val top = if (flipY) 2 else 0
                val bottom = 2 - top
                // Output order is top-left, top-right, bottom-right, bottom-left. Example: flipX
                // alone puts the draw-space top-right radius (index 1) at bitmap top-left.
                out[r] = k[c + corner(top, flipX)] * scale
                out[r + 1] = k[c + corner(top, !flipX)] * scale
                out[r + 2] = k[c + corner(bottom, !flipX)] * scale
                out[r + 3] = k[c + corner(bottom, flipX)] * scale
            }
        }
        // A point, mapped with the signed scale; no min/max is needed.
        out[LIQUID_GLOW] = l.glowX * sx + tx
        out[LIQUID_GLOW + 1] = l.glowY * sy + ty
        out[LIQUID_GLOW + 2] = l.glowRadius * scale
        out[LIQUID_GLOW + 3] = l.glowStrength
        out[LIQUID_PARAMS] = l.appear
        out[LIQUID_PARAMS + 1] = l.style
        out[LIQUID_PARAMS + 2] = l.shadow
        out[LIQUID_PARAMS + 3] = l.dim
        return out
    }

    // Corner index within a shape's four radii: top row 0 (left), 1 (right); bottom row 3 (left), 2 (right).
    private fun corner(row: Int, right: Boolean): Int =
        if (row == 0) (if (right) 1 else 0) else (if (right) 2 else 3)

    /** Shifts packed liquid shape+glow coords by ([ox],[oy]) bitmap px, for tile-local rebasing. */
    fun shiftLiquid(src: FloatArray, ox: Float, oy: Float): FloatArray {
        // Copies, so [src] stays valid for other tiles.
        val out = src.copyOf()
        // Both edges of each rect move; the radii, scalars and glow radius are unchanged.
        for (k in 0 until src[5].toInt()) {
            out[8 + k * 4] -= ox
            out[8 + k * 4 + 1] -= oy
            out[8 + k * 4 + 2] -= ox
            out[8 + k * 4 + 3] -= oy
        }
        out[LIQUID_GLOW] -= ox
        out[LIQUID_GLOW + 1] -= oy
        return out
    }
}
