package org.melmevik.compose.backend

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.platform.PlatformShader
import org.melmevik.compose.render.ChromaShader
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.PolyGradient
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

/*
 * Software shading helpers: gradient filtering, 6-element affine maths, shader transformation,
 * tiling, bitmap sampling and blend-mode compositing over ARGB ints.
 */

/** The identity 6-element affine, used where an [ImageShader] has no inverse matrix. */
internal val IDENTITY = floatArrayOf(1f, 0f, 0f, 1f, 0f, 0f)

private const val FILTER_STEPS = 255
private const val FILTER_EPSILON = 1e-4f

/**
 * Applies [map] to every stop colour, adding extra stops at 1/[FILTER_STEPS] steps inside each span
 * so the interpolated result follows the mapped colours.
 */
internal fun PolyGradient.filtered(map: (Int) -> Int): PolyGradient {
    val n = colors.size
    if (n == 0) return this
    val at = positions()
    val ts = ArrayList<Float>(n + FILTER_STEPS)
    val cs = ArrayList<PolyColor>(n + FILTER_STEPS)
    for (i in 0 until n) {
        ts += at[i]
        cs += PolyColor(map(colors[i].argb))
        // The last stop has no span after it to fill.
        if (i == n - 1) break
        val lo = at[i]
        val hi = at[i + 1]
        // floor(lo * 255) + 1 is the first step index that lies above lo.
        var k = floor(lo * FILTER_STEPS).toInt() + 1
        // Adds stops at k/255 only strictly inside the span; the epsilon keeps a step from landing
        // on the next stop. For lo = 0 and hi = 0.5 this adds 1/255 through 127/255; 128/255 ≈
        // 0.502 stops the loop.
        while (k.toFloat() / FILTER_STEPS < hi - FILTER_EPSILON) {
            val t = k.toFloat() / FILTER_STEPS
            // Skips a step that falls within epsilon of the stop just added.
            if (t > lo + FILTER_EPSILON) {
                ts += t
                cs += PolyColor(map(sample(t)))
            }
            k++
        }
    }
    // Gradient kinds not listed here come back without the filter applied.
    return when (this) {
        is PolyGradient.Points -> copy(cs, ts)
        is PolyGradient.Linear -> copy(cs, ts)
        is PolyGradient.Radial -> copy(cs, ts)
        is PolyGradient.Sweep -> copy(cs, ts)
        else -> this
    }
}

internal val TileMode.edgeOnly: Boolean
    get() = this == TileMode.Clamp || this == TileMode.Decal

internal fun prepareShader(s: PlatformShader) {
    (s as? PolyShader)?.prepare()
}

/** ARGB colour of [s] at ([x], [y]), or 0 for shaders without a CPU-side colour. */
internal fun shaderColor(s: PlatformShader, x: Float, y: Float): Int = when (s) {
    is PolyShader -> s.color(x, y)
    is ChromaShader -> s.color.argb
    else -> 0
}

/** A 4×4 [Matrix] reduced to the 6-element 2D affine used by the helpers below. */
internal fun affineOf(matrix: Matrix): FloatArray {
    val v = matrix.values
    // Picks scaleX, skewX, skewY, scaleY, translateX and translateY out of the column-major 4×4,
    // in the order that concatAffine and invertAffine expect.
    return floatArrayOf(v[0], v[4], v[1], v[5], v[12], v[13])
}

/** The inverse of a 6-element affine, or null when it is degenerate. */
internal fun invertAffine(m: FloatArray): FloatArray? {
    val det = m[0] * m[3] - m[1] * m[2]
    if (det == 0f || det.isNaN()) return null
    val ia = m[3] / det
    val ib = -m[1] / det
    val ic = -m[2] / det
    val id = m[0] / det
    // The inverse translation is the inverse linear part applied to the negated translation.
    return floatArrayOf(ia, ib, ic, id, -(ia * m[4] + ib * m[5]), -(ic * m[4] + id * m[5]))
}

/**
 * Composes two 6-element affines (`m[0]/m[1]/m[4]` the top row, `m[2]/m[3]/m[5]` the middle)
 * so that `concat(outer, inner)` applies [inner] first, then [outer].
 */
