package org.melmevik.compose.render

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

public abstract class PolyTessellator : PolyRenderer {

    /** A fade mask, chained to the mask it was pushed inside. */
    protected class Mask(
        val fade: PolyFade,
        val parent: Mask?,
    )

    private var state = State(1f, 1f, 0f, 0f, 1f, null, null)

    private var batchPremul = false

    // One log per clip slot; emitted quads are recorded into the newest.
    private val clipLogs = ArrayList<ClipLog>()

    private var antiAliased = true

    private var shading: PolyGradient? = null
    private var recording = false
    private val uvTmp = FloatArray(2)

    // Corners of the quad being assembled, in device space.
    private val qx: FloatArray
    private val qy: FloatArray
    private val qu: FloatArray
    private val qv: FloatArray
    private val qc: IntArray
    private var qn = 0

    // Moves each vertex along the mitred normal of its two edges, half a pixel inward and half a
    // pixel outward; repeated points are skipped when looking for the neighbouring edges.
    private fun offsetPolygon(p: FloatArray, n: Int, dir: Float, inner: FloatArray, outer: FloatArray) {
        for (i in 0 until n) {
            var prev = (i + n - 1) % n
            var next = (i + 1) % n
            var s = 2
            // Steps back past points equal to this one so the edge has a real direction; it gives
            // up after n - 1 tries. An edge of near-zero length keeps its length divisor at 1.
            while (s < n && offsetPolygonSame(p, prev, i)) {
                prev = (i + n - s) % n
                s++
            }
            s = 2
            while (s < n && offsetPolygonSame(p, next, i)) {
                next = (i + s) % n
                s++
            }
            var e0x = p[2 * i] - p[2 * prev]
            var e0y = p[2 * i + 1] - p[2 * prev + 1]
            var e1x = p[2 * next] - p[2 * i]
            var e1y = p[2 * next + 1] - p[2 * i + 1]
            val l0 = length(e0x, e0y).let { if (it > 1e-4f) it else 1f }
            val l1 = length(e1x, e1y).let { if (it > 1e-4f) it else 1f }
            e0x /= l0; e0y /= l0; e1x /= l1; e1y /= l1
            val n0x = -e0y * dir
            val n0y = e0x * dir
            val n1x = -e1y * dir
            val n1y = e1x * dir
            var mx = (n0x + n1x) / 2f
            var my = (n0y + n1y) / 2f
            val d2 = mx * mx + my * my
            if (d2 > 1e-6f) {
                // Scaling the mean of the two unit normals by 1/d2 gives the mitre offset: at a
                // right angle the mean (0.5, 0.5) has d2 = 0.5, so k = 2 and the offset (1, 1) is
                // √2 long. The cap of 4 keeps sharp spikes from shooting far out. When d2 is near
                // zero, as at a reversal, the vertex is not moved.
                val k = (1f / d2).coerceAtMost(4f)
                mx *= k; my *= k
            }
            val x = p[2 * i]
            val y = p[2 * i + 1]
            // Without antialiasing inner and outer both equal the input point.
            val reach = if (antiAliased) 0.5f else 0f
            inner[2 * i] = x + mx * reach
            inner[2 * i + 1] = y + my * reach
            outer[2 * i] = x - mx * reach
            outer[2 * i + 1] = y - my * reach
        }
    }

