package org.melmevik.compose.render

import kotlin.math.max
import kotlin.math.min

/**
 * Abstract [PolyRenderer] that tessellates shapes (rounded rects, rects with holes) into device-space polygons and
 * quads, handing the polygons to [fillPolygonPx].
 */
abstract class PolyTessellator : PolyRenderer {

    private var state = State(1f, 1f, 0f, 0f, 1f, null, null)
    private var antiAliased = true

    private val boxTmp = FloatArray(6)
    private val quadTmp = FloatArray(8)

    override fun rect(x: Float, y: Float, w: Float, h: Float, color: Int, radius: Float) {
        beginDraw()
        if (w <= 0f || h <= 0f || culled(x, y, x + w, y + h, 2f)) return

        val active = state.rclip

        // fast path for an axis-aligned scale+translate state under a parametric clip
        if (active != null && state.rot == null && !(state.sx <= 0f) && !(state.sy <= 0f)) {
            val rb = boxPx(x, y, w, h, radius, boxTmp)
            val cb = active.box
            // Tolerance in device pixels, so float rounding does not flip the containment tests.
            val e = 0.001f
            // the shape's box covers the whole clip box
            val cov = rb[0] <= cb[0] + e && rb[1] <= cb[1] + e && rb[2] >= cb[2] - e && rb[3] >= cb[3] - e &&
                    rb[4] <= cb[4] + e && rb[5] <= cb[5] + e
            // the shape lies inside one of the clip's two safe boxes, so this clip can be skipped
            val vs = active.safe
            val inside = (rb[0] >= vs[0] && rb[1] >= vs[1] && rb[2] <= vs[2] && rb[3] <= vs[3]) ||
                (rb[0] >= vs[4] && rb[1] >= vs[5] && rb[2] <= vs[6] && rb[3] <= vs[7])
            // Fill the shape itself when it does not cover the clip and either fits a safe box or
            // has corners rounder than half a pixel. Otherwise the shape is effectively the
            // clip-box rectangle, and the clip outline cropped to that box is the intersection.
            if (!cov && (inside || rb[4] > 0.5f || rb[5] > 0.5f)) {
            val rr = rrectScratch(0, x, y, w, h, radius)
            if (inside) {
                // Inside a safe box the active clip cannot cut the shape, so it is popped for this
                // fill. The finally restores it even if the fill throws.
                state.rclip = active.parent
                try {
                    val s = state.rclip
                    if (s == null) fillPolygonPx(rr, rr.size / 2, color, filled = true)
                    else if (state.rot == null) {
                        // drop the clips of the chain that fully contain this shape
                        val bb = boxPx(x, y, w, h, radius, boxTmp)
                        // Climb past rounded-rect clips whose box holds the shape box and whose
                        // radii are no larger than the shape's. The first clip that could cut the
                        // shape stays active, along with its ancestors.
                        var c: RClip? = s
                        while (c != null) {
                            val kb = c.box
                            if (!c.rrect || bb[0] < kb[0] - e || bb[1] < kb[1] - e || bb[2] > kb[2] + e ||
                                bb[3] > kb[3] + e || bb[4] < kb[4] - e || bb[5] < kb[5] - e) break
                            c = c.parent
                        }
                        state.rclip = c
                        try { fillPolygonPx(rr, rr.size / 2, color, filled = true) } finally { state.rclip = s }
                    }
                    else fillPolygonPx(rr, rr.size / 2, color, filled = true)
                } finally { state.rclip = active }
            } else {
                val s = state.rclip
                if (s == null) fillPolygonPx(rr, rr.size / 2, color, filled = true)
                else if (state.rot == null) {
                    // drop the clips of the chain that fully contain this shape
                    val bb = boxPx(x, y, w, h, radius, boxTmp)
                    var c: RClip? = s
                    while (c != null) {
                        val kb = c.box
                        if (!c.rrect || bb[0] < kb[0] - e || bb[1] < kb[1] - e || bb[2] > kb[2] + e ||
                            bb[3] > kb[3] + e || bb[4] < kb[4] - e || bb[5] < kb[5] - e) break
                        c = c.parent
                    }
                    state.rclip = c
                    try { fillPolygonPx(rr, rr.size / 2, color, filled = true) } finally { state.rclip = s }
                }
                else fillPolygonPx(rr, rr.size / 2, color, filled = true)
            }
            return
            }
            // fill the clip's own outline instead, cropped to the shape's box unless the shape covers it
            val poly = if (cov) active.edge else {
                clipToBox(active.edge, rb[0], rb[1], rb[2], rb[3])
            }
            // Fewer than three vertices means the crop left nothing to draw.
            if (poly.size >= 6) {
                state.rclip = active.parent
                try {
                    // the clip box back in local coordinates
                    val px = (cb[0] - state.tx) / state.sx
                    val py = (cb[1] - state.ty) / state.sy
                    val pw = (cb[2] - cb[0]) / state.sx
                    val ph = (cb[3] - cb[1]) / state.sy
                    val pr = cb[4] / state.sx
                    val s = state.rclip
                    if (s == null) fillPolygonPx(poly, poly.size / 2, color, filled = true)
                    else if (state.rot == null) {
                        // drop the clips of the chain that fully contain the clip box
                        val bb = boxPx(px, py, pw, ph, pr, boxTmp)
                        var c: RClip? = s
                        while (c != null) {
                            val kb = c.box
                            if (!c.rrect || bb[0] < kb[0] - e || bb[1] < kb[1] - e || bb[2] > kb[2] + e ||
                                bb[3] > kb[3] + e || bb[4] < kb[4] - e || bb[5] < kb[5] - e) break
                            c = c.parent
                        }
                        state.rclip = c
                        try { fillPolygonPx(poly, poly.size / 2, color, filled = true) } finally { state.rclip = s }
                    }
                    else fillPolygonPx(poly, poly.size / 2, color, filled = true)
                } finally { state.rclip = active }
            }
            return
        }

        val rr = rrectScratch(0, x, y, w, h, radius)
        if (active == null) fillPolygonPx(rr, rr.size / 2, color, filled = true)
        else if (state.rot == null) {
            // drop the clips of the chain that fully contain this shape
            val bb = boxPx(x, y, w, h, radius, boxTmp)
            var c: RClip? = active
            while (c != null) {
                val cb = c.box
                val e = 0.001f
                if (!c.rrect || bb[0] < cb[0] - e || bb[1] < cb[1] - e || bb[2] > cb[2] + e ||
                    bb[3] > cb[3] + e || bb[4] < cb[4] - e || bb[5] < cb[5] - e) break
                c = c.parent
            }
            state.rclip = c
            try { fillPolygonPx(rr, rr.size / 2, color, filled = true) } finally { state.rclip = active }
        }
        else fillPolygonPx(rr, rr.size / 2, color, filled = true)
    }

