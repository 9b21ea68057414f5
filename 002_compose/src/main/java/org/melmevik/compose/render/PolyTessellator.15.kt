package org.melmevik.compose.render

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

public abstract class PolyTessellator : PolyRenderer {

    private var state = State(1f, 1f, 0f, 0f, 1f, null, null)
    private val stack = ArrayDeque<State>()
    private val layers = ArrayList<Layer>()
    private var boxCount = 0
    private var count = 0
    private var batchTexture: Any = whiteTexture()
    private var batchPremul = false
    private var batchNearest = false
    private var whiteOnly = true
    /**
     * The bounds start inverted so that the first point sets them.
     */
    private var minX = Float.MAX_VALUE
    private var minY = Float.MAX_VALUE
    private var maxX = -Float.MAX_VALUE
    private var maxY = -Float.MAX_VALUE
    private var drawBlend = 0
    private var wantBlend = 0
    private var discardFrom = Int.MAX_VALUE
    private var antiAliased = true

    private val clipLogs = ArrayList<ClipLog>()

    private var shading: PolyGradient? = null

    // Scratch output for boxPx.
    private val boxTmp = FloatArray(6)
    private var qn = 0

    /** Shift [line] parallel to itself by [by] px (returns a new line). */
    private fun offsetLine(line: FloatArray, by: Float): FloatArray {
        val dx = line[2] - line[0]; val dy = line[3] - line[1]
        // Dividing by at least 1e-6 keeps a zero-length line from producing NaN. For example,
        // (0,0)-(10,0) shifted by 0.5 becomes (0,0.5)-(10,0.5).
        val inv = by / max(length(dx, dy), 1e-6f)
        val ox = -dy * inv; val oy = dx * inv
        return floatArrayOf(line[0] + ox, line[1] + oy, line[2] + ox, line[3] + oy)
    }

    /**
     * Region coverage. Coalesces near-duplicate neighbours of [xs]/[ys] (the later point's [soft] flag wins),
     * drops wrap-around duplicates, and returns null for degenerate or non-positive-area polygons.
     */
    private fun regionPiece(
        xs: FloatArray, ys: FloatArray, soft: BooleanArray, count: Int,
        limits: List<FloatArray>, caps: List<FloatArray>,
    ): RegionPiece? {
        val px = FloatArray(count); val py = FloatArray(count); val pSoft = BooleanArray(count)
        var n = 0
        for (k in 0 until count) {
            // Points within 1e-4 of the previous kept point merge into it, and only their soft
            // flag is taken.
            if (n > 0 && abs(xs[k] - px[n - 1]) < 1e-4f && abs(ys[k] - py[n - 1]) < 1e-4f) {
                pSoft[n - 1] = soft[k]; continue
            }
            px[n] = xs[k]; py[n] = ys[k]; pSoft[n] = soft[k]; n++
        }
        // This trims closing points that repeat the first one, but always keeps at least one
        // point.
        while (n > 1 && abs(px[0] - px[n - 1]) < 1e-4f && abs(py[0] - py[n - 1]) < 1e-4f) n--
        if (n < 3) return null
        val poly = FloatArray(n * 2) { i -> if (i % 2 == 0) px[i / 2] else py[i / 2] }
        // Clockwise polygons have negative area and are rejected as well, so orientation matters.
        if (signedArea(poly, n) <= 1e-6f) return null
        // Soft edges are covered; their outer limit is shifted by half a pixel.
        val cover = ArrayList<FloatArray>(n + caps.size); val lim = ArrayList<FloatArray>(n + limits.size)
        var l = Float.MAX_VALUE; var t = Float.MAX_VALUE; var r = -Float.MAX_VALUE; var b = -Float.MAX_VALUE
        for (k in 0 until n) {
            val k2 = (k + 1) % n
            val line = floatArrayOf(px[k], py[k], px[k2], py[k2])
            if (pSoft[k]) cover.add(line)
            // Soft edges limit half a pixel inward, while their detect lines below sit half a
            // pixel outward.
            lim.add(if (pSoft[k]) offsetLine(line, -0.5f) else line)
        }
        cover.addAll(caps); lim.addAll(limits)
        val invLen = FloatArray(cover.size) { i ->
            1f / max(length(cover[i][2] - cover[i][0], cover[i][3] - cover[i][1]), 1e-6f)
        }
        val detect = Array(cover.size) { offsetLine(cover[it], 0.5f) }
        for (k in 0 until n) {
            l = min(l, px[k]); r = max(r, px[k]); t = min(t, py[k]); b = max(b, py[k])
        }
        // The bounds are padded by 1 px to reach the soft half-pixel fringe.
        return RegionPiece(
            cover.toTypedArray(), invLen, detect, lim.toTypedArray(),
            l - 1f, t - 1f, r + 1f, b + 1f,
        )
    }

