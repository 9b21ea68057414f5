package org.melmevik.compose.render

import kotlin.math.abs
import kotlin.math.hypot

abstract class PolyTessellator : PolyRenderer {

    private fun interface Shader { fun color(x: Float, y: Float): Int }

    private var state = State(1f, 1f, 0f, 0f, 1f, null, null)
    private var colors = IntArray(1024)
    private var antiAliased = true
    private var shading: PolyGradient? = null
    private var shadeGlyph: PolyGlyphPage.Glyph? = null
    private var shadeSx = 1f; private var shadeSy = 1f; private var shadeTx = 0f; private var shadeTy = 0f
    private var shadeX = 0f; private var shadeY = 0f; private var shadeW = 0f; private var shadeH = 0f
    private var ringColors = IntArray(0)
    private var ringPoints = FloatArray(0)

    private fun stroke(x: Float, y: Float, w: Float, h: Float, color: Int, strokeWidth: Float, radius: Float,
                       dense: Boolean = false, shade: Shader?) {
        beginDraw(); if (w <= 0f || h <= 0f || strokeWidth <= 0f) return
        val hw = strokeWidth / 2f
        if (culled(x - hw, y - hw, x + w + hw, y + h + hw, 2f)) return
        val t = strokeWidth / 4f; val rc = state.rclip
        // When the innermost rounded clip has exactly this stroke's rounded box, the outer half of
        // the stroke would be clipped away. So only the inner half is drawn: the rect is inset by
        // a quarter width and the stroke width is halved. Example: width 4 gives t=1 and a 2-wide
        // stroke spanning x to x+2.
        if (rc != null && state.rot == null && radius >= t && strokeWidth * scaleAvg() >= 2f && state.sx > 0f && state.sy > 0f) {
            val nb = boxPx(x, y, w, h, radius, boxTmp); val b = rc.box; var same = true
            for (i in 0 until 6) if (abs(nb[i] - b[i]) > 0.001f) same = false
            if (same) { stroke(x + t, y + t, w - t * 2f, h - t * 2f, color, strokeWidth / 2f, radius - t, dense, shade); return }
        }
        val pw = strokeWidth * scaleAvg()
        // A stroke thinner than one device pixel is drawn one pixel wide, with its alpha scaled by
        // the true width. Example: pw=0.25 gives 1px at quarter alpha.
        val alphaMul = if (pw < 1f && antiAliased) pw else 1f
        val half = (if (pw < 1f) 1f / scaleAvg() else strokeWidth) / 2f
        // When the stroke is as wide as the rect, the inner ring collapses and the two rings
        // overlap.
        if (half * 2f >= w || half * 2f >= h) selfOverlapping()
        val segs = cornerSegments(radius + half)
        // The corner radius grows only when it was already positive, so square corners stay
        // square.
        var outer = rrectScratch(0, x - half, y - half, w + half * 2f, h + half * 2f, if (radius > 0f) radius + half else 0f, segs)
        var inner = rrectScratch(1, x + half, y + half, w - half * 2f, h - half * 2f, maxOf(0f, radius - half), segs)
        if (dense) { val d = densify(outer, inner); outer = d.first; inner = d.second }
        val ox = x - half; val oy = y - half; val ow = w + half * 2f; val oh = h + half * 2f; val orad = if (radius > 0f) radius + half else 0f

        fun draw() {
            val col = mulAlpha(color, alphaMul)
            val sh = shade?.let { s -> Shader { a, b -> mulAlpha(s.color(a, b), alphaMul) } }
            strokeRing(outer, inner, outer.size / 2, col, sh, half * 2f * scaleAvg() > 1.001f || !antiAliased)
        }

        val base = state.rclip ?: run { draw(); return }
        if (state.rot != null) { draw(); return }
        // Drop enclosing rounded clips that fully contain the outer stroke box.
        val bb = boxPx(ox, oy, ow, oh, orad, boxTmp); var aa: RClip? = base
        while (aa != null) { val b = aa.box; if (!aa.rrect || bb[0] < b[0] - 1e-3f || bb[1] < b[1] - 1e-3f || bb[2] > b[2] + 1e-3f || bb[3] > b[3] + 1e-3f || bb[4] < b[4] - 1e-3f || bb[5] < b[5] - 1e-3f) break; aa = aa.parent }
        state.rclip = aa
        // The original clip chain is restored even if drawing throws.
        try { draw() } finally { state.rclip = base }
    }