internal fun concatAffine(outer: FloatArray, inner: FloatArray): FloatArray = floatArrayOf(
    outer[0] * inner[0] + outer[1] * inner[2],
    outer[0] * inner[1] + outer[1] * inner[3],
    outer[2] * inner[0] + outer[3] * inner[2],
    outer[2] * inner[1] + outer[3] * inner[3],
    outer[0] * inner[4] + outer[1] * inner[5] + outer[4],
    outer[2] * inner[4] + outer[3] * inner[5] + outer[5],
)

/**
 * Puts [s] under the local matrix [m] (with inverse [inv]), preferring the gradient's analytic form
 * ([m] pre-transformed) where [s] is a gradient and falling back to a [TransformedShader].
 */
internal fun transformedShader(s: PlatformShader, m: FloatArray, inv: FloatArray): PlatformShader = when (s) {
    is GradientShader -> s.transformed(m) ?: TransformedShader(s, inv)
    is ImageShader -> ImageShader(s.image, s.tileX, s.tileY, concatAffine(s.inverse ?: IDENTITY, inv))
    is TransformedShader -> TransformedShader(s.inner, concatAffine(s.inverse, inv))
    // Solid colour: the brush matrix is ignored.
    is ClearShader -> s
    else -> TransformedShader(s, inv)
}

// — tiling and sampling primitives —

internal fun tiled(t: Float, mode: TileMode): Float = when (mode) {
    // Keeps the fractional part, so -0.25 becomes 0.75.
    TileMode.Repeated -> t - floor(t)
    // Mirror has a period of 2. For example, t = 1.25 folds back to 0.75, and t = -0.25 folds to
    // 0.25.
    TileMode.Mirror -> { val u = t - floor(t / 2f) * 2f; if (u > 1f) 2f - u else u }
    // NaN marks a position outside the Decal range.
    TileMode.Decal -> if (t < 0f || t > 1f) Float.NaN else t
    else -> t.coerceIn(0f, 1f)
}

/** Array index for tile mode [mode], or -1 for Decal taps outside [0, [size]). */
private fun tiledIndex(i: Int, size: Int, mode: TileMode): Int = when (mode) {
    // Int.mod is never negative. With size 4 in Mirror, i = -1 maps to 0 and i = 4 maps to 3, so
    // the edge texel repeats at the fold.
    TileMode.Repeated -> i.mod(size)
    TileMode.Mirror -> { val u = i.mod(size * 2); if (u >= size) size * 2 - 1 - u else u }
    TileMode.Decal -> if (i in 0 until size) i else -1
    else -> i.coerceIn(0, size - 1)
}

/** Bilinear sample with per-tap tiling (Decal transparent outside), straight-alpha ARGB out. */
internal fun sampleBitmap(b: PolyBitmap, fx: Float, fy: Float, tx: TileMode, ty: TileMode): Int {
    val w = b.width
    val h = b.height
    // An empty bitmap samples as transparent. This return also keeps mod from running with a zero
    // size.
    if (w <= 0 || h <= 0) return 0
    val x0 = floor(fx).toInt()
    val y0 = floor(fy).toInt()
    val ax = fx - x0
    val ay = fy - y0
    val px = b.pixels
    var a = 0f
    var r = 0f
    var g = 0f
    var bl = 0f
    for (k in 0..3) {
        val ix = tiledIndex(x0 + (k and 1), w, tx)
        val iy = tiledIndex(y0 + (k shr 1), h, ty)
        // Decal taps outside the bitmap are skipped. Their weight counts as transparent, so the
        // alpha fades near the edge.
        if (ix < 0 || iy < 0) continue
        val wt = (if (k and 1 == 0) 1f - ax else ax) * (if (k shr 1 == 0) 1f - ay else ay)
        if (wt <= 0f) continue
        // Pixels are 4 bytes each in R, G, B, A order, so the alpha byte sits at offset 3.
        val o = (iy * w + ix) * 4
        // Colours are weighted by alpha as well as by position, so a transparent texel adds no
        // colour to its opaque neighbours.
        val pa = (px[o + 3].toInt() and 0xFF) * wt
        a += pa
        r += (px[o].toInt() and 0xFF) * pa
        g += (px[o + 1].toInt() and 0xFF) * pa
        bl += (px[o + 2].toInt() and 0xFF) * pa
    }
    // A fully transparent result returns 0 and avoids dividing by a zero alpha.
    if (a <= 0f) return 0
    // Texels are straight alpha; colours are alpha-weighted averages, so the result is straight too.
    val R = (r / a + 0.5f).toInt().coerceIn(0, 255)
    val G = (g / a + 0.5f).toInt().coerceIn(0, 255)
    val B = (bl / a + 0.5f).toInt().coerceIn(0, 255)
    return ((a + 0.5f).toInt().coerceIn(0, 255) shl 24) or (R shl 16) or (G shl 8) or B
}

