package org.melmevik.compose.render

/**
 * Base class for the renderer's rect fills. A gradient or image fill is drawn by mapping each
 * device-pixel vertex back into fill space through the transform captured at the start of the
 * draw.
 */
abstract class PolyTessellator : PolyRenderer {
    private var state = State(1f, 1f, 0f, 0f, 1f, null, null)

    /** The gradient shading the current [shaded] draw, or null. */
    private var shading: PolyGradient? = null
    private var shadeGlyph: PolyGlyphPage.Glyph? = null

    // Transform and bounds captured when [shading] is set; [shade] maps device px back into
    // gradient space with them.
    private var shadeSx = 1f
    private var shadeSy = 1f
    private var shadeTx = 0f
    private var shadeTy = 0f
    private var shadeX = 0f
    private var shadeY = 0f
    private var shadeW = 0f
    private var shadeH = 0f
    private val boxTmp = FloatArray(6)

    override fun rectGradient(x: Float, y: Float, w: Float, h: Float, gradient: PolyGradient, radius: Float) {
        beginDraw()
        if (culled(x, y, x + w, y + h, 2f)) {
            return
        }
        if (w <= 0f || h <= 0f) return
        val scale = deviceScale()
        val tex = (gradient as? PolyImageFill)?.bitmap ?: if (gradient.linear) ramp(gradient)
        else boxRaster(
            gradient,
            w / h,
            w * scale,
            h * scale
        )
        // The ramp or box raster is still built before this return, so CPU-only rendering uses it
        // too.
        if (cpuOnly) return
        val glyph =
            if (gradient !is PolyImageFill && (!gradient.linear || inRamp(gradient, x, y, w, h))) atlasBitmap(tex)
            else null
        val page = glyph?.page ?: bitmapTexture(tex)
        begin(page, false)
        shading = gradient
        shadeSx = state.sx
        shadeSy = state.sy
        shadeTx = state.tx
        shadeTy = state.ty
        shadeX = x
        shadeY = y
        shadeW = w
        shadeH = h
        shadeGlyph = glyph
        try {
            val saved = state.rclip
            // Box tests are done in device px, so this path needs an unrotated transform. The !(<=
            // 0) form also turns away NaN scales.
            if (saved != null && state.rot == null && !(state.sx <= 0f) && !(state.sy <= 0f)) {
                val b = boxPx(x, y, w, h, radius, boxTmp)
                val cb = saved.box
                val e = 1e-3f
                // The box covers the clip's rect, and its corner sizes are no larger than the
                // clip's, with 1e-3 px of tolerance. The visible shape is then exactly the clip's
                // own edge.
                val fullyClipped = b[0] <= cb[0] + e && b[1] <= cb[1] + e && b[2] >= cb[2] - e &&
                        b[3] >= cb[3] - e && b[4] <= cb[4] + e && b[5] <= cb[5] + e
                // Whether the box lies wholly inside one of the clip's two safe rects.
                val safe =
                    (b[0] >= saved.safe[0] && b[1] >= saved.safe[1] && b[2] <= saved.safe[2] && b[3] <= saved.safe[3])
                            || (b[0] >= saved.safe[4] && b[1] >= saved.safe[5] && b[2] <= saved.safe[6] && b[3] <= saved.safe[7])
                // When the box has a radius above half a pixel, its own rounded rect is drawn and
                // the clip is left to cut it. Otherwise the clip's edge polygon, cut to the box,
                // is drawn directly.
                if (!fullyClipped && (safe || b[4] > 0.5f || b[5] > 0.5f)) {
                    val r = rrectScratch(
                        0,
                        x, y, w, h,
                        radius
                    )
                    if (safe) {
                        // Inside a safe rect the innermost clip cannot cut the box, so it is
                        // dropped for this fill. It is restored in the finally block.
                        state.rclip = saved.parent
                        try {
                            val held = state.rclip
                            if (held == null) {
                                fillPolygonPx(r, r.size / 2, -1, true)
                            } else if (state.rot == null) {
                                // Skip the enclosing rounded clips that already contain the box.
                                val pb = boxPx(x, y, w, h, radius, boxTmp)
                                var c: RClip? = held
                                // Walks outward while each clip is a rounded clip that contains
                                // the box within 1e-3 px. It stops at the first clip that does
                                // not, and only that clip and its parents stay active for the
                                // fill.
                                while (c != null) {
                                    val ck = c.box
                                    val eps = 1e-3f
                                    if (!c.rrect || pb[0] < ck[0] - eps || pb[1] < ck[1] - eps ||
                                        pb[2] > ck[2] + eps || pb[3] > ck[3] + eps ||
                                        pb[4] < ck[4] - eps || pb[5] < ck[5] - eps
                                    ) {
                                        break
                                    }
                                    c = c.parent
                                }
                                state.rclip = c
                                try {
                                    fillPolygonPx(r, r.size / 2, -1, true)
                                } finally {
                                    state.rclip = held
                                }
                            } else {
                                fillPolygonPx(r, r.size / 2, -1, true)
                            }
                        } finally {
                            state.rclip = saved
                        }
                    } else {
                        val held = state.rclip
                        if (held == null) {
                            fillPolygonPx(r, r.size / 2, -1, true)
                        } else if (state.rot == null) {
                            // Skip the enclosing rounded clips that already contain the box.
                            val pb = boxPx(x, y, w, h, radius, boxTmp)
                            var c: RClip? = held
                            while (c != null) {
                                val ck = c.box
                                val eps = 1e-3f
                                if (!c.rrect || pb[0] < ck[0] - eps || pb[1] < ck[1] - eps ||
                                    pb[2] > ck[2] + eps || pb[3] > ck[3] + eps ||
                                    pb[4] < ck[4] - eps || pb[5] < ck[5] - eps
                                ) {
                                    break
                                }
                                c = c.parent
                            }
                            state.rclip = c
                            try {
                                fillPolygonPx(r, r.size / 2, -1, true)
                            } finally {
                                state.rclip = held
                            }
                        } else {
                            fillPolygonPx(r, r.size / 2, -1, true)
                        }
                    }
                } else {
                    // The box's outline is a plain rect here, so cutting the clip's edge to that
                    // rect yields the exact filled shape.
                    val poly = if (fullyClipped) saved.edge else clipToBox(saved.edge, b[0], b[1], b[2], b[3])
                    // Six floats make three (x, y) points, the fewest for a fillable polygon.
                    if (poly.size >= 6) {
                        // The polygon already follows the innermost clip's edge, so only its
                        // parents still need to clip.
                        state.rclip = saved.parent
                        try {
                            val k = state
                            // Converts the clip's device-px box back to local units by inverting
                            // the captured scale and translate. For example, with sx = 2 and tx =
                            // 10, a device x of 30 becomes 10.
                            val bx = (cb[0] - k.tx) / k.sx
                            val by = (cb[1] - k.ty) / k.sy
                            val bw = (cb[2] - cb[0]) / k.sx
                            val bh = (cb[3] - cb[1]) / k.sy
                            val br = cb[4] / k.sx
                            val held = state.rclip
                            if (held == null) {
                                fillPolygonPx(poly, poly.size / 2, -1, true)
                            } else if (state.rot == null) {
                                // Skip the enclosing rounded clips that already contain the box.
                                val pb = boxPx(bx, by, bw, bh, br, boxTmp)
                                var c: RClip? = held
                                while (c != null) {
                                    val ck = c.box
                                    val eps = 1e-3f
                                    if (!c.rrect || pb[0] < ck[0] - eps || pb[1] < ck[1] - eps ||
                                        pb[2] > ck[2] + eps || pb[3] > ck[3] + eps ||
                                        pb[4] < ck[4] - eps || pb[5] < ck[5] - eps
                                    ) {
                                        break
                                    }
                                    c = c.parent
                                }
                                state.rclip = c
                                try {
                                    fillPolygonPx(poly, poly.size / 2, -1, true)
                                } finally {
                                    state.rclip = held
                                }
                            } else {
                                fillPolygonPx(poly, poly.size / 2, -1, true)
                            }
                        } finally {
                            state.rclip = saved
                        }
                    }
                }
            } else {
                val r = rrectScratch(
                    0,
                    x, y, w, h,
                    radius
                )
                val held = state.rclip
                if (held == null) {
                    fillPolygonPx(r, r.size / 2, -1, true)
                } else if (state.rot == null) {
                    // Skip the enclosing rounded clips that already contain the box.
                    val pb = boxPx(x, y, w, h, radius, boxTmp)
                    var c: RClip? = held
                    while (c != null) {
                        val ck = c.box
                        val eps = 1e-3f
                        if (!c.rrect || pb[0] < ck[0] - eps || pb[1] < ck[1] - eps ||
                            pb[2] > ck[2] + eps || pb[3] > ck[3] + eps ||
                            pb[4] < ck[4] - eps || pb[5] < ck[5] - eps
                        ) {
                            break
                        }
                        c = c.parent
                    }
                    state.rclip = c
                    try {
                        fillPolygonPx(r, r.size / 2, -1, true)
                    } finally {
                        state.rclip = held
                    }
                } else {
                    fillPolygonPx(r, r.size / 2, -1, true)
                }
            }
        } finally {
            // Cleared even on exceptions, so that later plain draws are not shaded with this
            // gradient.
            shading = null
            shadeGlyph = null
        }
    }

