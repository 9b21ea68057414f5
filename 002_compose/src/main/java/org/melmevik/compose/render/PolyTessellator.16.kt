package org.melmevik.compose.render

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.roundToInt

/**
 * Translates [PolyRenderer] calls into textured triangles, batching consecutive vertices by texture. The transform
 * is an affine scale by ([State.sx],[State.sy]) plus ([State.tx],[State.ty]) applied to the logical input.
 */
abstract class PolyTessellator : PolyRenderer {
    private fun interface Shader { fun color(x: Float, y: Float): Int }

    /** Maps a point to a uv, written to [out]. */
    private fun interface UvMap { fun map(x: Float, y: Float, out: FloatArray) }

    private var state = State(1f, 1f, 0f, 0f, 1f, null, null)

    // Layer starts in the vertex buffer and their marks.
    private val layers = ArrayList<Layer>()

    // Interleaved x,y,u,v in final coordinates, plus one color per vertex.
    private var verts = FloatArray(4096) // reused
    /**
     * Sized to a quarter of verts, because each vertex takes four floats but only one color.
     */
    private var colors = IntArray(1024) // reused
    private var count = 0

    // Current batch identity; all vertices in one submission share these.
    private var batchTexture: Any = this.whiteTexture()
    private var batchPremul = false
    private var batchNearest = false
    private var whiteOnly = true

    // Bounds of the pending vertices, handed to submit by [flush].
    private var minX = Float.MAX_VALUE
    private var minY = Float.MAX_VALUE
    private var maxX = -Float.MAX_VALUE
    private var maxY = -Float.MAX_VALUE

    /**
     * When set, filled polygons and stroke rings get a coverage ramp to transparency along their edges. On by
     * default.
     */
    private var antiAliased = true

    private val clipLogs = ArrayList<ClipLog>()

    private var recording = false

    // Scratch bounds handed to submit.
    private val boundsTmp = FloatArray(4)

    // Reusable rrectPoints buffers, indexed by slot * 17 + segs, length 4*(segs+1)*2.
    private val rrectBuffers = arrayOfNulls<FloatArray>(34)

    // One-point scratch for [uvs].
    private val uvTmp = FloatArray(2)

    // Shared all-white UV buffer for mapless polygons.
    private var whiteUvs: FloatArray

    // Polygon scratch indexed by slot, sized on demand.
    private val floatScratch: Array<FloatArray?>
    private val intScratch: Array<IntArray?>

    protected fun flush() {
        // Runs before the count check, so layer marks are recorded even when no vertices are
        // pending.
        clipLogs.lastOrNull()?.event(-1)
        for (i in 0 until layers.size) {
            val l = layers[i]
            if (l.mark == null) {
                // Vertices queued before an unmarked layer's start are submitted first, so that
                // layer begins at index 0 when its mark is taken.
                if (l.start > 0) submitPrefix(l.start)
                l.mark = layerMark()
            }
        }
        // Layer bookkeeping above still runs when the buffer is empty.
        if (count == 0) return
        val b = boundsTmp
        b[0] = minX; b[1] = minY; b[2] = maxX; b[3] = maxY
        submitBuffer(batchTexture, batchPremul, batchNearest, verts, colors, count, b)
        count = 0
        whiteOnly = true
        // Inverted sentinels, so the next vertex's min and max replace them.
        minX = Float.MAX_VALUE
        minY = Float.MAX_VALUE
        maxX = -Float.MAX_VALUE
        maxY = -Float.MAX_VALUE
    }

    protected open fun submitBuffer(texture: Any, premultiplied: Boolean, nearest: Boolean, verts: FloatArray,
                                    colors: IntArray, count: Int, bounds: FloatArray) {
        // Copies the arrays because verts and colors are reused for later batches.
        submit(texture, premultiplied, nearest, verts.copyOf(count * 4), colors.copyOf(count), bounds)
    }

    // Submits the first [n] vertices and shifts the rest (and the layer starts) down.
    private fun submitPrefix(n: Int) {
        submitBuffer(batchTexture, batchPremul, batchNearest, verts, colors, n, boundsOf(verts, n))
        // Moves the remaining count - n vertices to the front. Layer starts are shifted by the
        // same n below.
        System.arraycopy(verts, n * 4, verts, 0, (count - n) * 4)
        System.arraycopy(colors, n, colors, 0, count - n)
        count -= n
        for (i in 0 until layers.size) {
            val layer = layers[i]
            layer.start = layer.start - n
        }
        // Recomputed from the vertices that are left, since the submitted prefix may have set the
        // old extremes.
        val b = boundsOf(verts, count)
        minX = b[0]
        minY = b[1]
        maxX = b[2]
        maxY = b[3]
    }

