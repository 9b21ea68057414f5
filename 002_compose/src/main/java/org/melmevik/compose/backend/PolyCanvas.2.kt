package org.melmevik.compose.backend

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.platform.PlatformShader
import java.util.function.IntSupplier
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyGradient
import org.melmevik.compose.render.PolyPath

internal class PolyCanvas : PolyDrawCanvas {

    /**
     * Set by [shaderBrush] when it opens a fading save layer of its own, so the caller
     * restores one level deeper than for a plain shader.
     */
    private var fadePushed = false

    /**
     * Runs [draw] with a shader-stripped copy of [paint] through a live chroma pass over
     * the given region. Does nothing when the paint has no chroma shader or colour.
     */
    private fun chromaLive(
        paint: PolyPaint,
        x: Float, y: Float, w: Float, h: Float,
        draw: PolyCanvas.(PolyPaint) -> Unit,
    ) {
        val chroma = chromaOf(paint) ?: return
        val ctrl = chroma.color ?: return
        val baseAlpha = paint.alpha
        // With the shader removed, the pass draws through the no-shader path of [shaded] instead
        // of handling the chroma shader again. The paint's alpha stays on the copy.
        val pass = paint.copy().apply { shader = null }
        R.live(x, y, w, h, IntSupplier { chromaLiveArgb(ctrl, baseAlpha) }) { renderer -> chromaLiveLambda2(pass, draw, this@PolyCanvas, ctrl, baseAlpha, renderer) }
    }

    // ── stroke core ─────────────────────────────────────────────────────────────

    /** Strokes one straight segment honouring cap, path effect and shader. */
    private fun segment(x1: Float, y1: Float, x2: Float, y2: Float, paint: PolyPaint) {
        // The fast path is a single flat line: butt cap, no reshaping path effect and no shader.
        val complex = paint.strokeCap != StrokeCap.Butt ||
            reshapes(paint.pathEffect, true) || paint.shader != null
        if (!complex) {
            R.line(x1, y1, x2, y2, paint.argb(), strokeWidthOf(paint, x2 - x1, y2 - y1))
            return
        }
        strokeContours(listOf(floatArrayOf(x1, y1, x2, y2)), OPEN, paint)
    }

    /**
     * Strokes a set of contours: applies the path effect first, then strokes them flat or
     * with the paint's shader brush.
     */
    private fun strokeContours(contours: List<FloatArray>, closed: List<Boolean>, paint: PolyPaint) {
        var pts = contours
        var cl = closed
        // Path effect reshapes the contours (or yields contours to be filled instead).
        paint.pathEffect?.let { effect ->
            if (reshapes(effect, true)) {
                val out = effected(effect, pts, cl, true)
                // The effect turned the stroke into an area, so it is filled with the non-zero
                // rule and nothing is stroked.
                if (out.filled) {
                    fillContours(out.contours, false, paint)
                    return
                }
                pts = out.contours
                cl = out.closed
            }
        }
        // If the path effect leaves no contours, nothing is drawn.
        if (pts.isEmpty()) return

        val argb = paint.argb()
        val width = strokeWidthOf(paint)
        val cap = when (paint.strokeCap) {
            // Cap codes: Round is 1, Square is 2, Butt and anything else is 0. Joins below map the
            // same way, with Miter as 0.
            StrokeCap.Round -> 1; StrokeCap.Square -> 2; else -> 0
        }
        val join = when (paint.strokeJoin) {
            StrokeJoin.Round -> 1; StrokeJoin.Bevel -> 2; else -> 0
        }
        val miter = paint.strokeMiterLimit
        // A shader brush spans the contours' stroke-inflated bounds (zero when there is no shader).
        val gradBounds = if (paint.shader == null) Rect.Zero else bounds(pts).inflate(width / 2f)
        shaded(paint, gradBounds.left, gradBounds.top, gradBounds.width, gradBounds.height) { g ->
            for (i in pts.indices) {
                if (g == null) {
                    R.strokePolyline(pts[i], cl[i], argb, width, cap, join, miter)
                } else {
                    R.strokePolylineGradient(pts[i], cl[i], gradBounds.left, gradBounds.top, gradBounds.width, gradBounds.height, g, width, cap, join, miter)
                }
            }
        }
    }