    /** Run [draw] with [gradient] shading it. */
    private inline fun shaded(gradient: PolyGradient, x: Float, y: Float, w: Float, h: Float, draw: () -> Unit) {
        if (w <= 0f || h <= 0f) {
            return
        }
        val scale = deviceScale()
        val tex = (gradient as? PolyImageFill)?.bitmap
            ?: if (gradient.linear) ramp(gradient) else boxRaster(gradient, w / h, w * scale, h * scale)
        if (cpuOnly) return
        val glyph = if (gradient !is PolyImageFill && (!gradient.linear || inRamp(gradient, x, y, w, h)))
            atlasBitmap(tex) else null
        val page = glyph?.page ?: bitmapTexture(tex)
        begin(page, false)
        shading = gradient
        shadeSx = state.sx
        shadeSy = state.sy
        shadeTx = state.tx
        shadeTy = state.ty
        shadeX = x
        shadeY = y
        shadeW = w
        shadeH = h
        shadeGlyph = glyph
        try {
            draw()
        } finally {
            shading = null
            shadeGlyph = null
        }
    }

    /** Writes the texture (u, v) of device point ([fx], [fy]) under the current [gradient] fill into [out]. */
    private fun shade(gradient: PolyGradient, fx: Float, fy: Float, out: FloatArray) {
        // Inverts the transform captured with the fill, taking the point from device px back to
        // the units the gradient was given in.
        val cx = (fx - shadeTx) / shadeSx
        val cy = (fy - shadeTy) / shadeSy
        if (gradient is PolyImageFill) {
            out[0] = gradient.u(cx, cy)
            out[1] = gradient.v(cx, cy)
            return
        }
        if (gradient.linear) {
            out[0] =
                (.5f + 255f * gradient.position(cx, cy, shadeX, shadeY, shadeW, shadeH)) * (1f / 256f)
            out[1] = .5f
        } else {
            // Box-rastered fills use the box's own 0..1 coordinates.
            out[0] = (cx - shadeX) / shadeW
            out[1] = (cy - shadeY) / shadeH
        }
        // An atlased glyph remaps the 0..1 coordinates into its sub-rect of the page.
        val g = shadeGlyph ?: return
        out[0] = g.u(out[0])
        out[1] = g.v(out[1])
    }