    /**
     * shape holds x, y, w, h and radius, and is used only to drop enclosing clips. When it is
     * null, the ring is drawn under the current clip.
     */
    override fun strokeColorRing(points: FloatArray, normals: FloatArray, colors: IntArray, strokeWidth: Float, shape: FloatArray?) {
        beginDraw()
        if (shape == null) { colorRing(points, normals, colors, strokeWidth); return }
        val x = shape[0]; val y = shape[1]; val w = shape[2]; val h = shape[3]; val radius = shape[4]
        val base = state.rclip ?: run { colorRing(points, normals, colors, strokeWidth); return }
        if (state.rot != null) { colorRing(points, normals, colors, strokeWidth); return }
        val bb = boxPx(x, y, w, h, radius, boxTmp); var aa: RClip? = base
        while (aa != null) { val b = aa.box; if (!aa.rrect || bb[0] < b[0] - 1e-3f || bb[1] < b[1] - 1e-3f || bb[2] > b[2] + 1e-3f || bb[3] > b[3] + 1e-3f || bb[4] < b[4] - 1e-3f || bb[5] < b[5] - 1e-3f) break; aa = aa.parent }
        state.rclip = aa
        try { colorRing(points, normals, colors, strokeWidth) } finally { state.rclip = base }
    }

    private fun colorRing(points: FloatArray, normals: FloatArray, colors: IntArray, strokeWidth: Float) {
        val n = colors.size; if (n < 2) return
        val scale = scaleAvg(); if (scale <= 0f) return
        val pw = strokeWidth * scale
        val alphaMul = if (pw < 1f && antiAliased) pw else 1f
        val hwp = maxOf(pw, 1f) / 2f
        // With antialiasing, the solid core stops 0.5px inside the half width and the fringe
        // extends 0.5px past it. Example: pw=3, scale=1 gives a core of 1 and an outer edge of 2.
        // Both values are converted back to user units.
        val innerU = if (antiAliased) maxOf(hwp - 0.5f, 0f) / scale else hwp / scale
        val outerU = (hwp + 0.5f) / scale
        // These buffers only ever grow. Each point takes 8 floats: inner and outer positions on
        // the +normal side, then the same on the -normal side.
        if (ringColors.size < n) { ringColors = IntArray(n); ringPoints = FloatArray(n * 8) }
        val c = ringColors; val p = ringPoints
        val a = alphaMul * state.alpha
        for (i in 0 until n) c[i] = mulAlpha(colors[i], a)
        val s = state
        for (i in 0 until n) {
            // A point is skipped only when it and both neighbours are invisible. Both segments
            // touching it are then skipped below, so its unfilled slots are never read.
            if (invisible(c[(i + n - 1) % n]) && invisible(c[i]) && invisible(c[(i + 1) % n])) continue
            val px = points[i * 2]; val py = points[i * 2 + 1]
            val nx = normals[i * 2]; val ny = normals[i * 2 + 1]
            val j = i * 8
            p[j] = (px + nx * innerU) * s.sx + s.tx; p[j + 1] = (py + ny * innerU) * s.sy + s.ty
            p[j + 2] = (px + nx * outerU) * s.sx + s.tx; p[j + 3] = (py + ny * outerU) * s.sy + s.ty
            p[j + 4] = (px - nx * innerU) * s.sx + s.tx; p[j + 5] = (py - ny * innerU) * s.sy + s.ty
            p[j + 6] = (px - nx * outerU) * s.sx + s.tx; p[j + 7] = (py - ny * outerU) * s.sy + s.ty
        }
        beginWhite()
        val w = 0.5f / 256f
        for (i in 0 until n) {
            val k = (i + 1) % n
            val c0 = c[i]; val c1 = c[k]; if (invisible(c0) && invisible(c1)) continue
            // Fringe vertices keep the RGB with zero alpha, so edges fade without shifting hue.
            val t0 = c0 and 0xFFFFFF; val t1 = c1 and 0xFFFFFF
            val j0 = i * 8; val j1 = k * 8
            // The core quad is skipped when its inner offset is zero, which happens at 1px or
            // thinner with antialiasing.
            if (innerU > 0f) quadVerts(p[j0], p[j0 + 1], w, w, c0, p[j0 + 4], p[j0 + 5], w, w, c0, p[j1 + 4], p[j1 + 5], w, w, c1, p[j1], p[j1 + 1], w, w, c1)
            if (antiAliased) {
                quadVerts(p[j0], p[j0 + 1], w, w, c0, p[j0 + 2], p[j0 + 3], w, w, t0, p[j1 + 2], p[j1 + 3], w, w, t1, p[j1], p[j1 + 1], w, w, c1)
                quadVerts(p[j0 + 4], p[j0 + 5], w, w, c0, p[j0 + 6], p[j0 + 7], w, w, t0, p[j1 + 6], p[j1 + 7], w, w, t1, p[j1 + 4], p[j1 + 5], w, w, c1)
            }
        }
    }

