package org.melmevik.compose.render

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Turns polygon loops, given as flat x, y arrays, into region pieces by splitting the plane into
 * horizontal slabs at every edge end and crossing.
 */
abstract class PolyTessellator : PolyRenderer {

    private fun region(loops: List<FloatArray>, evenOdd: Boolean, difference: Boolean): Region {
        // In difference mode the region is the box minus the path.
        fun inside(wp: Int, wb: Int): Boolean {
            val inPath = if (evenOdd) (wp and 1) != 0 else wp != 0
            return if (difference) wb != 0 && !inPath else inPath
        }


        var pl = Float.MAX_VALUE;
        var pt = Float.MAX_VALUE;
        var pr = -Float.MAX_VALUE;
        var pb = -Float.MAX_VALUE
        var points = 0
        for (p in loops) {
            points += p.size shr 1
            var i = 0
            while (i < p.size) {
                pl = min(pl, p[i]);
                pr = max(pr, p[i])
                pt = min(pt, p[i + 1]);
                pb = max(pb, p[i + 1])
                i += 2
            }
        }
        // The box sits two units beyond the rounded bounds, so its sides never touch the path. For
        // example, x bounds 0.5..10.2 give a box from -2 to 13.
        val box = if (difference) floatArrayOf(floor(pl) - 2f, floor(pt) - 2f, ceil(pr) + 2f, ceil(pb) + 2f) else null

        // Edges of every loop, plus the two vertical box sides for difference.
        val edges = RegionEdges(points + 2)
        for (p in loops) {
            val n = p.size shr 1
            for (i in 0 until n) {
                val j = (i + 1) % n
                edges.add(p[2 * i], p[2 * i + 1], p[2 * j], p[2 * j + 1], true)
            }
        }
        if (box != null) {
            // The two box sides run in opposite directions, so wb is non-zero only between them.
            edges.add(box[0], box[1], box[0], box[3], false)
            edges.add(box[2], box[3], box[2], box[1], false)
        }

        // Slab boundaries: every edge end plus every crossing of two edges.
        val m = edges.count
        var ys = FloatArray(m * 2 + 2);
        var yn = 0
        fun addY(y: Float) {
            if (yn == ys.size) ys = ys.copyOf(ys.size * 2)
            ys[yn++] = y
        }
        for (e in 0 until m) {
            addY(edges.ay[e])
            addY(edges.by[e])
        }
        val order = (0 until m).sortedBy { edges.ay[it] }
        for (a in 0 until m) {
            val i = order[a]
            var b = a + 1
            // Edges are sorted by ay, so once a later edge starts at or below i's by, no later
            // edge can overlap i in y.
            while (b < m && edges.ay[order[b]] < edges.by[i]) {
                val xc = edges.crossing(i, order[b])
                // A NaN crossing means the pair does not cross.
                if (!xc.isNaN()) {
                    addY(xc)
                }
                b++
            }
        }
        ys.sort(0, yn);
        run {
            var w = 0;
            // Boundaries closer than 1e-3 are merged, so no sliver slabs form. For example, 1.0,
            // 1.0005, 2.0 become 1.0, 2.0.
            for (i in 0 until yn) if (w == 0 || ys[i] - ys[w - 1] > 1e-3f) ys[w++] = ys[i]; yn = w
        }
        val slabs = max(yn - 1, 0)
        val spans = Spans()
        // The spans of slab k are those from slabStart[k] up to slabStart[k + 1].
        val slabStart = IntArray(slabs + 1)
        val active = IntArray(m)
        val xm = FloatArray(m)
        var an = 0
        var next = 0
        for (k in 0 until slabs) {
            val y0 = ys[k];
            val y1 = ys[k + 1];
            // No edge ends or crosses inside a slab, so the left-to-right order of edges at mid
            // holds for the whole slab.
            val mid = (y0 + y1) / 2
            var w = 0
            for (i in 0 until an) if (edges.by[active[i]] > mid) active[w++] = active[i]
            an = w
            // next only moves forward, because slabs are visited top to bottom and order is sorted
            // by ay.
            while (next < m && edges.ay[order[next]] < mid) {
                val e = order[next++]; if (edges.by[e] > mid) active[an++] = e
            }
            for (i in 0 until an) xm[active[i]] = edges.xAt(active[i], mid)
            // This is an insertion sort, since the order changes little from one slab to the next.
            for (i in 1 until an) {
                val e = active[i];
                var j = i - 1;
                while (j >= 0 && xm[active[j]] > xm[e]) {
                    active[j + 1] = active[j]; j--
                };
                active[j + 1] = e
            }
            slabStart[k] = spans.count
            var wp = 0;
            var wb = 0;
            var open = -1
            for (i in 0 until an) {
                val e = active[i]
                val was = inside(wp, wb)
                if (edges.path[e]) wp += edges.dir[e] else wb += edges.dir[e]
                val now = inside(wp, wb)
                // A span opens at the edge where the fill turns on and closes where it turns off.
                if (!was && now) open = e
                if (was && !now && open >= 0) {
                    var tl = edges.xAt(open, y0);
                    var tr = edges.xAt(e, y0);
                    var bl = edges.xAt(open, y1);
                    var br = edges.xAt(e, y1)
                    // Rounding can make the sides cross slightly. Both ends are then clamped to
                    // their midpoint.
                    if (tr < tl) {
                        tl = (tl + tr) / 2; tr = tl; }
                    if (br < bl) {
                        bl = (bl + br) / 2; br = bl; }
                    // Spans with no width at either the top or the bottom are dropped.
                    if (tr - tl > 1e-4f || br - bl > 1e-4f) spans.add(slabStart[k], open, e, tl, tr, bl, br)
                }
            }
        }
        slabStart[slabs] = spans.count

        val pieces = ArrayList<RegionPiece>()
        // Per slab, cut every span at the ends of its uncovered intervals and at the cap
        // x-positions, and emit one piece per strip.
        val sx = spans.xs
        val top = FloatArray(spans.count * 2 + 4)
        val bottom = FloatArray(spans.count * 2 + 4)
        for (k in 0 until slabs) {
            for (s in slabStart[k] until slabStart[k + 1]) {
                val tl = sx[s * 4];
                val tr = sx[s * 4 + 1];
                val bl = sx[s * 4 + 2];
                val br = sx[s * 4 + 3]
                // Intervals of the span's top and bottom not covered by the neighbouring slabs.
                val tn = if (k > 0) uncovered(tl, tr, sx, slabStart[k - 1], slabStart[k], 2, top) else if (box == null) {
                    top[0] = tl; top[1] = tr; 2
                } else 0
                val bn =
                    if (k < slabs - 1) uncovered(
                        bl,
                        br,
                        sx,
                        slabStart[k + 1],
                        slabStart[k + 2],
                        0,
                        bottom
                    ) else if (box == null) {
                        bottom[0] = bl; bottom[1] = br; 2
                    } else 0
                val y0 = ys[k];
                val y1 = ys[k + 1]
                // Limit lines: verticals just beyond the span, horizontals one unit beyond the
                // slab, and midlines towards the neighbouring spans of the same slab.
                val limits = ArrayList<FloatArray>(6)
                val lx = min(tl, bl) - 1;
                val rx = max(tr, br) + 1
                limits.add(floatArrayOf(lx, y1, lx, y0))
                limits.add(floatArrayOf(rx, y0, rx, y1))
                limits.add(floatArrayOf(lx, y0 - 1, rx, y0 - 1))
                limits.add(floatArrayOf(rx, y1 + 1, lx, y1 + 1))
                // sx[s * 4 - 3] and sx[s * 4 - 1] are the previous span's tr and br.
                if (s > slabStart[k]) limits.add(
                    floatArrayOf(
                        (sx[s * 4 - 1] + bl) / 2,
                        y1,
                        (sx[s * 4 - 3] + tl) / 2,
                        y0
                    )
                )
                // sx[s * 4 + 4] and sx[s * 4 + 6] are the next span's tl and bl.
                if (s + 1 < slabStart[k + 1]) limits.add(
                    floatArrayOf(
                        (tr + sx[s * 4 + 4]) / 2,
                        y0,
                        (br + sx[s * 4 + 6]) / 2,
                        y1
                    )
                )

                // Caps from the span ends of the neighbouring slabs that fall inside this span.
                val caps = ArrayList<Cap>()
                if (k > 0) capsAt(
                    edges,
                    spans,
                    slabStart[k - 1],
                    slabStart[k],
                    tl,
                    tr,
                    y0,
                    true,
                    caps
                )
                if (k < slabs - 1) capsAt(
                    edges,
                    spans,
                    slabStart[k + 1],
                    slabStart[k + 2],
                    bl,
                    br,
                    y1,
                    false,
                    caps
                )

                spanPieces(
                    y0,
                    y1,
                    tl,
                    tr,
                    bl,
                    br,
                    edges.path[spans.sides[s * 2]],
                    edges.path[spans.sides[s * 2 + 1]],
                    top,
                    tn,
                    bottom,
                    bn,
                    limits,
                    caps,
                    pieces,
                )
            }
        }
        // After sorting by t, cumulativeMaxY is non-decreasing: entry i is the largest b among
        // pieces 0 to i.
        pieces.sortBy { it.t }
        // Overall bounds, and the running maximum bottom of the sorted pieces.
        val bounds = floatArrayOf(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE)
        val cumulativeMaxY = FloatArray(pieces.size)
        for ((i, p) in pieces.withIndex()) {
            bounds[0] = min(bounds[0], p.l); bounds[1] = min(bounds[1], p.t)
            bounds[2] = max(bounds[2], p.r); bounds[3] = max(bounds[3], p.b)
            cumulativeMaxY[i] = if (i == 0) p.b else max(cumulativeMaxY[i - 1], p.b)
        }
        // All loops are laid end to end; the point count of each loop is passed alongside.
        val src = FloatArray(points * 2)
        var o = 0
        for (p in loops) {
            p.copyInto(src, o, 0, p.size); o += p.size
        }
        return Region(pieces.toTypedArray(), box, bounds, cumulativeMaxY, src, IntArray(loops.size) { loops[it].size shr 1 }, evenOdd)
    }

