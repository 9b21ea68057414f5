package org.melmevik.compose.render

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

public abstract class PolyTessellator : PolyRenderer {

    /** Cached result of a path clip: its region, or its outline when it is convex, and its local bounds. */
    private class RegionEntry(
        val region: Region?,
        val outline: FloatArray?,
        val bounds: FloatArray,
    )

    private var state: State = State(1f, 1f, 0f, 0f, 1f, null, null)
    private var antiAliased = true

    private val clipLogs = ArrayList<ClipLog>()

    private val rrectProbe = RRectKey()
    private val rrectShapes = object : LinkedHashMap<RRectKey, RRectShape>() {}
    private val regions = object : LinkedHashMap<RegionKey, RegionEntry>() {}

    override fun clipRect(x: Float, y: Float, w: Float, h: Float) {
        val x0 = x * state.sx + state.tx
        val y0 = y * state.sy + state.ty
        var dx0 = x0; var dy0 = y0; var dx1 = x0 + w * state.sx; var dy1 = y0 + h * state.sy
        // Under a rotation the device clip is not a rectangle: keep its exact outline for a polygon
        // clip, and use its bounding rect below for the scissor.
        var diamond: FloatArray? = null
        if (state.rot != null) {
            val corner = floatArrayOf(dx0, dy0, dx1, dy0, dx1, dy1, dx0, dy1)
            toDevice(corner)
            dx0 = Float.MAX_VALUE; dy0 = Float.MAX_VALUE
            dx1 = -Float.MAX_VALUE; dy1 = -Float.MAX_VALUE
            for (i in 0 until 4) {
                dx0 = min(dx0, corner[i * 2])
                dy0 = min(dy0, corner[i * 2 + 1])
                dx1 = max(dx1, corner[i * 2])
                dy1 = max(dy1, corner[i * 2 + 1])
            }
            // A rect turned by a multiple of 90° is still exactly its bounding rect, so it needs
            // no polygon clip.
            if (!axisAligned(corner)) diamond = corner
        }
        // A negative scale or size gives reversed edges, so they are swapped to keep x0 <= x1 and
        // y0 <= y1.
        if (dx0 > dx1) { val t = dx0; dx0 = dx1; dx1 = t }
        if (dy0 > dy1) { val t = dy0; dy0 = dy1; dy1 = t }
        val prev = state.clip
        val next = if (prev == null) {
            // Rounds outward to whole device pixels. For example, 10.3..20.6 becomes 10..21.
            floatArrayOf(floor(dx0), floor(dy0), ceil(dx1), ceil(dy1))
        } else {
            floatArrayOf(max(floor(dx0), prev[0]), max(floor(dy0), prev[1]), min(ceil(dx1), prev[2]), min(ceil(dy1), prev[3]))
        }
        state.clip = next
        // Clip to the rotated outline itself.
        if (diamond != null) polygonClip(diamond)
        // Record the new clip in the innermost log, combined relative to the clip the log started from.
        val log = clipLogs.lastOrNull() ?: return
        if (prev == null) return
        // If prev is the clip this log began with, the new rect stands alone. Otherwise it is
        // intersected with what the log recorded for prev. If nothing was recorded for prev,
        // nothing is recorded now.
        val combined = if (prev === log.entry) null else log.inner[prev] ?: return
        log.inner[next] = if (combined == null) {
            floatArrayOf(floor(dx0), floor(dy0), ceil(dx1), ceil(dy1))
        } else {
            floatArrayOf(
                max(floor(dx0), combined[0]), max(floor(dy0), combined[1]),
                min(ceil(dx1), combined[2]), min(ceil(dy1), combined[3]),
            )
        }
    }

    override fun clipRRect(x: Float, y: Float, w: Float, h: Float, radius: Float) {
        clipRect(x, y, w, h)
        if (radius <= 0f) return
        if (state.rot != null) {
            // Under rotation, clip to the rounded outline in device space.
            val r = rrectPoints(x, y, w, h, radius)
            toDevice(r); polygonClip(r)
        } else {
            // Reuse the contours built for the same scale, size, radius and anti-aliasing, shifted to
            // the new origin.
            val s = state
            val anchorX = x * s.sx + s.tx
            val anchorY = y * s.sy + s.ty
            val parent = s.rclip
            val shapes = rrectShapes
            val key = rrectProbe
            key.set(s.sx, s.sy, w, h, radius, antiAliased)
            val shape = shapes[key]
            if (shape == null) {
                val made = rrectClip(x, y, w, h, radius, parent)
                // A fresh key is stored because rrectProbe is reset by every lookup and would
                // change a key already in the map.
                shapes[RRectKey().also { it.set(s.sx, s.sy, w, h, radius, antiAliased) }] =
                    RRectShape(made, anchorX, anchorY)
                s.rclip = made
            } else {
                val last = shape.last
                // Raw-bit equality demands an exact match, so 0f and -0f differ. The last shift is
                // reused only under the same parent clip.
                if (shape.lastX.toRawBits() == anchorX.toRawBits() &&
                    shape.lastY.toRawBits() == anchorY.toRawBits() && last.parent === parent) {
                    s.rclip = last
                } else {
                    val base = shape.base
                    // The base contours move by the change of anchor. For example, base at x=10
                    // and anchor at x=25 gives dx=15.
                    val dx = anchorX - shape.baseX; val dy = anchorY - shape.baseY
                    val moved = RClip(
                        shiftPairs(base.edge, dx, dy, base.edge.size),
                        shiftPairs(base.inner, dx, dy, base.inner.size),
                        shiftPairs(base.outer, dx, dy, base.outer.size),
                        parent, shiftPairs(base.safe, dx, dy, base.safe.size),
                        shiftPairs(base.box, dx, dy, 4),
                    )
                    shape.last = moved; shape.lastX = anchorX; shape.lastY = anchorY
                    s.rclip = moved
                }
            }
        }
    }

