package org.melmevik.compose.render

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

// This file shows part of the class PolyTessellator. This part holds the polygon cutting,
// shadow drawing, hole slicing and movable-key code. Members used here but declared in other parts:
//   protected fun beginDraw()
//   private fun culled(x0: Float, y0: Float, x1: Float, y1: Float, padPx: Float): Boolean
//   open fun rect(x: Float, y: Float, w: Float, h: Float, color: Int, radius: Float)
//   private fun imageQuad(bitmap: PolyBitmap, x: Float, y: Float, w: Float, h: Float, u0: Float, v0: Float, u1: Float, v1: Float, tint: Int, filterQuality: FilterQuality, strict: Boolean)
//   private fun slices(d0: Float, d1: Float, t0: Float, t1: Float, lo: Float, hi: Float, outD: FloatArray, outT: FloatArray): Int
//   internal fun offsetFrom(key: Any, lx: Float, ly: Float, out: FloatArray, freeClip: Boolean): Boolean
//   protected fun quadPx(x0: Float, y0: Float, x1: Float, y1: Float, u0: Float, v0: Float, u1: Float, v1: Float, color: Int)
//   protected fun mulAlpha(color: Int, alpha: Float): Int
//   private fun scaleAvg(): Float
//   private fun floats(slot: Int, size: Int): FloatArray
//   private fun signedArea(p: FloatArray, n: Int): Float
//   private fun offsetPolygon(p: FloatArray, n: Int, dir: Float, inner: FloatArray, outer: FloatArray)
//   private fun fillPolygonCutCorner(src: FloatArray, i: Int, alpha: Float, out: FloatArray, at: Int)
//   private fun emitCutLoad(uv: UvMap, part: FloatArray, tessellator: PolyTessellator, st: FloatArray, cs: IntArray, rgb: Int, slot: Int, i: Int)
//   private fun shadowPieceU(u0: Float, cx0: Float, cx1: Float, u1: Float, x: Float): Float
//   private fun shadowPieceV(v0: Float, cy0: Float, cy1: Float, v1: Float, y: Float): Float
//   private fun quadVerts(...)
//   companion object (shadowMask), State, RClip, Region
abstract class PolyTessellator : PolyRenderer {

    protected class Mask(val fade: PolyFade, val parent: Mask?)

    private var state: State = State(1f, 1f, 0f, 0f, 1f, null, null)
    private var colors = IntArray(1024)
    private var antiAliased = true
    private val sliceXd = FloatArray(4) // slice scratch, reused per call
    private val sliceXt = FloatArray(4)
    private val sliceYd = FloatArray(4)
    private val sliceYt = FloatArray(4)
    private val shadowXs = FloatArray(4) // shadow quad grid: destination, fixed source uv
    private val shadowYs = FloatArray(4)
    private val shadowUs = FloatArray(4)
    private val shadowVs = FloatArray(4)
    private var keyScratch = FloatArray(32)
    private var keyTags = ByteArray(32)
    private var keySize = 0

    // Blurred shadow mask bitmap with its 9-slice border, blur extent and width.
    private class ShadowMask(val bitmap: PolyBitmap, val slice: Float, val extent: Float, val width: Float)

    private var lastMask: ShadowMask? = null
    private var lastMaskR = 0
    private var lastMaskQ = 0

    private fun interface UvMap { fun map(x: Float, y: Float, out: FloatArray) }

    /**
     * This is a piecewise-linear lookup of d in ascending ds, clamped to the end values. With ds
     * [0, 10, 20] and ts [0, 0.5, 1], d 15 gives 0.75. A zero-length span returns its upper t.
     */
    private fun pieceAt(d: Float, ds: FloatArray, ts: FloatArray): Float {
        if (d <= ds[0]) return ts[0]
        for (i in 0 until ds.size - 1) {
            if (d > ds[i + 1]) continue
            val span = ds[i + 1] - ds[i]
            return if (span > 0f) ts[i] + (d - ds[i]) / span * (ts[i + 1] - ts[i]) else ts[i + 1]
        }
        return ts[ds.size - 1]
    }