    /** Reverses [p] in place when its signed area is negative. */
    private fun orient(p: FloatArray) {
        if (signedArea(p, p.size / 2) >= 0f) return
        // This swaps vertex k with vertex n-1-k. With n=5 it makes two swaps (0↔4, 1↔3) and vertex
        // 2 stays.
        for (k in 0 until p.size / 4) {
            val j = p.size / 2 - 1 - k
            val tx = p[k * 2]; val ty = p[k * 2 + 1]
            p[k * 2] = p[j * 2]; p[k * 2 + 1] = p[j * 2 + 1]
            p[j * 2] = tx; p[j * 2 + 1] = ty
        }
    }

    /** Maps a local rounded box to pixels: [l, t, r, b, radiusX, radiusY] written into [out]. */
    private fun boxPx(x: Float, y: Float, w: Float, h: Float, radius: Float, out: FloatArray = FloatArray(6)): FloatArray {
        // The radius is clamped to [0, min(w,h)/2]. For example, w=10, h=4 and radius 5 give 2.
        val r = max(0f, min(radius, min(w, h) / 2f))
        val ax = x * state.sx + state.tx
        val bx = (x + w) * state.sx + state.tx
        val ay = y * state.sy + state.ty
        val by = (y + h) * state.sy + state.ty
        // A negative scale flips the edges, so min/max keeps l<=r and t<=b.
        out[0] = min(ax, bx); out[1] = min(ay, by)
        out[2] = max(ax, bx); out[3] = max(ay, by)
        out[4] = r * abs(state.sx); out[5] = r * abs(state.sy)
        return out
    }

