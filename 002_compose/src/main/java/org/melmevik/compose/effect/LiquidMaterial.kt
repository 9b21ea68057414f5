package org.melmevik.compose.effect

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import kotlin.math.hypot
import kotlin.math.min
import org.melmevik.compose.backend.PolyComposePath

/**
 * Shared math for the Liquid Glass material: corner radii, size factors, fills and tint matrices.
 */
object LiquidMaterial {

    // ---- Geometry -------------------------------------------------------------------------
    const val THICKNESS_DP = 20f        // analytic bevel band width
    const val CLEAR_BLUR_DP = 0.5f
    const val BLUR_SMALL_DP = 2f
    const val BLUR_LARGE_DP = 8f
    const val FROSTY_BLUR_SCALE = 3f
    const val FROSTY_BLUR_ADD_DP = 4f
    const val FROSTY_FILL = 0.6f
    // "Contrast adaptive" mid-opacity: near-opaque fill that stays short of fully opaque.
    const val CONTRAST_FILL = 0.88f
    const val FALLBACK_FILL = 0.6f
    const val DISPERSION = 0.1f
    const val SPECULAR_BOOST = 0.3f

    // ---- Invariant framework --------------------------------------------------------------
    private const val SMALL_DP = 24f     // size factor 0 (small)
    private const val LARGE_DP = 200f    // size factor 1 (large)
    private const val FLIP_DP = 64f      // start of the large-range blend

    /**
     * For example, a circular corner of radius 20 leaves about 8.28 px between the bounds corner
     * and the arc.
     */
    private const val ARC_GAP = 0.41421357f   // tan(π/8): corner-to-arc distance per unit radius

    // ---- Refraction -----------------------------------------------------------------------
    const val FROSTY_REFRACTION = 0.25f
    const val CALM_REFRACTION = 0.6f

    // ---- Opacity / shadow -----------------------------------------------------------------
    private const val TINT_MIN_LUMA = 0.15f
    private const val LIGHT_FILL = 0xF2F2F4
    private const val DARK_FILL = 0x1C1C1E

    const val DEFAULT_SHADOW = 0.30f
    const val DEFAULT_BUSY = 0.35f
    const val CLEAR_SHADOW = 0.25f

    const val SHADOW_BASE = 0.20f
    private const val SHADOW_MIN = 0.55f
    private const val SHADOW_RANGE = 0.45f
    const val SHADOW_BUSY = 0.60f

    // ---- Adaptive-shadow response ---------------------------------------------------------
    const val BUSY_STD = 2.20f
    const val BUSY_EDGE = 2.50f
    const val DARK_BELOW = 0.40f
    const val LIGHT_ABOVE = 0.60f

    // ---- Large-range shift ----------------------------------------------------------------
    const val LARGE_SHIFT = 0.5f
    const val LARGE_MIN_STYLE = 0.25f
    const val LARGE_MAX_STYLE = 0.75f

    // ---- Luma weights ---------------------------------------------------------------------
    const val LUMA_R = 0.2126f
    const val LUMA_G = 0.7152f
    const val LUMA_B = 0.0722f

    // ---- Animation timings ----------------------------------------------------------------
    const val STYLE_MILLIS = 260
    const val SHADOW_MILLIS = 400
    const val POLL_MILLIS = 250L
    const val MAX_POLL_MILLIS = 2000L       // adaptive backoff ceiling
    const val SAMPLE_LEAD_MILLIS = 120L

    // ---- Modifier tuning ----------------------------------------------------------------

    private const val TINT_MAPPED = 0.75f

    // ---- Tiny math ------------------------------------------------------------------------
    fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    // ---- Per-corner radii -----------------------------------------------------------------

    /**
     * Writes `(tl, tr, br, bl)` corner radii (px) for [outline] into [out] — zeros for rect, the
     * smaller axis radius for a rounded rect, and estimated by corner-vertex -> nearest-edge
     * distance for an arbitrary path.
     */
    fun corners(outline: Outline, out: FloatArray) {
        when (outline) {
            is Outline.Rectangle -> out.fill(0f, 0, 4)
            is Outline.Rounded -> {
                val rr = outline.roundRect
                // Elliptical corners use the smaller of the two axis radii.
                out[0] = minOf(rr.topLeftCornerRadius.x, rr.topLeftCornerRadius.y)
                out[1] = minOf(rr.topRightCornerRadius.x, rr.topRightCornerRadius.y)
                out[2] = minOf(rr.bottomRightCornerRadius.x, rr.bottomRightCornerRadius.y)
                out[3] = minOf(rr.bottomLeftCornerRadius.x, rr.bottomLeftCornerRadius.y)
            }
            is Outline.Generic -> estimateCorners(outline, out)
        }
    }