    private fun fillPolygonCut(
        p: FloatArray, n: Int, color: Int, uv: UvMap,
        cutsX: FloatArray, cutsY: FloatArray,
    ) {
        if (n < 3) return
        val c = mulAlpha(color, state.alpha)
        if (c ushr 24 == 0) return
        // The winding sign chooses the offset direction, so the same code serves both windings.
        val clockwise = signedArea(p, n) > 0f
        val inner = floats(0, n * 2)
        val outer = floats(1, n * 2)
        offsetPolygon(p, n, if (clockwise) 1f else -1f, inner, outer)
        // Alpha travels as the third float of each corner. It is solid on inner corners and 0 on
        // outer ones, so the fringe fades out.
        val solid = (c ushr 24).toFloat()
        // These are three corners of x, y and alpha, refilled for every triangle.
        val tri = FloatArray(9)
        // Solid fan from vertex 0 over the inset polygon.
        for (i in 1 until n - 1) {
                fillPolygonCutCorner(inner, 0, solid, tri, 0)
                fillPolygonCutCorner(inner, i, solid, tri, 3)
                fillPolygonCutCorner(inner, i + 1, solid, tri, 6)
                emitCut(tri, c, uv, cutsX, cutsY)
            }
        if (!antiAliased) return
        // Anti-aliased fringe: two triangles per edge, fading from inner to outer.
        for (i in 0 until n) {
            val j = (i + 1) % n
            fillPolygonCutCorner(inner, i, solid, tri, 0)
            fillPolygonCutCorner(outer, i, 0f, tri, 3)
            fillPolygonCutCorner(outer, j, 0f, tri, 6)
            emitCut(tri, c, uv, cutsX, cutsY)
            fillPolygonCutCorner(inner, i, solid, tri, 0)
            fillPolygonCutCorner(outer, j, 0f, tri, 3)
            fillPolygonCutCorner(inner, j, solid, tri, 6)
            emitCut(tri, c, uv, cutsX, cutsY)
        }
    }

    private fun emitCut(
        tri: FloatArray,
        color: Int,
        uv: UvMap,
        cutsX: FloatArray,
        cutsY: FloatArray,
    ) {
        var parts = listOf(tri)
        // x planes, then y planes, on already-cut pieces.
        for (axis in 0 until 2) {
            for (at in if (axis == 0) cutsX else cutsY) {
                // Each cut value splits every part into a low and a high half, so one cut at most
                // doubles the list.
                val next = ArrayList<FloatArray>(parts.size * 2)
                for (part in parts) for (high in booleanArrayOf(false, true)) {
                    val half = halfPlane(part, axis, at, high)
                    if (half.size >= 9) next += half
                }
                parts = next
            }
        }
        val rgb = color and 0xFFFFFF
        val st = FloatArray(6)
        val cs = IntArray(3)
        for (part in parts) {
            // Each piece is fanned from its first corner.
            val m = part.size / 3
            // Halves of a triangle stay convex, so a fan from the first corner covers each one.
            for (i in 1 until m - 1) {
                emitCutLoad(uv, part, this, st, cs, rgb, 0, 0)
                emitCutLoad(uv, part, this, st, cs, rgb, 1, i)
                emitCutLoad(uv, part, this, st, cs, rgb, 2, i + 1)
                // The fourth corner repeats the third, so this quad is drawn as one triangle.
                quadVerts(
                    part[0], part[1], st[0], st[1], cs[0],
                    part[i * 3], part[i * 3 + 1], st[2], st[3], cs[1],
                    part[(i + 1) * 3], part[(i + 1) * 3 + 1], st[4], st[5], cs[2],
                    part[(i + 1) * 3], part[(i + 1) * 3 + 1],
                    st[4], st[5], cs[2],
                )
            }
        }
    }

    /** One half-plane of a convex part, Sutherland-Hodgman against `x[axis] * sign >= at * sign`. */
    private fun halfPlane(poly: FloatArray, axis: Int, at: Float, high: Boolean): FloatArray {
        val n = poly.size / 3
        val sign = if (high) 1f else -1f
        val out = FloatArray((n + 1) * 3) // a convex part gains at most one point per cut
        var k = 0
        for (i in 0 until n) {
            val j = (i + 1) % n
            val ci = (poly[i * 3 + axis] - at) * sign
            val cj = (poly[j * 3 + axis] - at) * sign
            // A corner exactly on the plane is kept but starts no crossing, so it is never emitted
            // twice.
            if (ci >= 0f) {
                out[k++] = poly[i * 3]
                out[k++] = poly[i * 3 + 1]
                out[k++] = poly[i * 3 + 2]
            }
            // t interpolates x, y and alpha alike, so the fade stays linear across a cut.
            if ((ci > 0f && cj < 0f) || (ci < 0f && cj > 0f)) {
                val t = ci / (ci - cj)
                for (f in 0 until 3) out[k++] = poly[i * 3 + f] + (poly[j * 3 + f] - poly[i * 3 + f]) * t
            }
        }
        // Fewer than three kept corners leaves a size under 9, and emitCut drops it.
        return out.copyOf(k)
    }

