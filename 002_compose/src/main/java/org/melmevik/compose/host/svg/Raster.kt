package org.melmevik.compose.host.svg

import kotlin.math.ceil
import kotlin.math.floor

/**
 * Scanline rasterizer producing an alpha coverage mask.
 */
object Raster {
    private const val SS = 16 // vertical samples per pixel; x coverage is exact

    /**
     * Rasterizes `polys` and writes coverage into `out` (row stride `w`, `h` rows).
     * Returns the bounds `[x0, y0, x1, y1]` that were written, clamped to the tile, or null
     * when there is nothing to fill. When [evenOdd] is false the fill is nonzero winding.
     */
    fun fill(polys: List<FloatArray>, evenOdd: Boolean, w: Int, h: Int, out: FloatArray): IntArray? {
        var total = 0
        // A count of vertices, which is an upper bound on edges because each ring closes back to
        // its first point.
        for (p in polys) total += p.size / 2
        if (total == 0) return null
        val ex = FloatArray(total)
        val ey0 = FloatArray(total)
        val ey1 = FloatArray(total)
        val slope = FloatArray(total)
        val dir = IntArray(total)
        var n = 0
        var minX = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        for (p in polys) {
            val cnt = p.size / 2
            // Rings with fewer than two points have no edges.
            if (cnt < 2) continue
            for (s in 0 until cnt) {
                val ax = p[s * 2]
                val ay = p[s * 2 + 1]
                // Wraps to index 0 so the last vertex joins the first.
                val t = (s + 1) % cnt
                val bx = p[t * 2]
                val by = p[t * 2 + 1]
                // The bound feeds Int rounding below, so NaN/Inf must fail closed here.
                if (!ax.isFinite() || !ay.isFinite() || !bx.isFinite() || !by.isFinite()) return null
                minX = minOf(minX, ax); maxX = maxOf(maxX, ax)
                minY = minOf(minY, ay); maxY = maxOf(maxY, ay)
                if (ay == by) continue // horizontal edges never cross scanlines
                // Edges are stored top-down. The dir value keeps the original direction for the
                // winding count.
                if (ay < by) {
                    ex[n] = ax; ey0[n] = ay; ey1[n] = by; dir[n] = 1
                } else {
                    ex[n] = bx; ey0[n] = by; ey1[n] = ay; dir[n] = -1
                }
                slope[n] = (bx - ax) / (by - ay)
                n++
            }
        }
        if (n == 0) return null
        // Bounds are finite here; clamp them to the tile.
        val bx0 = floor(minX).toInt().coerceAtLeast(0)
        val bx1 = ceil(maxX).toInt().coerceAtMost(w - 1)
        val by0 = floor(minY).toInt().coerceAtLeast(0)
        // The bottom is exclusive. With maxY=10, the last row is 9, since no sample in row 10 is
        // below the edge ends.
        val by1 = (ceil(maxY).toInt() - 1).coerceAtMost(h - 1)
        if (bx0 > bx1 || by0 > by1) return null

        // Active-edge scanning: one pass over all edges to sort by start scanline, then
        // each subsample maintains the small set of edges that actually cross it.
        val order = (0 until n).sortedBy { ey0[it] }.toIntArray()
        val active = IntArray(n)
        var na = 0
        var next = 0
        val xs = FloatArray(n)
        val ds = IntArray(n)

        // The extra slots let diff[ib] and direct[ib] reach index bx1+1 when a span ends exactly
        // at `right`.
        val direct = FloatArray(w + 2)
        val diff = FloatArray(w + 2)
        val left = bx0.toFloat()
        val right = (bx1 + 1).toFloat()
        for (y in by0..by1) {
            direct.fill(0f, bx0, bx1 + 2)
            diff.fill(0f, bx0, bx1 + 2)
            for (s in 0 until SS) {
                val sy = y + (s + 0.5f) / SS
                // Sample lines only move down across rows, so `next` never rewinds and each edge
                // is activated once.
                while (next < n && ey0[order[next]] <= sy) {
                    active[na++] = order[next++]
                }
                var k = 0
                var j = 0
                for (a in 0 until na) {
                    val id = active[a]
                    // Edges span [ey0, ey1), so a vertex shared by two edges is counted once.
                    if (ey1[id] <= sy) continue
                    active[j++] = id
                    val x = ex[id] + (sy - ey0[id]) * slope[id]
                    // Insertion sort keeps xs ordered. The active set is small and changes little
                    // between samples.
                    var q = k
                    while (q > 0 && xs[q - 1] > x) {
                        xs[q] = xs[q - 1]
                        ds[q] = ds[q - 1]
                        q--
                    }
                    xs[q] = x
                    ds[q] = dir[id]
                    k++
                }
                na = j
                var wind = 0
                for (i in 0 until k - 1) {
                    wind += ds[i]
                    val inside = if (evenOdd) (wind and 1) != 0 else wind != 0
                    if (!inside) continue
                    val xa = maxOf(xs[i], left)
                    val xb = minOf(xs[i + 1], right)
                    if (xb <= xa) continue
                    // xa is at least `left` >= 0, so toInt() acts as floor.
                    val ia = xa.toInt()
                    val ib = xb.toInt()
                    // For a span from 2.25 to 5.5, direct[2] gets +0.75 and direct[5] gets +0.5,
                    // while diff adds 1 to pixels 3 and 4.
                    if (ia == ib) {
                        direct[ia] += xb - xa
                    } else {
                        direct[ia] += (ia + 1) - xa
                        diff[ia + 1] += 1f
                        diff[ib] -= 1f
                        direct[ib] += xb - ib
                    }
                }
            }
            var run = 0f
            val row = y * w
            // Only rows by0..by1 and columns bx0..bx1 of out are written.
            for (x in bx0..bx1) {
                run += diff[x]
                // Each sample adds at most one unit per pixel, so dividing by SS gives a fraction
                // capped at full coverage.
                out[row + x] = minOf(1f, (direct[x] + run) / SS)
            }
        }
        return intArrayOf(bx0, by0, bx1, by1)
    }
}