    /**
     * Estimates per-corner radii for an arbitrary [Outline.Generic] by distance from each of the
     * four corner vertices of its bounds to the nearest polyline edge (of the flattened
     * [PolyComposePath]); radius ≈ dist / tan(π/8). Zeros when the path is not a
     * [PolyComposePath] or has no contours. Clamped to half the shorter side.
     */
    private fun estimateCorners(outline: Outline.Generic, out: FloatArray) {
        out.fill(0f, 0, 4)
        val path = outline.path as? PolyComposePath ?: return
        val contours = path.allContours() ?: return
        // Corner positions read straight from the outline bounds.
        val b = outline.bounds
        val w = b.right - b.left
        val h = b.bottom - b.top
        val limit = min(w, h) * 0.5f
        // Zero-width or zero-height bounds leave all radii at 0.
        if (limit <= 0f) return
        val cx = floatArrayOf(b.left, b.right, b.right, b.left)
        val cy = floatArrayOf(b.top, b.top, b.bottom, b.bottom)
        for (k in 0 until 4) {
            var best = Float.MAX_VALUE
            // Walk every segment of every contour, keeping the minimum distance from the corner.
            for (flat in contours) {
                // The float array holds x, y pairs, so the vertex count is half its size.
                val vCount = flat.size shr 1
                var i = 0
                while (i < vCount) {
                    val ax = flat[2 * i]
                    val ay = flat[2 * i + 1]
                    val j = i + 1
                    // When j reaches vCount it wraps to vertex 0, so the segment from the last
                    // vertex back to the first is also measured.
                    val bx2 = flat[2 * (if (j == vCount) 0 else j)]
                    val by2 = flat[2 * (if (j == vCount) 0 else j) + 1]
                    val d = segmentDistance(cx[k], cy[k], ax, ay, bx2, by2)
                    best = min(best, d)
                    i = j
                }
            }
            // A corner with no segments to measure, such as when every contour is empty, keeps its
            // radius of 0.
            if (best == Float.MAX_VALUE) continue
            // The distance is divided by tan(π/8) to recover a radius, then capped at half the
            // shorter side. For example, a corner 4.14 px from the nearest edge gives a radius of
            // about 10 px.
            out[k] = (best / ARC_GAP).coerceIn(0f, limit)
        }
    }

    private fun segmentDistance(px: Float, py: Float, ax: Float, ay: Float, bx: Float, by: Float): Float {
        val dx = bx - ax
        val dy = by - ay
        val len2 = dx * dx + dy * dy
        // The projection is clamped so the nearest point stays on the segment. A zero-length
        // segment uses t = 0, which measures the distance to point a.
        val t = if (len2 > 0f) (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0f, 1f) else 0f
        return hypot(px - (ax + dx * t), py - (ay + dy * t))
    }

    // ---- Invariant framework --------------------------------------------------------------

    /** Size factor: linear ramp from SMALL_DP to LARGE_DP over `minDim`, clamped to [0,1]. */
    fun sizeFactor(minDimDp: Float): Float =
        ((minDimDp - SMALL_DP) / (LARGE_DP - SMALL_DP)).coerceIn(0f, 1f)

    /** Large-range puffy blend weight: `smoothstep(FLIP_DP, LARGE_DP, minDim)`. */
    fun largeWeight(minDimDp: Float): Float {
        val t = ((minDimDp - FLIP_DP) / (LARGE_DP - FLIP_DP)).coerceIn(0f, 1f)
        // This is smoothstep. At 98 dp, t = 0.25 and the weight is 0.156; at 132 dp the weight is
        // 0.5.
        return t * t * (3f - 2f * t)
    }

    /** Shadow-size factor `lerp(0.55, 1, sizeFactor)`. */
    fun shadowSize(sizeFactor: Float): Float = SHADOW_MIN + SHADOW_RANGE * sizeFactor

    /** `#1C1C1E` when [dark] else `#F2F2F4`, with [alpha] folded into the top byte. */
    fun fill(dark: Boolean, alpha: Float): Int {
        // The conversion truncates rather than rounds, so alpha 0.5 becomes 127. An alpha of 255
        // shifted into the top byte makes the Int negative, which is still a valid ARGB value.
        val a = (alpha.coerceIn(0f, 1f) * 255f).toInt()
        return (a shl 24) or (if (dark) DARK_FILL else LIGHT_FILL)
    }

    /** Multiplies the alpha of an ARGB color by [alpha] (clamped to [0,1]), preserving RGB. */
    fun scaled(argb: Int, alpha: Float): Int {
        // Using ushr keeps the top byte from sign-extending. For example, alpha 0xFF times 0.5
        // truncates to 127.
        val a = ((argb ushr 24) * alpha.coerceIn(0f, 1f)).toInt()
        return (a shl 24) or (argb and 0x00FFFFFF)
    }

    /**
     * 5×4 color matrix that blends identity toward a luma-mapped [tint], with [strength] clamped
     * to [0,1]; alpha passes through unchanged.
     */
    fun tintMatrix(tint: Color, strength: Float): FloatArray {
        val g = strength.coerceIn(0f, 1f)
        // The luma has a floor of TINT_MIN_LUMA, so a near-black tint cannot blow up k when it is
        // divided by lt.
        val lt = maxOf(LUMA_R * tint.red + LUMA_G * tint.green + LUMA_B * tint.blue, TINT_MIN_LUMA)
        val im = 1f - g
        val m = FloatArray(20)
        val tc = floatArrayOf(tint.red, tint.green, tint.blue)
        for (row in 0 until 3) {
            val k = g * TINT_MAPPED * tc[row] / lt // luma-mapped component scale
            val base = row * 5
            m[base + 0] = k * LUMA_R
            m[base + 1] = k * LUMA_G
            m[base + 2] = k * LUMA_B
            // Adding (1 - g) on the diagonal blends in identity, so strength 0 yields an unchanged
            // color.
            m[base + row] += im
            // The offset is on a 0..255 scale. For a white tint at full strength, each channel
            // gains 0.25 × 255 = 63.75, and the mapped part scales input luma by 0.75.
            m[base + 4] = g * (1f - TINT_MAPPED) * tc[row] * 255f
        }
        // Index 18 is the alpha row's alpha column, so alpha passes through with every other alpha
        // term left at 0.
        m[18] = 1f
        return m
    }
}
