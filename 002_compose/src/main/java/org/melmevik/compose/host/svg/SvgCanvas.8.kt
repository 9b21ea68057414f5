package org.melmevik.compose.host.svg

import java.util.HashMap
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import org.w3c.dom.Element

/**
 * Pixel buffers are w*h*4 floats, RGBA in row-major order. A region r is [x0, y0, x1, y1) with
 * exclusive ends.
 */
class SvgCanvas(private val w: Int, private val h: Int) {

    class Ctx(val m: FloatArray, val style: SvgStyle, val vw: Float, val vh: Float)

    private class FBuf(val px: FloatArray, val linear: Boolean)

    /** feColorMatrix: four rows of five coefficients over [r g b a 1].
     *  Un-premultiply, apply the matrix, re-premultiply, over the region `r`. */
    private fun colorMatrix(src: FloatArray, pp: Map<String, String>, r: IntArray): FloatArray {
        val type = pp["type"] ?: "matrix"
        val v: FloatArray? = pp["values"]?.let { SvgPath.numbers(it) }
        val m: FloatArray = when (type) {
            "saturate" -> {
                // The default s = 1 yields the identity matrix; for example the first row becomes
                // 1, 0, 0.
                val s = v?.getOrNull(0) ?: 1f
                floatArrayOf(
                    0.213f + .787f * s, .715f - .715f * s, .072f - .072f * s, 0f, 0f,
                    .213f - .213f * s, .715f + .285f * s, .072f - .072f * s, 0f, 0f,
                    .213f - .213f * s, .715f - .715f * s, .072f + .928f * s, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f,
                )
            }
            "hueRotate" -> {
                // The default 0° gives c = 1 and s = 0, which is the identity matrix.
                val deg = v?.getOrNull(0) ?: 0f
                val rad = Math.toRadians(deg.toDouble())
                val c = cos(rad).toFloat(); val s = sin(rad).toFloat()
                floatArrayOf(
                    0.213f + c * 0.787f - s * 0.213f, 0.715f - c * 0.715f - s * 0.715f, 0.072f - c * 0.072f + s * 0.928f, 0f, 0f,
                    0.213f - c * 0.213f + s * 0.143f, 0.715f + c * 0.285f + s * 0.140f, 0.072f - c * 0.072f - s * 0.283f, 0f, 0f,
                    0.213f - c * 0.213f - s * 0.787f, 0.715f - c * 0.715f + s * 0.715f, 0.072f + c * 0.928f + s * 0.072f, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f,
                )
            }
            "luminanceToAlpha" -> floatArrayOf(
                0f, 0f, 0f, 0f, 0f,
                0f, 0f, 0f, 0f, 0f,
                0f, 0f, 0f, 0f, 0f,
                0.2125f, 0.7154f, 0.0721f, 0f, 0f,
            )
            else -> {
                // A "matrix" with fewer than 20 values returns src itself, unfiltered.
                if (v == null || v.size < 20) return src
                v
            }
        }
        /**
         * Pixels outside r stay zero, which means transparent in the output.
         */
        val out = FloatArray(src.size)
        for (y in r[1] until r[3]) for (x in r[0] until r[2]) {
            // Four floats per pixel. With w = 10, pixel (2, 3) starts at (3·10 + 2)·4 = 128.
            val o = (y * w + x) * 4
            val a = src[o + 3]
            // Fully transparent pixels unpremultiply to black instead of dividing by zero.
            val cr = if (a > 0f) src[o] / a else 0f
            val cg = if (a > 0f) src[o + 1] / a else 0f
            val cb = if (a > 0f) src[o + 2] / a else 0f
            // Alpha is computed first because each new colour is re-premultiplied by it. The alpha
            // row takes the original alpha, not an unpremultiplied one.
            val na = (m[15] * cr + m[16] * cg + m[17] * cb + m[18] * a + m[19]).coerceIn(0f, 1f)
            for (c in 0..2) {
                val nc = m[c * 5] * cr + m[c * 5 + 1] * cg + m[c * 5 + 2] * cb + m[c * 5 + 3] * a + m[c * 5 + 4]
                out[o + c] = nc.coerceIn(0f, 1f) * na
            }
            out[o + 3] = na
        }
        return out
    }

    /** Premultiplied source-over of `src` onto `dst` in place, over the region `r`. */
    private fun over(src: FloatArray, dst: FloatArray, r: IntArray) {
        for (y in r[1] until r[3]) for (x in r[0] until r[2]) {
            val o = (y * w + x) * 4
            // A source alpha of 0.25 keeps 75% of the destination.
            val k = 1f - src[o + 3]
            for (c in 0..3) dst[o + c] = src[o + c] + dst[o + c] * k
        }
    }

