package org.melmevik.compose.render

import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.melmevik.compose.mc.McGlyph

internal abstract class PolyTessellator : PolyRenderer {

    private var colors = IntArray(1024)

    private class BatchKey(val texture: Any, val premultiplied: Boolean, val nearest: Boolean)

    protected class Mask(val fade: PolyFade, val parent: Mask?)

    private class Cap(val x: Float, val right: Boolean, val line: FloatArray)

    private class ClipCtx(
        val clip: FloatArray,
        val inner: FloatArray?,
        val rclip: RClip?,
        val mask: Mask?,
        val hole: RClip?,
    )

    private class ClipLog(val entry: FloatArray) {
        val inner = IdentityHashMap<FloatArray, FloatArray>()
        val keys = ArrayList<BatchKey>()
        var quads = FloatArray(256)
        var colors = IntArray(64)
        var ctxs = arrayOfNulls<ClipCtx>(16)
        var quadCount = 0
        var events = IntArray(64)
        var size = 0
        var last: ClipCtx? = null

        fun event(e: Int) {
            if (size == events.size) events = events.copyOf(size * 2)
            events[size++] = e
        }

        /** Starts a batch, reusing the last key when texture and sampling are unchanged; keys are logged as -4 - index. */
        fun begin(texture: Any, premultiplied: Boolean, nearest: Boolean) {
            val k = keys.lastOrNull()
            if (k == null || k.texture !== texture || k.premultiplied != premultiplied || k.nearest != nearest) {
                keys.add(BatchKey(texture, premultiplied, nearest))
            }
            event(-4 - keys.lastIndex)
        }
    }