    private fun texturedPieces(
        x0: Float, y0: Float, x1: Float, y1: Float,
        ua: Float, va: Float, ub: Float, vb: Float, c: Int,
        uLo: Float, uHi: Float, vLo: Float, vHi: Float,
    ) {
        // The allowed uv range covers the whole quad: no slicing needed.
        if (uLo <= min(ua, ub) && uHi >= max(ua, ub) && vLo <= min(va, vb) && vHi >= max(va, vb)) {
            quadPx(x0, y0, x1, y1, ua, va, ub, vb, c)
            return
        }
        val xd = sliceXd
        val xt = sliceXt
        val yd = sliceYd
        val yt = sliceYt
        // nx and ny count slice boundaries, and cells run between neighbouring boundaries.
        val nx = slices(x0, x1, ua, ub, uLo, uHi, xd, xt)
        val ny = slices(y0, y1, va, vb, vLo, vHi, yd, yt)
        // First pass: pieces with a uv span on both axes; second pass: pieces whose uv collapses on an axis.
        for (clipped in booleanArrayOf(false, true)) for (j in 0 until ny - 1) for (i in 0 until nx - 1) {
            val xSl = xd[i] == xd[i + 1]
            val ySl = yd[j] == yd[j + 1]
            val uSl = xt[i] == xt[i + 1]
            val vSl = yt[j] == yt[j + 1]
            // `==` binds tighter than `&&`. Cells with zero width or height are never drawn, and
            // uv collapse only decides which pass draws a cell.
            if ((!xSl && !ySl) && (!uSl && !vSl) == !clipped) {
                quadPx(xd[i], yd[j], xd[i + 1], yd[j + 1], xt[i], yt[j], xt[i + 1], yt[j + 1], c)
            }
        }
    }

    override fun shadow(x: Float, y: Float, w: Float, h: Float, radius: Float, shadow: PolyShadow) {
        // A zero hole size makes holes null, so the plain 9-slice is drawn.
        shadowWithHole(x, y, w, h, radius, shadow, 0f, 0f, 0f, 0f, 0f)
    }