    /**
     * Returns boundsTmp itself, so bounds given to submit are overwritten by the next boundsOf or
     * flush.
     */
    private fun boundsOf(v: FloatArray, vertices: Int): FloatArray {
        val b = boundsTmp
        b[0] = Float.MAX_VALUE
        b[1] = Float.MAX_VALUE
        b[2] = -Float.MAX_VALUE
        b[3] = -Float.MAX_VALUE
        for (i in 0 until vertices) {
            b[0] = min(b[0], v[i * 4])
            b[1] = min(b[1], v[i * 4 + 1])
            b[2] = max(b[2], v[i * 4])
            b[3] = max(b[3], v[i * 4 + 1])
        }
        return b
    }

    /**
     * Keeps the original alpha bits and scales only RGB. For example, 0x80FF0000 has alpha 128/255
     * ≈ 0.502, red becomes 128, and the result is 0x80800000.
     */
    private fun premultiplied(color: Int): Int =
        (color and 0x00FFFFFF.inv()) or (scaleArgb(color, (color ushr 24) / 255f) and 0x00FFFFFF)

    private fun scaleArgb(color: Int, alpha: Float): Int {
        var out = 0
        var shift = 0; while (shift < 32) {
            // Alpha is scaled too, but premultiplied masks it away.
            val c = (((color ushr shift) and 0xFF) * alpha).roundToInt().coerceIn(0, 255)
            out = out or (c shl shift)
            shift += 8
        }
        return out
    }

    /** Scales the alpha channel of [color] by [alpha]. */
    protected fun mulAlpha(color: Int, alpha: Float): Int {
        // Values of 1 or more return the color unchanged, so alpha is never raised. For example,
        // alpha 0x80 with 0.5 gives 0x40.
        if (alpha >= 1f) return color
        val a = ((color ushr 24) * alpha).roundToInt().coerceIn(0, 255)
        return (a shl 24) or (color and 0x00FFFFFF)
    }

    /**
     * Uses absolute values, so a mirrored axis still counts as a positive scale.
     */
    private fun scaleAvg(): Float = (abs(state.sx) + abs(state.sy)) / 2f

    /**
     * Corner arc segments for a rounded corner of [radius] logical px at the current scale; 0 for corners of half a
     * pixel or less.
     */
    fun cornerSegments(radius: Float): Int {
        val r = radius * scaleAvg()
        // Clamped to 2..16 segments. For example, r = 9 px gives ceil(3 * 1.6) = 5. The 16 limit
        // keeps slot * 17 + segs within a slot's 17 entries.
        return if (r <= 0.5f) 0 else min(16, max(2, ceil(kotlin.math.sqrt(r) * 1.6f).toInt()))
    }

    /**
     * Writes a logical rounded rect as a final-coordinate polygon into a reused buffer chosen by [slot] and [segs].
     * A returned view is overwritten by the next call with the same slot and segment count; callers needing two
     * shapes alive at once use different slots.
     */
    private fun rrectScratch(slot: Int, x: Float, y: Float, w: Float, h: Float, radius: Float,
                             segs: Int = cornerSegments(radius)): FloatArray {
        // rrectBuffers holds 34 entries, so slot must be 0 or 1.
        val i = slot*17 + segs
        return (rrectBuffers[i] ?: FloatArray(rrectSize(segs)).also { rrectBuffers[i] = it })
            .let { rrectPoints(x, y, w, h, radius, segs, it) }
    }

    /**
     * Four corners of segs + 1 points, x and y each. segs = 0 gives 8 floats, exactly the four
     * plain-rect corners.
     */
    private fun rrectSize(segs: Int): Int = 4 * (segs + 1) * 2

