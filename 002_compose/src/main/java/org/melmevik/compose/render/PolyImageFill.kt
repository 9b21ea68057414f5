/*
 * Represents an image fill that maps a point to bitmap coordinates through two affine functions, u
 * and v, and exposes one color: the bitmap's alpha-weighted average, computed lazily on first read
 * without thread synchronization.
 */
package org.melmevik.compose.render

import kotlin.LazyThreadSafetyMode

public class PolyImageFill internal constructor(
    public val bitmap: PolyBitmap,
    private val ux: Float,
    private val uy: Float,
    private val u0: Float,
    private val vx: Float,
    private val vy: Float,
    private val v0: Float,
) : PolyGradient() {
    override fun position(px: Float, py: Float, x: Float, y: Float, w: Float, h: Float): Float = 0f

    public fun u(x: Float, y: Float): Float = ux * x + uy * y + u0
    public fun v(x: Float, y: Float): Float = vx * x + vy * y + v0

    override val stops: List<Float>? get() = null
    override val colors: List<PolyColor> by lazy(LazyThreadSafetyMode.NONE) { listOf(PolyColor(average())) }

    /**
     * Reads four bytes per pixel, with alpha last. Red, green and blue are weighted by alpha and
     * divided by the total alpha, while the output alpha is the total alpha divided by the pixel
     * count. Example: an opaque red pixel plus a fully transparent blue one gives red 255, blue 0
     * and alpha 127. Returns 0 when every alpha is zero.
     */
    private fun average(): Int {
        val px = bitmap.pixels
        var r = 0L; var g = 0L; var b = 0L; var a = 0L
        for (o in px.indices step 4) {
            val pa = px[o + 3].toLong() and 0xFF
            r += (px[o    ].toLong() and 0xFF) * pa
            g += (px[o + 1].toLong() and 0xFF) * pa
            b += (px[o + 2].toLong() and 0xFF) * pa
            a += pa
        }
        if (a == 0L) return 0
        val n = (px.size / 4).coerceAtLeast(1)
        return ((a / n).toInt() shl 24) or ((r / a).toInt() shl 16) or ((g / a).toInt() shl 8) or (b / a).toInt()
    }
}