    private class Cap(val x: Float, val right: Boolean, val line: FloatArray)

    // Adds caps for the span ends of a neighbouring slab that lie strictly inside [a, b] and
    // whose side slants inwards away from the shared boundary.
    private fun capsAt(
        edges: RegionEdges,
        spans: Spans,
        from: Int,
        to: Int,
        a: Float,
        b: Float,
        y: Float,
        top: Boolean,
        out: MutableList<Cap>,
    ) {
        val xs = spans.xs
        /**
         * For the slab above, its bottom pair lies on the shared line y.
         */
        val at = if (top) 2 else 0     // the neighbour's x-pair on the shared boundary
        val far = if (top) 0 else 2    // the neighbour's x-pair on its other side
        for (s in from until to) {
            val c = xs[s * 4 + at];
            val d = xs[s * 4 + at + 1]
            // Only a left end strictly inside [a, b] counts, and only when the neighbour's
            // far-side left x lies further right, so the side slants inward.
            if (c > a + 1e-3f && c < b - 1e-3f && xs[s * 4 + far] > c + 1e-3f) cap(
                edges,
                spans.sides[s * 2],
                c,
                true,
                y,
                top,
                out
            )
            if (d > a + 1e-3f && d < b - 1e-3f && xs[s * 4 + far + 1] < d - 1e-3f) cap(
                edges,
                spans.sides[s * 2 + 1],
                d,
                false,
                y,
                top,
                out
            )
        }
    }