    companion object {
        private val cornerTrigs = arrayOfNulls<FloatArray>(65)
        private val mcOutlines: Array<MutableMap<String, FloatArray>> = Array(2) { lru<String, FloatArray>(512) }
        @Volatile
        private var mcOutlinesRevision = 0
        @Volatile
        private var mcCpu: McCpuCache = McCpuCache(0)
        private val mcCpuLock = Any()
        private val mcRasters = HashMap<Pair<PolyGlyphPage.Face, Int>, PolyGlyphPage.Raster>()
        private val mcInks: Array<WeakHashMap<Any, McInk>> = Array(2) { WeakHashMap<Any, McInk>() }

        private class McInk(val left: Int, val top: Int, val rows: Array<IntArray>)

        /**
         * Rounds a growing size up to a multiple of 64 and never shrinks it, so small increases
         * don't reallocate each time: current 200, needed 100 gives 200; current 64, needed 100
         * gives 128.
         */
        fun layerTargetSize(current: Int, needed: Int): Int =
            if (current >= needed) current else (needed + 63) / 64 * 64

        private fun length(x: Float, y: Float): Float = sqrt(x.toDouble() * x + y.toDouble() * y).toFloat()

        /** True when the loop turns one way only and its x direction flips at most twice. */
        internal fun isConvexLoop(p: FloatArray, n: Int): Boolean {
            // Skips leading zero-length edges; a loop whose points all coincide is not convex.
            var start = 0
            while (start < n && p[start * 2] == p[(start + 1) % n * 2] &&
                p[start * 2 + 1] == p[(start + 1) % n * 2 + 1]
            ) start++
            if (start == n) return false
            var px = p[(start + 1) % n * 2] - p[start * 2]
            var py = p[(start + 1) % n * 2 + 1] - p[start * 2 + 1]
            var dirX = px
            var flips = 0
            var turn = 0f
            // Runs n steps from the first edge with length, so the last step compares the closing
            // edge back to that first edge.
            for (k in 1..n) {
                val a = (start + k) % n
                val b = (a + 1) % n
                val ex = p[b * 2] - p[a * 2]
                val ey = p[b * 2 + 1] - p[a * 2 + 1]
                // Zero-length edges carry no direction.
                if (ex != 0f || ey != 0f) {
                    val cross = px * ey - py * ex
                    if (cross == 0f) {
                        // Collinear edges that reverse direction fold the loop back on itself.
                        if (px * ex + py * ey < 0f) return false
                    } else if (turn == 0f) {
                        turn = cross
                    } else if ((cross > 0f) != (turn > 0f)) {
                        return false
                    }
                    if (ex != 0f) {
                        // The x direction of a convex loop changes sign at most twice; vertical
                        // edges are skipped so they don't count as a change.
                        if (dirX != 0f && (ex > 0f) != (dirX > 0f)) flips++
                        dirX = ex
                    }
                    px = ex
                    py = ey
                }
            }
            // A loop whose edges are all collinear never sets a turn and is not convex.
            return turn != 0f && flips <= 2
        }

        /** Cached cos/sin pairs for the four quarter arcs of a rounded rect with [segs] segments each. */
        private fun cornerTrig(segs: Int): FloatArray =
            cornerTrigs[segs] ?: FloatArray(4 * (segs + 1) * 2).also { t ->
                var k = 0
                for (corner in 0 until 4) {
                    // The four arcs start at PI, 1.5 PI, 2 PI and 2.5 PI, each a quarter turn, so
                    // the cache holds segs + 1 cos/sin pairs per corner.
                    val start = PI.toFloat() * (1f + corner * 0.5f)
                    for (i in 0..segs) {
                        val a = start + (PI / 2).toFloat() * i / segs
                        t[k++] = cos(a)
                        t[k++] = sin(a)
                    }
                }
                cornerTrigs[segs] = t
            }

        private fun <K, V> lru(max: Int): MutableMap<K, V> =
            Collections.synchronizedMap(object : LinkedHashMap<K, V>(16, 0.75f, true) {
                // With access order, reads refresh an entry and the least recently used one is
                // dropped once there are more than max entries.
                override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean = size > max
            })

        private fun mcOutlineRects(
            r: PolyGlyphPage.Rasterizer,
            line: String,
            literal: Boolean,
            shared: Boolean,
            standIns: IntArray?,
            from: Int,
        ): FloatArray {
            if (!shared) return mcCpuOutlineRects(r, line, literal, standIns, from)
            if (standIns != null) return mcOutline(r, line, literal, standIns, from, mcRasters, mcInks)
            val revision = FontManager.revision
            // A font change invalidates every cached outline.
            if (revision != mcOutlinesRevision) {
                for (m in mcOutlines) m.clear()
                mcOutlinesRevision = revision
            }
            return mcOutlines[if (literal) 1 else 0].getOrPut(line) {
                mcOutline(r, line, literal, null, 0, mcRasters, mcInks)
            }
        }

        private fun mcCpuCache(): McCpuCache {
            val revision = FontManager.revision
            // Fast path without the lock: a cache at or past the font revision is returned as is.
            mcCpu.let { if (it.revision >= revision) return it }
            synchronized(mcCpuLock) {
                val c = mcCpu
                // Checked again under the lock so that only one thread replaces the cache for a
                // newer revision; the replacement starts out empty.
                if (c.revision < revision) {
                    return McCpuCache(revision).also { mcCpu = it }
                }
                return c
            }
        }

        private fun mcCpuOutlineRects(
            r: PolyGlyphPage.Rasterizer,
            line: String,
            literal: Boolean,
            standIns: IntArray?,
            from: Int,
        ): FloatArray {
            val c = mcCpuCache()
            if (standIns != null) return mcOutline(r, line, literal, standIns, from, c.rasters, c.inks)
            val outlines = c.outlines[if (literal) 1 else 0]
            outlines[line]?.let { return it }
            val rects = mcOutline(r, line, literal, null, 0, c.rasters, c.inks)
            // If another thread stored this line first, its array is returned, so every caller
            // shares one outline per line.
            return outlines.putIfAbsent(line, rects) ?: rects
        }

        /** Samples the glyph's alpha at twice its size into a coverage raster. */
        private fun mcRaster(g: McGlyph): PolyGlyphPage.Raster? {
            val b = g.bitmap ?: return null
            val w = (g.width * 2).roundToInt()
            val h = (g.height * 2).roundToInt()
            if (w > 0 && h > 0) {
                // Samples at pixel centres and clamps to the bitmap; byte 3 of each 4-byte pixel
                // is alpha.
                val coverage = ByteArray(w * h) { i ->
                    val sx = ((g.u0 + (g.u1 - g.u0) * (i % w + 0.5f) / w) * b.width).toInt()
                        .coerceIn(0, b.width - 1)
                    val sy = ((g.v0 + (g.v1 - g.v0) * (i / w + 0.5f) / h) * b.height).toInt()
                        .coerceIn(0, b.height - 1)
                    b.pixels[(sy * b.width + sx) * 4 + 3]
                }
                return PolyGlyphPage.Raster(0, ((g.top - 7f) * 2).roundToInt(), w, h, coverage)
            }
            return null
        }

        /** Grows the raster's ink by [grow] pixels, sheared for italics, and returns it as row runs. */
        private fun mcInk(g: PolyGlyphPage.Raster, italic: Boolean): McInk? {
            if (g.w > 0 && g.h > 0) {
                val grow = 2
                val lean = IntArray(g.h) { y ->
                    if (italic) ((1f - 0.25f * ((14 + g.offY + y + 0.5f) / 2)) * 2).roundToInt() else 0
                }
                // lo is the smallest shift minus grow, so no ink lands at a negative x. With no
                // lean and g.w 10, lo is -2 and w is 14.
                val lo = lean.min() - grow
                val w = g.w + lean.max() + grow - lo
                val h = g.h + 2 * grow
                val grown = BooleanArray(w * h)
                for (py in 0 until g.h) {
                    for (px in 0 until g.w) {
                        // Coverage of 128 or more counts as ink.
                        if ((g.coverage[py * g.w + px].toInt() and 0xff) >= 128) {
                            val x = px + lean[py] - lo - grow
                            // Each ink pixel fills a 5 by 5 square, which grows the ink by 2
                            // pixels on every side.
                            for (y in py..py + 2 * grow) {
                                grown.fill(true, y * w + x, y * w + x + 2 * grow + 1)
                            }
                        }
                    }
                }
                val rows = Array(h) { y ->
                    val runs = ArrayList<Int>()
                    var x = 0
                    while (x < w) {
                        if (!grown[y * w + x]) {
                            x++
                            continue
                        }
                        val start = x
                        while (x < w && grown[y * w + x]) x++
                        runs.add(start + lo + g.offX)
                        runs.add(x + lo + g.offX)
                    }
                    runs.toIntArray()
                }
                return McInk(lo + g.offX, g.offY - grow, rows)
            }
            return null
        }
    }
}