    private fun earClip(p: FloatArray, n: Int): IntArray {
        // Room for n - 2 triangles, the most a simple polygon of n points can give.
        val out = IntArray((n - 2).coerceAtLeast(0) * 3)
        if (n < 3) return out
        val ccw = signedArea(p, n) < 0f
        val prev = ints(4, n); val next = ints(5, n); val reflex = ints(6, n)
        for (i in 0 until n) { prev[i] = (i + n - 1) % n; next[i] = (i + 1) % n }
        for (i in 0 until n)
            reflex[i] = if (earClipConvex(p, ccw, prev[i], i, next[i])) 0 else 1
        var t = 0
        var size = n
        var b = 0
        var stall = 0
        // Stops after a full lap with no ear found, so a degenerate or self-crossing polygon ends
        // early and the output is trimmed to the triangles made.
        while (size > 3 && stall < size) {
            val a = prev[b]; val c = next[b]
            if (reflex[b] == 0 && !earClipBlocked(next, reflex, p, this, a, b, c)) {
                out[t++] = a; out[t++] = b; out[t++] = c
                next[a] = c; prev[c] = a
                size--
                reflex[a] = if (earClipConvex(p, ccw, prev[a], a, c)) 0 else 1
                reflex[c] = if (earClipConvex(p, ccw, a, c, next[c])) 0 else 1
                // Steps back to a, whose convexity just changed, so it is tried next.
                b = a
                stall = 0
            } else {
                b = c; stall++
            }
        }
        if (size == 3) { out[t++] = prev[b]; out[t++] = b; out[t++] = next[b] }
        return if (t == out.size) out else out.copyOf(t)
    }

    // True when the point is inside or on the triangle, whichever way the triangle winds.
    private fun pointInTri(px: Float, py: Float, p: FloatArray, a: Int, b: Int, c: Int): Boolean {
        val d1 = pointInTriSide(px, py, p[2 * a], p[2 * a + 1], p[2 * b], p[2 * b + 1])
        val d2 = pointInTriSide(px, py, p[2 * b], p[2 * b + 1], p[2 * c], p[2 * c + 1])
        val d3 = pointInTriSide(px, py, p[2 * c], p[2 * c + 1], p[2 * a], p[2 * a + 1])
        val neg = d1 < 0f || d2 < 0f || d3 < 0f
        val pos = d1 > 0f || d2 > 0f || d3 > 0f
        // A point on an edge has a zero side value, so it counts as inside.
        return !(neg && pos)
    }

    // Flattens each subpath into a loop of x, y pairs, with curves as runs of short lines.
    private fun flatten(path: PolyPath): List<FloatArray> {
        val loops = ArrayList<FloatArray>()
        var cur = FloatArray(32); var size = 0
        var lastX = 0f; var lastY = 0f
        fun push(x: Float, y: Float) {
            if (size == cur.size) cur = cur.copyOf(size * 2)
            cur[size++] = x; cur[size++] = y
        }
        // Keeps the finished loop when at least three points remain once repeats are dropped.
        fun endLoop() {
            val loop = dedupe(cur, size)
            if (loop.size >= 6) loops.add(loop)
            size = 0
        }
        path.visit(object : PolyPath.Visitor {
            override fun onMoveTo(x: Float, y: Float) {
                // A moveTo with no points before it yields an empty loop, which endLoop drops.
                endLoop()
                push(x, y); lastX = x; lastY = y
            }
            override fun onLineTo(x: Float, y: Float) { push(x, y); lastX = x; lastY = y }
            override fun onQuadTo(cx: Float, cy: Float, x: Float, y: Float) {
                // About one segment per 4 units of control-polygon length. Legs of 10 and 30 give
                // ceil(40 / 4) = 10 steps, and a tiny curve gets a single straight step. Steps
                // start at 1 because the start point is already in the loop.
                val steps = ceil((length(cx - lastX, cy - lastY) + length(x - cx, y - cy)) / 4f).toInt().coerceIn(1, 24)
                for (i in 1..steps) {
                    val t = i / steps.toFloat(); val mt = 1f - t
                    push(mt * mt * lastX + 2f * mt * t * cx + t * t * x, mt * mt * lastY + 2f * mt * t * cy + t * t * y)
                }
                lastX = x; lastY = y
            }
            override fun onCubicTo(c1x: Float, c1y: Float, c2x: Float, c2y: Float, x: Float, y: Float) {
                val steps = ceil((length(c1x - lastX, c1y - lastY) + length(c2x - c1x, c2y - c1y) + length(x - c2x, y - c2y)) / 4f).toInt().coerceIn(1, 32)
                for (i in 1..steps) {
                    val t = i / steps.toFloat(); val mt = 1f - t
                    push(mt * mt * mt * lastX + 3f * mt * mt * t * c1x + 3f * mt * t * t * c2x + t * t * t * x,
                    mt * mt * mt * lastY + 3f * mt * mt * t * c1y + 3f * mt * t * t * c2y + t * t * t * y)
                }
                lastX = x; lastY = y
            }
            // Closing does not end the loop, since every loop is treated as closed. It only moves
            // the start of the next segment back to the loop's first point.
            override fun onClose() { lastX = cur[0]; lastY = cur[1] }
        })
        endLoop()
        return loops
    }

