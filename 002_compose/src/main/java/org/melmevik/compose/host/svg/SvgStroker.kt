package org.melmevik.compose.host.svg

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Converts dashed paths and stroke outlines into plain fill geometry.
 *
 * Strokes are built as quads per segment plus joint geometry (miter/bevel/
 * round). Square caps are expressed as extended end geometry.
 */
object SvgStroker {

    const val BUTT = 0; const val ROUND = 1; const val SQUARE = 2
    /**
     * Joins reuse the cap value ROUND (1), so a join of 1 means round; 0 is miter and 2 is bevel.
     */
    const val MITER = 0; const val BEVEL = 2

    /** Split polylines at dash pattern boundaries. */
    fun dash(lines: List<Polyline>, pattern: FloatArray, offset: Float): List<Polyline> {
        val len = pattern.sum()
        if (len <= 0f) return lines
        val out = ArrayList<Polyline>()
        for (line in lines) {
            // A closed line gets its first point appended so the closing segment is dashed too.
            val pts = if (line.closed) line.pts + floatArrayOf(line.pts[0], line.pts[1]) else line.pts
            // An odd-length pattern repeats with dashes and gaps swapped, so its period is two passes.
            val period = if (pattern.size % 2 == 1) len * 2f else len
            // Brings the offset into [0, period); with period 10, an offset of -3 becomes 7.
            var off = offset % period; if (off < 0f) off += period
            var phase = 0; var rem = off; var steps = 0
            // Finds the pattern entry holding the offset. Zero-length entries are stepped over,
            // except where the offset lands exactly on them.
            while (rem > 0f && rem >= pattern[phase]) { rem -= pattern[phase]; phase = (phase + 1) % pattern.size; steps++ }
            var left = pattern[phase] - rem
            // Entries alternate between dashes and gaps, starting with a dash.
            var on = steps % 2 == 0
            var cur = Floats(); if (on) cur.add(pts[0], pts[1])
            var ax = pts[0]; var ay = pts[1]
            for (i in 0 until pts.size / 2 - 1) {
                val bx = pts[i * 2 + 2]; val by = pts[i * 2 + 3]
                var d = sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay))
                // One segment can cross several pattern boundaries, so it is cut once at each
                // boundary.
                while (d > left) {
                    val t = left / d
                    val mx = ax + (bx - ax) * t; val my = ay + (by - ay) * t
                    // A dash is kept only if it has at least two points (4 floats).
                    if (on) { cur.add(mx, my); if (cur.size >= 4) out.add(Polyline(cur.toArray(), false)); cur.clear() }
                    else cur.add(mx, my)
                    ax = mx; ay = my; d -= left; on = !on
                    phase = (phase + 1) % pattern.size; left = pattern[phase]
                }
                // The unused part of the current entry carries over into the next segment.
                left -= d; ax = bx; ay = by
                if (on) cur.add(bx, by)
            }
            // A dash still open at the end of the line is flushed here.
            if (on && cur.size >= 4) out.add(Polyline(cur.toArray(), false))
        }
        return out
    }

    /**
     * Build stroke outline polygons. Each output item is a flat coordinate array
     * representing one convex quad (4 points) or a join, cap or disc polygon.
     *
     * Approach:
     *   - For each segment: emit one quad (rectangle between the two endpoints,
     *     extruded ± hw along the segment normal).
     *   - For each interior joint: emit a small polygon:
     *       - bevel: triangle connecting the vertex and the two outer corners.
     *       - miter: four-corner poly (the two segment quads extended to a point).
     *       - round: a full disc around the vertex.
     *   - For caps: butt — nothing extra. round — disc at the endpoint.
     *     Any other cap — extended rectangle at the endpoint.
     */
    fun stroke(lines: List<Polyline>, hw: Float, cap: Int, join: Int, miterLimit: Float, tol: Float): List<FloatArray> {
        val out = ArrayList<FloatArray>()
        for (line in lines) {
            val raw = line.pts
            // Drop coincident vertices.
            val eps = tol * 1e-3f
            val p = Floats()
            for (i in raw.indices step 2) {
                // Written as !(x <= eps) so NaN coordinates count as distinct points.
                if (p.size < 2 || !(abs(p.data[p.size - 2] - raw[i]) <= eps) ||
                    !(abs(p.data[p.size - 1] - raw[i + 1]) <= eps)) p.add(raw[i], raw[i + 1])
            }
            var n = p.size / 2
            val pts = p.data
            // A closed line needs at least 3 distinct points; otherwise it is stroked as open.
            val closed = line.closed && n > 2
            // Drop a closing duplicate vertex (M..Z landing back on the start).
            if (closed && abs(pts[0] - pts[(n - 1) * 2]) <= eps && abs(pts[1] - pts[(n - 1) * 2 + 1]) <= eps) n--
            if (n == 1) {
                when (cap) {
                    ROUND -> out.add(circle(pts[0], pts[1], hw, tol))
                    SQUARE -> out.add(floatArrayOf(
                        pts[0] - hw, pts[1] - hw, pts[0] + hw, pts[1] - hw,
                        pts[0] + hw, pts[1] + hw, pts[0] - hw, pts[1] + hw))
                }
                continue
            }
            // Segment body quads.
            val segCount = if (closed) n else n - 1
            for (s in 0 until segCount) {
                val ax = pts[s * 2]; val ay = pts[s * 2 + 1]
                val b = (s + 1) % n
                val bx = pts[b * 2]; val by = pts[b * 2 + 1]
                val len = sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay))
                // The normal has length hw. For (0,0)-(10,0) with hw 2: nx=0, ny=2.
                val nx = -(by - ay) / len * hw
                val ny = (bx - ax) / len * hw
                // Quad (a+n, b+n, b-n, a-n) with right-hand normal winding.
                out.add(floatArrayOf(
                    ax + nx, ay + ny, bx + nx, by + ny, bx - nx, by - ny, ax - nx, ay - ny))
            }
            // Interior joints.
            val jStart = if (closed) 0 else 1
            val jEnd = if (closed) n else n - 1
            for (jIdx in jStart until jEnd) {
                val prev = (jIdx - 1 + n) % n
                val nxt = (jIdx + 1) % n
                val px = pts[jIdx * 2]; val py = pts[jIdx * 2 + 1]
                var d0x = px - pts[prev * 2];     var d0y = py - pts[prev * 2 + 1]
                var d1x = pts[nxt * 2] - px;      var d1y = pts[nxt * 2 + 1] - py
                val d0L = sqrt(d0x * d0x + d0y * d0y); val d1L = sqrt(d1x * d1x + d1y * d1y)
                d0x /= d0L; d0y /= d0L; d1x /= d1L; d1y /= d1L
                val avgDir = (d0x * d1y - d0y * d1x)   // cross product sign
                val dot = d0x * d1x + d0y * d1y
                // For a no-turn (colinear same direction) skip entirely.
                if (kotlin.math.abs(avgDir) < 1e-6f && dot > 0f) continue
                // A turn whose outer bulge stays within tolerance gets a plain bevel.
                val tight = hw * (1f - sqrt(((1f + dot) / 2f).coerceAtLeast(0f))) < tol
                if (join == ROUND && !tight) {
                    out.add(circle(px, py, hw, tol))
                    continue
                }
                // Puts the outer corners on the side opposite the turn.
                val sign = if (avgDir > 0f) -1f else 1f
                // Outer corners.
                val ox0 = px - d0y * hw * sign; val oy0 = py + d0x * hw * sign
                val ox1 = px - d1y * hw * sign; val oy1 = py + d1x * hw * sign
                // Ratio of miter length to stroke width, 1/cos(turn/2). A 90° turn gives √2. A
                // full reversal gives MAX_VALUE, which always falls back to bevel.
                val miterD = if (1f + dot > 1e-6f) sqrt(2f / (1f + dot)) else Float.MAX_VALUE
                if (join == MITER && miterD <= miterLimit && !tight) {
                    // Miter outer point: intersection of the two outer offset lines.
                    val mxn = -d0y - d1y; val myn = d0x + d1x
                    val ml = sqrt(mxn * mxn + myn * myn)
                    // The sum of the normals vanishes when the directions are opposite.
                    if (ml > 1e-6f) {
                        val mox = mxn / ml * sign * hw * miterD
                        val moy = myn / ml * sign * hw * miterD
                        out.add(floatArrayOf(px, py, ox0, oy0, px + mox, py + moy, ox1, oy1))
                        continue
                    }
                }
                // Bevel (or miter that exceeded the limit): a single notch
                // between the two outer corners.
                out.add(floatArrayOf(px, py, ox0, oy0, ox1, oy1))
            }
            // Caps.
            if (!closed && cap != BUTT) for (end in 0..1) {
                val i = if (end == 0) 0 else n - 1
                // j is the neighbour used to find the outward direction of the cap.
                val j = if (end == 0) 1 else n - 2
                val ex = pts[i * 2]; val ey = pts[i * 2 + 1]
                when (cap) {
                    ROUND -> out.add(circle(ex, ey, hw, tol))
                    else -> {
                        var ddx = ex - pts[j * 2]; var ddy = ey - pts[j * 2 + 1]
                        val dl = sqrt(ddx * ddx + ddy * ddy); ddx = ddx / dl * hw; ddy = ddy / dl * hw
                        // Extended quad (end + d-90° sideways, forward, perpendicular)
                        out.add(floatArrayOf(
                            ex - ddy, ey + ddx, ex - ddy + ddx, ey + ddx + ddy,
                            ex + ddy + ddx, ey - ddx + ddy, ex + ddy, ey - ddx))
                    }
                }
            }
        }
        // Every outline piece must be wound consistently so that overlapping
        // pieces fill together under nonzero fill. Normalize to one orientation.
        for (k in out.indices) out[k] = oriented(out[k])
        return out
    }

    /** Regular polygon approximating a circle. */
    fun circle(cx: Float, cy: Float, r: Float, tol: Float): FloatArray {
        // Picks the step angle whose chord sagitta equals tol. With r 10 and tol 0.1 this gives 23
        // sides. When r <= tol the step is π/4.
        val step = if (r > tol) 2f * acos(1 - tol / r) else PI.toFloat() / 4f
        // Clamped to 8 to 720 sides.
        val n = ceil(2 * PI / step).toInt().coerceIn(8, 720)
        return FloatArray(n * 2) { i ->
            val a = (i / 2) * 2 * PI / n
            if (i % 2 == 0) cx + r * cos(a).toFloat() else cy + r * sin(a).toFloat()
        }
    }

    /** Force a polygon to one winding (positive shoelace in y-down == CW) so
     *  nonzero fill can't drop overlapping same-direction pieces. */
    private fun oriented(p: FloatArray): FloatArray {
        var s = 0f
        val n = p.size / 2
        for (k in 0 until n) {
            val j = (k + 1) % n
            // Accumulates twice the signed area (shoelace formula).
            s += p[k * 2] * p[j * 2 + 1] - p[j * 2] * p[k * 2 + 1]
        }
        // Zero-area polygons are returned unchanged.
        if (s >= 0f) return p
        val r = FloatArray(p.size)
        for (k in 0 until n) { r[k * 2] = p[(n - 1 - k) * 2]; r[k * 2 + 1] = p[(n - 1 - k) * 2 + 1] }
        return r
    }
}
