package org.melmevik.compose.backend

import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.platform.PlatformShader
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyImageFill
import java.util.WeakHashMap
import kotlin.math.ceil
import kotlin.math.sqrt

/**
 * Rasterises a [PlatformShader] into an RGBA [PolyBitmap] tile, sampled in local (unscaled) coordinates.
 */
internal object ShaderRaster {

    /** Upper bound on either side of the rasterised tile. */
    private const val MAX_SIDE = 2048

    /** Upper bound on a tile's total pixel count. */
    private const val MAX_PIXELS = 1_048_576

    /** The last tile rasterised for each shader: its covered region, resolution, and filter. */
    private val cache = WeakHashMap<PlatformShader, Entry>()

    private class Entry(
        val fill: PolyImageFill, val x: Float, val y: Float, val w: Float, val h: Float,
        val kx: Float, val ky: Float, val filter: ColorFilter?,
    )

    /**
     * Bakes [shader] into a tile covering the local rect `([x],[y]) .. +[w],+[h]`, at up to [kx] logical-to-tile pixels
     * per unit of local x (and [ky] for y), returning the [PolyImageFill] a path maps onto.
     *
     * A cached tile is reused when it has the same [filter], covers the rect, and its resolution lies between 0.9x and
     * 2x of the requested one.
     *
     * Returns null for a non-finite or non-positive rect.
     */
    fun fill(
        shader: PlatformShader,
        x: Float, y: Float, w: Float, h: Float,
        kx: Float, ky: Float,
        filter: ColorFilter? = null,
    ): PolyImageFill? {
        // The negated comparison also rejects NaN sizes, since any comparison with NaN is false.
        if (!(w > 0f && h > 0f) || w.isInfinite() || h.isInfinite()) return null

        synchronized(cache) {
            val entry = cache[shader]
            // A cached tile may be slightly coarser (down to 0.9x) or up to twice as fine as
            // requested; outside that range it is re-rasterised.
            if (entry != null && entry.filter == filter &&
                entry.x <= x && entry.y <= y && entry.x + entry.w >= x + w && entry.y + entry.h >= y + h &&
                entry.kx in (kx * 0.9f)..(kx * 2f) && entry.ky in (ky * 0.9f)..(ky * 2f)
            ) return entry.fill
        }

        var pw = ceil(w * kx).toInt().coerceIn(1, MAX_SIDE)
        var ph = ceil(h * ky).toInt().coerceIn(1, MAX_SIDE)
        // Both sides shrink by the same factor, keeping the aspect ratio: 2048x2048 is 4,194,304
        // pixels, so f = 0.5 and the tile becomes 1024x1024.
        if (pw.toLong() * ph > MAX_PIXELS) {
            val f = sqrt(MAX_PIXELS / (pw.toLong() * ph).toDouble())
            pw = (pw * f).toInt().coerceAtLeast(1)
            ph = (ph * f).toInt().coerceAtLeast(1)
        }

        prepareShader(shader)
        val platform = if (filter != null) PolyPaint.filterPlatform(filter) else null

        val px = ByteArray(pw * ph * 4)
        for (j in 0 until ph) {
            // Samples are taken at pixel centres.
            val ly = y + (j + 0.5f) / ph * h
            for (i in 0 until pw) {
                val raw = shaderColor(shader, x + (i + 0.5f) / pw * w, ly)
                val c = if (platform == null) raw else PolyPaint.filtered(platform, raw)
                val o = (j * pw + i) * 4
                // The colour is packed ARGB, but the tile stores bytes in R, G, B, A order.
                px[o]     = (c shr 16).toByte()
                px[o + 1] = (c shr 8).toByte()
                px[o + 2] = c.toByte()
                px[o + 3] = (c ushr 24).toByte()
            }
        }

        // Maps the local rect onto the unit square: x goes to 0 and x + w to 1.
        val fill = PolyImageFill(
            PolyBitmap(pw, ph, px),
            ux = 1f / w, uy = 0f,       u0 = -x / w,
            vx = 0f,     vy = 1f / h,   v0 = -y / h,
        )
        // Records the resolution actually used, which is below kx or ky after clamping.
        synchronized(cache) { cache[shader] = Entry(fill, x, y, w, h, pw / w, ph / h, filter) }
        return fill
    }
}