    /** Whether all four corners of the box fall within the gradient's ramp, with one step of slack. */
    private fun inRamp(g: PolyGradient, x: Float, y: Float, w: Float, h: Float): Boolean {
        for (c in 0..3) {
            // c = 0..3 yields the corners (x, y), (x+w, y), (x, y+h) and (x+w, y+h).
            val cx = if (c and 1 == 0) x else x + w
            val cy = if (c < 2) y else y + h
            val t = g.position(cx, cy, x, y, w, h)
            // The slack is one step of the 255-step ramp.
            if (t < -1f / 255f || t > 1f + 1f / 255f) return false
        }
        return true
    }

    override fun rectStroke(
        x: Float, y: Float, w: Float, h: Float, color: Int,
        strokeWidth: Float, radius: Float
    ) {
        stroke(x, y, w, h, color, strokeWidth, radius, shade = null)
    }

    override fun rectStrokeGradient(
        x: Float, y: Float, w: Float, h: Float, gradient: PolyGradient,
        strokeWidth: Float, radius: Float
    ) {
        // Samples [gradient] per point, mapping device px back through the transform current at this call.
        val sx = state.sx
        val sy = state.sy
        val tx = state.tx
        val ty = state.ty
        stroke(x, y, w, h, gradient.sample(0f), strokeWidth, radius, !gradient.affine) { px, py ->
            gradient.colorAt((px - tx) / sx, (py - ty) / sy, x, y, w, h)
        }
    }

}