    // Adds a cap along path edge e, oriented so that a point just beside the cap lies on the
    // non-negative side of its line.
    private fun cap(
        edges: RegionEdges,
        e: Int,
        x: Float,
        right: Boolean,
        y: Float,
        top: Boolean,
        out: MutableList<Cap>,
    ) {
        if (!edges.path[e]) return    // box edges get no cap
        var line = floatArrayOf(edges.ax[e], edges.ay[e], edges.bx[e], edges.by[e])
        // The probe sits half a unit to the cap's open side and one unit into this slab.
        val side = edgeSide(line, 0, x + if (right) 0.5f else -0.5f, if (top) y + 1f else y - 1f)
        if (side < 0) line = floatArrayOf(line[2], line[3], line[0], line[1])
        out.add(Cap(x, right, line))
    }

    // Writes the x-intervals of [a,b] not covered by [sx[from..to)] lefts/rights at `at`.
    private fun uncovered(a: Float, b: Float, xs: FloatArray, from: Int, to: Int, at: Int, out: FloatArray): Int {
        var n = 0;
        var x = a
        for (s in from until to) {
            val c = xs[s * 4 + at];
            val d = xs[s * 4 + at + 1]
            // Spans are in x order, so ones ending at or before x are skipped, and the loop stops
            // at the first one starting at or beyond b. For example, a = 0, b = 10 with spans [2,
            // 4] and [6, 12] yields [0, 2] and [4, 6].
            if (d <= x) continue
            if (c >= b) break
            if (c - x > 1e-3f) {
                out[n] = x; out[n + 1] = c; n += 2; }
            x = max(x, d)
            if (x >= b) break
        }
        if (b - x > 1e-3f) {
            out[n] = x; out[n + 1] = b; n += 2; }
        return n
    }