    override fun line(x1: Float, y1: Float, x2: Float, y2: Float, color: Int, strokeWidth: Float) {
        beginDraw()
        val dx = x2 - x1; val dy = y2 - y1; val len = hypot(dx.toDouble(), dy.toDouble()).toFloat(); if (len <= 0f) return
        val hw = maxOf(strokeWidth, 0f) / 2f
        if (culled(minOf(x1, x2) - hw, minOf(y1, y2) - hw, maxOf(x1, x2) + hw, maxOf(y1, y2) + hw, 2f)) return
        val os = normalScale(dx, dy); if (os <= 0f) return
        val pw = strokeWidth * os
        val alphaMul = if (pw < 1f && antiAliased) pw else 1f
        val half = (if (pw < 1f) 1f / os else strokeWidth) / 2f
        val nx = -dy / len * half; val ny = dx / len * half
        val pts = quadTmp
        pts[0] = x1 + nx; pts[1] = y1 + ny; pts[2] = x2 + nx; pts[3] = y2 + ny
        pts[4] = x2 - nx; pts[5] = y2 - ny; pts[6] = x1 - nx; pts[7] = y1 - ny
        transformInPlace(pts)
        fillPolygonPx(pts, 4, mulAlpha(color, alphaMul), true)
    }

    override fun fillPathGradient(path: PolyPath, x: Float, y: Float, w: Float, h: Float, gradient: PolyGradient) {
        if (w <= 0f || h <= 0f) return
        val fill = gradient as? PolyImageFill
        val dev = deviceScale()
        val bitmap = fill?.bitmap ?: if (gradient.linear) ramp(gradient) else boxRaster(gradient, w / h, w * dev, h * dev)
        if (cpuOnly) return
        // Only generated bitmaps go to the atlas; a linear ramp goes there only when inRamp
        // accepts this box.
        val glyph = if (fill == null && (!gradient.linear || inRamp(gradient, x, y, w, h))) atlasBitmap(bitmap) else null
        val texture = glyph?.page ?: bitmapTexture(bitmap)
        begin(texture, false)
        val s = state; shadeSx = s.sx; shadeSy = s.sy; shadeTx = s.tx; shadeTy = s.ty; shadeX = x; shadeY = y; shadeW = w; shadeH = h; shadeGlyph = glyph; shading = gradient
        // -1 is opaque white, so the colour comes from the gradient. Clearing shading afterwards
        // keeps later fills plain.
        try { fillPath(path, -1) } finally { shading = null; shadeGlyph = null }
    }