    // Drops points within 0.001 of the point kept before them, and the last point when it
    // repeats the first. size counts floats, not points.
    private fun dedupe(p: FloatArray, size: Int = p.size): FloatArray {
        val out = FloatArray(size)
        var n = 0
        var i = 0
        while (i < size) {
            val x = p[i]
            val y = p[i + 1]
            // Points are compared with the last point kept, so a run of tiny steps is dropped
            // until it drifts more than 0.001 away. The first point is always kept.
            if (n < 2 || length(out[n - 2] - x, out[n - 1] - y) > 0.001f) {
                out[n++] = x; out[n++] = y
            }
            i += 2
        }
        // Needs at least two points, so a lone point is never removed against itself.
        if (n >= 4 && length(out[0] - out[n - 2], out[1] - out[n - 1]) <= 0.001f) n -= 2
        return if (n == out.size) out else out.copyOf(n)
    }

    // Emits the quad in the given order, or reversed after the first corner when its signed area
    // is positive, so every quad reaches the batch with the same winding.
    @Suppress("LongParameterList")
    private fun quadVerts(
        x0: Float, y0: Float, u0: Float, v0: Float, c0: Int,
        x1: Float, y1: Float, u1: Float, v1: Float, c1: Int,
        x2: Float, y2: Float, u2: Float, v2: Float, c2: Int,
        x3: Float, y3: Float, u3: Float, v3: Float, c3: Int,
    ) {
        val ax = x1 - x0
        val ay = y1 - y0
        val bx = x2 - x0
        val by = y2 - y0
        val cx = x3 - x0
        val cy = y3 - y0
        // Twice the signed area of the quad, summed over the triangles (0,1,2) and (0,2,3).
        val area = ax * by - bx * ay + (bx * cy - cx * by)
        if (recording) {
            // The recording path keeps only positions and colors, and nothing reaches vertex.
            if (area > 0f) { record(x0, y0, c0); record(x3, y3, c3); record(x2, y2, c2); record(x1, y1, c1) }
            else { record(x0, y0, c0); record(x1, y1, c1); record(x2, y2, c2); record(x3, y3, c3) }
            return
        }
        if (area > 0f) {
            vertex(x0, y0, u0, v0, c0)
            vertex(x3, y3, u3, v3, c3)
            vertex(x2, y2, u2, v2, c2)
            vertex(x1, y1, u1, v1, c1)
        } else {
            vertex(x0, y0, u0, v0, c0)
            vertex(x1, y1, u1, v1, c1)
            vertex(x2, y2, u2, v2, c2)
            vertex(x3, y3, u3, v3, c3)
        }
    }

    private var textFill: PolyImageFill? = null
    private var fillSx = 0f
    private var fillSy = 0f
    private var fillTx = 0f
    private var fillTy = 0f
    private var polyUsed = 0
    private val clipA: ArrayList<Poly>

    // Sets the image that tints text and keeps the current scale and translation, which map
    // vertices into the fill's space.
    internal fun textFill(fill: PolyImageFill?) {
        textFill = fill
        // The transform is captured now, so later changes to the state do not move the fill.
        val s = state
        fillSx = s.sx; fillSy = s.sy; fillTx = s.tx; fillTy = s.ty
    }