    /** Logical rounded-rect polygon, interleaved x,y in final coordinates. */
    private fun rrectPoints(x: Float, y: Float, w: Float, h: Float, radius: Float,
                            segs: Int = cornerSegments(radius), out: FloatArray = FloatArray(rrectSize(segs))): FloatArray {
        // A negative radius becomes 0, and the radius never exceeds half the shorter side, so
        // opposite arcs cannot cross.
        val r = max(0f, min(radius, min(w, h) / 2f))
        if (segs == 0) { // Tiny: plain rect.
            out[0] = x; out[1] = y; out[2] = x + w; out[3] = y
            out[4] = x + w; out[5] = y + h; out[6] = x; out[7] = y + h
            transformInPlace(out)
            return out
        }
        // Corner centers TL, TR, BR, BL; [cornerTrig] holds each corner's unit (cos, sin) offsets.
        val trig = cornerTrig(segs)
        val per = (segs + 1) * 2
        for (corner in 0 until 4) {
            val cx = if (corner == 0 || corner == 3) x + r else x + w - r
            val cy = if (corner < 2) y + r else y + h - r
            var k = corner * per
            // k indexes both out and trig, which share the same per-corner layout.
            while (k < (corner + 1) * per) {
                out[k] = cx + trig[k] * r
                out[k + 1] = cy + trig[k + 1] * r
                k += 2
            }
        }
        transformInPlace(out)
        return out
    }

    /** Maps written polygon points through the current affine transform. */
    private fun transformInPlace(p: FloatArray) {
        val s = this.state
        var i = 0; while (i < p.size) {
            p[i] = p[i] * s.sx + s.tx
            p[i + 1] = p[i + 1] * s.sy + s.ty
            i += 2
        }
    }

    // Reusable scratch arrays by slot; a request larger than the slot's array grows it to at least double.
    private fun floats(slot: Int, size: Int): FloatArray {
        val a = floatScratch[slot]
        if (a != null && a.size >= size) return a
        // Starts from 32 floats when the slot is empty. For example, a request for 40 gives
        // max(40, 64) = 64.
        val n = max(size, (a?.size ?: 32) * 2)
        return FloatArray(n).also { floatScratch[slot] = it }
    }

    private fun ints(slot: Int, size: Int): IntArray {
        val a = intScratch[slot]
        if (a != null && a.size >= size) return a
        val n = max(size, (a?.size ?: 16) * 2)
        return IntArray(n).also { intScratch[slot] = it }
    }

    /**
     * Fills polygon [p] of [n] points: a fan for convex shapes, [quads] or ear clipping otherwise, plus an
     * antialiasing ring. [keepBatch] keeps the current batch instead of switching to the white page. A pixel-aligned
     * rectangle takes the direct fill path that emits no feather ring.
     */
    private fun fillPolygonPx(p: FloatArray, n: Int, color: Int, convex: Boolean, uv: UvMap? = null,
                               keepBatch: Boolean = false, quads: IntArray? = null) {
        if (n < 3) return
        val c0 = mulAlpha(color, this.state.alpha)
        if (invisible(c0)) return
        // The direct path applies only to plain four-point fills outside recording; anything else
        // needs the feathered path.
        if (convex && n == 4 && uv == null && quads == null && !this.recording && alignedRect(p, c0, keepBatch)) return

        // Pick the offset direction from the winding so `outer` lies outside the shape.
        val outward = signedArea(p, n) > 0f
        val dir = if (outward) 1f else -1f
        val inner = this.floats(0, n * 2)
        val outer = this.floats(1, n * 2)
        offsetPolygon(p, n, dir, inner, outer)

        if (!keepBatch && !this.recording) this.beginWhite()
        val iuv = this.uvs(inner, n, uv, 2)
        val ouv = this.uvs(outer, n, uv, 3)
        // The inner polygon is tested, not p, because offsetting can make a convex input concave.
        if (!convex && (quads != null || !isConvexLoop(inner, n))) {
            if (quads != null) {
                for (q in quads.indices step 4) {
                    val a = quads[q]*2; val b = quads[q+1]*2; val c = quads[q+2]*2; val d = quads[q+3]*2
                    quadVerts(inner[a], inner[a+1], iuv[a], iuv[a+1], c0, inner[b], inner[b+1], iuv[b], iuv[b+1], c0,
                        inner[c], inner[c+1], iuv[c], iuv[c+1], c0, inner[d], inner[d+1], iuv[d], iuv[d+1], c0)
                }
            } else {
                val flat = this.earClip(inner, n)
                for (k in flat.indices step 3) {
                    fillPolygonPxTri(this, inner, iuv, c0, flat[k], flat[k + 1], flat[k + 2])
                }
            }
        } else {
            // Each step emits a quad from point 0 to i..i+2. For n = 5 that is quad 0,1,2,3 and
            // then triangle 0,3,4. For n = 4 it is a single quad.
            var i = 1; while (i + 2 < n) {
                this.quadVerts(inner[0], inner[1], iuv[0], iuv[1], c0, inner[i*2], inner[i*2+1], iuv[i*2], iuv[i*2+1], c0,
                    inner[i*2+2], inner[i*2+3], iuv[i*2+2], iuv[i*2+3], c0, inner[i*2+4], inner[i*2+5], iuv[i*2+4], iuv[i*2+5], c0)
                i += 2
            }
            if (i + 1 < n) fillPolygonPxTri(this, inner, iuv, c0, 0, i, i + 1)
        }
        if (!this.antiAliased) return
        // Same RGB with zero alpha, so the ramp fades out without darkening toward black.
        val clear = c0 and 0x00FFFFFF
        // Feather ring: one quad per edge, ramping from the fill color to transparent.
        var i = 0; while (i < n) {
            // Wraps to point 0 so the closing edge also gets a feather quad.
            val j = (i + 1) % n
            this.quadVerts(inner[i*2], inner[i*2+1], iuv[i*2], iuv[i*2+1], c0, outer[i*2], outer[i*2+1], ouv[i*2], ouv[i*2+1], clear,
                outer[j*2], outer[j*2+1], ouv[j*2], ouv[j*2+1], clear, inner[j*2], inner[j*2+1], iuv[j*2], iuv[j*2+1], c0)
            i++
        }
    }

