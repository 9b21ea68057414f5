/*
 * Wraps a PolyGradient so it can be placed, filtered, sampled point by point, or mapped through an
 * affine matrix. brushFor converts the gradient into rect-relative form, applies an optional color
 * filter, and caches only the last result in a volatile field. color computes a gradient parameter
 * per point, tiles it, and samples the brush. transformed returns a new shader when the matrix
 * keeps the gradient's shape, and null otherwise.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.TileMode
import org.melmevik.compose.render.PolyGradient
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.min
import kotlin.math.sqrt

internal class GradientShader(
    val brush: PolyGradient,
    val center: Offset?,
    val radius: Float,
    val tile: TileMode = TileMode.Clamp,
) : PolyShader() {
    @Volatile private var placed: Placed? = null

    fun brushFor(x: Float, y: Float, w: Float, h: Float, filter: ColorFilter? = null): PolyGradient {
        // A cache hit needs all five inputs to match. Any other call rebuilds the brush and
        // replaces the single cached entry.
        placed?.let { p -> if (p.x == x && p.y == y && p.w == w && p.h == h && p.filter == filter) return p.brush }
        val platform = filter?.let { PolyPaint.filterPlatform(it) }
        val source = if (platform == null) brush else brush.filtered { PolyPaint.filtered(platform, it) }
        return place(source, x, y, w, h).also { placed = Placed(x, y, w, h, filter, it) }
    }

    private fun place(g: PolyGradient, x: Float, y: Float, w: Float, h: Float): PolyGradient {
        val c = center ?: return g
        val m = min(w, h)
        // Degenerate sizes return the gradient unchanged, which avoids dividing by zero below.
        if (w <= 0f || h <= 0f || m <= 0f) return g
        // The center becomes a fraction of the rect, and the radius a fraction of the shorter
        // side. For example, center (50,20) in a rect at 0,0 of size 100×40 with radius 20 gives
        // 0.5, 0.5 and 0.5.
        return when (g) {
            is PolyGradient.Radial -> g.copy(centerX = (c.x - x) / w, centerY = (c.y - y) / h, radius = radius / m)
            is PolyGradient.Sweep -> g.copy(centerX = (c.x - x) / w, centerY = (c.y - y) / h)
            else -> g
        }
    }

    override fun color(x: Float, y: Float): Int {
        val c = center
        val f = when {
            // The distance is divided by the radius, so 30 over 60 gives 0.5. A non-positive
            // radius yields 1.
            brush is PolyGradient.Radial && c != null ->
                if (radius <= 0f) 1f else kotlin.math.hypot((x - c.x).toDouble(), (y - c.y).toDouble()).toFloat() / radius

            // The angle is turned into turns in [0,1), so −π/2 gives −0.25, which becomes 0.75.
            brush is PolyGradient.Sweep && c != null ->
                atan2((y - c.y).toDouble(), (x - c.x).toDouble()).toFloat()
                    .let { (it / 6.2831855f).let { turns -> if (turns < 0f) turns + 1f else turns } }

            else -> brush.position(x, y, 0f, 0f, 0f, 0f)
        }
        val t = tiled(f, tile)
        // A NaN parameter gives color 0.
        return if (t.isNaN()) 0 else brush.sample(t)
    }

    fun transformed(m: FloatArray): GradientShader? {
        // The matrix maps x' = a·x + b·y + m[4] and y' = c·x + d·y + m[5].
        val a = m[0]; val b = m[1]; val c = m[2]; val d = m[3]
        val det = a * d - b * c
        if (det == 0f) return null
        val g = brush
        if (g is PolyGradient.Points) {
            val dx = g.x1 - g.x0; val dy = g.y1 - g.y0
            val len2 = dx * dx + dy * dy
            if (len2 <= 0f) return null
            // This is the inverse transpose applied to the direction over its squared length.
            // Ending the new segment at x0 + g/|g|² keeps each mapped point's parameter equal to
            // its original one.
            val gx = (d * dx - c * dy) / det / len2
            val gy = (-b * dx + a * dy) / det / len2
            val g2 = gx * gx + gy * gy
            if (g2 <= 0f) return null
            val x0 = a * g.x0 + b * g.y0 + m[4]
            val y0 = c * g.x0 + d * g.y0 + m[5]
            return GradientShader(g.copy(x0 = x0, y0 = y0, x1 = x0 + gx / g2, y1 = y0 + gy / g2), null, 0f, tile)
        }
        val c0 = center ?: return null
        val nc = Offset(a * c0.x + b * c0.y + m[4], c * c0.x + d * c0.y + m[5])
        // The tolerance scales with the matrix magnitude.
        val eps = 1e-5f * (abs(a) + abs(b) + abs(c) + abs(d))
        return when {
            // Only a scaled rotation or reflection keeps circles circular. The radius then scales
            // by √|det|, so a=d=2 doubles it.
            g is PolyGradient.Radial &&
                    ((abs(a - d) <= eps && abs(b + c) <= eps) || (abs(a + d) <= eps && abs(b - c) <= eps))
                -> GradientShader(g, nc, radius * sqrt(abs(det)), tile)

            // A sweep survives only a uniform positive scale with no rotation, which leaves angles
            // unchanged.
            g is PolyGradient.Sweep && abs(b) <= eps && abs(c) <= eps && abs(a - d) <= eps && a > 0f
                -> GradientShader(g, nc, radius, tile)

            else -> null
        }
    }

    private class Placed(val x: Float, val y: Float, val w: Float, val h: Float, val filter: ColorFilter?, val brush: PolyGradient)
}