    /** Fills a rounded box under the current rounded clip, drawing the clip outline itself where that is cheaper. */
    private inline fun clippedFill(x: Float, y: Float, w: Float, h: Float, radius: Float, fill: (FloatArray) -> Unit) {
        val dcp = state.rclip
        // The clip box is mapped back through division by sx and sy below, so rotation or
        // non-positive scale takes the plain path.
        if (dcp == null || state.rot != null || state.sx <= 0f || state.sy <= 0f) {
            val d = rrectScratch(0, x, y, w, h, radius)
            unclipped(x, y, w, h, radius) { fill(d) }; return
        }
        val b = boxPx(x, y, w, h, radius, boxTmp)
        val k = dcp.box; val eps = 1e-3f
        // The fill box contains the clip box.
        val nested = b[0] <= k[0] + eps && b[1] <= k[1] + eps && b[2] >= k[2] - eps &&
            b[3] >= k[3] - eps && b[4] <= k[4] + eps && b[5] <= k[5] + eps
        val safe = dcp.safe
        // The fill box lies inside one of the clip's safe bands.
        val grid = b[0] >= safe[0] && b[1] >= safe[1] && b[2] <= safe[2] && b[3] <= safe[3] ||
            b[0] >= safe[4] && b[1] >= safe[5] && b[2] <= safe[6] && b[3] <= safe[7]
        // If the fill does not contain the clip and is in a safe band or has a visible radius, the
        // fill shape is drawn rather than the clip outline.
        if (!nested && (grid || b[4] > 0.5f || b[5] > 0.5f)) {
            val d = rrectScratch(0, x, y, w, h, radius)
            if (!grid) {
                unclipped(x, y, w, h, radius) { fill(d) }
                return
            }
            // Inside a safe band the innermost clip cannot cut the fill, so it is dropped.
            state.rclip = dcp.parent
            // The finally block restores the clip even if the fill throws.
            try { unclipped(x, y, w, h, radius) { fill(d) } }
            finally { state.rclip = dcp }
            return
        }
        // Otherwise fill the clip outline, cut to the fill box, without the innermost clip.
        val poly = if (nested) dcp.edge
                   else clipToBox(dcp.edge, b[0], b[1], b[2], b[3])
        // Fewer than three vertices enclose no area, so nothing is drawn.
        if (poly.size < 6) return
        state.rclip = dcp.parent
        try {
            // This converts the clip's pixel box to local units, so unclipped can drop outer clips
            // that contain the clip box.
            val rx = (k[0] - state.tx) / state.sx; val ry = (k[1] - state.ty) / state.sy
            val rw = (k[2] - k[0]) / state.sx; val rh = (k[3] - k[1]) / state.sy
            val rr = k[4] / state.sx
            unclipped(rx, ry, rw, rh, rr) { fill(poly) }
        } finally { state.rclip = dcp }
    }

    /** Clips polygon [p] to the box [l], [t], [r], [b], one side at a time. */
    private fun clipToBox(p: FloatArray, l: Float, t: Float, r: Float, b: Float): FloatArray {
        var cur = p
        for (side in 0 until 4) {
            val n = cur.size / 2
            if (n == 0) break
            val bound = when (side) { 0 -> l; 1 -> t; 2 -> r; else -> b }
            val axis = side % 2  // 0 = x, 1 = y
            val keepGreater = side < 2  // left/top: keep >= ; right/bottom: keep <=

            fun inside(i: Int): Boolean {
                val v = cur[i * 2 + axis]
                return if (keepGreater) v >= bound else v <= bound
            }

            val out = FloatArray((n + 1) * 2)
            var k = 0
            for (i in 0 until n) {
                val j = (i + 1) % n
                val cIn = inside(i)
                val nIn = inside(j)
                if (cIn) { out[k++] = cur[i * 2]; out[k++] = cur[i * 2 + 1] }
                if (cIn != nIn) {
                    val ai = cur[i * 2 + axis]; val aj = cur[j * 2 + axis]
                    // No division by zero here, because equal axis values always give equal inside
                    // results, so a crossing implies ai != aj.
                    val tt = (bound - ai) / (aj - ai)
                    val ix = cur[i * 2] + (cur[j * 2] - cur[i * 2]) * tt
                    val iy = cur[i * 2 + 1] + (cur[j * 2 + 1] - cur[i * 2 + 1]) * tt
                    // The crossing point is written exactly on the bound so that rounding cannot
                    // leave it slightly outside.
                    if (axis == 0) { out[k++] = bound; out[k++] = iy } else { out[k++] = ix; out[k++] = bound }
                }
            }
            cur = out.copyOf(k)
        }
        return cur
    }

    /** Runs [draw] without the enclosing rounded clips that fully contain the box and so cannot cut into it. */
    private inline fun unclipped(x: Float, y: Float, w: Float, h: Float, radius: Float, draw: () -> Unit) {
        val saved = state.rclip
        if (saved == null) {
            draw()
            return
        }
        // Rotated boxes are not tested, so every clip stays active.
        if (state.rot != null) {
            draw()
            return
        }
        val b = boxPx(x, y, w, h, radius, boxTmp)
        var c: RClip? = saved
        while (c != null) {
            val k = c.box
            val e = 0.001f
            // The walk stops at the first clip that is not a rounded rect or does not contain the
            // box within 0.001 px, including its radii. Clips past that one are always kept.
            if (!c.rrect || b[0] < k[0] - e || b[1] < k[1] - e || b[2] > k[2] + e || b[3] > k[3] + e ||
                b[4] < k[4] - e || b[5] < k[5] - e
            ) {
                break
            }
            c = c.parent
        }
        state.rclip = c
        try {
            draw()
        } finally {
            state.rclip = saved
        }
    }