    /** feComposite: the operator table over two premultiplied inputs. */
    private fun composite2(a: FloatArray, b: FloatArray, pp: Map<String, String>, r: IntArray): FloatArray {
        val op = pp["operator"] ?: "over"
        // Missing k values are 0, so "arithmetic" with no k gives fully transparent pixels.
        val k1 = pp["k1"]?.toFloatOrNull() ?: 0f
        val k2 = pp["k2"]?.toFloatOrNull() ?: 0f
        val k3 = pp["k3"]?.toFloatOrNull() ?: 0f
        val k4 = pp["k4"]?.toFloatOrNull() ?: 0f
        val out = FloatArray(a.size)
        for (y in r[1] until r[3]) for (x in r[0] until r[2]) {
            val o = (y * w + x) * 4
            val aa = a[o + 3]; val ba = b[o + 3]
            if (op == "arithmetic") {
                val na = (k1 * aa * ba + k2 * aa + k3 * ba + k4).coerceIn(0f, 1f)
                // Each colour is clamped to the new alpha so the output stays validly
                // premultiplied.
                for (c in 0..2) out[o + c] = (k1 * a[o + c] * b[o + c] + k2 * a[o + c] + k3 * b[o + c] + k4).coerceIn(0f, na)
                out[o + 3] = na
                continue
            }
            // Porter-Duff factors for source and backdrop. Unknown operators fall back to "over".
            val (fa, fb) = when (op) {
                "in" -> ba to 0f
                "out" -> (1f - ba) to 0f
                "atop" -> ba to (1f - aa)
                "xor" -> (1f - ba) to (1f - aa)
                "lighter" -> 1f to 1f
                else -> 1f to (1f - aa)
            }
            // The clamp matters for "lighter", whose sum can exceed 1.
            for (c in 0..3) out[o + c] = min(1f, a[o + c] * fa + b[o + c] * fb)
        }
        return out
    }

    /** feBlend: Cs = (1-αb)·Cs + (1-αs)·Cb + αs·αb·B(Cb, Cs),
     *  α_r = αs + αb - αs·αb; both inputs premultiplied, so unpremultiply per channel. */
    private fun blend(a: FloatArray, b: FloatArray, mode: String, r: IntArray): FloatArray {
        val out = FloatArray(a.size)
        for (y in r[1] until r[3]) for (x in r[0] until r[2]) {
            val o = (y * w + x) * 4
            val sa = a[o + 3]; val da = b[o + 3]
            for (c in 0..2) {
                val s = a[o + c]; val d = b[o + c]
                val cs = if (sa > 0f) s / sa else 0f
                val cd = if (da > 0f) d / da else 0f
                // Unknown modes act as "normal": the blended colour is the source colour.
                val bm = when (mode) {
                    "multiply" -> cs * cd
                    "screen" -> cs + cd - cs * cd
                    "darken" -> min(cs, cd)
                    "lighten" -> max(cs, cd)
                    "overlay" -> if (cd <= 0.5f) 2 * cs * cd else 1 - 2 * (1 - cs) * (1 - cd)
                    "color-dodge" -> if (cd == 0f) 0f else if (cs >= 1f) 1f else min(1f, cd / (1 - cs))
                    "color-burn" -> if (cd >= 1f) 1f else if (cs <= 0f) 0f else 1 - min(1f, (1 - cd) / cs)
                    "hard-light" -> if (cs <= 0.5f) 2 * cs * cd else 1 - 2 * (1 - cs) * (1 - cd)
                    "soft-light" -> if (cs <= 0.5f) cd - (1 - 2 * cs) * cd * (1 - cd)
                    else cd + (2 * cs - 1) * ((if (cd <= 0.25f) ((16 * cd - 12) * cd + 4) * cd else sqrt(cd)) - cd)
                    "difference" -> abs(cs - cd)
                    "exclusion" -> cs + cd - 2 * cs * cd
                    else -> cs
                }
                // s and d are already premultiplied, so this result is premultiplied too.
                out[o + c] = (1 - da) * s + (1 - sa) * d + sa * da * bm
            }
            // Union alpha. For example, 0.5 over 0.5 gives 0.75.
            out[o + 3] = sa + da - sa * da
        }
        return out
    }