    override fun shadowWithHole(
        x: Float, y: Float, w: Float, h: Float, radius: Float, shadow: PolyShadow,
        holeX: Float, holeY: Float, holeW: Float, holeH: Float, holeRadius: Float,
    ) {
        beginDraw()
        val s = scaleAvg()
        val color = shadow.color.argb
        val spread = shadow.spread
        val blur = shadow.blur
        if (color ushr 24 == 0 || s <= 0f) return
        val bx = x - spread + shadow.offsetX
        val by = y - spread + shadow.offsetY
        val bw = w + spread * 2f
        val bh = h + spread * 2f
        // Spread only grows corners that were already round. A negative spread cannot push the
        // radius below 0.
        val rad = if (radius > 0f) max(0f, radius + spread) else 0f
        // Quantized blur sigma, used as the mask cache key.
        val sigmaQ = if (blur > 0f) ((blur * s * 0.57735f + 0.5f) * 2f).roundToInt() else 0
        // Any blur above 0 gives sigmaQ of at least 1. For example, blur 6 at scale 1 gives (3.46
        // + 0.5) * 2, which rounds to 8. So this path only runs for no blur or an empty box.
        if (sigmaQ == 0 || bw <= 0f || bh <= 0f) {
            rect(bx, by, bw, bh, color, rad)
            return
        }
        // This is the radius in pixels, capped at half the shorter side. For example, rad 20 on a
        // 30 x 60 box at scale 2 gives min(40, 30) = 30.
        val rPx = min(rad * s, min(bw, bh) * s / 2f).roundToInt()
        // This is a single-entry cache. The mask is reused only while rPx and sigmaQ both match
        // the previous call; otherwise it is rebuilt and replaces the old one.
        val mask =
            lastMask.takeIf { rPx == lastMaskR && sigmaQ == lastMaskQ } ?: shadowMask(rPx, sigmaQ).also {
                lastMask = it
                lastMaskR = rPx
                lastMaskQ = sigmaQ
            }
        // Mask sizes are in pixels, and dividing by s turns them into local units.
        val extent = mask.extent / s
        val x0 = bx - extent
        val y0 = by - extent
        val x3 = bx + bw + extent
        val y3 = by + bh + extent
        // The blur reaches mask.extent past every edge.
        if (culled(x0, y0, x3, y3, 2f)) return
        // 9-slice grid over the blurred mask.
        val kx = min(mask.slice, (x3 - x0) * s / 2f)
        val ky = min(mask.slice, (y3 - y0) * s / 2f)
        val mw = mask.width
        val xs = shadowXs
        val ys = shadowYs
        val us = shadowUs
        val vs = shadowVs
        // kx is capped at half the padded size in pixels, so xs[1] never passes xs[2]. When
        // capped, the middle column is empty and is skipped below.
        xs[0] = x0; xs[1] = x0 + kx / s; xs[2] = x3 - kx / s; xs[3] = x3
        ys[0] = y0; ys[1] = y0 + ky / s; ys[2] = y3 - ky / s; ys[3] = y3
        us[0] = 0f; us[1] = kx / mw; us[2] = 1f - kx / mw; us[3] = 1f
        vs[0] = 0f; vs[1] = ky / mw; vs[2] = 1f - ky / mw; vs[3] = 1f
        val holes = if (holeW > 0f && holeH > 0f) {
            // Five inset rectangles (left, top, right, bottom) stepping around the hole's rounded corners.
            val p = 0.45f / s
            // hr is capped at half the shorter hole side. p is 0.45 pixel in local units.
            val hr = min(holeRadius, min(holeW, holeH) / 2f)
            // Entry i uses angle (i / 4) * 22.5 degrees. Rectangle 0 is inset by hr only
            // vertically and rectangle 4 only horizontally, while the middle three follow the
            // corner arc.
            FloatArray(20) { i ->
                val a = (i / 4) * (Math.PI.toFloat() / 2f) / 4f
                val ix = hr * (1f - cos(a)) + p
                val iy = hr * (1f - sin(a)) + p
                when (i % 4) {
                    0 -> holeX + ix
                    1 -> holeY + iy
                    2 -> holeX + holeW - ix
                    else -> holeY + holeH - iy
                }
            }
        } else null
        // Cells left empty by capped slices are skipped.
        for (j in 0 until 3) for (i in 0 until 3) {
            if (xs[i + 1] <= xs[i] || ys[j + 1] <= ys[j]) continue
            if (holes == null) {
                imageQuad(
                    mask.bitmap, xs[i], ys[j], xs[i + 1] - xs[i], ys[j + 1] - ys[j],
                    us[i], vs[j], us[i + 1], vs[j + 1], color, FilterQuality.Low, false,
                )
            } else {
                shadowPiece(
                    mask.bitmap,
                    xs[i],
                    ys[j],
                    xs[i + 1],
                    ys[j + 1],
                    xs[i],
                    ys[j],
                    xs[i + 1],
                    ys[j + 1],
                    us[i],
                    vs[j],
                    us[i + 1],
                    vs[j + 1],
                    color,
                    holes,
                    0,
                )
            }
        }
    }

    /**
     * Emits one shadow 9-slice piece, splitting it around each hole rectangle from index k on.
     * k == holes.size: every rectangle already subtracted; emit the piece whole.
     */
    private fun shadowPiece(
        bmp: PolyBitmap,
        l: Float,
        t: Float,
        r: Float,
        b: Float,
        cx0: Float,
        cy0: Float,
        cx1: Float,
        cy1: Float,
        u0: Float,
        v0: Float,
        u1: Float,
        v1: Float,
        color: Int,
        holes: FloatArray,
        k: Int,
    ) {
        if (r <= l || b <= t) return
        if (k == holes.size) {
            // Uv comes from the whole cell cx0..cx1 and cy0..cy1, so split pieces sample where the
            // unsplit cell would.
            imageQuad(
                bmp, l, t, r - l, b - t,
                shadowPieceU(u0, cx0, cx1, u1, l), shadowPieceV(v0, cy0, cy1, v1, t),
                shadowPieceU(u0, cx0, cx1, u1, r), shadowPieceV(v0, cy0, cy1, v1, b),
                color, FilterQuality.Low, false,
            )
            return
        }
        // Each rectangle is four floats l, t, r, b, and n points to the next one.
        val hl = holes[k]
        val ht = holes[k + 1]
        val hr = holes[k + 2]
        val hb = holes[k + 3]
        val n = k + 4
        // With no overlap, the piece passes on unchanged to the next rectangle.
        if (hr <= l || hl >= r || hb <= t || ht >= b) {
            shadowPiece(bmp, l, t, r, b, cx0, cy0, cx1, cy1, u0, v0, u1, v1, color, holes, n)
            return
        }
        // On overlap the piece splits into the band above the rectangle, the band below it, and
        // the parts to its left and right. The overlap is dropped. Bounds stay clamped to the
        // piece, and empty parts return at the first check. Five rectangles can split one cell
        // into up to 4^5 leaves.
        val mt = max(t, ht)
        val mb = min(b, hb)
        shadowPiece(bmp, l, t, r, mt, cx0, cy0, cx1, cy1, u0, v0, u1, v1, color, holes, n)
        shadowPiece(bmp, l, mb, r, b, cx0, cy0, cx1, cy1, u0, v0, u1, v1, color, holes, n)
        shadowPiece(bmp, l, mt, max(l, hl), mb, cx0, cy0, cx1, cy1, u0, v0, u1, v1, color, holes, n)
        shadowPiece(bmp, min(r, hr), mt, r, mb, cx0, cy0, cx1, cy1, u0, v0, u1, v1, color, holes, n)
    }

