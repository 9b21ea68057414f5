package org.melmevik.compose.render

import kotlin.math.max
import kotlin.math.min

public abstract class PolyTessellator : PolyRenderer {
    protected class Mask(
        val fade: PolyFade,
        val parent: Mask?
    )

    private var state = State(1f, 1f, 0f, 0f, 1f, null, null)

    private val layers = ArrayList<Layer>()

    private class BatchKey(
        val texture: Any,
        val premultiplied: Boolean,
        val nearest: Boolean
    )

    private class ClipCtx(
        val clip: FloatArray,
        val inner: FloatArray?,
        val rclip: RClip?,
        val mask: Mask?,
        val hole: RClip?
    )

    // draw boxes, 6 floats each: l, t, r, b, self-overlapping flag, blended flag
    private var boxes = FloatArray(96)
    private var boxCount = 0

    private var drawBlend = 0

    private val clipLogs = ArrayList<ClipLog>()

    // per-quad scratch handed to cutQuad
    private val qx = FloatArray(4)
    private val qy = FloatArray(4)
    private val qu = FloatArray(4)
    private val qv = FloatArray(4)
    private val qc = IntArray(4)

    // `saved` moved by (dx, dy) against the current root clip, or null when it can't be shifted:
    // a rotation, no clip, or a clip that isn't part of this log.
    internal fun clipShiftedState(log: Any, saved: Any, dx: Float, dy: Float): Any? {
        val l = log as ClipLog
        val s = saved as State
        val entry = state.clip
        val clip = s.clip
        if (s.rot == null && entry != null && clip != null) {
            // the log's entry clip has no inner clip of its own
            val inner = if (clip === l.entry) null else l.inner[clip] ?: return null
            return State(
                s.sx, s.sy, s.tx + dx, s.ty + dy, s.alpha,
                movedClip(l, clip, inner, entry, dx, dy),
                s.rclip?.let { shiftClip(it, dx, dy) },
                s.mask?.let { shiftMask(it, dx, dy) },
                s.glyphScale,
                null,
                s.hole?.let { shiftClip(it, dx, dy) }
            ).also { it.region = s.region?.let { g -> shiftRegion(g, dx, dy) } }
        }
        return null
    }

    // re-cut events [from, to) of a log, moved by (dx, dy), against the current root clip
    internal fun clipRecut(log: Any, captured: Any, from: Int, to: Int, dx: Float, dy: Float) {
        val l = log as ClipLog
        // With no root clip there is nothing to move against, so beginRecut is never called.
        val entry = state.clip ?: return
        beginRecut(captured)

        var curCtx: ClipCtx? = null
        var box = entry
        var rclip: RClip? = null
        var mask: Mask? = null
        var hole: RClip? = null
        val q = l.quads
        for (i in from until to) {
            val e = l.events[i]
            when {
                e >= 0 -> {
                    val ctx = l.ctxs[e]!!
                    // Quads sharing one context object reuse the shifted clip, rclip, mask and
                    // hole instead of rebuilding them for every quad.
                    if (ctx !== curCtx) {
                        curCtx = ctx
                        box = movedClip(l, ctx.clip, ctx.inner, entry, dx, dy)
                        rclip = ctx.rclip?.let { shiftClip(it, dx, dy) }
                        mask = ctx.mask?.let { shiftMask(it, dx, dy) }
                        hole = ctx.hole?.let { shiftClip(it, dx, dy) }
                    }
                    for (v in 0..3) {
                        // Event e owns 16 floats in quads (4 vertices of x, y, u, v) and 4 ints in
                        // colors. Quad 2's vertex 1 starts at 2*16+1*4 = 36.
                        val o = e * 16 + v * 4
                        // Only positions move by (dx, dy); texture coordinates and colors replay
                        // as recorded.
                        qx[v] = q[o] + dx
                        qy[v] = q[o + 1] + dy
                        qu[v] = q[o + 2]
                        qv[v] = q[o + 3]
                        qc[v] = l.colors[e * 4 + v]
                    }
                    cutQuad(box, rclip, mask, hole, null)
                }
                e == -1 -> flush()  // batch break
                e == -2 -> beginDraw()
                // Key events are encoded downward from -4, so -4 selects keys[0] and -5 selects
                // keys[1].
                e <= -4 -> {
                    val k = l.keys[-4 - e]
                    begin(k.texture, k.premultiplied, k.nearest)
                }
            }
        }
    }

    // whether a captured frame can be re-cut; none can by default
    protected open fun recuttable(captured: Any): Boolean = false

    // hook run before a re-cut replays its events
    protected open fun beginRecut(captured: Any) {}

    // applies the pending blend and opens a fresh, empty draw box; a blended box marks the
    // enclosing layer as blended
    protected fun beginDraw() {
        applyBlend()
        // The -2 event lets a re-cut call beginDraw at the same point in the replayed stream.
        clipLogs.lastOrNull()?.event(-2)
        // Doubling keeps room for at least one more 6-float box.
        if (6 * (boxCount + 1) > boxes.size) boxes = boxes.copyOf(boxes.size * 2)
        val b = 6 * boxCount++
        boxes[b] = Float.MAX_VALUE; boxes[b + 1] = Float.MAX_VALUE
        boxes[b + 2] = -Float.MAX_VALUE; boxes[b + 3] = -Float.MAX_VALUE
        boxes[b + 4] = 0f
        boxes[b + 5] = if (drawBlend != 0) 1f else 0f
        if (drawBlend != 0) {
            val lay = layers.lastOrNull()
            if (lay != null) lay.blended = true
        }
    }