    // Cuts one span's quad at the ends of the uncovered intervals and at the cap positions,
    // and emits a region piece for each strip.
    private fun spanPieces(
        y0: Float, y1: Float,
        tl: Float, tr: Float, bl: Float, br: Float,
        // Whether the left and right sides of the span lie on the path.
        leftSoft: Boolean,
        rightSoft: Boolean,
        top: FloatArray,
        tn: Int,
        bottom: FloatArray,
        bn: Int,
        limits: List<FloatArray>,
        caps: List<Cap>,
        out: MutableList<RegionPiece>,
    ) {
        // The quad tl, tr, br, bl with side labels 0 = top, 1 = right, 2 = bottom, 3 = left;
        // sides made by a cut get label 4.
        val px = floatArrayOf(tl, tr, br, bl)
        val py = floatArrayOf(y0, y0, y1, y1)
        val pl = intArrayOf(0, 1, 2, 3)
        val cuts = FloatArray(tn + bn + caps.size)
        var cn = 0
        for (i in 0 until tn) {
            // Only cuts strictly inside the quad's top or bottom are kept.
            if (top[i] > tl + 1e-3f && top[i] < tr - 1e-3f) {
                cuts[cn++] = top[i]
            }
        }
        for (i in 0 until bn) {
            if (bottom[i] > bl + 1e-3f && bottom[i] < br - 1e-3f) {
                cuts[cn++] = bottom[i]
            }
        }
        for (c in caps) cuts[cn++] = c.x
        cuts.sort(0, cn)
        // Dedup.
        var unique = 0
        for (i in 0 until cn) {
            if (unique == 0 || cuts[i] - cuts[unique - 1] > 1e-3f) cuts[unique++] = cuts[i]
        }
        cn = unique
        // A convex quad clipped by two vertical lines has at most 6 vertices, so 12 leaves room.
        val ax = FloatArray(12)
        val ay = FloatArray(12)
        val al = IntArray(12)
        val bx = FloatArray(12)
        val by = FloatArray(12)
        val bl2 = IntArray(12)
        // cn cuts make cn + 1 strips. Strip c lies between cuts[c - 1] and cuts[c].
        for (c in 0..cn) {
            var n = 4
            px.copyInto(ax)
            py.copyInto(ay)
            pl.copyInto(al)
            if (c > 0) {
                n = cutX(ax, ay, al, n, cuts[c - 1], keepRight = true, bx, by, bl2)
                bx.copyInto(ax, 0, 0, n)
                by.copyInto(ay, 0, 0, n)
                bl2.copyInto(al, 0, 0, n)
            }
            if (c < cn && n >= 3) {
                n = cutX(ax, ay, al, n, cuts[c], keepRight = false, bx, by, bl2)
                bx.copyInto(ax, 0, 0, n)
                by.copyInto(ay, 0, 0, n)
                bl2.copyInto(al, 0, 0, n)
            }
            if (n < 3) continue
            // Top and bottom sides are soft where they fall in an uncovered interval, the left
            // and right sides where they lie on the path; cut sides are hard.
            val soft = BooleanArray(n)
            for (i in 0 until n) {
                // A side's x midpoint decides whether it falls in an uncovered interval.
                val mid = (ax[i] + ax[(i + 1) % n]) / 2
                soft[i] = when (al[i]) {
                    0 -> within(top, tn, mid)
                    1 -> rightSoft
                    2 -> within(bottom, bn, mid)
                    3 -> leftSoft
                    else -> false
                }
            }
            // NaN never matches in the cap filter, so outer strips get only caps at their inner
            // cut.
            val lo = if (c > 0) cuts[c - 1] else Float.NaN
            val hi = if (c < cn) cuts[c] else Float.NaN
            // A right cap belongs to the strip starting at its x, a left cap to the strip ending
            // at it.
            val stripCaps =
                if (caps.isEmpty()) emptyList() else caps.filter { if (it.right) abs(it.x - lo) <= 1e-3f else abs(it.x - hi) <= 1e-3f }
                    .map { it.line }
            regionPiece(ax, ay, soft, n, limits, stripCaps)?.let { out.add(it) }
        }
    }

    // True when x lies in one of the intervals stored as start, end pairs in the first n values.
    private fun within(intervals: FloatArray, n: Int, x: Float): Boolean {
        var i = 0
        while (i < n) {
            if (x >= intervals[i] && x <= intervals[i + 1]) return true
            i += 2
        }
        return false
    }

    // Sutherland-Hodgman: keep the part at x >= at (keepRight) or x <= at.
    // A crossing point starts either the cut side (label 4) or the rest of the crossed side.
    private fun cutX(
        xs: FloatArray, ys: FloatArray, ls: IntArray, n: Int, at: Float, keepRight: Boolean,
        ox: FloatArray, oy: FloatArray, ol: IntArray,
    ): Int {
        var k = 0
        for (i in 0 until n) {
            val j = (i + 1) % n
            val ii = if (keepRight) xs[i] >= at else xs[i] <= at
            val ij = if (keepRight) xs[j] >= at else xs[j] <= at
            if (ii) {
                ox[k] = xs[i]; oy[k] = ys[i]; ol[k] = ls[i]; k++ }
            if (ii != ij) {
                // ii differs from ij, so xs[j] differs from xs[i] and f lies in [0, 1].
                val f = (at - xs[i]) / (xs[j] - xs[i])
                ox[k] = at; oy[k] = ys[i] + (ys[j] - ys[i]) * f
                // Leaving the kept side starts the cut side. Entering it continues the crossed
                // side's label.
                ol[k] = if (ii) 4 else ls[i]; k++
            }
        }
        return k
    }

}