    /**
     * Emits an axis-aligned, pixel-snapped rectangle lying inside every rounded clip as one quad; returns false when
     * [p] is not one.
     */
    private fun alignedRect(p: FloatArray, c: Int, keepBatch: Boolean): Boolean {
        val s = this.state
        // Rotated or holed states always take the general path.
        if (s.rot != null || s.hole != null) return false
        var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        var i = 0
        while (i < 4) {
            val x = p[i * 2]; val y = p[i * 2 + 1]
            val rx = round(x); val ry = round(y)
            // Every corner must lie within 0.001 of an integer pixel.
            if (abs(x - rx) > 0.001f || abs(y - ry) > 0.001f) return false
            minX = min(minX, rx); minY = min(minY, ry)
            maxX = max(maxX, rx); maxY = max(maxY, ry)
            i++
        }
        // Must be at least one pixel wide and tall.
        if (maxX - minX < 1f || maxY - minY < 1f) return false
        var lastVertical = false
        i = 0
        while (i < 4) {
            val j = (i + 1) % 4
            val vertical = abs(p[i * 2] - p[j * 2]) <= 0.002f
            val horizontal = abs(p[i * 2 + 1] - p[j * 2 + 1]) <= 0.002f
            // Each edge must be exactly one of vertical or horizontal.
            if (vertical == horizontal) return false
            // Edges must alternate direction, which rules out degenerate shapes such as a
            // doubled-back line.
            if (i > 0 && vertical == lastVertical) return false
            lastVertical = vertical
            i++
        }
        var rc = s.rclip
        while (rc != null) {
            // All four corners must lie inside every rounded clip up the parent chain, otherwise
            // the clip's curve would be ignored.
            if (!inside(rc, minX, minY) || !inside(rc, maxX, minY) || !inside(rc, maxX, maxY) || !inside(rc, minX, maxY)) return false
            rc = rc.parent
        }
        if (!keepBatch) beginWhite()
        // Same uv value as the shared whiteUvs and strokeRing.
        val u = 1f / 512f
        quadPx(minX, minY, maxX, maxY, u, u, u, u, c)
        return true
    }

    /** Per-point uvs from [uv], or the shared white-page uvs when it is null. */
    private fun uvs(p: FloatArray, n: Int, uv: UvMap?, slot: Int): FloatArray {
        if (uv == null) {
            // Grows to at least double and is refilled. The array is shared, so callers must treat
            // it as read-only.
            if (this.whiteUvs.size < n * 2) whiteUvs = FloatArray(max(n * 2, whiteUvs.size * 2)).apply { fill(1f/512f) }
            return this.whiteUvs
        }
        // Slots 2 and 3 keep uv arrays apart from the inner and outer arrays in slots 0 and 1.
        // strokeRing uses slots 4–7.
        val out = floats(slot, n * 2)
        var i = 0; while (i < n) {
            uv.map(p[i*2], p[i*2+1], this.uvTmp)
            out[i*2] = this.uvTmp[0]; out[i*2+1] = this.uvTmp[1]
            i++
        }
        return out
    }