    private fun gradientAttr(g: Element, name: String): String? =
        chainAttr(g, name, GRADIENTS)
    private fun gradientCoord(
        obb: Boolean, ctx: Ctx, g: Element, name: String, def: Float, axis: Int,
        fallback: String? = null,
    ): Float {
        // Fall back to the other coordinate attribute only when this one is absent.
        val v = gradientAttr(g, name) ?: fallback?.let { gradientAttr(g, it) }
        if (obb) return frac(v, def) // objectBoundingBox: fraction of the bounding box
        // userSpaceOnUse: percentages resolve against the ctx's viewport; other axes use
        // the normalized diagonal.
        val vw = when (axis) { 0 -> ctx.vw; 1 -> ctx.vh; else -> sqrt((ctx.vw * ctx.vw + ctx.vh * ctx.vh) / 2f) }
        return len(v, ctx, axis, def * vw)
    }

    /** One colour channel in 0..1 as a rounded 0..255 value. */
    private fun argbChannel(f: Float): Int =
        (f.coerceIn(0f, 1f) * 255f + 0.5f).toInt()

    private fun patternAttr(pat: Element, name: String): String? =
        chainAttr(pat, name, PATTERNS)

    /** Resolves a filter primitive's `in`: a standard input, a prior `result`, or the
     *  previous primitive's output when unnamed or unknown. */
    private fun applyFilterInput(
        last: Ref.ObjectRef<FBuf>,
        source: FBuf,
        src: FloatArray,
        results: HashMap<String, FBuf>,
        name: String?,
    ): FBuf = when (name) {
        null, "" -> last.element
        "SourceGraphic" -> source
        "SourceAlpha" -> FBuf(FloatArray(src.size).also { a ->
            for (i in 0 until w * h) a[i * 4 + 3] = source.px[i * 4 + 3]
        }, false)
        else -> results[name] ?: last.element
    }

    private fun applyFilterIn(
        linear: Boolean,
        r: IntArray,
        last: Ref.ObjectRef<FBuf>,
        source: FBuf,
        src: FloatArray,
        results: HashMap<String, FBuf>,
        name: String?,
    ): FloatArray = convert(applyFilterInput(last, source, src, results, name), linear, r).px

    private fun applyFilterNum(v: String?, def: Float): Float = v?.toFloatOrNull() ?: def

    private fun isStop(it: Element) = it.localName == "stop"

    /** Linear gradient parameter: projection of (x, y) onto the gradient direction,
     *  divided by `l2`. */
    private fun linearT(
        x1: Float,
        dx: Float,
        y1: Float,
        dy: Float,
        l2: Float,
        x: Float,
        y: Float,
    ): Float = ((x - x1) * dx + (y - y1) * dy) / l2

    /** Radial gradient parameter: distance from the center over the radius. */
    private fun radialR(cx: Float, cy: Float, r: Float, x: Float, y: Float): Float =
        sqrt((x - cx) * (x - cx) + (y - cy) * (y - cy)) / r

    private fun alwaysTrue(it: Element): Boolean = true

    /** Focal radial gradient parameter, solved per pixel in closed form: the larger root
     *  if non-negative, else the smaller one if non-negative, else NaN. */
    private fun focalT(
        fx: Float,
        fy: Float,
        cdx: Float,
        cdy: Float,
        a: Float,
        x: Float,
        y: Float,
    ): Float {
        val px = x - fx; val py = y - fy
        val b = px * cdx + py * cdy
        val c = px * px + py * py
        return if (abs(a) < 1e-9f) {
            // With a near zero the equation reduces to −2b·t + c = 0, so t = c / (2b). When b is
            // also zero there is no solution.
            if (b == 0f) Float.NaN else (c / (2 * b)).takeIf { it >= 0f } ?: Float.NaN
        } else {
            // Roots of a·t² − 2b·t + c = 0, which are t = (b ± √(b² − ac)) / a. A negative
            // discriminant means no real root, so the result is NaN.
            val disc = b * b - a * c
            if (disc < 0f) Float.NaN else {
                val s = sqrt(disc)
                val t1 = (b + s) / a
                val t2 = (b - s) / a
                val t = max(t1, t2)
                // If the larger root is negative then both roots are, so only a non-negative t is
                // ever returned; otherwise the result is NaN.
                if (t >= 0f) t else if (min(t1, t2) >= 0f) min(t1, t2) else Float.NaN
            }
        }
    }

    private companion object {
        private val GRADIENTS: Set<String> = setOf("linearGradient", "radialGradient")
        private val PATTERNS: Set<String> = setOf("pattern")
    }
}