    protected fun keyAdd(v: Float) {
        keyTagged(v, 0)
    }

    private fun keyTagged(v: Float, tag: Byte) {
        // Both arrays double together, so each tag stays aligned with its value.
        if (keySize == keyScratch.size) {
            keyScratch = keyScratch.copyOf(keySize * 2)
            keyTags = keyTags.copyOf(keySize * 2)
        }
        keyTags[keySize] = tag
        keyScratch[keySize++] = v
    }

    private fun keyPairs(values: FloatArray, count: Int = values.size) {
        // Even indices are tagged as x (1) and odd ones as y (2).
        for (i in 0 until count) keyTagged(values[i], if ((i and 1) == 0) 1 else 2)
    }

    /**
     * Tags mark x values as 1 or 3 and y values as 2 or 4, with all others 0. Negative markers
     * head the optional sections so their presence is recorded.
     */
    protected open fun writeStateKey() {
        val s = state
        keyAdd(s.sx)
        keyAdd(s.sy)
        keyTagged(s.tx, 1)
        keyTagged(s.ty, 2)
        keyAdd(s.alpha)
        keyAdd(s.glyphScale)
        s.rot?.let {
            keyAdd(-2f)
            for (v in it) keyAdd(v)
        }
        s.proj?.let {
            keyAdd(-4f)
            for (v in it) keyAdd(v)
        }
        // A missing clip writes -1.
        s.clip?.let { for (i in it.indices) keyTagged(it[i], if ((i and 1) == 0) 3 else 4) }
            ?: keyAdd(-1f)
        var c = s.rclip
        while (c != null) {
            keyPairs(c.box, 4)
            for (i in 4 until c.box.size) keyAdd(c.box[i])
            if (!c.rrect) keyPairs(c.edge)
            c = c.parent
        }
        var h = s.hole
        while (h != null) {
            keyAdd(-3f)
            keyPairs(h.edge)
            h = h.parent
        }
        // Region kind first, then its fill rule, contour sizes and points.
        var g = s.region
        while (g != null) {
            keyAdd(if (g.box != null) -6f else -5f)
            keyAdd(if (g.evenOdd) 1f else 0f)
            for (n in g.sizes) keyAdd(n.toFloat())
            keyPairs(g.src)
            g = g.parent
        }
        var m = s.mask
        while (m != null) {
            keyAdd(if (m.fade.vertical) 1f else 0f)
            val axis = if (m.fade.vertical) 2.toByte() else 1.toByte()
            for (v in m.fade.stops) keyTagged(v, axis)
            for (v in m.fade.alphas) keyAdd(v)
            m.fade.colors?.let { for (v in it) keyAdd(v.toFloat()) }
            m = m.parent
        }
    }

    fun movableKey(): Any? {
        val s = state
        // Rotated states get no key.
        if (s.rot != null) return null
        // Resetting keySize reuses the scratch from the start.
        keySize = 0
        writeStateKey()
        // The copies are trimmed to keySize, so the scratch can be refilled by the next call.
        return MovableKey(keyScratch.copyOf(keySize), keyTags.copyOf(keySize), s.tx, s.ty)
    }

    fun offsetFrom(key: Any, lx: Float, ly: Float, out: FloatArray) = offsetFrom(key, lx, ly, out, false)

    private class MovableKey(val values: FloatArray, val tags: ByteArray, val tx: Float, val ty: Float)

}