    /**
     * Antialiased ring between [outerPts] and [innerPts]: full coverage on both boundaries, ramps to transparency
     * just beyond them, with the area between meshed solid unless [band] is false. [shade] supplies per-vertex
     * colors; null uses [color] uniformly, in which case a transparent color draws nothing.
     */
    private fun strokeRing(outerPts: FloatArray, innerPts: FloatArray, n: Int, color: Int, shade: Shader? = null,
                           band: Boolean = true) {
        val c = mulAlpha(color, this.state.alpha)
        // A shaded ring draws even when color is transparent, since shade supplies the colors.
        if (shade == null && invisible(c)) return
        if (n < 3) return

        val onOut = signedArea(outerPts, n) > 0f
        val dir = if (onOut) 1f else -1f
        val oIn = this.floats(4, n * 2)
        val oOut = this.floats(5, n * 2)
        val iIn = this.floats(6, n * 2)
        val iOut = this.floats(7, n * 2)
        offsetPolygon(outerPts, n, dir, oIn, oOut)
        // The inner boundary is offset with the opposite sign so its feather lies inside the hole.
        offsetPolygon(innerPts, n, -dir, iIn, iOut)

        // Shaded rings draw on the white page, others on the plain white batch.
        if (shade != null) begin(whitePage(), true) else beginWhite()
        val w = 1f / 512f
        // Int slots 0–3 are used only here.
        val oc = this.ints(0, n); val ic = this.ints(1, n); val ocl = this.ints(2, n); val icl = this.ints(3, n)
        var i = 0; while (i < n) {
            oc[i] = strokeRingAt(shade, c, this, oIn, i); ic[i] = strokeRingAt(shade, c, this, iIn, i) // full coverage on the rim
            ocl[i] = strokeRingClear(shade, c, oOut, i); icl[i] = strokeRingClear(shade, c, iOut, i) // transparent outside
            i++
        }

        var i2 = 0; while (i2 < n) {
            val j = (i2 + 1) % n
            val a = i2 * 2; val b = j * 2
            if (band) this.quadVerts(oIn[a], oIn[a+1], w, w, oc[i2], iIn[a], iIn[a+1], w, w, ic[i2],
                iIn[b], iIn[b+1], w, w, ic[j], oIn[b], oIn[b+1], w, w, oc[j])
            if (this.antiAliased) {
                this.quadVerts(oIn[a], oIn[a+1], w, w, oc[i2], oOut[a], oOut[a+1], w, w, ocl[i2],
                    oOut[b], oOut[b+1], w, w, ocl[j], oIn[b], oIn[b+1], w, w, oc[j])
                this.quadVerts(iIn[a], iIn[a+1], w, w, ic[i2], iOut[a], iOut[a+1], w, w, icl[i2],
                    iOut[b], iOut[b+1], w, w, icl[j], iIn[b], iIn[b+1], w, w, ic[j])
            }
            i2++
        }
    }

    /**
     * Subdivides the edges of [outer] into pieces of at most [step], interpolating the matching [inner] points with
     * the same fractions so the two lists stay paired.
     */
    private fun densify(outer: FloatArray, inner: FloatArray, step: Float = 4f): Pair<FloatArray, FloatArray> {
        // inner must hold at least as many points as outer.
        val n = outer.size / 2
        val ks = IntArray(n) { i ->
            val j = (i + 1) % n
            // Every edge gets at least one piece. For example, a 10 px edge with step 4 gives 3
            // pieces at f = 0, 1/3 and 2/3. The endpoint comes from the next edge.
            max(1, ceil(hypot(outer[j*2] - outer[i*2], outer[j*2+1] - outer[i*2+1]) / step).toInt())
        }
        val outPts = FloatArray(ks.sum() * 2); val innerPts = FloatArray(outPts.size)
        var p = 0
        var i = 0; while (i < n) {
            val j = (i + 1) % n
            val k = ks[i]
            var t = 0; while (t < k) {
                val f = t.toFloat() / k
                outPts[p] = outer[i*2] + (outer[j*2] - outer[i*2]) * f
                outPts[p+1] = outer[i*2+1] + (outer[j*2+1] - outer[i*2+1]) * f
                innerPts[p] = inner[i*2] + (inner[j*2] - inner[i*2]) * f
                innerPts[p+1] = inner[i*2+1] + (inner[j*2+1] - inner[i*2+1]) * f
                p += 2; t++
            }
            i++
        }
        return outPts to innerPts
    }

    /** Signed area of the polygon (shoelace formula). */
    private fun signedArea(p: FloatArray, n: Int): Float {
        var a = 0f
        var i = 0; while (i < n) {
            val j = (i + 1) % n
            // The sign follows the winding, and a degenerate polygon gives 0. For example,
            // (0,0),(1,0),(1,1),(0,1) gives +1.
            a += p[i*2] * p[j*2 + 1] - p[j*2] * p[i*2 + 1]
            i++
        }
        return a / 2f
    }
}
