package org.melmevik.compose.backend

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.ImageBitmap
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyFade
import org.melmevik.compose.render.PolyGradient
import kotlin.math.max
import kotlin.math.min

// turns a purely vertical or horizontal linear gradient into a fade; any other direction gives null
internal fun GradientShader.fade(alpha: Float, tint: Boolean = false): PolyFade? {
    val g = brush as? PolyGradient.Points ?: return null
    // The x check runs first, so a gradient whose two points coincide counts as vertical.
    val vertical = when {
        g.x0 == g.x1 -> true
        g.y0 == g.y1 -> false
        else -> return null
    }
    val a = if (vertical) g.y0 else g.x0
    val b = if (vertical) g.y1 else g.x1
    if (g.colors.isEmpty()) return null
    val pos = g.positions()
    val stops: FloatArray
    val alphas: FloatArray
    val colors: IntArray?
    if (tint && g.colors.size > 1) {
        // expand the ramp into sub-steps so the tint follows the colour between stops
        val points = FloatArrayList()
        val argb = g.colors.map { it.argb }
        colors = tintFade(argb, pos, points)
        // points holds (position, alpha) pairs, so entry it sits at index it*2 and its alpha at
        // it*2+1.
        stops = FloatArray(colors.size) { a + (b - a) * points[it * 2] }
        alphas = FloatArray(colors.size) { points[it * 2 + 1] * alpha }
    } else {
        val n = g.colors.size
        stops = FloatArray(n) { a + (b - a) * pos[it] }
        // Stop alpha is multiplied by the overall alpha, e.g. alpha byte 128 with alpha 0.5 gives
        // 128/255*0.5 ≈ 0.25.
        alphas = FloatArray(n) { g.colors[it].alpha / 255f * alpha }
        // Tint colours drop their alpha byte because alpha travels in alphas.
        colors = if (tint) IntArray(n) { g.colors[it].argb and 0xFFFFFF } else null
    }
    // a gradient running backwards is mirrored so its stops ascend
    return if (b < a) PolyFade(vertical, stops.reversedArray(), alphas.reversedArray(), colors?.reversedArray())
    else PolyFade(vertical, stops, alphas, colors)
}

// writes (position, alpha) pairs into points and returns the matching rgb colour of each point
private fun tintFade(argb: List<Int>, pos: FloatArray, points: FloatArrayList): IntArray {
    val n = argb.size
    // fully transparent stops take the colour of a neighbour that has some alpha
    val rgb = IntArray(n) {
        when {
            argb[it] ushr 24 != 0 -> argb[it]
            it > 0 && argb[it - 1] ushr 24 != 0 -> argb[it - 1]
            it < n - 1 && argb[it + 1] ushr 24 != 0 -> argb[it + 1]
            else -> argb[it]
        } and 0xFFFFFF
    }
    var count = 0
    var colors = IntArray(n * 2)
    // appends a point unless it repeats the previous one
    fun add(p: Float, a: Float, c: Int) {
        if (count > 0 && points[count * 2 - 2] == p && points[count * 2 - 1] == a && colors[count - 1] == c) return
        // Each segment can add up to TINT_STEPS points, so the n*2 starting capacity may be
        // exceeded and is doubled as needed.
        if (count == colors.size) colors = colors.copyOf(count * 2)
        points.add(p, a)
        colors[count] = c
        count++
    }
    // End points use rgb, which may be a neighbour's colour, while sub-steps blend the raw argb
    // values.
    add(pos[0], (argb[0] ushr 24) / 255f, rgb[0])
    for (i in 0 until n - 1) {
        val a0 = (argb[i] ushr 24) / 255f
        val a1 = (argb[i + 1] ushr 24) / 255f
        // A segment with equal alphas or equal colours needs no sub-steps; otherwise 8 steps add 7
        // interior points at k/8.
        val steps = if (a0 == a1 || rgb[i] == rgb[i + 1]) 1 else TINT_STEPS
        for (k in 1 until steps) {
            val t = k.toFloat() / steps
            add(
                pos[i] + (pos[i + 1] - pos[i]) * t,
                a0 + (a1 - a0) * t,
                PolyGradient.lerpArgb(argb[i], argb[i + 1], t) and 0xFFFFFF,
            )
        }
        add(pos[i + 1], a1, rgb[i + 1])
    }
    // Trims to the points actually kept after duplicates were skipped.
    return colors.copyOf(count)
}

private const val TINT_STEPS = 8

fun PolyBitmap.asComposeImageBitmap(): ImageBitmap = PolyImageBitmap(this)

// scales all corner radii by one factor so the radii along each side fit within it
internal fun RoundRect.withFittedRadii(): RoundRect {
    // E.g. width 100 with radii 60 and 60 gives 100/120 ≈ 0.83; a negative side clamps to 0.
    fun fit(side: Float, a: Float, b: Float) =
        if (a + b > side) (side / (a + b)).coerceAtLeast(0f) else 1f
    val scale = minOf(
        fit(width, topLeftCornerRadius.x, topRightCornerRadius.x),
        fit(width, bottomLeftCornerRadius.x, bottomRightCornerRadius.x),
        fit(height, topLeftCornerRadius.y, bottomLeftCornerRadius.y),
        fit(height, topRightCornerRadius.y, bottomRightCornerRadius.y),
    )
    // The original instance is returned when every side already fits.
    if (scale >= 1f) return this
    return copy(
        topLeftCornerRadius = topLeftCornerRadius * scale,
        topRightCornerRadius = topRightCornerRadius * scale,
        bottomRightCornerRadius = bottomRightCornerRadius * scale,
        bottomLeftCornerRadius = bottomLeftCornerRadius * scale,
    )
}

/**
 * Each array holds x,y pairs and must have even length, or reading c[i + 1] goes out of bounds.
 */
fun bounds(contours: List<FloatArray>): Rect {
    var l = Float.MAX_VALUE
    var t = Float.MAX_VALUE
    var r = -Float.MAX_VALUE
    var b = -Float.MAX_VALUE
    for (c in contours) {
        var i = 0
        while (i < c.size) {
            l = min(l, c[i])
            r = max(r, c[i])
            t = min(t, c[i + 1])
            b = max(b, c[i + 1])
            i += 2
        }
    }
    // No points at all leaves l above r, giving Rect.Zero.
    return if (l > r) Rect.Zero else Rect(l, t, r, b)
}