    private fun rrectClip(
        x: Float, y: Float, w: Float, h: Float, radius: Float,
        parent: RClip?,
    ): RClip {
        val p = rrectPoints(x, y, w, h, radius)
        orient(p)
        val n = p.size / 2
        val inner = FloatArray(p.size); val outer = FloatArray(p.size)
        offsetPolygon(p, n, 1f, inner, outer)
        val box = boxPx(x, y, w, h, radius)
        // Two rectangles that stay a pixel clear of the edges and the rounded corners.
        val lo = box[0]; val lt = box[1]; val ro = box[2]; val bt = box[3]
        // Worked example: lo=0, ro=100, box[4]=8 gives the first rect x from 9 to 91.
        val sr = box[4] + 1f; val sb = box[5] + 1f
        val safe = floatArrayOf(
            lo + sr, lt + 1f, ro - sr, bt - 1f, lo + 1f, lt + sb, ro - 1f, bt - sb,
        )
        return RClip(p, inner, outer, parent, safe, box)
    }

    override fun clipPolygon(points: FloatArray) {
        super.clipPolygon(points)
        // Transform to device space and drop adjacent near-duplicate vertices.
        val cleaned = FloatArray(points.size)
        var n = 0
        var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE; var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        val pt = FloatArray(2); var i = 0
        while (i < points.size) {
            pt[0] = points[i] * state.sx + state.tx; pt[1] = points[i + 1] * state.sy + state.ty
            toDevice(pt)
            val x = pt[0]; val y = pt[1]
            // The first point is always kept, and each later point is dropped only when within
            // 0.01 of the last kept point on both axes. A NaN coordinate fails both tests and is
            // kept.
            if (n <= 0 || !(abs(x - cleaned[n - 2]) < 0.01f) || !(abs(y - cleaned[n - 1]) < 0.01f)) {
                cleaned[n++] = x; cleaned[n++] = y
                minX = min(minX, x); minY = min(minY, y); maxX = max(maxX, x); maxY = max(maxY, y)
            }
            i += 2
        }
        // A closing point that repeats the first is dropped, but only when more than two points
        // remain.
        if (n > 4 && abs(cleaned[0] - cleaned[n - 2]) < 0.01f && abs(cleaned[1] - cleaned[n - 1]) < 0.01f) n -= 2
        // Fewer than three distinct vertices add no polygon clip, though super.clipPolygon has
        // already run.
        if (n / 2 < 3) return
        val p = cleaned.copyOf(n)
        orient(p)
        // Only a convex outline becomes a polygon clip.
        var pn = n / 2
        for (k in 0 until pn) {
            val ax = p[k * 2]; val ay = p[k * 2 + 1]
            val bx = p[((k + 1) % pn) * 2]; val by = p[((k + 1) % pn) * 2 + 1]
            val cx = p[((k + 2) % pn) * 2]; val cy = p[((k + 2) % pn) * 2 + 1]
            // Any turn against the winding that orient leaves, beyond the 0.01 tolerance, marks
            // the outline concave, and no polygon clip is added.
            if ((bx - ax) * (cy - by) - (by - ay) * (cx - bx) < -0.01f) return
        }
        val inner = FloatArray(n); val outer = FloatArray(n)
        offsetPolygon(p, pn, 1f, inner, outer)
        state.rclip = RClip(p, inner, outer, state.rclip, NO_SAFE, floatArrayOf(minX, minY, maxX, maxY, 0f, 0f), false)
    }

    /**
     * Excludes the rectangle from drawing; skipped when it is less than a device pixel wide or tall.
     */
    override fun clipOutRect(x: Float, y: Float, w: Float, h: Float) {
        // A negative width or height also fails this test, so nothing is excluded.
        if (w * abs(state.sx) < 1f || h * abs(state.sy) < 1f) return
        val p = floatArrayOf(x, y, x + w, y, x + w, y + h, x, y + h)
        transformInPlace(p)
        toDevice(p)
        orient(p)
        val n = 4
        val inner = FloatArray(8); val outer = FloatArray(8)
        offsetPolygon(p, n, 1f, inner, outer)
        state.hole = RClip(p, inner, outer, state.hole, NONE, NONE)
    }