    /** The texture for flat fills: the current texture when shading, else the current glyph page or the white texture. */
    private fun whitePage(): Any =
        if (shading != null) batchTexture
        else batchTexture as? PolyGlyphPage.Page ?: whiteTexture()

    protected fun begin(texture: Any, premultiplied: Boolean, nearest: Boolean = false) {
        applyBlend()
        if (whiteOnly && premultiplied == batchPremul &&
            (texture === batchTexture || (texture is PolyGlyphPage.Page && batchTexture is PolyGlyphPage.Page))
        ) {
            // The open batch only holds flat fills, so it can continue on this texture without a flush.
            if (texture !== batchTexture || nearest != batchNearest) clipLogs.lastOrNull()?.begin(texture, premultiplied, nearest)
            batchTexture = texture; batchNearest = nearest
        } else switchBatch(texture, premultiplied, nearest)
        // Once a real texture is begun, the batch is no longer flat-only, so later texture changes
        // flush.
        whiteOnly = false
    }

    /** Starts a flat fill on the white page, keeping the batch flat-only if it was. */
    private fun beginWhite() {
        applyBlend()
        if (shading != null) { begin(whitePage(), false, batchNearest); return }
        // This is read before switchBatch, which may flush. The batch stays flat-only if it was
        // flat-only or empty before, or is empty afterwards.
        val onWhite = whiteOnly || count == 0
        switchBatch(whitePage(), false, batchNearest)
        whiteOnly = onWhite || count == 0
    }

    /** Makes [texture] the active batch texture, flushing pending vertices only when the batch state changes. */
    private fun switchBatch(texture: Any, premultiplied: Boolean, nearest: Boolean) {
        if (texture !== batchTexture || premultiplied != batchPremul || nearest != batchNearest) {
            clipLogs.lastOrNull()?.begin(texture, premultiplied, nearest)
        }
        // The clip log hears about every state change, but pending vertices are flushed only when
        // there are some.
        if (count > 0 && (texture !== batchTexture || premultiplied != batchPremul || nearest != batchNearest)) flush()
        batchTexture = texture; batchPremul = premultiplied; batchNearest = nearest
    }

    protected fun quadPx(x0: Float, y0: Float, x1: Float, y1: Float, u0: Float, v0: Float, u1: Float, v1: Float, color: Int) {
        // The corners go around the quad in order: top-left, bottom-left, bottom-right, top-right
        // for x0<x1 and y0<y1.
        vertex(x0, y0, u0, v0, color); vertex(x0, y1, u0, v1, color)
        vertex(x1, y1, u1, v1, color); vertex(x1, y0, u1, v0, color)
    }

    protected fun vertexPx(x: Float, y: Float, u: Float, v: Float, color: Int) {
        vertex(x, y, u, v, color)
    }

    protected fun resetTessellator() {
        state = State(1f, 1f, 0f, 0f, 1f, null, null)
        stack.clear(); layers.clear(); boxCount = 0
        count = 0; qn = 0
        batchTexture = whiteTexture(); batchPremul = false; batchNearest = false; whiteOnly = true
        drawBlend = 0; wantBlend = 0
        discardFrom = Int.MAX_VALUE; antiAliased = true
        minX = Float.MAX_VALUE; minY = Float.MAX_VALUE; maxX = -Float.MAX_VALUE; maxY = -Float.MAX_VALUE
    }
}