    /**
     * This is one device pixel in user units, e.g. 0.5 at scale 2. It falls back to 1 for a
     * degenerate scale.
     */
    override fun hairlineWidth(): Float { val s = scaleAvg(); return if (s > 0f) 1f / s else 1f }

    override fun hairlineWidth(dx: Float, dy: Float): Float {
        val s = normalScale(dx, dy); return if (s > 0f) 1f / s else hairlineWidth()
    }

    private fun normalScale(dx: Float, dy: Float): Float {
        val len = hypot(dx.toDouble(), dy.toDouble()).toFloat(); if (len <= 0f) return 0f
        val s = state
        // This returns device pixels per user unit measured across the line: the unit normal is
        // scaled per axis, then rotated.
        var wx = -dy / len * s.sx; var wy = dx / len * s.sy
        val m = s.rot
        if (m != null) { val rx = m[0] * wx + m[1] * wy; val ry = m[2] * wx + m[3] * wy; wx = rx; wy = ry }
        return hypot(wx.toDouble(), wy.toDouble()).toFloat()
    }

    override fun triangles(positions: FloatArray, colors: IntArray, indices: IntArray,
                           bitmap: PolyBitmap?, uvs: FloatArray?) {
        beginDraw()
        if (indices.size < 3) return
        val textured = bitmap != null && uvs != null
        if (textured && cpuOnly) return
        selfOverlapping()
        if (textured) begin(bitmapTexture(bitmap!!), false) else beginWhite()
        val sx = 0.5f / 256f
        val p = FloatArray(3 * 2); val u = FloatArray(3 * 2); val c = IntArray(3)
        // Trailing indices that do not form a whole triangle are ignored.
        val triCount = indices.size / 3
        for (t in 0 until triCount) {
            var any = false
            for (k in 0 until 3) {
                val v = indices[t * 3 + k]
                p[k * 2] = positions[v * 2]; p[k * 2 + 1] = positions[v * 2 + 1]
                u[k * 2] = if (textured) uvs!![v * 2] else sx
                u[k * 2 + 1] = if (textured) uvs!![v * 2 + 1] else sx
                c[k] = mulAlpha(colors[v], state.alpha)
                if (!invisible(c[k])) any = true
            }
            if (!any) continue
            transformInPlace(p)
            // Each triangle is sent as a quad whose last vertex repeats the third.
            quadVerts(p[0], p[1], u[0], u[1], c[0], p[2], p[3], u[2], u[3], c[1], p[4], p[5], u[4], u[5], c[2], p[4], p[5], u[4], u[5], c[2])
        }
    }

    override fun fillPath(path: PolyPath, color: Int) {
        beginDraw()
        val col = mulAlpha(color, state.alpha); if (invisible(col)) return
        val mesh = pathMesh(path)
        val m = mesh.xy; val solid = mesh.solid; if (solid.isEmpty()) return
        // Mesh coordinates exclude translation, so it is added here and to each vertex below.
        if (culledPx(mesh.l + state.tx, mesh.t + state.ty, mesh.r + state.tx, mesh.b + state.ty, 2f)) return
        if (!mesh.convex) selfOverlapping()
        beginWhite()
        // Fringe vertices, which are not solid, get the transparent colour.
        val ct = col and 0xFFFFFF
        val tx = state.tx; val ty = state.ty
        val sx = 0.5f / 256f
        for (i in solid.indices) vertex(m[i * 2] + tx, m[i * 2 + 1] + ty, sx, sx, if (solid[i]) col else ct)
    }

    private fun record(x: Float, y: Float, color: Int) {
        // Capacity doubles; recXy holds two floats per entry.
        if (recCount == recSolid.size) { recSolid = recSolid.copyOf(recCount * 2); recXy = recXy.copyOf(recCount * 4) }
        recXy[recCount * 2] = x; recXy[recCount * 2 + 1] = y; recSolid[recCount++] = (color ushr 24) != 0
    }

    private var recXy = FloatArray(256)
    private var recSolid = BooleanArray(128)
    private var recCount = 0
    private val boxTmp = FloatArray(6)
    private val quadTmp = FloatArray(8)
}