    /**
     * Clips to an arbitrary path. Results are cached per path and transform while the transform has
     * no rotation or projection; a single convex outline becomes a polygon clip, anything else a
     * [Region] bounded by a scissor on the path's bounds.
     */
    override fun clipPath(path: PolyPath, difference: Boolean) {
        val s = state
        val key = if (s.rot == null && s.proj == null)
            RegionKey(path, floatArrayOf(s.sx, s.sy, s.tx, s.ty), difference) else null
        val cached = key?.let { regions[it] }
        if (cached != null) {
            // A cached outline is still in local coordinates, and clipPolygon transforms it again
            // under the current state.
            cached.outline?.let { clipPolygon(it); return }
            val b = cached.bounds
            // A difference clip gets no scissor, because the area outside the path stays drawable.
            if (!difference) clipRect(b[0], b[1], b[2] - b[0], b[3] - b[1])
            cached.region?.let {
                // Each new region chains the current one as its parent, so the clips accumulate.
                state.region = Region(it.pieces, it.box, it.bounds, it.bottoms, it.src, it.sizes, it.evenOdd, state.region)
            }
            return
        }
        val loops = flatten(path)
        if (loops.isEmpty()) {
            // A zero-size rect leaves no drawable area.
            if (!difference) clipRect(0f, 0f, 0f, 0f)  // empty clip: nothing draws
            return
        }
        var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE; var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        val device = ArrayList<FloatArray>(loops.size)
        for (loop in loops) {
            var i = 0
            while (i < loop.size) {
                // Bounds are gathered in local space because clipRect applies the transform
                // itself.
                minX = min(minX, loop[i]); maxX = max(maxX, loop[i])
                minY = min(minY, loop[i + 1]); maxY = max(maxY, loop[i + 1]); i += 2
            }
            // The copy keeps loops in local space for clipPolygon and the cache.
            device.add(loop.copyOf().also { transformInPlace(it); toDevice(it) })
        }
        // A difference clip is never treated as convex and always builds a region.
        val convex = !difference && device.size == 1 && convexOutline(device[0])
        val region = if (convex) null else region(device, path.evenOdd, difference)
        if (key != null) regions[RegionKey(path.snapshot(), key.transform, difference)] =
            RegionEntry(region, if (convex) loops[0] else null, floatArrayOf(minX, minY, maxX, maxY))
        if (convex) { clipPolygon(loops[0]); return }
        if (!difference) clipRect(minX, minY, maxX - minX, maxY - minY)
        region?.let {
            state.region = Region(it.pieces, it.box, it.bounds, it.bottoms, it.src, it.sizes, it.evenOdd, state.region)
        }
    }

    /**
     * Whether a device-space outline is convex, judged after dropping near-duplicate points.
     * Outlines with fewer than three distinct points count as convex.
     */
    private fun convexOutline(points: FloatArray): Boolean {
        val p = FloatArray(points.size)
        var n = 0
        var i = 0
        while (i < points.size) {
            if (n <= 0 || !(abs(points[i] - p[n - 2]) < 0.01f) || !(abs(points[i + 1] - p[n - 1]) < 0.01f))
                { p[n++] = points[i]; p[n++] = points[i + 1] }
            i += 2
        }
        if (n > 4 && abs(p[0] - p[n - 2]) < 0.01f && abs(p[1] - p[n - 1]) < 0.01f) n -= 2
        val pn = n / 2
        // Such an outline passes as convex, and clipPolygon then adds no polygon clip for it.
        if (pn < 3) return true
        // Multiplying by the area's sign lets either winding direction pass the same test.
        val sign = if (signedArea(p, pn) >= 0f) 1f else -1f
        var turn = 0.0
        var k = 0
        while (k < pn) {
            val ax = p[k * 2]; val ay = p[k * 2 + 1]
            val bx = p[((k + 1) % pn) * 2]; val by = p[((k + 1) % pn) * 2 + 1]
            val cx = p[((k + 2) % pn) * 2]; val cy = p[((k + 2) % pn) * 2 + 1]
            val cross = ((bx - ax) * (cy - by) - (by - ay) * (cx - bx)) * sign
            if (cross < -0.01f) return false
            // Adds each vertex's turning angle. A simple convex outline totals 2π, and a star that
            // winds twice totals 4π, so the 3π limit separates them.
            turn += atan2(cross.toDouble(), ((bx - ax) * (cx - bx) + (by - ay) * (cy - by)).toDouble())
            k++
        }
        // A simple convex outline turns by 2π in total; outlines that wind further are rejected.
        return turn < 3.0 * PI
    }

    companion object {
        private val NONE = FloatArray(0)
        private val NO_SAFE = FloatArray(0)
    }
}