// — Porter–Duff / blend compositing over ARGB —

/** Composites straight-alpha ARGB [src] onto [dst] using [mode]; the result is straight-alpha too. */
internal fun blendArgb(src: Int, dst: Int, mode: BlendMode): Int {
    if (mode == BlendMode.Clear) return 0
    if (mode == BlendMode.Src) return src
    if (mode == BlendMode.Dst) return dst
    if (mode == BlendMode.Hue || mode == BlendMode.Saturation || mode == BlendMode.Color || mode == BlendMode.Luminosity) {
        return nonSeparable(src, dst, mode)
    }
    // ushr keeps the alpha from sign-extending, so 0xFF gives 1.0 and not a negative value.
    val sa = (src ushr 24) / 255f
    val da = (dst ushr 24) / 255f
    val oa = when (mode) {
        BlendMode.SrcOver, BlendMode.DstOver -> sa + da - sa * da
        BlendMode.SrcIn, BlendMode.DstIn, BlendMode.Modulate -> sa * da
        BlendMode.SrcOut -> sa * (1f - da)
        BlendMode.DstOut -> da * (1f - sa)
        BlendMode.SrcAtop -> da
        BlendMode.DstAtop -> sa
        BlendMode.Xor -> sa * (1f - da) + da * (1f - sa)
        BlendMode.Plus -> min(1f, sa + da)
        else -> sa + da - sa * da
    }
    // No coverage means transparent black, whatever the colours were.
    if (oa <= 0f) return 0
    var out = (oa * 255f + 0.5f).toInt().coerceIn(0, 255) shl 24
    for (ch in 16 downTo 0 step 8) {
        val cs = ((src shr ch) and 0xFF) / 255f
        val cd = ((dst shr ch) and 0xFF) / 255f
        val ps = cs * sa
        val pd = cd * da
        val c = when (mode) {
            BlendMode.SrcOver -> ps + pd * (1f - sa)
            BlendMode.DstOver -> pd + ps * (1f - da)
            BlendMode.SrcIn -> ps * da
            BlendMode.DstIn -> pd * sa
            BlendMode.SrcOut -> ps * (1f - da)
            BlendMode.DstOut -> pd * (1f - sa)
            BlendMode.SrcAtop -> ps * da + pd * (1f - sa)
            BlendMode.DstAtop -> pd * sa + ps * (1f - da)
            BlendMode.Xor -> ps * (1f - da) + pd * (1f - sa)
            BlendMode.Plus -> min(1f, ps + pd)
            BlendMode.Modulate -> ps * pd
            BlendMode.Screen -> ps + pd - ps * pd
            else -> { // separable photoshop blends
                val pb = separable(cs, cd, mode)
                (1f - da) * ps + (1f - sa) * pd + sa * da * pb
            }
        }
        // c is premultiplied, so dividing by the output alpha turns it back into straight alpha.
        // The oa <= 0 return above keeps this from dividing by zero.
        val v = ((c / oa).let { it * 255f + 0.5f }).toInt().coerceIn(0, 255)
        out = out or (v shl ch)
    }
    return out
}