    // Corners of the quad being assembled before the warp, in path space.
    private val wx: FloatArray
    private val wy: FloatArray
    private val wu: FloatArray
    private val wv: FloatArray
    private val wc: IntArray
    private val warpPt: FloatArray
    private fun warpedVertex(x: Float, y: Float, u: Float, v: Float, color: Int) {
        val sh = shading
        if (sh == null) {
            wu[qn] = u; wv[qn] = v
        } else {
            // Shading is taken from path-space x and y, before any rotation or projection.
            shade(sh, x, y, uvTmp); wu[qn] = uvTmp[0]; wv[qn] = uvTmp[1]
        }
        wx[qn] = x; wy[qn] = y; wc[qn] = color
        qn++
        if (qn < 4) return
        qn = 0
        val s = state
        val q = s.proj
        val fill = textFill
        // Bounds of the projected corners, and the range of w across them.
        var x0 = Float.MAX_VALUE; var y0 = Float.MAX_VALUE
        var x1 = -Float.MAX_VALUE; var y1 = -Float.MAX_VALUE
        var w0 = Float.MAX_VALUE; var w1 = -Float.MAX_VALUE
        for (i in 0..3) {
            // Rotation is applied before the projection.
            val m = s.rot
            val rx = if (m == null) wx[i] else m[0] * wx[i] + m[1] * wy[i] + m[4]
            val ry = if (m == null) wy[i] else m[2] * wx[i] + m[3] * wy[i] + m[5]
            var px = rx; var py = ry
            if (q != null) {
                // w is clamped to at least 0.05 so a corner at or behind the eye never divides by
                // zero or flips sign.
                val w = (q[6] * rx + q[7] * ry + q[8]).coerceAtLeast(0.05f)
                w0 = min(w0, w); w1 = maxOf(w1, w)
                px = (q[0] * rx + q[1] * ry + q[2]) / w
                py = (q[3] * rx + q[4] * ry + q[5]) / w
            }
            x0 = min(x0, px); y0 = min(y0, py); x1 = maxOf(x1, px); y1 = maxOf(y1, py)
        }
        val extent = maxOf(x1 - x0, y1 - y0)
        // A projection whose w barely changes across the quad needs no subdivision.
        val projects = q != null && w1 > w0 * 1.002f
        // For example, a projected quad 100 across gets ceil(100 / 24) = 5 cells per side. With an
        // image fill it gets ceil(100 / 12) = 9, capped to 8 below, so one quad is never cut into
        // more than 64 cells.
        var n = if (projects) ceil(extent / 24f).toInt() else 1
        // An image fill is sampled at the cell corners, so it subdivides finer.
        if (fill != null) n = max(n, ceil(extent / 12f).toInt())
        val n12 = n.coerceIn(1, 8)
        val step = 1f / n12
        val log = clipLogs.lastOrNull()
        // Each cell is logged and cut as a quad of its own.
        for (r in 0 until n12) for (cl in 0 until n12) {
            this.warpCorner(0, cl * step, r * step, fill)
            this.warpCorner(1, (cl + 1) * step, r * step, fill)
            this.warpCorner(2, (cl + 1) * step, (r + 1) * step, fill)
            this.warpCorner(3, cl * step, (r + 1) * step, fill)
            if (log != null) logQuad(log, s.rot != null)
            cutQuad(s.clip, s.rclip, s.mask, s.hole, s.region)
        }
    }

    // Fills corner k of the current cell from its position (a, b) in the warped quad, tinted by
    // the fill image when there is one.
    private fun warpCorner(k: Int, a: Float, b: Float, fill: PolyImageFill?) {
        val x = bilinear(wx, a, b)
        val y = bilinear(wy, a, b)
        var c = PolyGradient.lerpArgb(
            PolyGradient.lerpArgb(wc[0], wc[1], a), PolyGradient.lerpArgb(wc[3], wc[2], a), b,
        )
        // Undoes the scale and translation captured by textFill, so the fill is sampled in its own
        // space before the point goes to device space.
        if (fill != null) c = tinted(c, fillSample(fill, (x - fillTx) / fillSx, (y - fillTy) / fillSy))
        val pt = warpPt
        pt[0] = x; pt[1] = y; toDevice(pt)
        qx[k] = pt[0]; qy[k] = pt[1]
        qu[k] = bilinear(wu, a, b); qv[k] = bilinear(wv, a, b); qc[k] = c
    }

