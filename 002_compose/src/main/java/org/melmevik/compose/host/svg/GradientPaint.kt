/*
 * Colors a point for a gradient paint: maps it through inv, turns it into a parameter with t,
 * wraps that per spread, interpolates between stops and writes premultiplied RGBA; a NaN parameter
 * gives all zeros.
 */
package org.melmevik.compose.host.svg

import kotlin.math.abs
import kotlin.math.floor

// ---- Paint ------------------------------------------------------------------------

internal class GradientPaint(
    private val inv: FloatArray,
    private val offsets: FloatArray,
    private val colors: FloatArray,
    private val spread: Int,
    private val opacity: Float,
    private val t: (Float, Float) -> Float,
) : SvgPaint() {
    override fun eval(x: Float, y: Float, out: FloatArray) {
        val ux = inv[0] * x + inv[2] * y + inv[4]
        val uy = inv[1] * x + inv[3] * y + inv[5]
        var v = t(ux, uy)
        if (v.isNaN()) {
            out.fill(0f)
            return
        }
        v = when (spread) {
            // Reflect: v=1.3 gives m=1.3, so 0.7; v=-0.2 gives 0.2.
            1 -> { val m = abs(v) % 2f; if (m > 1f) 2f - m else m }
            // Repeat keeps the fractional part, so -0.25 becomes 0.75.
            2 -> v - floor(v)
            else -> v
        }
        val n = offsets.size
        var i = 0
        // i is the first stop at or after v; a v outside the stops takes the end color.
        while (i < n && offsets[i] < v) i++
        val cAt = if (i == 0) 0 else if (i == n) (n - 1) * 4 else -1
        val r: Float; val g: Float; val b: Float; val a: Float
        if (cAt >= 0) {
            r = colors[cAt]; g = colors[cAt + 1]; b = colors[cAt + 2]; a = colors[cAt + 3]
        } else {
            val span = offsets[i] - offsets[i - 1]
            // Stops that share an offset give span 0, so the later color is taken.
            val f = if (span > 0f) (v - offsets[i - 1]) / span else 1f
            val p = (i - 1) * 4
            val q = i * 4
            r = colors[p] + (colors[q] - colors[p]) * f
            g = colors[p + 1] + (colors[q + 1] - colors[p + 1]) * f
            b = colors[p + 2] + (colors[q + 2] - colors[p + 2]) * f
            a = colors[p + 3] + (colors[q + 3] - colors[p + 3]) * f
        }
        // Premultiplied RGBA.
        val al = a * opacity
        out[0] = r * al
        out[1] = g * al
        out[2] = b * al
        out[3] = al
    }
}