private fun separable(cs: Float, cd: Float, mode: BlendMode): Float = when (mode) {
    BlendMode.Multiply -> cs * cd
    // Overlay is hard light with the source and destination swapped.
    BlendMode.Overlay -> hardLight(cd, cs)
    BlendMode.Darken -> min(cs, cd)
    BlendMode.Lighten -> max(cs, cd)
    // A dark destination stays 0 even under a white source. The cs >= 1 case is checked next so
    // the division never divides by zero.
    BlendMode.ColorDodge -> when {
        cd <= 0f -> 0f
        cs >= 1f -> 1f
        else -> min(1f, cd / (1f - cs))
    }
    // A white destination stays 1. The cs <= 0 case is checked before the division by cs.
    BlendMode.ColorBurn -> when {
        cd >= 1f -> 1f
        cs <= 0f -> 0f
        else -> 1f - min(1f, (1f - cd) / cs)
    }
    BlendMode.Hardlight -> hardLight(cs, cd)
    BlendMode.Softlight -> if (cs <= 0.5f) {
        cd - (1f - 2f * cs) * cd * (1f - cd)
    } else {
        val dd = if (cd <= 0.25f) ((16f * cd - 12f) * cd + 4f) * cd else sqrt(cd)
        cd + (2f * cs - 1f) * (dd - cd)
    }
    BlendMode.Difference -> abs(cs - cd)
    BlendMode.Exclusion -> cs + cd - 2f * cs * cd
    else -> cs
}

private fun hardLight(cs: Float, cd: Float): Float =
    if (cs <= 0.5f) cd * 2f * cs else cd + (2f * cs - 1f) - cd * (2f * cs - 1f)

/**
 * The weights sum to 1, so an equal-channel grey keeps its own value as luminance.
 */
private fun luminance(c: FloatArray): Float = 0.3f * c[0] + 0.59f * c[1] + 0.11f * c[2]

private fun saturation(c: FloatArray): Float = max(c[0], max(c[1], c[2])) - min(c[0], min(c[1], c[2]))

private fun setSat(c: FloatArray, s: Float): FloatArray {
    val mx = max(c[0], max(c[1], c[2]))
    val mn = min(c[0], min(c[1], c[2]))
    // A grey input (mx == mn) has no hue to scale, so every channel becomes 0.
    return FloatArray(3) { if (mx > mn) (c[it] - mn) * s / (mx - mn) else 0f }
}

private fun setLum(c: FloatArray, l: Float, out: FloatArray) {
    val d = l - luminance(c)
    for (i in 0..2) out[i] = c[i] + d
    val lum = luminance(out)
    val mn = min(out[0], min(out[1], out[2]))
    val mx = max(out[0], max(out[1], out[2]))
    for (i in 0..2) {
        // Pulls channels back into [0, 1] by scaling them toward lum, which keeps the luminance
        // just set.
        if (mn < 0f) out[i] = lum + (out[i] - lum) * lum / (lum - mn)
        if (mx > 1f) out[i] = lum + (out[i] - lum) * (1f - lum) / (mx - lum)
    }
}

private fun nonSeparable(src: Int, dst: Int, mode: BlendMode): Int {
    val sa = (src ushr 24) / 255f
    val da = (dst ushr 24) / 255f
    // The non-separable modes all use source-over coverage.
    val oa = sa + da - sa * da
    if (oa <= 0f) return 0
    val s = FloatArray(3) { ((src shr (16 - it * 8)) and 0xFF) / 255f }
    val d = FloatArray(3) { ((dst shr (16 - it * 8)) and 0xFF) / 255f }
    val b = FloatArray(3)
    when (mode) {
        BlendMode.Hue -> setLum(setSat(s, saturation(d)), luminance(d), b)
        BlendMode.Saturation -> setLum(setSat(d, saturation(s)), luminance(d), b)
        BlendMode.Color -> setLum(s, luminance(d), b)
        else -> setLum(d, luminance(s), b) // Luminosity
    }
    var out = (oa * 255f + 0.5f).toInt().coerceIn(0, 255) shl 24
    for (i in 0..2) {
        // This is the same premultiplied mix as the separable branch in blendArgb, with b as the
        // blended colour.
        val c = (1f - da) * s[i] * sa + (1f - sa) * d[i] * da + sa * da * b[i]
        val v = (c / oa * 255f + 0.5f).toInt().coerceIn(0, 255)
        out = out or (v shl (16 - i * 8))
    }
    return out
}