    // Corners run around the quad: 0 and 1 along the top, 3 and 2 along the bottom.
    private fun bilinear(p: FloatArray, a: Float, b: Float): Float {
        val top = p[0] + (p[1] - p[0]) * a
        val bot = p[3] + (p[2] - p[3]) * a
        return top + (bot - top) * b
    }

    // Bilinear sample of the fill's RGBA bitmap at (x, y), returned as ARGB.
    private fun fillSample(f: PolyImageFill, x: Float, y: Float): Int {
        val b = f.bitmap
        val bw = b.width
        val bh = b.height
        if (bw <= 0 || bh <= 0) return 0
        // The half-pixel shift centres samples on pixel centres; neighbours outside the bitmap
        // clamp to the edge pixel. For example, u = 0 gives fx = -0.5, so the edge pixel is used
        // at full weight.
        val fx = f.u(x, y) * bw - 0.5f
        val fy = f.v(x, y) * bh - 0.5f
        val ix = floor(fx).toInt()
        val iy = floor(fy).toInt()
        val ax = fx - ix
        val ay = fy - iy
        val xa = ix.coerceIn(0, bw - 1); val xb = (ix + 1).coerceIn(0, bw - 1)
        val ya = iy.coerceIn(0, bh - 1); val yb = (iy + 1).coerceIn(0, bh - 1)
        val px = b.pixels
        var out = 0
        val o00 = (ya * bw + xa) * 4; val o10 = (ya * bw + xb) * 4
        val o01 = (yb * bw + xa) * 4; val o11 = (yb * bw + xb) * 4
        for (ch in 0..3) {
            val c00 = (px[o00 + ch].toInt() and 0xFF).toFloat()
            val c10 = (px[o10 + ch].toInt() and 0xFF).toFloat()
            val c01 = (px[o01 + ch].toInt() and 0xFF).toFloat()
            val c11 = (px[o11 + ch].toInt() and 0xFF).toFloat()
            val top = c00 + (c10 - c00) * ax
            val bottom = c01 + (c11 - c01) * ax
            // Bytes are read as R, G, B, A and packed as ARGB: channel 3 goes to bit 24, channels
            // 0 to 2 go to bits 16, 8 and 0.
            out = out or ((top + (bottom - top) * ay + 0.5f).toInt().coerceIn(0, 255) shl (if (ch == 3) 24 else 16 - ch * 8))
        }
        return out
    }

    // Multiplies the color by the fill sample channel by channel; in a premultiplied batch the
    // color channels also take the fill's alpha.
    private fun tinted(color: Int, fill: Int): Int {
        val fa = fill ushr 24
        // Alpha is rounded with +127; the color channels are truncated.
        var out = ((((color ushr 24) * fa) + 127) / 255) shl 24
        for (sh in intArrayOf(16, 8, 0)) {
            var c = (((color ushr sh) and 0xFF) * ((fill ushr sh) and 0xFF)) / 255
            // The fill is taken as straight alpha, so a premultiplied batch scales its color
            // channels too: color 0xFF808080 with fill 0x80FFFFFF gives alpha 128 and channel 128
            // * 128 / 255 = 64.
            if (batchPremul) c = c * fa / 255
            out = out or (c shl sh)
        }
        return out
    }