    /** Fills the region bounded by [contours] with the paint, honouring its shader. */
    private fun fillContours(contours: List<FloatArray>, evenOdd: Boolean, paint: PolyPaint) {
        val poly = PolyPath().apply {
            this.evenOdd = evenOdd
            for (n in contours.indices) {
                val c = contours[n]
                // A contour needs at least 3 points (6 floats) to enclose area. Shorter ones are
                // skipped but still count toward the bounds.
                if (c.size < 6) continue
                moveTo(c[0], c[1])
                var i = 2
                while (i < c.size) { lineTo(c[i], c[i + 1]); i += 2 }
                close()
            }
        }
        val b = bounds(contours)
        // With zero-width or zero-height bounds there is no area to fill, so nothing is drawn.
        if (b.width <= 0f || b.height <= 0f) return
        shaded(paint, b.left, b.top, b.width, b.height) { g ->
            if (g == null) {
                R.fillPath(poly, paint.argb())
            } else {
                R.fillPathGradient(poly, b.left, b.top, b.width, b.height, g)
            }
        }
    }

    /**
     * Runs [draw] with null when [paint] has no brush-producing shader. Otherwise opens a save
     * (an alpha layer when the paint is translucent), resolves the shader's brush over the region
     * [x]/[y]/[w]/[h] and runs [draw] with it if there is one, then restores.
     */
    private inline fun shaded(
        paint: PolyPaint, x: Float, y: Float, w: Float, h: Float,
        draw: (PolyGradient?) -> Unit,
    ) {
        when (val s = paint.shader?.platformShader) {
            // Gradient shaders take the flat path here without opening a save.
            null, is GradientShader -> draw(null)
            else -> {
                // The brush gets the colour filter but not the paint's alpha, so translucency
                // comes from this layer instead.
                if (paint.alpha < 1f) R.saveLayerAlpha(paint.alpha) else R.save()
                // Cleared before the call so only a fade layer pushed by this shaderBrush call is
                // counted; a stale value would unbalance the restores below.
                fadePushed = false
                val g = shaderBrush(s, x, y, w, h, paint.colorFilter)
                val faded = fadePushed
                if (g != null) draw(g)
                // Restores happen even when no brush was produced. The fade layer is popped first,
                // then the save or alpha layer from above.
                if (faded) R.restore()
                R.restore()
            }
        }
    }

    /**
     * Resolves a shader to a [PolyGradient] brush. A clamped or decal-clipped [GradientShader]
     * yields its own brush; a [MaskedShader] opens a fading save layer and yields its colour's
     * brush; a direct, unfiltered [ImageShader] yields its bitmap fill. Anything else is
     * rasterised over [w]×[h] at device scale. Returns null when there is nothing to draw.
     */
    private fun shaderBrush(
        s: PlatformShader, x: Float, y: Float, w: Float, h: Float, filter: ColorFilter?,
    ): PolyGradient? {
        when (s) {
            is GradientShader ->
                if (s.tile == TileMode.Clamp || (s.tile == TileMode.Decal && decalClip(s, x, y, w, h))) return s.brushFor(x, y, w, h, filter)
            is MaskedShader -> { R.saveLayerFade(s.mask); fadePushed = true; return s.color.brushFor(x, y, w, h, filter) }
            is ImageShader -> if (s.direct && filter == null) {
                val bitmap = s.bitmap() ?: return null
                if (imageDecalClip(s, bitmap, x, y, w, h)) return s.fill(bitmap)
            }
            is ColourfulShader -> return null
        }
        // Device-resolution raster of the shader over the fill bounds.
        val k = R.deviceScale().coerceIn(0.25f, 8f)
        return ShaderRaster.fill(s, x, y, w, h, k, k, filter)
    }

