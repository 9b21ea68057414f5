package org.melmevik.compose.host.svg

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * 3x3 affines packed as `[a b c d e f]`: `x' = a x + c y + e`, `y' = b x + d y + f`.
 */
object Mat {
    fun identity() = floatArrayOf(1f, 0f, 0f, 1f, 0f, 0f)

    fun translate(x: Float, y: Float) = floatArrayOf(1f, 0f, 0f, 1f, x, y)

    fun scale(x: Float, y: Float) = floatArrayOf(x, 0f, 0f, y, 0f, 0f)

    /** `a · b` (apply `b` first, then `a`). */
    fun mul(a: FloatArray, b: FloatArray) = floatArrayOf(
        a[0] * b[0] + a[2] * b[1],
        a[1] * b[0] + a[3] * b[1],
        a[0] * b[2] + a[2] * b[3],
        a[1] * b[2] + a[3] * b[3],
        a[0] * b[4] + a[2] * b[5] + a[4],
        a[1] * b[4] + a[3] * b[5] + a[5],
    )

    /** Returns null when the matrix is singular or its determinant is not finite. */
    fun invert(m: FloatArray): FloatArray? {
        val det = m[0] * m[3] - m[1] * m[2]
        // Rejecting these keeps the inverse finite, so callers can treat null as "cannot map
        // back".
        if (det == 0f || det.isNaN() || det.isInfinite()) return null
        return floatArrayOf(
            m[3] / det, -m[1] / det, -m[2] / det, m[0] / det,
            (m[2] * m[5] - m[3] * m[4]) / det,
            (m[1] * m[4] - m[0] * m[5]) / det,
        )
    }

    /** Uniform scale factor of the matrix: `sqrt(|det|)`. */
    fun scaleOf(m: FloatArray): Float = sqrt(abs(m[0] * m[3] - m[1] * m[2]))

    /** Maps a flat `[x y x y ...]` list of points into a new array. */
    fun map(m: FloatArray, p: FloatArray): FloatArray {
        val out = FloatArray(p.size)
        var i = 0
        while (i < p.size) {
            // p must hold whole x,y pairs, because an odd length reads past the end.
            out[i] = m[0] * p[i] + m[2] * p[i + 1] + m[4]
            out[i + 1] = m[1] * p[i] + m[3] * p[i + 1] + m[5]
            i += 2
        }
        return out
    }

    /** Transforms the four corners of a rect `[x0, y0, x1, y1]`; returns the bounding rect. */
    fun mapRect(m: FloatArray, r: FloatArray): FloatArray {
        // Corners go (x0,y0), (x1,y0), (x1,y1), (x0,y1). All four are mapped because rotation or
        // skew can make any corner the extreme.
        val pts = floatArrayOf(r[0], r[1], r[2], r[1], r[2], r[3], r[0], r[3])
        val t = map(m, pts)
        return floatArrayOf(
            minOf(t[0], t[2], t[4], t[6]), minOf(t[1], t[3], t[5], t[7]),
            maxOf(t[0], t[2], t[4], t[6]), maxOf(t[1], t[3], t[5], t[7]),
        )
    }

    /** Corners of a rect `[x0, y0, x1, y1]` as a 4-vertex polygon. */
    fun rectPoly(r: FloatArray) =
        floatArrayOf(r[0], r[1], r[2], r[1], r[2], r[3], r[0], r[3])

    /**
     * Group 1 is the function name and group 2 the raw argument text inside the parentheses.
     */
    private val TRANSFORM = Regex("([A-Za-z]+)\\s*\\(([^)]*)\\)")

    /** Parses an SVG `transform` attribute into an affine. */
    fun parse(s: String?): FloatArray {
        var m = identity()
        if (s.isNullOrBlank()) return m
        for (t in TRANSFORM.findAll(s)) {
            val v = SvgPath.numbers(t.groupValues[2])
            // A `matrix` with fewer than six numbers, or an unknown function, drops the whole
            // attribute to identity rather than only that step.
            val op = when (t.groupValues[1]) {
                "matrix" -> if (v.size >= 6) v.copyOf(6) else return identity()
                "translate" -> translate(v.getOrElse(0) { 0f }, v.getOrElse(1) { 0f })
                "scale" -> { val sx = v.getOrElse(0) { 1f }; scale(sx, v.getOrElse(1) { v.getOrElse(0) { 1f } }) }
                "rotate" -> {
                    val a = Math.toRadians(v.getOrElse(0) { 0f }.toDouble())
                    val c = cos(a).toFloat()
                    val sn = sin(a).toFloat()
                    val cx = v.getOrElse(1) { 0f }
                    val cy = v.getOrElse(2) { 0f }
                    // Rotation about (cx, cy). For example, rotate(90 10 0) gives e=10, f=-10,
                    // which keeps (10,0) fixed.
                    floatArrayOf(c, sn, -sn, c, cx - c * cx + sn * cy, cy - sn * cx - c * cy)
                }
                "skewX" -> floatArrayOf(1f, 0f, tan(Math.toRadians(v.getOrElse(0) { 0f }.toDouble())).toFloat(), 1f, 0f, 0f)
                "skewY" -> floatArrayOf(1f, tan(Math.toRadians(v.getOrElse(0) { 0f }.toDouble())).toFloat(), 0f, 1f, 0f, 0f)
                else -> return identity()
            }
            // Right-multiplying means later functions act on points first. For example,
            // "translate(10) scale(2)" maps x=1 to 12.
            m = mul(m, op)
        }
        return m
    }
}