    private fun vertex(x: Float, y: Float, u: Float, v: Float, color: Int) {
        // While discarding, vertices are dropped, and qn does not advance.
        if (discarding) return
        val s = state
        if (textFill == null && s.proj == null) {
            // No fill and no projection: corners go straight to device space and the quad is cut
            // once the fourth arrives.
            val m = s.rot
            val i = qn
            if (m == null) {
                qx[i] = x; qy[i] = y
            } else {
                qx[i] = m[0] * x + m[1] * y + m[4]
                qy[i] = m[2] * x + m[3] * y + m[5]
            }
            val sh = shading
            if (sh == null) {
                qu[i] = u; qv[i] = v
            } else {
                shade(sh, x, y, uvTmp); qu[i] = uvTmp[0]; qv[i] = uvTmp[1]
            }
            qc[i] = color
            // After each of the first three corners this only advances qn. On the fourth it resets
            // qn to 0 and lets the quad through.
            if ((i < 3).let { if (it) qn = i + 1 else qn = 0; !it }) {
                val log = clipLogs.lastOrNull()
                if (log != null) logQuad(log, m != null)
                cutQuad(s.clip, s.rclip, s.mask, s.hole, s.region)
            }
        } else {
            warpedVertex(x, y, u, v, color);
        }
    }

    // Clips the assembled quad against the box, the clip chain, the hole chain, the regions and
    // the masks in turn, then emits what is left.
    private fun cutQuad(box: FloatArray?, clipped: RClip?, masked: Mask?, hole: RClip?, region: Region?) {
        var crosses = 0
        if (box != null) {
            val l = box[0]; val t = box[1]; val r = box[2]; val b = box[3]
            // A quad with every corner beyond one edge of the box is dropped at once.
            if (allAtMost(qx, l) || allAtLeast(qx, r) || allAtMost(qy, t) || allAtLeast(qy, b)) return
            if (!allWithin(qx, l, r) || !allWithin(qy, t, b)) {
                val minX = min(min(qx[0], qx[1]), min(qx[2], qx[3]))
                val maxX = max(max(qx[0], qx[1]), max(qx[2], qx[3]))
                val minY = min(min(qy[0], qy[1]), min(qy[2], qy[3]))
                val maxY = max(max(qy[0], qy[1]), max(qy[2], qy[3]))
                // Bit 1 is left, 2 right, 4 top and 8 bottom. Only the crossed edges are passed to
                // boxCut.
                if (minX < l) crosses = 1
                if (maxX > r) crosses = crosses or 2
                if (minY < t) crosses = crosses or 4
                if (maxY > b) crosses = crosses or 8
                if (crosses != 0 && clearOutside(box)) crosses = 0
            }
        }
        var rclip = clipped
        // Only the leading clips that already contain the quad are skipped. From the first one
        // that does not, every parent is applied.
        while (rclip != null && quadInside(rclip)) rclip = rclip.parent
        var mask = masked
        // Fully opaque masks at the head of the chain are skipped the same way.
        while (mask != null && maskOpaque(mask.fade)) mask = mask.parent
        // Nothing to cut: the quad goes out as it is.
        if (crosses == 0 && rclip == null && mask == null && hole == null && region == null) {
            emitQuad()
            return
        }
        polyUsed = 0
        val quad = poly()
        for (i in 0..3) quad.add(qx[i], qy[i], qu[i], qv[i], qc[i])
        var a = clipA; a.clear()
        // box is not null here, because crosses is only set inside the box check.
        if (crosses == 0) a.add(quad) else boxCut(quad, box!!, crosses, a)
        var buf = a
        if (rclip != null && buf.isNotEmpty()) {
            var c: RClip? = rclip
            while (c != null && buf.isNotEmpty()) {
                val out = other(buf)
                for (p in buf) cut(p, c, out)
                buf = out
                c = c.parent
            }
        }
        if (hole != null && buf.isNotEmpty()) {
            var c: RClip? = hole
            while (c != null && buf.isNotEmpty()) {
                val out = other(buf)
                for (p in buf) cutHole(p, c, out)
                buf = out
                c = c.parent
            }
        }
        var g = region
        while (g != null && buf.isNotEmpty()) {
            val out = other(buf)
            for (p in buf) cutRegion(p, g, out)
            buf = out
            g = g.parent
        }
        while (mask != null && buf.isNotEmpty()) {
            val m = mask.fade
            val out = other(buf)
            for (p in buf) faded(p, m, out)
            buf = out
            mask = mask.parent
        }
        for (p in buf) if (!clear(p)) emitFan(p)
    }

}