    /**
     * Clips to the area a decal [GradientShader] covers: the circle of a radial gradient, or the
     * strip between a linear gradient's start and end lines, spanning the fill rect (widened by
     * 1px). Returns false when no clip applies.
     */
    private fun decalClip(s: GradientShader, x: Float, y: Float, w: Float, h: Float): Boolean {
        // Decal clipping needs a device transform.
        if (R.deviceTransform() == null) return false
        return when (val g = s.brush) {
            is PolyGradient.Radial -> {
                val c = s.center ?: return false
                // A corner radius equal to the radius makes the rounded rect a circle.
                R.clipRRect(c.x - s.radius, c.y - s.radius, s.radius * 2f, s.radius * 2f, s.radius)
                true
            }
            is PolyGradient.Points -> {
                val dx = g.x1 - g.x0; val dy = g.y1 - g.y0
                val len = hypot(dx, dy)
                if (len <= 0f) return false
                // This is the unit normal of the axis. An axis of (10,0) gives len 10 and normal
                // (0,1).
                val nx = -dy / len; val ny = dx / len
                // Extent of the fill rect's corners along the normal of the gradient axis.
                var minP = Float.MAX_VALUE; var maxP = -Float.MAX_VALUE
                for (i in 0..3) {
                    val cx = if (i and 1 == 0) x else x + w
                    val cy = if (i < 2) y else y + h
                    val p = (cx - g.x0) * nx + (cy - g.y0) * ny
                    minP = min(minP, p); maxP = max(maxP, p)
                }
                // The quad has its side edges through the start and end points and spans the
                // rect's extent along the normal, plus 1px. For axis (0,0)→(10,0) and a rect with
                // y 5..20, the corners are (0,4), (10,4), (10,21), (0,21).
                val l = g.x0 + nx * (minP - 1f); val m = g.y0 + ny * (minP - 1f)
                val bx = g.x1 + nx * (minP - 1f); val by = g.y1 + ny * (minP - 1f)
                val cxp = g.x1 + nx * (maxP + 1f); val cyp = g.y1 + ny * (maxP + 1f)
                val axp = g.x0 + nx * (maxP + 1f); val ayp = g.y0 + ny * (maxP + 1f)
                R.clipPolygon(floatArrayOf(l, m, bx, by, cxp, cyp, axp, ayp))
                true
            }
            else -> false
        }
    }

    /**
     * Clips a decal-tiled [ImageShader] to where its bitmap [b] lies within the fill rect
     * (widened by 1px), so decal axes draw nothing outside the image. Returns true when the
     * image can be drawn directly, false when there is no device transform or the shader
     * matrix can't be inverted.
     */
    private fun imageDecalClip(s: ImageShader, b: PolyBitmap, x: Float, y: Float, w: Float, h: Float): Boolean {
        val decalX = s.tileX == TileMode.Decal
        val decalY = s.tileY == TileMode.Decal
        if (!decalX && !decalY) return true   // no decal axis: nothing to clip
        if (R.deviceTransform() == null) return false
        // mat maps canvas to image space and inv maps back. A null matrix means identity.
        val mat = s.inverse ?: IDENTITY
        val inv = invertAffine(mat) ?: return false   // singular matrix
        // Fill region → image space (1px margin), bounded to the image on each decal axis.
        var l = Float.MAX_VALUE; var t = l; var r = -Float.MAX_VALUE; var btm = r
        for (i in 0..3) {
            val cx = if (i and 1 == 0) x else x + w
            val cy = if (i < 2) y else y + h
            // Matrix layout is [a, b, c, d, tx, ty], with ix = a·x + b·y + tx.
            val ix = mat[0] * cx + mat[1] * cy + mat[4]
            val iy = mat[2] * cx + mat[3] * cy + mat[5]
            l = min(l, ix); r = max(r, ix); t = min(t, iy); btm = max(btm, iy)
        }
        l -= 1f; t -= 1f; r += 1f; btm += 1f
        // Only decal axes are bounded to the image. Other axes keep the full fill extent, since
        // those tile on past the edge.
        if (decalX) { l = max(l, 0f); r = min(r, b.width.toFloat()) }
        if (decalY) { t = max(t, 0f); btm = min(btm, b.height.toFloat()) }
        if (l >= r || t >= btm) {
            // A zero-size clip hides everything drawn after it, yet this still returns true.
            R.clipRect(x, y, 0f, 0f)   // window misses the image entirely: nothing to draw
        } else {
            // Image space back to canvas space: 4 affine points → parallelogram.
            val pts = floatArrayOf(l, t, r, t, r, btm, l, btm)
            var p = 0
            while (p < pts.size) {
                val px = pts[p]; val py = pts[p + 1]
                pts[p] = inv[0] * px + inv[1] * py + inv[4]
                pts[p + 1] = inv[2] * px + inv[3] * py + inv[5]
                p += 2
            }
            R.clipPolygon(pts)
        }
        return true
    }
}