    override fun rectWithHole(
        x: Float, y: Float, w: Float, h: Float,
        holeX: Float, holeY: Float, holeW: Float, holeH: Float, holeRadius: Float,
        color: Int,
    ) {
        beginDraw()
        if (w <= 0f || h <= 0f || culled(x, y, x + w, y + h, 2f)) return
        // An empty hole, or one only touching the rect's edge, leaves a plain square-cornered
        // rect.
        if (holeW <= 0f || holeH <= 0f || holeX >= x + w || holeY >= y + h || holeX + holeW <= x || holeY + holeH <= y) {
            rect(x, y, w, h, color, 0f)
            return
        }
        val c = mulAlpha(color, state.alpha)
        if (invisible(c)) return

        // the outer quad reaches at least a small margin past the hole; if that makes it larger
        // than the rect, clip back to the rect
        val pad = 2f / scaleAvg()
        val ox1 = min(x, holeX - pad)
        val oy1 = min(y, holeY - pad)
        val ox2 = max(x + w, holeX + holeW + pad)
        val oy2 = max(y + h, holeY + holeH + pad)
        val clipped = ox1 < x || oy1 < y || ox2 > x + w || oy2 > y + h
        if (clipped) {
            save()
            clipRect(x, y, w, h)
        }

        // outer quad and hole contour in device space, each offset into an inner and an outer
        // ring (opposite directions) for the anti-aliased edges
        quadTmp[0] = ox1; quadTmp[1] = oy1; quadTmp[2] = ox2; quadTmp[3] = oy1
        quadTmp[4] = ox2; quadTmp[5] = oy2; quadTmp[6] = ox1; quadTmp[7] = oy2
        transformInPlace(quadTmp)
        val hole = rrectScratch(0, holeX, holeY, holeW, holeH, holeRadius)
        val vc = hole.size / 2
        // The hole contour is treated as four equal runs of seg vertices, one per outer quad
        // corner and in the same order.
        val seg = vc / 4
        val outerW = signedArea(quadTmp, 4)
        // The winding sign taken after the transform keeps the outer ring offset outward, even
        // under mirroring. The hole uses the opposite sign.
        val sign = if (outerW > 0f) 1f else -1f
        // Scratch slots 4–7 differ from slot 0, so hole is not overwritten.
        val oin = floats(4, 8)
        val oout = floats(5, 8)
        val hin = floats(6, vc * 2)
        val hout = floats(7, vc * 2)
        offsetPolygon(quadTmp, 4, sign, oin, oout)
        offsetPolygon(hole, vc, -sign, hin, hout)

        beginWhite()
        val wuv = 0.001953125f
        // Same RGB with zero alpha, so the anti-aliased fringe fades out without a color shift.
        val clearRgb = c and 0xFFFFFF
        // one band per outer corner, fanned to its quarter of the hole contour, plus the outer edge AA
        for (k in 0 until 4) {
            val base = k * seg
            val nextSeg = (k + 1) % 4
            // The repeated hole vertex makes each quad a triangle fanned from outer corner k.
            for (i in 0 until seg - 1) q(wuv, oin, k, c, hin, base + i, c, hin, base + i + 1, c, hin, base + i + 1, c)
            // This bridges to the next corner's first hole vertex and outer corner, so the four
            // bands tile the frame without gaps.
            q(wuv, oin, k, c, hin, base + seg - 1, c, hin, nextSeg * seg, c, oin, nextSeg, c)
            if (antiAliased) q(wuv, oin, k, c, oout, k, clearRgb, oout, nextSeg, clearRgb, oin, nextSeg, c)
        }
        // hole-edge AA on the hole's true (rounded) boundary
        if (antiAliased) for (i in 0 until vc) {
            // Wraps to vertex 0 to close the ring.
            val nx = (i + 1) % vc
            q(wuv, hin, i, c, hout, i, clearRgb, hout, nx, clearRgb, hin, nx, c)
        }
        if (clipped) restore()
    }

}