    // mark the current draw box as overlapping
    private fun selfOverlapping() {
        if (boxCount > 0) boxes[6 * boxCount - 6 + 4] = 1f
    }

    // grow the current draw box to cover [x0, y0, x1, y1]
    protected fun touch(x0: Float, y0: Float, x1: Float, y1: Float) {
        // Calls made before any beginDraw are ignored.
        if (boxCount == 0) return
        val b = 6 * boxCount - 6
        if (x0 < boxes[b]) boxes[b] = x0
        if (y0 < boxes[b + 1]) boxes[b + 1] = y0
        if (x1 > boxes[b + 2]) boxes[b + 2] = x1
        if (y1 > boxes[b + 3]) boxes[b + 3] = y1
    }

    // make the current draw box unbounded
    protected fun touchAll() = touch(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)

    // current box count, to pass to drawBoxesSince later
    protected val drawBoxMark: Int get() = boxCount

    // copy of the boxes from `mark` on
    protected fun drawBoxesSince(mark: Int): FloatArray = boxes.copyOfRange(min(mark, boxCount) * 6, boxCount * 6)

    // append recorded draw boxes (6 floats each); any blended one marks the current layer blended
    protected fun appendDrawBoxes(b: FloatArray) {
        // An appended array can be larger than one doubling, so the buffer keeps doubling until
        // everything fits.
        while (boxes.size < boxCount * 6 + b.size) boxes = boxes.copyOf(boxes.size * 2)
        System.arraycopy(b, 0, boxes, boxCount * 6, b.size)
        boxCount += b.size / 6
        var blend = false
        // Offset 5 of each box holds the blended flag.
        for (i in 5 until b.size step 6) if (b[i] != 0f) { blend = true; break }
        if (blend) layers.lastOrNull()?.let { it.blended = true }
    }

    // do any two boxes >= `from` overlap? (touching edges don't count). more than 16 boxes, or a
    // box flagged as self-overlapping, counts as overlapping; empty boxes are skipped.
    private fun overlapping(from: Int): Boolean {
        // Beyond 16 boxes the quadratic pair test is skipped and the result is simply
        // "overlapping".
        if (boxCount - from > 16) return true
        for (i in from until boxCount) {
            val a = 6 * i
            if (boxes[a] > boxes[a + 2]) continue
            if (boxes[a + 4] != 0f) return true
            for (j in i + 1 until boxCount) {
                val b = 6 * j
                if (boxes[b] > boxes[b + 2]) continue
                // The comparisons are strict, so [0,0,10,10] and [10,0,20,10], which only share an
                // edge, don't overlap.
                if (boxes[a] < boxes[b + 2] && boxes[b] < boxes[a + 2] && boxes[a + 1] < boxes[b + 3] && boxes[b + 1] < boxes[a + 3]) return true
            }
        }
        return false
    }

    // fuse every box from `from` on into one union box
    private fun collapseBoxes(from: Int, blended: Boolean) {
        if (boxCount <= from) return
        val b = 6 * from
        for (i in from + 1 until boxCount) {
            val a = 6 * i
            boxes[b] = min(boxes[b], boxes[a]); boxes[b + 1] = min(boxes[b + 1], boxes[a + 1])
            boxes[b + 2] = max(boxes[b + 2], boxes[a + 2]); boxes[b + 3] = max(boxes[b + 3], boxes[a + 3])
        }
        // The union box drops the self-overlapping flag, and its blended flag comes only from the
        // argument.
        boxes[b + 4] = 0f
        boxes[b + 5] = if (blended) 1f else 0f
        boxCount = from + 1
    }

    // would this local-space rect be culled by the current clip?
    private fun culled(x0: Float, y0: Float, x1: Float, y1: Float, padPx: Float): Boolean {
        val s = state
        if (s.clip == null) return false  // no clip ⇒ nothing culled
        // map local → pixels
        val ax = x0 * s.sx + s.tx; val bx = x1 * s.sx + s.tx
        val ay = y0 * s.sy + s.ty; val by = y1 * s.sy + s.ty
        return culledPx(min(ax, bx), min(ay, by), max(ax, bx), max(ay, by), padPx)
    }

    // same test for a rect already in pixels; never culls under a rotation, a projection or an
    // open clip log
    private fun culledPx(l: Float, t: Float, r: Float, b: Float, padPx: Float): Boolean {
        val s = state
        val c = s.clip ?: return false
        // The pixel mapping uses only scale and translation, which doesn't describe a rotated or
        // projected rect.
        if (s.rot == null && s.proj == null && clipLogs.lastOrNull() == null) {
            // Padding widens the rect. A rect is culled only when it lies wholly past one clip
            // edge, and an exact touch still counts as culled.
            return r + padPx <= c[0] || l - padPx >= c[2] || b + padPx <= c[1] || t - padPx >= c[3]
        }
        return false
    }

    // vertical-only test for a horizontal line, with 2px of extra padding
    private fun lineCulled(top: Float, bottom: Float, padPx: Float): Boolean {
        val s = state
        val c = s.clip ?: return false
        if (s.rot == null && s.proj == null && clipLogs.lastOrNull() == null) {
            val a = top * s.sy + s.ty; val b = bottom * s.sy + s.ty
            val pad = padPx + 2f
            // Only top and bottom are tested, so a line is never culled horizontally.
            return max(a, b) + pad <= c[1] || min(a, b) - pad >= c[3]
        }
        return false
    }

}
