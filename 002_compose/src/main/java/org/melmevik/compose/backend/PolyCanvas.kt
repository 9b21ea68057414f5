/*
 * Implements a drawing canvas on top of a PolyRenderer by reducing every Compose draw call to a
 * few renderer primitives: rects with a corner radius, stroked polylines, filled PolyPaths, bitmap
 * quads and triangle meshes. Each draw first maps the paint's blend mode onto integer renderer
 * blend codes and its anti-alias flag onto renderer state. It then picks the cheapest primitive
 * that can express the geometry, falling back to contour stroking or path filling. Shaders are
 * resolved per draw into a PolyGradient brush or a rasterised fill inside a save or alpha layer
 * that is restored afterwards, while chroma shaders register live passes that read their colour
 * again on each run. The canvas holds some mutable state: the last arc path, the last layer
 * colour-filter chain, and a fadePushed flag that shaderBrush sets and its caller reads at once,
 * so those calls must not interleave.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import kotlin.LazyThreadSafetyMode
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.min
import org.melmevik.compose.render.ChromaShader
import org.melmevik.compose.render.PolyEffectChain
import org.melmevik.compose.render.PolyRenderer
import org.melmevik.compose.render.RenderContext
import org.melmevik.compose.skiko.colorFilterEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.platform.PlatformShader
import java.util.function.IntSupplier
import kotlin.math.max
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyGradient
import org.melmevik.compose.render.PolyImageFill
import org.melmevik.compose.render.PolyPath
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.isSimple
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.ImageBitmap
import org.melmevik.compose.render.PolyColor
import org.melmevik.compose.render.PolyShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import org.melmevik.compose.render.FilterQuality
import org.melmevik.compose.render.placeBlur
import androidx.compose.ui.graphics.FilterQuality as FQ
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.Vertices

/**
 * [PolyDrawCanvas] over a [PolyRenderer]: canvas commands are forwarded to the renderer,
 * with blend modes, layers and clips translated into its own operations.
 */
class PolyCanvas(val renderer: PolyRenderer) : PolyDrawCanvas {

    /**
     * Short alias for the constructor's renderer, read by nearly every method below; it returns
     * the same object as renderer.
     */
    private val r get() = renderer

    /** Lazily built scene context, one per canvas. */
    val context: RenderContext by lazy(LazyThreadSafetyMode.NONE) { RenderContext(renderer) }

    /**
     * Runs for every PolyCanvas constructed, including the temporary canvases chromaLive builds
     * for other renderers, before any draw call can reach the renderer.
     */
    init {
        PolyCompose.install()
    }

    /**
     * Set to true by shaderBrush only when it opens a fade layer for a MaskedShader. Each caller
     * clears it just before calling shaderBrush and copies it just after, so it knows whether one
     * extra restore is owed; outside that window its value means nothing.
     */
    private var fadePushed = false

    /**
     * Arguments of the last drawArc call in the order left, top, right, bottom, startAngle,
     * sweepAngle; compared field by field to decide whether the cached arc path can be reused.
     */
    private val arcKey = FloatArray(6)

    /**
     * The useCenter flag the cached arc path was built with; it is part of the cache key alongside
     * arcKey.
     */
    private var arcCenter = false

    /**
     * Cached arc path; null until the first drawArc, then replaced whenever any key field differs.
     */
    private var arc: PolyComposePath? = null

    /**
     * Runs the operation directly against this canvas, with no save or state change around it.
     */
    override fun polyOp(op: (PolyCanvas) -> Unit) = op(this)

    /**
     * The renderer draws in call order and has no depth reordering; layer shadows are drawn by
     * the layers themselves. Z toggles therefore leave the output unchanged.
     */
    override fun enableZ() {}

    override fun disableZ() {}

    override fun save() = r.save()

    override fun restore() = r.restore()

    /**
     * Both the layer's blend code and its alpha are derived from the paint's blend mode, so the
     * alpha handed to the renderer can differ from paint.alpha for some modes.
     */
    override fun saveLayer(bounds: Rect, paint: Paint) {
        val mode = layerBlendOf(paint.blendMode)
        val alpha = layerAlphaOf(paint.blendMode, paint.alpha)
        // Unbounded layers (infinite bounds) skip both the effect path and the bounding clip, so
        // they go through saveLayerBlend with no clip.
        val finite = bounds.isFinite
        // Filter the group result through an effect layer when the backend supports it;
        // otherwise blend the flattened result.
        // A color filter with no effect equivalent falls back to the blend path.
        val chain = if (finite && (r.effectSupport() and 4) != 0) {
            // filterChain remembers the last filter, so consecutive layers with the same colour
            // filter share one chain object.
            paint.colorFilter?.let { filterChain(it) }
        } else null
        // The effect path gets the rect as x, y, width, height plus the chain, alpha and mode; the
        // blend path gets only alpha and mode, so its only bound is the clip applied next.
        if (chain != null) r.saveLayerEffect(
            bounds.left, bounds.top, bounds.width, bounds.height, 0f, chain, alpha, mode,
        ) else r.saveLayerBlend(alpha, mode)
        // Clip the group to its finite bounds.
        if (finite) r.clipRect(bounds.left, bounds.top, bounds.width, bounds.height)
    }

    /**
     * Last ColorFilter passed to filterChain, used as the one-entry cache key.
     */
    private var layerFilter: ColorFilter? = null

    /**
     * Chain built for layerFilter; a null here is cached as well, meaning that filter has no
     * effect equivalent.
     */
    private var layerChain: PolyEffectChain? = null

    /** Memoized single-effect chain for [filter];
     *  null when the filter has no effect equivalent. */
    private fun filterChain(filter: ColorFilter)
        : PolyEffectChain? {
        // The cache test uses ColorFilter equality, so an equal but separate filter instance also
        // reuses the stored chain.
        if (filter == layerFilter) return layerChain
        // colorFilterEffect returns null for filters it cannot express, and that null is stored
        // just like a real chain.
        val chain = colorFilterEffect(filter)?.let {
            PolyEffectChain(listOf(it))
        }
        layerFilter = filter
        layerChain = chain
        return chain
    }

    override fun translate(dx: Float, dy: Float) = r.translate(dx, dy)

    override fun scale(sx: Float, sy: Float) = r.scale(sx, sy)

    override fun rotate(degrees: Float) = r.rotate(degrees)

    override fun skew(sx: Float, sy: Float) = r.skew(sx, sy)

    /**
     * Apply an affine [matrix] (column-major, as [Matrix] stores `.values`) by
     * decomposition: translate, then rotate / sx / shear. Exact for
     * translate/scale/rotate/shear; a reflection folds into the scale.
     */
    override fun concat(matrix: Matrix) {
        // Matrix.values is the 4x4 column-major array: indices 12 and 13 hold the x and y
        // translation, 0 and 1 the first column (a, b), 4 and 5 the second column (c, d).
        val v = matrix.values
        // Translation goes first so that the rotate, scale and skew below apply in the translated
        // frame, matching M = T·R·S·K.
        r.translate(v[12], v[13])
        val a = v[0]; val b = v[1]; val c = v[4]; val d = v[5]
        // Example: a=2, d=3 with b=c=0 becomes just scale(2, 3) after the translate.
        if (b == 0f && c == 0f) { r.scale(a, d); return }   // pure translate + scale
        // sx is the length of the first column, which is both the x scale and the divisor for the
        // y scale and shear below.
        val sx = hypot(a.toDouble(), b.toDouble()).toFloat()
        // A zero first column cannot be split into rotate and scale, so the canvas collapses to
        // scale(0, 0).
        if (sx == 0f) { r.scale(0f, 0f); return }
        // The rotation is the angle of the first column and is skipped only when it is zero (b is
        // 0 and a positive); with b=0 and a negative it is a 180° turn.
        if (b != 0f || a < 0f) r.rotate(Math.toDegrees(atan2(b, a).toDouble()).toFloat())
        // The y scale is the determinant over sx, so a reflection shows up as a negative y scale.
        // Example: a=0, b=1, c=1, d=0 (an axis swap) gives sx=1, rotate(90), scale(1, -1) and no
        // shear.
        r.scale(sx, (a * d - b * c) / sx)
        // Shear is the dot product of the two columns over sx², applied as an x skew last.
        // Example: a=1, b=0, c=0.5, d=1 gives no rotation, scale(1, 1), then skew(0.5, 0).
        val shear = (a * c + b * d) / (sx * sx)
        if (shear != 0f) r.skew(shear, 0f)
    }

    /**
     * Edges are turned into width and height; Intersect keeps the inside and any other op cuts the
     * rect out.
     */
    override fun clipRect(left: Float, top: Float, right: Float, bottom: Float, clipOp: ClipOp) =
        if (clipOp == ClipOp.Intersect) r.clipRect(left, top, right - left, bottom - top)
        else r.clipOutRect(left, top, right - left, bottom - top)

    /**
     * clipTo receives true for Difference and false for Intersect.
     */
    override fun clipPath(path: Path, clipOp: ClipOp) = r.clipTo(path, clipOp == ClipOp.Difference)

    /**
     * Blend dispatch written out inline twice, once for antialiased paints and once inside
     * antiAlias(false). Unlike blendedByMode it has no two-pass Src case, so Src takes the blendOf
     * lookup.
     */
    override fun drawLine(p1: Offset, p2: Offset, paint: Paint) {
        // Every paint reaching this canvas is expected to be a PolyPaint; any other Paint makes
        // the cast throw ClassCastException.
        val p = paint as PolyPaint
        if (p.isAntiAlias) {
            if (p.blendMode == BlendMode.SrcOver) line(p1, p2, p) else when (p.blendMode) {
                BlendMode.Dst -> Unit
                // Clear draws an opaque copy of the paint under renderer code 2 and resets to 0
                // afterwards; if the renderer refuses code 2 the line is skipped.
                BlendMode.Clear -> { val sp = p.solid(1f); if (r.blend(2)) try { line(p1, p2, sp) } finally { r.blend(0) } }
                // A shaderless DstIn draws a solid line whose alpha is one minus the paint's
                // alpha. Example: an alpha byte of 0x40 (64) gives 1 - 64/255 ≈ 0.75. With a
                // shader it falls to the blendOf lookup like any other mode.
                BlendMode.DstIn ->
                    if (p.shader == null) { val sp = p.solid(1f - (p.argb() ushr 24) / 255f); if (r.blend(2)) try { line(p1, p2, sp) } finally { r.blend(0) } }
                        else { val m = blendOf(p.blendMode); if (m < 0 || !r.blend(m)) { r.blend(0); if (!p.masks()) line(p1, p2, p) } else if (r.blend(m)) try { line(p1, p2, p) } finally { r.blend(0) } }
                else -> { val m = blendOf(p.blendMode); if (m < 0 || !r.blend(m)) { r.blend(0); if (!p.masks()) line(p1, p2, p) } else if (r.blend(m)) try { line(p1, p2, p) } finally { r.blend(0) } }
            }
        } else { r.antiAlias(false); try { if (p.blendMode == BlendMode.SrcOver) line(p1, p2, p) else when (p.blendMode) {
            // The aliased branch repeats the same cases; its finally switches anti-aliasing back
            // on even if a draw throws.
            BlendMode.Dst -> Unit
            BlendMode.Clear -> { val sp = p.solid(1f); if (r.blend(2)) try { line(p1, p2, sp) } finally { r.blend(0) } }
            BlendMode.DstIn ->
                if (p.shader == null) { val sp = p.solid(1f - (p.argb() ushr 24) / 255f); if (r.blend(2)) try { line(p1, p2, sp) } finally { r.blend(0) } }
                    else { val m = blendOf(p.blendMode); if (m < 0 || !r.blend(m)) { r.blend(0); if (!p.masks()) line(p1, p2, p) } else if (r.blend(m)) try { line(p1, p2, p) } finally { r.blend(0) } }
            else -> { val m = blendOf(p.blendMode); if (m < 0 || !r.blend(m)) { r.blend(0); if (!p.masks()) line(p1, p2, p) } else if (r.blend(m)) try { line(p1, p2, p) } finally { r.blend(0) } }
        } } finally { r.antiAlias(true) } }
    }

    /**
     * Chroma-shaded lines go through a live pass over the segment's box grown by the stroke width
     * on every side. Example: (10,10)→(30,10) with width 2 gives the region 8, 8, 24, 4.
     */
    private fun line(p1: Offset, p2: Offset, pp: PolyPaint) {
        val x1 = p1.x; val y1 = p1.y
        val x2 = p2.x; val y2 = p2.y
        if (pp.chromaOf() != null) {
            val sw = pp.strokeWidthOf()
            // The callback strokes again on whichever canvas chromaLive passes in, with a
            // shader-free paint, so that second call reaches segment instead of coming back here.
            chromaLive(pp, min(x1, x2) - sw, min(y1, y2) - sw, abs(x1 - x2) + sw * 2f, abs(y1 - y2) + sw * 2f) { c, tp -> c.line(p1, p2, tp) }
            return
        }
        // Non-chroma lines go straight to the segment stroker, including lines with other shaders.
        segment(x1, y1, x2, y2, pp)
    }

    /**
     * A strokeWidth of zero or less means a hairline, whose width the renderer supplies.
     */
    private fun PolyPaint.strokeWidthOf(): Float = if (strokeWidth > 0f) strokeWidth else r.hairlineWidth()

    /**
     * Hairline variant that passes the segment's direction to the renderer, used only for the
     * single-line fast path.
     */
    private fun PolyPaint.strokeWidthOf(dx: Float, dy: Float): Float = if (strokeWidth > 0f) strokeWidth else r.hairlineWidth(dx, dy)

    /**
     * Null for no shader and for every platform shader that is not a ChromaShader.
     */
    private fun PolyPaint.chromaOf(): ChromaShader? = shader?.platformShader as? ChromaShader

    /**
     * Runs [draw] with a shader-stripped copy of [paint] through a live chroma pass over
     * the given region. Does nothing when the paint has no chroma shader or colour.
     */
    private fun chromaLive(
        paint: PolyPaint,
        x: Float, y: Float, w: Float, h: Float,
        draw: (PolyCanvas, PolyPaint) -> Unit,
    ) {
        // A missing chroma shader or a chroma with a null colour makes this a no-op; callers
        // return right after calling it either way, so such paints draw nothing.
        val chroma = paint.chromaOf() ?: return
        val ctrl = chroma.color ?: return
        // Paint alpha is captured now, so later changes to the caller's paint do not reach the
        // live pass.
        val baseAlpha = paint.alpha
        // The pass paint is built from paint.copy() with its shader cleared, so the draw callback
        // sees chromaOf() as null and takes the flat-colour path.
        val pass = paint.copy().apply { shader = null }
        // The IntSupplier lets the renderer read the current colour on demand; the lambda is
        // handed the renderer the pass must draw into.
        r.live(x, y, w, h, IntSupplier { chromaLiveArgb(ctrl, baseAlpha) }) { renderer ->
            // The colour is read when the live pass runs, so every redraw takes the current chroma
            // colour. The pass draws through the renderer it is handed.
            pass.color = Color(chromaLiveArgb(ctrl, baseAlpha))
            // When the pass targets a different renderer, a new PolyCanvas is wrapped around it,
            // which also runs PolyCompose.install() again through its init block.
            draw(if (renderer === r) this@PolyCanvas else PolyCanvas(renderer), pass)
        }
    }

    /** The chroma colour's current ARGB with its alpha scaled by [alpha]. */
    private fun chromaLiveArgb(color: PolyColor, alpha: Float): Int = withAlpha(color.argb, alpha)

    // ── stroke core ─────────────────────────────────────────────────────────────

    /** Strokes one straight segment honouring cap, path effect and shader. */
    private fun segment(x1: Float, y1: Float, x2: Float, y2: Float, paint: PolyPaint) {
        // Only a butt-capped, effect-free, unshaded segment uses the renderer's single-line call;
        // round or square caps, a reshaping path effect or any shader go through the contour
        // stroker.
        val complex = paint.strokeCap != StrokeCap.Butt ||
            paint.pathEffect.reshapes(true) || paint.shader != null
        if (!complex) {
            // On the fast path a hairline width depends on the segment's direction (x2-x1, y2-y1).
            r.line(x1, y1, x2, y2, paint.argb(), paint.strokeWidthOf(x2 - x1, y2 - y1))
            return
        }
        // The segment becomes a one-contour list x1, y1, x2, y2, with OPEN supplying its closed
        // flag.
        strokeContours(listOf(floatArrayOf(x1, y1, x2, y2)), OPEN, paint)
    }

    /**
     * Strokes a set of contours: applies the path effect first, then strokes them flat or
     * with the paint's shader brush.
     */
    private fun strokeContours(contours: List<FloatArray>, closed: List<Boolean>, paint: PolyPaint) {
        // pts and cl start as the input and are swapped for the effect's output; cl[i] is read for
        // pts[i], so both lists must stay the same length.
        var pts = contours
        var cl = closed
        // Path effect reshapes the contours (or yields contours to be filled instead).
        paint.pathEffect?.let { effect ->
            if (effect.reshapes(true)) {
                // effected returns either reshaped contours with closed flags, or contours flagged
                // filled, which are then filled with the paint under the nonzero rule instead of
                // being stroked.
                val out = effected(effect, pts, cl, true)
                if (out.filled) {
                    fillContours(out.contours, false, paint)
                    return
                }
                pts = out.contours
                cl = out.closed
            }
        }
        // An effect that yields no contours draws nothing.
        if (pts.isEmpty()) return

        val argb = paint.argb()
        val width = paint.strokeWidthOf()
        // Cap codes passed to the renderer: Butt 0, Round 1, Square 2.
        val cap = when (paint.strokeCap) {
            StrokeCap.Round -> 1; StrokeCap.Square -> 2; else -> 0
        }
        // Join codes: Miter 0, Round 1, Bevel 2.
        val join = when (paint.strokeJoin) {
            StrokeJoin.Round -> 1; StrokeJoin.Bevel -> 2; else -> 0
        }
        val miter = paint.strokeMiterLimit
        // A shader brush spans the contours' stroke-inflated bounds (zero when there is no shader).
        val gradBounds = if (paint.shader == null) Rect.Zero else bounds(pts).inflate(width / 2f)
        // All contours share one set of gradient bounds, so a shader brush runs on across contours
        // instead of restarting on each one.
        shaded(paint, gradBounds.left, gradBounds.top, gradBounds.width, gradBounds.height) { g ->
            for (i in pts.indices) {
                // Inside shaded, g is null only when the paint has no shader; with a shader, draw
                // runs only once a brush has resolved.
                if (g == null) {
                    r.strokePolyline(pts[i], cl[i], argb, width, cap, join, miter)
                } else {
                    r.strokePolylineGradient(pts[i], cl[i], gradBounds.left, gradBounds.top, gradBounds.width, gradBounds.height, g, width, cap, join, miter)
                }
            }
        }
    }

    /** Fills the region bounded by [contours] with the paint, honouring its shader. */
    private fun fillContours(contours: List<FloatArray>, evenOdd: Boolean, paint: PolyPaint) {
        // Each contour is read as x,y pairs and closed; contours under 6 floats (fewer than three
        // points) are skipped because they enclose no area.
        val poly = PolyPath().apply {
            this.evenOdd = evenOdd
            for (n in contours.indices) {
                val c = contours[n]
                if (c.size < 6) continue
                moveTo(c[0], c[1])
                var i = 2
                while (i < c.size) { lineTo(c[i], c[i + 1]); i += 2 }
                close()
            }
        }
        // Zero-area bounds, such as contours lying on one horizontal line, return before any
        // drawing or save.
        val b = bounds(contours)
        if (b.width <= 0f || b.height <= 0f) return
        // The shader brush spans the contours' bounding box with no stroke inflation, because
        // filling adds no outline.
        shaded(paint, b.left, b.top, b.width, b.height) { g ->
            if (g == null) {
                r.fillPath(poly, paint.argb())
            } else {
                r.fillPathGradient(poly, b.left, b.top, b.width, b.height, g)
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
            null -> draw(null)
            else -> {
                // A translucent paint is grouped in an alpha layer, an opaque one in a plain save,
                // so the final restore balances either case.
                if (paint.alpha < 1f) r.saveLayerAlpha(paint.alpha) else r.save()
                // Cleared just before shaderBrush because only the MaskedShader case sets it.
                fadePushed = false
                val g = shaderBrush(s, x, y, w, h, paint.colorFilter)
                val faded = fadePushed
                // A null brush skips the draw but still runs the restores, so the save stack stays
                // balanced.
                if (g != null) draw(g)
                // The fade layer was opened inside the save, so it must be restored first.
                if (faded) r.restore()
                r.restore()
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
        // Cases that do not return fall through to rasterising: a gradient tiled other than Clamp
        // or Decal, a decal gradient that cannot be clipped, and an image shader that is not
        // direct, has a filter, or fails its decal clip. The decal helpers change the renderer
        // clip, and callers run this inside a save, so the clip ends at their restore.
        when (s) {
            is GradientShader ->
                if (s.tile == TileMode.Clamp || (s.tile == TileMode.Decal && decalClip(s, x, y, w, h))) return s.brushFor(x, y, w, h, filter)
            is MaskedShader -> { r.saveLayerFade(s.mask); fadePushed = true; return s.color.brushFor(x, y, w, h, filter) }
            is ImageShader -> if (s.direct && filter == null) {
                // A direct image shader without a bitmap draws nothing rather than being
                // rasterised.
                val bitmap = s.bitmap() ?: return null
                if (imageDecalClip(s, bitmap, x, y, w, h)) return s.fill(bitmap)
            }
            is ChromaShader -> return null
        }
        // Device-resolution raster of the shader over the fill bounds.
        val k = r.deviceScale().coerceIn(0.25f, 8f)
        return ShaderRaster.fill(s, x, y, w, h, k, k, filter)
    }

    /**
     * Clips to the area a decal [GradientShader] covers: the circle of a radial gradient, or the
     * strip between a linear gradient's start and end lines, spanning the fill rect (widened by
     * 1px). Returns false when no clip applies.
     */
    private fun decalClip(s: GradientShader, x: Float, y: Float, w: Float, h: Float): Boolean {
        // Decal clipping needs a device transform.
        if (r.deviceTransform() == null) return false
        // A decal clip is only set up when the brush shape is known; any other brush returns false
        // and the caller rasterises instead.
        return when (val g = s.brush) {
            is PolyGradient.Radial -> {
                // A radial gradient without a known centre cannot be clipped, so it falls back to
                // rasterising.
                val c = s.center ?: return false
                // A square around the centre with corner radius equal to the gradient radius is
                // the gradient's circle.
                r.clipRRect(c.x - s.radius, c.y - s.radius, s.radius * 2f, s.radius * 2f, s.radius)
                true
            }
            is PolyGradient.Points -> {
                // n is the unit normal of the gradient axis; an axis from (0,0) to (10,0) gives n
                // = (0, 1).
                val dx = g.x1 - g.x0; val dy = g.y1 - g.y0
                val len = hypot(dx, dy)
                // A zero-length axis has no normal, so no clip is made.
                if (len <= 0f) return false
                val nx = -dy / len; val ny = dx / len
                // Extent of the fill rect's corners along the normal of the gradient axis.
                var minP = Float.MAX_VALUE; var maxP = -Float.MAX_VALUE
                // Bit 0 of i picks x or x+w and i<2 picks y or y+h, so the loop visits all four
                // corners of the fill rect.
                for (i in 0..3) {
                    val cx = if (i and 1 == 0) x else x + w
                    val cy = if (i < 2) y else y + h
                    // p is the corner's signed distance from the axis line along the normal.
                    val p = (cx - g.x0) * nx + (cy - g.y0) * ny
                    minP = min(minP, p); maxP = max(maxP, p)
                }
                // The quad is the axis segment slid from minP-1 to maxP+1 along the normal: it
                // spans the fill rect across the axis but ends exactly at the start and end lines.
                // Example: axis (0,0)→(10,0) with the rect's y from 5 to 15 gives minP=5, maxP=15
                // and corners (0,4), (10,4), (10,16), (0,16).
                val l = g.x0 + nx * (minP - 1f); val m = g.y0 + ny * (minP - 1f)
                val bx = g.x1 + nx * (minP - 1f); val by = g.y1 + ny * (minP - 1f)
                val cxp = g.x1 + nx * (maxP + 1f); val cyp = g.y1 + ny * (maxP + 1f)
                val axp = g.x0 + nx * (maxP + 1f); val ayp = g.y0 + ny * (maxP + 1f)
                r.clipPolygon(floatArrayOf(l, m, bx, by, cxp, cyp, axp, ayp))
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
        // Each axis is checked separately, so an image can be decal on one axis and tiled on the
        // other.
        val decalX = s.tileX == TileMode.Decal
        val decalY = s.tileY == TileMode.Decal
        if (!decalX && !decalY) return true   // no decal axis: nothing to clip
        if (r.deviceTransform() == null) return false
        // mat is a 6-element affine x' = m0·x + m1·y + m4, y' = m2·x + m3·y + m5 that maps canvas
        // points into image space; a null inverse is taken as identity.
        val mat = s.inverse ?: IDENTITY
        // inv maps image space back to canvas space; a singular matrix returns false, sending
        // shaderBrush to its raster path.
        val inv = invertAffine(mat) ?: return false   // singular matrix
        // Fill region → image space (1px margin), bounded to the image on each decal axis.
        var l = Float.MAX_VALUE; var t = l; var r = -Float.MAX_VALUE; var btm = r
        // The fill rect's four corners are mapped into image space and their bounding box kept.
        for (i in 0..3) {
            val cx = if (i and 1 == 0) x else x + w
            val cy = if (i < 2) y else y + h
            val ix = mat[0] * cx + mat[1] * cy + mat[4]
            val iy = mat[2] * cx + mat[3] * cy + mat[5]
            l = min(l, ix); r = max(r, ix); t = min(t, iy); btm = max(btm, iy)
        }
        // One pixel of margin in image space, then clamped to the bitmap only on decal axes.
        // Example: a 100-wide bitmap and corners mapping to x -20..50 give l = -21 → 0 and r = 51,
        // which stays.
        l -= 1f; t -= 1f; r += 1f; btm += 1f
        if (decalX) { l = max(l, 0f); r = min(r, b.width.toFloat()) }
        if (decalY) { t = max(t, 0f); btm = min(btm, b.height.toFloat()) }
        // An empty window sets a zero-size clip so nothing draws, yet still returns true so the
        // caller does not rasterise instead.
        if (l >= r || t >= btm) {
            renderer.clipRect(x, y, 0f, 0f)   // window misses the image entirely: nothing to draw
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
            renderer.clipPolygon(pts)
        }
        return true
    }

	override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
		// Right and bottom edges become width and height; a rect with zero corner radius goes
		// through shape.
		blended(paint, kindOf(paint)) { shape(left, top, right - left, bottom - top, 0f, it) }
	}

	/** 2 for filled paints, 1 for stroked ones. */
	private fun kindOf(paint: Paint): Int =
		if (paint.style == PaintingStyle.Fill) 2 else 1

	/** Runs [draw] with the paint's blend mode applied, turning anti-aliasing off while a non-antialiased paint draws. */
	private inline fun blended(paint: Paint, kind: Int, draw: (PolyPaint) -> Unit) {
		// Any Paint that is not a PolyPaint makes this cast throw.
		val p = paint as PolyPaint
		if (p.isAntiAlias) {
			blendedByMode(p, kind, draw)
			return
		}
		// Anti-aliasing is off only for the draw and switched back on in finally, even when the
		// draw throws.
		r.antiAlias(false)
		try {
			blendedByMode(p, kind, draw)
		} finally {
			r.antiAlias(true)
		}
	}

	/**
	 * The mode cases are checked in a fixed order: SrcOver, Dst, Clear, a two-pass Src for fills,
	 * a shaderless DstIn, and finally the blendOf lookup for every mode left.
	 */
	private inline fun blendedByMode(p: PolyPaint, kind: Int, draw: (PolyPaint) -> Unit) {
		val mode = p.blendMode
		if (mode == BlendMode.SrcOver) {
			draw(p)
			return
		}
		when (mode) {
			// Dst leaves the destination untouched.
			BlendMode.Dst -> return
			// Clear draws an opaque copy of the paint under renderer code 2; if the renderer
			// refuses code 2 nothing is drawn and no reset happens.
			BlendMode.Clear -> {
				val solidPaint = p.solid(1f)
				if (r.blend(2)) {
					try {
						draw(solidPaint)
					} finally {
						r.blend(0)
					}
				}
				return
			}
			// The two-pass Src needs a fill and needs the renderer to accept both code 4 and code
			// 2; the condition itself leaves code 2 active for the first pass. Strokes and refused
			// codes fall through to blendOf.
			BlendMode.Src -> if (kind == 2 && r.blend(4) && r.blend(2)) {
				// Two passes: a solid draw under renderer mode 2, then the paint itself under mode 4.
				try {
					draw(p.solid(1f))
					r.blend(4)
					draw(p)
				} finally {
					r.blend(0)
				}
				return
			}
			// Example: an alpha byte of 0xCC (204) gives a solid paint with alpha 1 - 0.8 = 0.2
			// drawn under code 2; a shaded DstIn falls through to blendOf.
			BlendMode.DstIn -> if (kind != 0 && p.shader == null) {
				val solidPaint = p.solid(1f - (p.argb() ushr 24) / 255f)
				if (r.blend(2)) {
					try {
						draw(solidPaint)
					} finally {
						r.blend(0)
					}
				}
				return
			}
		}
		// blendOf gives a renderer code, negative when there is none, and the renderer's blend()
		// result says whether it accepted the code.
		val m = blendOf(mode)
		if (m >= 0 && r.blend(m)) {
			if (r.blend(m)) {
				try {
					draw(p)
				} finally {
					r.blend(0)
				}
			}
			return
		}
		// No renderer blend for this mode: draw plainly unless the paint only masks.
		r.blend(0)
		if (!p.masks()) {
			draw(p)
		}
	}

    override fun drawRoundRect(
        left: Float, top: Float, right: Float, bottom: Float,
        radiusX: Float, radiusY: Float, paint: Paint,
    ) {
        // A zero or negative radius on either axis is drawn square-cornered, even if the other
        // radius is large.
        if (radiusX <= 0f || radiusY <= 0f) {
            // No rounding: draw the plain rectangle with the same blend handling.
            val kind = kindOf(paint); val p = (paint as PolyPaint)
            // Antialiased branch; in the Src case the when condition calls r.blend(4) then
            // r.blend(2), so code 2 is already active when that branch's body starts.
            if (p.isAntiAlias) {
                val bm = p.blendMode
                when {
                    bm == BlendMode.SrcOver -> shape(left, top, right - left, bottom - top, 0f, p)
                    bm == BlendMode.Dst -> {}  // identity: leave the destination untouched
                    bm == BlendMode.Clear -> { val c = p.solid(1f); if (r.blend(2)) try { shape(left, top, right-left, bottom-top, 0f, c) } finally { r.blend(0) } }
                    bm == BlendMode.Src && kind == 2 && r.blend(4) && r.blend(2) -> try { val c = p.solid(1f); shape(left, top, right-left, bottom-top, 0f, c); r.blend(4); shape(left, top, right-left, bottom-top, 0f, p) } finally { r.blend(0) }
                    bm == BlendMode.DstIn && kind != 0 && p.shader == null -> { val maskPol = p.solid(1f - (p.argb().ushr(24)) / 255f); if (r.blend(2)) try { shape(left, top, right-left, bottom-top, 0f, maskPol) } finally { r.blend(0) } }
                    else -> { val m = blendOf(bm); if (m >= 0 && r.blend(m)) { if (r.blend(m)) try { shape(left, top, right - left, bottom - top, 0f, p) } finally { r.blend(0) } } else { r.blend(0); if (!p.masks()) shape(left, top, right - left, bottom - top, 0f, p) } }
                }
                return
            }
            r.antiAlias(false)
            try {
                val bm = p.blendMode
                when {
                    bm == BlendMode.SrcOver -> shape(left, top, right - left, bottom - top, 0f, p)
                    bm == BlendMode.Dst -> {}
                    bm == BlendMode.Clear -> { val c = p.solid(1f); if (r.blend(2)) try { shape(left, top, right-left, bottom-top, 0f, c) } finally { r.blend(0) } }
                    bm == BlendMode.Src && kind == 2 && r.blend(4) && r.blend(2) -> try { val c = p.solid(1f); shape(left, top, right-left, bottom-top, 0f, c); r.blend(4); shape(left, top, right-left, bottom-top, 0f, p) } finally { r.blend(0) }
                    bm == BlendMode.DstIn && kind != 0 && p.shader == null -> { val maskPol = p.solid(1f - (p.argb().ushr(24)) / 255f); if (r.blend(2)) try { shape(left, top, right-left, bottom-top, 0f, maskPol) } finally { r.blend(0) } }
                    else -> { val m = blendOf(bm); if (m >= 0 && r.blend(m)) { if (r.blend(m)) try { shape(left, top, right - left, bottom - top, 0f, p) } finally { r.blend(0) } } else { r.blend(0); if (!p.masks()) shape(left, top, right - left, bottom - top, 0f, p) } }
                }
            } finally { r.antiAlias(true) }
            return
        }
        // Radii differing by more than 0.01 (for example 8 and 4) cannot use the single-radius
        // shape, so a round-rect path is built on each call and drawPath applies the blend
        // handling itself.
        if (kotlin.math.abs(radiusX - radiusY) > 0.01f) {
            val rr = RoundRect(Rect(left, top, right, bottom), CornerRadius(radiusX, radiusY))
            drawPath(PolyComposePath().also { it.addRoundRect(rr, Path.Direction.Clockwise) }, paint)
            return
        }
        // Circular corners: radiusX is the single corner radius, so 5 and 5.005 draw with radius
        // 5.
        val kind = kindOf(paint); val p = (paint as PolyPaint)
        if (p.isAntiAlias) {
            val bm = p.blendMode
            when {
                bm == BlendMode.SrcOver -> shape(left, top, right - left, bottom - top, radiusX, p)
                bm == BlendMode.Dst -> {}  // identity: leave the destination untouched
                bm == BlendMode.Clear -> { val c = p.solid(1f); if (r.blend(2)) try { shape(left, top, right-left, bottom-top, radiusX, c) } finally { r.blend(0) } }
                bm == BlendMode.Src && kind == 2 && r.blend(4) && r.blend(2) -> try { val c = p.solid(1f); shape(left, top, right-left, bottom-top, radiusX, c); r.blend(4); shape(left, top, right-left, bottom-top, radiusX, p) } finally { r.blend(0) }
                bm == BlendMode.DstIn && kind != 0 && p.shader == null -> { val maskPol = p.solid(1f - (p.argb().ushr(24)) / 255f); if (r.blend(2)) try { shape(left, top, right-left, bottom-top, radiusX, maskPol) } finally { r.blend(0) } }
                else -> { val m = blendOf(bm); if (m >= 0 && r.blend(m)) { if (r.blend(m)) try { shape(left, top, right - left, bottom - top, radiusX, p) } finally { r.blend(0) } } else { r.blend(0); if (!p.masks()) shape(left, top, right - left, bottom - top, radiusX, p) } }
            }
            return
        }
        // Aliased branch with the same cases; anti-aliasing is restored in finally.
        r.antiAlias(false)
        try {
            val bm = p.blendMode
            when {
                bm == BlendMode.SrcOver -> shape(left, top, right - left, bottom - top, radiusX, p)
                bm == BlendMode.Dst -> {}
                bm == BlendMode.Clear -> { val c = p.solid(1f); if (r.blend(2)) try { shape(left, top, right-left, bottom-top, radiusX, c) } finally { r.blend(0) } }
                bm == BlendMode.Src && kind == 2 && r.blend(4) && r.blend(2) -> try { val c = p.solid(1f); shape(left, top, right-left, bottom-top, radiusX, c); r.blend(4); shape(left, top, right-left, bottom-top, radiusX, p) } finally { r.blend(0) }
                bm == BlendMode.DstIn && kind != 0 && p.shader == null -> { val maskPol = p.solid(1f - (p.argb().ushr(24)) / 255f); if (r.blend(2)) try { shape(left, top, right-left, bottom-top, radiusX, maskPol) } finally { r.blend(0) } }
                else -> { val m = blendOf(bm); if (m >= 0 && r.blend(m)) { if (r.blend(m)) try { shape(left, top, right - left, bottom - top, radiusX, p) } finally { r.blend(0) } } else { r.blend(0); if (!p.masks()) shape(left, top, right - left, bottom - top, radiusX, p) } }
            }
        } finally { r.antiAlias(true) }
    }

    override fun drawOval(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
        val w = right - left
        val h = bottom - top
        // Only a (near) circle is drawn with the rounded quad; any other oval goes through the path.
        if (abs(w - h) < 0.5f) {
            val kind = kindOf(paint)
            val p = paint as PolyPaint
            // Aliased paints take this first block with anti-aliasing off; antialiased ones skip
            // to the when below, which has the same cases.
            if (!p.isAntiAlias) {
                r.antiAlias(false)
                try {
                    when (p.blendMode) {
                        BlendMode.SrcOver -> shape(left, top, w, h, min(w, h) / 2f, p)
                        BlendMode.Dst -> {}
                        BlendMode.Clear -> {
                            val cleared = p.solid(1f)
                            if (r.blend(2)) {
                                try {
                                    shape(left, top, w, h, min(w, h) / 2f, cleared)
                                } finally {
                                    r.blend(0)
                                }
                            }
                        }
                        BlendMode.Src -> {
                            // opaque pass under mode 2, then the paint itself under mode 4
                            if (kind == 2 && r.blend(4) && r.blend(2)) {
                                try {
                                    shape(left, top, w, h, min(w, h) / 2f, p.solid(1f))
                                    r.blend(4)
                                    shape(left, top, w, h, min(w, h) / 2f, p)
                                } finally {
                                    r.blend(0)
                                }
                            } else {
                                // A stroked Src, or one where the renderer refused code 4 or 2,
                                // goes through the general blendOf lookup.
                                val b = blendOf(p.blendMode)
                                if (b >= 0 && r.blend(b)) {
                                    if (r.blend(b)) {
                                        try {
                                            shape(left, top, w, h, min(w, h) / 2f, p)
                                        } finally {
                                            r.blend(0)
                                        }
                                    }
                                } else {
                                    // This is reached when blendOf gives a negative value or
                                    // blend(b) returns false. The mode is set back to 0, and the
                                    // shape is drawn only when paint.masks() returns false.
                                    r.blend(0)
                                    if (!paint.masks()) {
                                        shape(left, top, w, h, min(w, h) / 2f, p)
                                    }
                                }
                            }
                        }
                        BlendMode.DstIn -> {
                            if (kind != 0 && p.shader == null) {
                                // Example: an alpha byte of 255 gives a solid with alpha 1 - 1 =
                                // 0.
                                val srcA = (p.argb() ushr 24) / 255f
                                val faded = p.solid(1f - srcA)
                                if (r.blend(2)) {
                                    try {
                                        shape(left, top, w, h, min(w, h) / 2f, faded)
                                    } finally {
                                        r.blend(0)
                                    }
                                }
                            } else {
                                // A shaded DstIn falls back to the general lookup.
                                val b = blendOf(p.blendMode)
                                if (b >= 0 && r.blend(b)) {
                                    if (r.blend(b)) {
                                        try {
                                            shape(left, top, w, h, min(w, h) / 2f, p)
                                        } finally {
                                            r.blend(0)
                                        }
                                    }
                                } else {
                                    r.blend(0)
                                    if (!paint.masks()) {
                                        shape(left, top, w, h, min(w, h) / 2f, p)
                                    }
                                }
                            }
                        }
                        else -> {
                            // renderer blend mode if there is one, else the mask fallback
                            val b = blendOf(p.blendMode)
                            if (b >= 0 && r.blend(b)) {
                                if (r.blend(b)) {
                                    try {
                                        shape(left, top, w, h, min(w, h) / 2f, p)
                                    } finally {
                                        r.blend(0)
                                    }
                                }
                            } else {
                                r.blend(0)
                                if (!paint.masks()) {
                                    shape(left, top, w, h, min(w, h) / 2f, p)
                                }
                            }
                        }
                    }
                } finally {
                    r.antiAlias(true)
                }
                return
            }
            // Antialiased path: the same mode handling as the block above, without touching
            // anti-aliasing.
            when (val mode = p.blendMode) {
                BlendMode.SrcOver -> shape(left, top, w, h, min(w, h) / 2f, p)
                // painting the destination onto itself draws nothing
                BlendMode.Dst -> {}

                BlendMode.Clear -> {
                    val cleared = p.solid(1f)
                    if (r.blend(2)) {
                        try {
                            shape(left, top, w, h, min(w, h) / 2f, cleared)
                        } finally {
                            r.blend(0)
                        }
                    }
                }

                BlendMode.Src -> {
                    // opaque pass under mode 2, then the paint itself under mode 4
                    if (kind == 2 && r.blend(4) && r.blend(2)) {
                        try {
                        shape(left, top, w, h, min(w, h) / 2f, p.solid(1f))
                        r.blend(4)
                        shape(left, top, w, h, min(w, h) / 2f, p)
                    } finally {
                            r.blend(0)
                        }
                    } else {
                        val b = blendOf(mode); if (b >= 0 && r.blend(b)) {
                            if (r.blend(b)) {
                                try {
                                    shape(left, top, w, h, min(w, h) / 2f, p)
                                } finally {
                                    r.blend(0)
                                }
                            }
                        } else {
                            r.blend(0); if (!paint.masks()) shape(left, top, w, h, min(w, h) / 2f, p)
                        }
                    }
                }

                BlendMode.DstIn -> {
                    if (kind != 0 && p.shader == null) {
                        val srcA = (p.argb() ushr 24) / 255f
                        val faded = p.solid(1f - srcA)
                        if (r.blend(2)) {
                            try {
                                shape(left, top, w, h, min(w, h) / 2f, faded)
                            } finally {
                                r.blend(0)
                            }
                        }
                    } else {
                        val b = blendOf(p.blendMode)
                        if (b >= 0 && r.blend(b)) {
                                if (r.blend(b)) {
                                    try {
                                        shape(left, top, w, h, min(w, h) / 2f, p)
                                    } finally {
                                        r.blend(0)
                                    }
                                }
                            } else {
                                r.blend(0)
                                if (!paint.masks()) shape(left, top, w, h, min(w, h) / 2f, p)
                            }
                    }
                }
                else -> {
                    val b = blendOf(mode); if (b >= 0 && r.blend(b)) {
                        if (r.blend(b)) {
                            try {
                                shape(left, top, w, h, min(w, h) / 2f, p)
                            } finally {
                                r.blend(0)
                            }
                        }
                    } else {
                        r.blend(0); if (!paint.masks()) shape(left, top, w, h, min(w, h) / 2f, p)
                    }
                }
            }
            return
        }
        // Non-circular ovals are built as a path and sent through drawPath, which applies blending
        // and anti-aliasing itself.
        drawPath(ovalPath(left, top, right, bottom), paint)
    }

    override fun drawCircle(center: Offset, radius: Float, paint: Paint) {
        // A zero or negative radius gives zero width, and shape then draws nothing.
        val kind = kindOf(paint)
        val p = paint as PolyPaint

        // A circle is a square shape whose corner radius equals its radius.
        fun circle(it: PolyPaint) =
            shape(center.x - radius, center.y - radius, radius * 2f, radius * 2f, radius, it)

        // Draws the circle with the renderer blend that matches the paint's blend mode; Dst draws nothing.
        fun byMode() {
            val mode = p.blendMode
            if (mode == BlendMode.SrcOver) {
                circle(p)
                return
            }
            if (mode == BlendMode.Dst) return
            if (mode == BlendMode.Clear) {
                val gs = p.solid(1f)
                if (r.blend(2)) {
                    try {
                        circle(gs)
                    } finally {
                        r.blend(0)
                    }
                }
                return
            }
            if (mode == BlendMode.Src) {
                // Clear the region with an opaque copy of the paint, then draw the paint itself.
                if (kind == 2 && r.blend(4) && r.blend(2)) {
                    try {
                        circle(p.solid(1f))
                        r.blend(4)
                        circle(p)
                    } finally {
                        r.blend(0)
                    }
                    return
                }
            } else if (mode == BlendMode.DstIn && kind != 0 && p.shader == null) {
                // Fade the backdrop by the inverse of the paint's alpha.
                val gs = p.solid(1f - (p.argb() ushr 24) / 255f)
                if (r.blend(2)) {
                    try {
                        circle(gs)
                    } finally {
                        r.blend(0)
                    }
                }
                return
            }
            val blend = blendOf(mode)
            if (blend >= 0 && r.blend(blend)) {
                if (r.blend(blend)) {
                    try {
                        circle(p)
                    } finally {
                        r.blend(0)
                    }
                }
            } else {
                // A negative blendOf result or a refused blend draws with blend 0, and draws
                // nothing when p.masks() is true.
                r.blend(0)
                if (!p.masks()) circle(p)
            }
        }

        if (p.isAntiAlias) {
            byMode()
        } else {
            // Turn anti-aliasing off for the draw and back on afterwards.
            r.antiAlias(false)
            try {
                byMode()
            } finally {
                r.antiAlias(true)
            }
        }
    }

    /**
     * Rebuilds the arc path only when some argument differs from the cache; animated angles
     * therefore rebuild it on every call, and a NaN argument never matches because NaN != NaN.
     */
    override fun drawArc(left: Float, top: Float, right: Float, bottom: Float, startAngle: Float, sweepAngle: Float, useCenter: Boolean, paint: Paint) {
        val k = arcKey; var p = arc
        if (p == null || useCenter != arcCenter || k[0] != left || k[1] != top || k[2] != right || k[3] != bottom || k[4] != startAngle || k[5] != sweepAngle) {
            p = arcPath(left, top, right, bottom, startAngle, sweepAngle, useCenter)
            k[0] = left; k[1] = top; k[2] = right; k[3] = bottom; k[4] = startAngle; k[5] = sweepAngle
            arcCenter = useCenter; arc = p
        }
        // The cached path object is handed to drawPath on each call, so the same instance is drawn
        // again while the arguments stay equal.
        drawPath(p, paint)
    }

    override fun drawPath(path: Path, paint: Paint) {
        // The mode and the fill-or-stroke kind are read once; the path's geometry is read later
        // inside fillOrStroke.
        val kind = kindOf(paint)
        val p = paint as PolyPaint
        // Maps the paint's blend mode onto renderer blend states around the draw.
        fun blendedByMode() {
			when (p.blendMode) {
				// Each branch casts path to PolyComposePath; any other Path implementation throws
				// ClassCastException.
				BlendMode.SrcOver -> fillOrStroke(path as PolyComposePath, p)
				BlendMode.Dst -> {}
				// Clear fills or strokes an opaque copy of the paint under code 2.
				BlendMode.Clear -> {
					val cp = p.solid(1f)
					if (r.blend(2)) try {
						fillOrStroke(path as PolyComposePath, cp)
					} finally {
						r.blend(0)
					}
				}
				BlendMode.Src -> {
					// Two passes only for fills when the renderer accepts codes 4 and 2; otherwise
					// Src goes through blendOf like any other mode.
					if (kind == 2 && r.blend(4) && r.blend(2)) {
						// Clear the covered area first, then draw the paint on top.
						try {
							fillOrStroke(path as PolyComposePath, p.solid(1f))
							r.blend(4)
							fillOrStroke(path as PolyComposePath, p)
						} finally {
							r.blend(0)
						}
					} else {
						val bi = blendOf(BlendMode.Src)
						if (bi < 0 || !r.blend(bi)) {
							r.blend(0); if (!p.masks()) fillOrStroke(path as PolyComposePath, p)
						} else if (r.blend(bi)) try {
							fillOrStroke(path as PolyComposePath, p)
						} finally {
							r.blend(0)
						}
					}
				}
				BlendMode.DstIn -> {
					// The DstIn test is written the other way round here: a kind of 0 or a shader
					// takes the blendOf lookup, and the plain case fades with the inverse of the
					// paint's alpha.
					if (kind == 0 || p.shader != null) {
						val bi = blendOf(BlendMode.DstIn)
						if (bi < 0 || !r.blend(bi)) {
							r.blend(0); if (!p.masks()) fillOrStroke(path as PolyComposePath, p)
						} else if (r.blend(bi)) try {
							fillOrStroke(path as PolyComposePath, p)
						} finally {
							r.blend(0)
						}
					} else {
						val cp = p.solid(1f - (p.argb() ushr 24) / 255f)
						if (r.blend(2)) try {
							fillOrStroke(path as PolyComposePath, cp)
						} finally {
							r.blend(0)
						}
					}
				}
				else -> {
					val bi = blendOf(p.blendMode)
					if (bi < 0 || !r.blend(bi)) {
						r.blend(0); if (!p.masks()) fillOrStroke(path as PolyComposePath, p)
					} else if (r.blend(bi)) try {
						fillOrStroke(path as PolyComposePath, p)
					} finally {
						r.blend(0)
					}
				}
			}
        }
    	// Anti-aliasing is switched off around the dispatch for aliased paints and restored in
    	// finally.
    	if (p.isAntiAlias) {
			blendedByMode()
    	} else {
    		r.antiAlias(false)
    		try {
				blendedByMode()
    		} finally {
    			r.antiAlias(true)
    		}
    	}
    }

    private fun fillOrStroke(p: PolyComposePath, pp: PolyPaint) {
        val stroke = pp.style == PaintingStyle.Stroke
        val eff = pp.pathEffect
        // reshaped asks the effect whether it changes geometry for this style; the rect shortcuts
        // below are taken only when it does not.
        val reshaped = eff != null && eff.reshapes(stroke)
        if (!reshaped) {
            // A path holding a simple round rect (one radius on every corner, equal in x and y)
            // becomes a single shape call using the top-left x radius; the return leaves
            // fillOrStroke because let is inline.
            p.roundRect?.takeIf { it.isSimple }?.let { ad ->
                shape(ad.left, ad.top, ad.width, ad.height, ad.topLeftCornerRadius.x, pp)
                return
            }
            // A plain rect path likewise becomes a square-cornered shape.
            p.plainRect?.let { ad -> shape(ad.left, ad.top, ad.width, ad.height, 0f, pp); return }
        }

        // The path is copied with its fill type before the live pass, since the pass can run again
        // on each redraw and needs geometry that the caller's later path changes cannot touch.
        if (pp.chromaOf() != null) {
            val b = p.getBounds()
            // Strokes pad the live region by the full stroke width on each side; fills need no
            // pad.
            val pad = if (stroke) pp.strokeWidthOf() else 0f
            val copy = PolyComposePath().also { it.fillType = p.fillType; it.addPath(p, Offset.Zero) }
            chromaLive(pp, b.left - pad, b.top - pad, b.width + pad * 2f, b.height + pad * 2f) { c, tp -> c.fillOrStroke(copy, tp) }
            return
        }
        // allContours flattens the path into x,y float arrays, one per contour.
        val ctrs = p.allContours()
        if (stroke) {
            // Closed flags are read per contour, so closed subpaths get joins at their start while
            // open ones get caps.
            strokeContours(ctrs, List(ctrs.size) { p.closedAt(it) }, pp)
            return
        }
        if (eff != null && reshaped) {
            // The effect is asked for fill geometry (false) and its output is filled with the
            // path's own fill rule.
            fillContours(effected(eff, ctrs, List(ctrs.size) { p.closedAt(it) }, false).contours, p.fillType == PathFillType.EvenOdd, pp)
            return
        }

        // Plain fill: the path's own PolyPath is used, with the brush spanning the contours'
        // bounding box.
        val poly = p.polyPath()
        val b = bounds(ctrs)
        val x = b.left
        val y = b.top
        val w = b.width
        val h = b.height
        val shader = pp.shader?.platformShader
        // The same save, fade and restore sequence as shaded, written inline here.
        when (shader) {
            null -> {
                r.fillPath(poly, pp.argb())
            }
            else -> {
                if (pp.alpha < 1f) r.saveLayerAlpha(pp.alpha) else r.save()
                fadePushed = false
                val gr = shaderBrush(shader, x, y, w, h, pp.colorFilter)
                val faded = fadePushed
                if (gr != null) r.fillPathGradient(poly, b.left, b.top, b.width, b.height, gr)
                if (faded) r.restore()
                r.restore()
            }
        }
    }

    private fun shape(x: Float, y: Float, w: Float, h: Float, radius: Float, paint: PolyPaint) {
        // Zero or negative width or height draws nothing, and callers such as drawCircle rely on
        // this.
        if (w <= 0f || h <= 0f) return
        val style = paint.style
        val shader = paint.shader
        val s = shader?.platformShader
        // The paint's own blur wins; otherwise an unshaded fill takes blur from imageBlur, mapped
        // as (b - 0.5)/0.57735 above 0.5. Example: imageBlur 1.0 gives 0.5/0.57735 ≈ 0.866, while
        // 0.4 gives no blur.
        val blur = when {
            paint.blur > 0f -> paint.blur
            style == PaintingStyle.Fill && s == null -> imageBlur.let { if (it > 0.5f) (it - 0.5f) / 0.57735f else 0f }
            else -> 0f
        }
        // A blurred shape is drawn as a renderer shadow in the paint's colour; stroke style,
        // shader and path effect are not applied on this path.
        if (blur > 0f) {
            r.shadow(x, y, w, h, radius, PolyShadow(PolyColor(paint.argb()), blur, 0f, 0f, 0f))
            return
        }

        // Chroma shapes are drawn by a live pass; other shader types continue below.
        if (s is ChromaShader) { chromaShape(x, y, w, h, radius, paint, s.color); return }

        val stroke = style == PaintingStyle.Stroke
        // A reshaping effect sends the outline path through fillOrStroke, which skips its rect
        // shortcuts in that case and so does not come back here.
        if (paint.pathEffect.reshapes(stroke)) {
            fillOrStroke(outline(x, y, w, h, radius), paint)
            return
        }
        if (stroke) {
            // Sharp corners stay on the rect stroke only for miter joins with limit² ≥ 2. Example:
            // limit 1.5 gives 2.25 and uses rectStroke; limit 1.4 gives 1.96 and goes through the
            // contour stroker.
            val anglesOnly = radius <= 0f && (paint.strokeJoin != StrokeJoin.Miter ||
                    paint.strokeMiterLimit * paint.strokeMiterLimit < 2f)
            // Non-mitered sharp corners and shaders the rect stroke can't take go through the contour stroker
            if (anglesOnly || !(s == null || (s is GradientShader && s.tile == TileMode.Clamp) || s is MaskedShader)) {
                val contours = outline(x, y, w, h, radius).allContours()
                // The outline's contours are stroked as closed, so every corner gets a join and
                // none gets a cap.
                strokeContours(contours, CLOSED, paint)
                return
            }
        }
        // Fills pass a stroke width of 0 to the renderer.
        val sw = if (stroke) paint.strokeWidthOf() else 0f
        when (s) {
            null -> if (stroke) r.rectStroke(x, y, w, h, paint.argb(), sw, radius) else r.rect(x, y, w, h, paint.argb(), radius)
            else -> {
                // Same save, fade and restore sequence as shaded; the brush spans the shape's own
                // rect.
                if (paint.alpha < 1f) r.saveLayerAlpha(paint.alpha) else r.save()
                // shaderBrush sets fadePushed when it pushes a layer of its own
                fadePushed = false
                val brush = shaderBrush(s, x, y, w, h, paint.colorFilter)
                val faded = fadePushed
                if (brush != null) {
                    if (stroke) r.rectStrokeGradient(x, y, w, h, brush, sw, radius)
                    else r.rectGradient(x, y, w, h, brush, radius)
                }
                if (faded) r.restore()
                r.restore()
            }
        }
    }

    /**
     * The paint's alpha is captured now, and tinted() reapplies it to the chroma colour each time
     * the live pass reads it.
     */
    private fun chromaShape(x: Float, y: Float, w: Float, h: Float, radius: Float, paint: PolyPaint, color: PolyColor) {
        val stroke = paint.style == PaintingStyle.Stroke
        val sw = paint.strokeWidthOf()
        val alpha = paint.alpha
        fun tinted(): Int = chromaLiveArgb(color, alpha)
        r.live(x, y, w, h, IntSupplier { tinted() }) { renderer ->
            val argb = tinted()
            when {
                stroke -> renderer.rectStroke(x, y, w, h, argb, sw, radius)
                // A radius of 0.5 or less is sent as 0, so small radii give square corners.
                radius > 0.5f -> renderer.rect(x, y, w, h, argb, radius)
                else -> renderer.rect(x, y, w, h, argb, 0f)
            }
        }
    }

    override fun drawImage(image: ImageBitmap, topLeftOffset: Offset, paint: Paint) {
        val iw = image.width.toFloat()
        val ih = image.height.toFloat()
        // Clear ignores the pixels and clears the image's destination rect through drawRect with
        // the same paint.
        if (paint.blendMode == BlendMode.Clear) {
            drawRect(
                topLeftOffset.x,
                topLeftOffset.y,
                topLeftOffset.x + iw,
                topLeftOffset.y + ih,
                paint,
            )
            return
        }
        val p = paint as PolyPaint
        // Draws the whole image at its natural size, placed at the offset.
        fun draw(target: PolyPaint) {
            drawImage(image, 0f, 0f, iw, ih, topLeftOffset.x, topLeftOffset.y, iw, ih, target)
        }
        fun blended() {
            val mode = p.blendMode
            // There is no two-pass Src or DstIn fade here: every mode other than SrcOver, Dst and
            // Clear goes through blendOf.
            when (mode) {
                BlendMode.SrcOver -> draw(p)
                BlendMode.Dst -> {}
                BlendMode.Clear -> {
                    val opaque = p.solid(1f)
                    if (r.blend(2)) {
                        try { draw(opaque) } finally { r.blend(0) }
                    }
                }
                else -> {
                    val m = blendOf(mode)
                    if (m >= 0 && r.blend(m)) {
                        if (r.blend(m)) {
                            try { draw(p) } finally { r.blend(0) }
                        }
                    } else {
                        r.blend(0)
                        if (!p.masks()) draw(p)
                    }
                }
            }
        }
        if (!p.isAntiAlias) {
            r.antiAlias(false)
            try { blended() }
            finally { r.antiAlias(true) }
            return
        }
        blended()
    }

    override fun drawImageRect(
        image: ImageBitmap, srcOffset: IntOffset, srcSize: IntSize,
        dstOffset: IntOffset, dstSize: IntSize, paint: Paint,
    ) {
        val dx = dstOffset.x.toFloat()
        val dy = dstOffset.y.toFloat()
        val mode = paint.blendMode
        // Clear clears the destination rect through drawRect without reading the image.
        if (mode == BlendMode.Clear) { drawRect(dx, dy, dx + dstSize.width, dy + dstSize.height, paint); return }
        // This statement cast smart-casts paint to PolyPaint for the rest of the function.
        paint as PolyPaint
        // Maps the integer source and destination rects to floats for the bitmap drawer.
        fun draw(p: PolyPaint) = drawImage(
            image,
            srcOffset.x.toFloat(),
            srcOffset.y.toFloat(),
            srcSize.width.toFloat(),
            srcSize.height.toFloat(),
            dx,
            dy,
            dstSize.width.toFloat(),
            dstSize.height.toFloat(),
            p
        )
        // applies the paint's blend mode around the draw; Dst draws nothing
        fun drawBlended(p: PolyPaint) {
            val blendMode = p.blendMode
            if (blendMode == BlendMode.SrcOver) {
                draw(p)
                return
            }
            when (blendMode) {
                BlendMode.Dst -> Unit
                BlendMode.Clear -> {
                    val cleared = p.solid(1f)
                    if (r.blend(2)) {
                        try { draw(cleared) } finally { r.blend(0) }
                    }
                }
                else -> {
                    val m = blendOf(blendMode)
                    if (m >= 0 && r.blend(m)) {
                        if (r.blend(m)) {
                            try { draw(p) } finally { r.blend(0) }
                        }
                    } else {
                        r.blend(0)
                        if (!p.masks()) draw(p)
                    }
                }
            }
        }
        if (paint.isAntiAlias) drawBlended(paint) else {
            r.antiAlias(false)
            try {
                drawBlended(paint)
            } finally { r.antiAlias(true) }
        }
    }

    private fun drawImage(
        image: ImageBitmap, srcX: Float, srcY: Float, srcW: Float, srcH: Float,
        dstX: Float, dstY: Float, dstW: Float, dstH: Float, paint: PolyPaint,
    ) {
        // Images that are not PolyImageBitmap, or that have no bitmap, draw nothing.
        val src = image as? PolyImageBitmap ?: return
        var bitmap = src.bitmap ?: return
        var sx = srcX
        var sy = srcY
        var sw = srcW
        var sh = srcH
        var dx = dstX
        var dy = dstY
        var dw = dstW
        var dh = dstH
        val blur = imageBlur
        // placeBlur may return a blurred bitmap with new source and destination rects; null keeps
        // the originals.
        val place = if (blur > 0f) placeBlur(bitmap, blur, sx, sy, sw, sh, dx, dy, dw, dh) else null
        if (place != null) {
            bitmap = place.bitmap
            sx = place.srcX
            sy = place.srcY
            sw = place.srcW
            sh = place.srcH
            dx = place.x
            dy = place.y
            dw = place.w
            dh = place.h
        }
        // The default tint is white with the paint's alpha in the top byte. Example: alpha 0.5
        // gives 127, that is 0x7FFFFFFF.
        var tint: Int = ((paint.alpha * 255f).toInt().coerceIn(0, 255) shl 24) or 0xFFFFFF
        // Only matrix and tint filters change the draw; any other platform filter is ignored.
        when (val f = paint.colorFilter?.let { PolyPaint.filterPlatform(it) }) {
            is MatrixFilter -> bitmap = recolored(bitmap, f.matrix)
            is TintFilter -> {
                val c = f.color.toArgb()
                when (f.blendMode) {
                    // destination unchanged
                    BlendMode.Dst -> Unit
                    // keep only pixels covered by the source: whiten the bitmap, then tint it
                    BlendMode.SrcIn -> {
                        // isWhite lets an already white bitmap skip the whitening pass.
                        if (!isWhite(bitmap)) bitmap = recolored(bitmap, WHITEN)
                        tint = withAlpha(c, paint.alpha)
                    }
                    // plain coverage blend with the paint's alpha
                    BlendMode.Modulate -> tint = withAlpha(c, paint.alpha)
                    // opaque bitmap: tint by the multiplied colour; otherwise tint the pixels themselves
                    BlendMode.Multiply -> if (isOpaque(bitmap)) tint = multiplied(f.color, paint.alpha)
                    else bitmap = tinted(bitmap, c, f.blendMode)
                    else -> bitmap = tinted(bitmap, c, f.blendMode)
                }
            }
            else -> Unit
        }
        val texW = bitmap.width.toFloat()
        val texH = bitmap.height.toFloat()
        // FQ.None is raised to Low when placeBlur replaced the bitmap.
        val filter = when (paint.filterQuality) {
            FQ.None -> if (place != null) FilterQuality.Low else FilterQuality.None
            FQ.Low -> FilterQuality.Low
            FQ.Medium -> FilterQuality.Medium
            else -> FilterQuality.High
        }
        // The source rect is normalised by the possibly replaced bitmap's size. Example: sx 10 and
        // sw 20 on a 40-wide texture give u from 0.25 to 0.75.
        r.image(
            bitmap,
            dx, dy, dw, dh,
            sx / texW, sy / texH, (sx + sw) / texW, (sy + sh) / texH,
            tint, filter
        )
    }

    /**
     * Rasterises [s] over the bounds of the interleaved xy [points] at device resolution, giving
     * the fill a mesh samples through its per-vertex UVs. Null when the bounds are empty.
     */
    private fun shaderFill(s: PlatformShader, points: FloatArray, filter: ColorFilter?): PolyImageFill? {
        val b = bounds(listOf(points))
        // Same 0.25..8 clamp as shaderBrush, used for both axes.
        val k = r.deviceScale().coerceIn(0.25f, 8f)
        return ShaderRaster.fill(s, b.left, b.top, b.width, b.height, k, k, filter)
    }

    /**
     * Scales the colour's own alpha byte by alpha and keeps RGB. Example: 0x80FF0000 with 0.5
     * gives 0x40FF0000.
     */
    private fun withAlpha(c: Int, alpha: Float): Int {
        val a = ((c ushr 24) * alpha).toInt().coerceIn(0, 255)
        return (a shl 24) or (c and 0xFFFFFF)
    }

    // the paint's alpha packed with the colour's channels weighted by the colour's own alpha
    private fun multiplied(c: Color, alpha: Float): Int {
        // Example: colour r=1, g=0.5, b=0, a=0.5 with alpha 1 gives 0xFF7F3F00.
        fun ch(fullAlpha: Float, c: Float): Int = ((fullAlpha * c) * 255f).toInt().coerceIn(0, 255)
        return ((alpha * 255f).toInt().coerceIn(0, 255) shl 24) or
                (ch(c.alpha, c.red) shl 16) or (ch(c.alpha, c.green) shl 8) or ch(c.alpha, c.blue)
    }

    override fun drawPoints(pointMode: PointMode, points: List<Offset>, paint: Paint) {
        // Interleaves the points as x at even indices and y at odd ones, so [(1,2), (3,4)] becomes
        // [1, 2, 3, 4].
        val n = points.size * 2
        val raw = FloatArray(n) { if (it % 2 == 0) points[it / 2].x else points[it / 2].y }
        drawRawPoints(pointMode, raw, paint)
    }

    override fun drawRawPoints(pointMode: PointMode, points: FloatArray, paint: Paint) {
        val pp = paint as PolyPaint

        // Draws the points under the given renderer blend mode, resetting it afterwards.
        fun drawBlended(blendMode: Int, p: PolyPaint) {
            // A refused code skips the draw entirely.
            if (r.blend(blendMode)) {
                try {
                    rawPoints(pointMode, points, p)
                } finally {
                    r.blend(0)
                }
            }
        }

        // Maps the paint's Compose blend mode onto the renderer's blending.
        fun blended() {
            val mode = pp.blendMode
            when {
                mode == BlendMode.SrcOver -> rawPoints(pointMode, points, pp)
                // Dst keeps the destination as it is, so nothing is drawn.
                mode == BlendMode.Dst -> Unit
                mode == BlendMode.Clear -> {
                    val solidPaint = pp.solid(1f)
                    drawBlended(2, solidPaint)
                }
                // Catches Src, every mode other than DstIn, and DstIn with a shader; only a
                // shaderless DstIn reaches the last branch. Src has no two-pass case here.
                mode == BlendMode.Src || mode != BlendMode.DstIn || pp.shader != null -> {
                    val m = blendOf(mode)
                    if (m >= 0 && r.blend(m)) {
                        drawBlended(m, pp)
                    } else {
                        r.blend(0)
                        if (!pp.masks()) rawPoints(pointMode, points, pp)
                    }
                }
                else -> {
                    // DstIn with a plain colour: erase by the inverse of the paint's alpha.
                    val solidPaint = pp.solid(1f - (pp.argb() ushr 24) / 255f)
                    drawBlended(2, solidPaint)
                }
            }
        }

        if (!pp.isAntiAlias) {
            r.antiAlias(false)
            try {
                blended()
            } finally {
                r.antiAlias(true)
            }
            return
        }
        blended()
    }

    // Draws the point set as squares or rounded dots, line segments or one open polyline.
    private fun rawPoints(mode: PointMode, points: FloatArray, pp: PolyPaint) {
        val sw = pp.strokeWidthOf()
        if (pp.chromaOf() != null) {
            // One bounding-box draw carrying the gradient over the whole point set.
            var xMin = Float.MAX_VALUE; var yMin = Float.MAX_VALUE
            var xMax = -Float.MAX_VALUE; var yMax = -Float.MAX_VALUE
            var i = 0
            // Reads whole x,y pairs only, so a trailing odd float is ignored.
            while (i < points.size - 1) {
                xMin = min(xMin, points[i]); xMax = max(xMax, points[i])
                yMin = min(yMin, points[i + 1]); yMax = max(yMax, points[i + 1])
                i += 2
            }
            // xMin stays above xMax only when no pair was read, meaning fewer than two floats.
            if (xMin > xMax) return
            // The live pass gets its own copy of the array, so later writes to the caller's array
            // do not change it.
            val fc = points.copyOf()
            chromaLive(pp, xMin - sw, yMin - sw, (xMax - xMin) + 2f * sw, (yMax - yMin) + 2f * sw) { c, tp ->
                c.rawPoints(mode, fc, tp)
            }
            return
        }
        when (mode) {
            PointMode.Points -> {
                val pc = pp.argb()
                for (i in points.indices step 2) {
                    val x = points[i]; val y = points[i + 1]
                    // Each point is a square of side sw centred on it, or a circle with a round
                    // cap. Example: x=10 with sw=4 spans 8..12.
                    r.rect(x - sw / 2, y - sw / 2, sw, sw, pc, if (pp.strokeCap == StrokeCap.Round) sw / 2 else 0f)
                }
            }
            PointMode.Lines -> {
                var i = 0
                // Floats are taken four at a time as segments; 6 floats (three points) give one
                // segment and the third point is dropped.
                while (i < points.size - 3) { segment(points[i], points[i + 1], points[i + 2], points[i + 3], pp); i += 4 }
            }
            else -> if (points.size >= 4) strokeContours(listOf(points), OPEN, pp)
        }
    }

    override fun drawVertices(vertices: Vertices, blendMode: BlendMode, paint: Paint) {
        val pp = paint as PolyPaint
        // Fewer than three indices form no triangle, so nothing is drawn.
        val idx = triangleOrder(vertices)
        if (idx.size < 3) return

        val verts = vertices.positions
        val uv = vertices.textureCoordinates
        // Shader coordinates come from the texture coordinates when they match the positions.
        val geo = if (uv.size == verts.size) uv else verts
        val platformShader = pp.shader?.platformShader
        // Dst draws nothing and chroma shaders are not sampled here.
        val shader: PlatformShader? = if (platformShader == null || blendMode == BlendMode.Dst ||
                platformShader is ChromaShader
            ) {
            null
        } else platformShader

        // Direct image shaders without a color filter are filled straight from their bitmap.
        val direct = (shader as? ImageShader)?.takeIf { it.direct && pp.colorFilter == null }
        val fill = when {
            shader == null -> null
            // Direct image shaders are filled from their own bitmap; a missing bitmap gives a null
            // fill and stops the draw below.
            direct != null -> direct.bitmap()?.let { direct.fill(it) }
            else -> shaderFill(shader, geo, pp.colorFilter)
        }
        if (shader != null && fill == null) return

        val texView = fill?.bitmap
        // us interleaves u,v per vertex, computed by the fill from the geo coordinates; it is null
        // without a shader.
        val us = fill?.let { f -> FloatArray(geo.size) { i -> if (i % 2 == 0) f.u(geo[i], geo[i + 1]) else f.v(geo[i - 1], geo[i]) } }
        // A decal axis is applied by clipping the mesh to the UV range instead of tiling.
        val decal = direct?.tileX == TileMode.Decal
        val decalY = direct?.tileY == TileMode.Decal
        val vertexCount = verts.size / 2

        val hasShader = shader != null
        // With a shader, missing vertex colours default to -1, which is 0xFFFFFFFF (opaque white),
        // so the texture is not tinted; without one they default to the paint colour forced
        // opaque.
        val fallback = if (hasShader) -1 else paint.color.toArgb() or (0xFF shl 24)
        // The blendMode argument, not the paint's, chooses this: Src with a shader replaces every
        // vertex colour with white, so only alpha scales the texture.
        val shaderAlphaOnly = hasShader && blendMode == BlendMode.Src
        if (paint.isAntiAlias) {
            // The paint's blend mode chooses the renderer blend below; the blendMode argument only
            // affects shader use and vertex colour choice.
            when (paint.blendMode) {
                BlendMode.SrcOver -> {
                    val colors = IntArray(vertexCount) { k ->
                        val c = if (shaderAlphaOnly) 0xFFFFFFFF.toInt() else vertices.colors.getOrElse(k) { fallback }
                        withAlpha(c, pp.alpha)
                    }
                    if (us != null && (decal || decalY)) {
                        // decalClipped trims the mesh to the decal UV range; if fewer than three
                        // indices are left, nothing is drawn.
                        val d = decalClipped(verts, colors, us, idx, decal, decalY)
                        if (d.indices.size >= 3) r.triangles(d.positions, d.colors, d.indices, texView, d.uvs)
                    } else {
                        r.triangles(verts, colors, idx, texView, us)
                    }
                }
                BlendMode.Dst -> Unit // no-op: dst unchanged
                BlendMode.Clear -> {
                    val cPaint = pp.solid(1f)
                    if (r.blend(2)) {
                        try {
                            // Vertex colours are scaled by the solid copy's alpha here instead of
                            // the paint's.
                            val colors = IntArray(vertexCount) { k ->
                                val c = if (shaderAlphaOnly) 0xFFFFFFFF.toInt() else vertices.colors.getOrElse(k) { fallback }
                                withAlpha(c, cPaint.alpha)
                            }
                            if (us != null && (decal || decalY)) {
                                val d = decalClipped(verts, colors, us, idx, decal, decalY)
                                if (d.indices.size >= 3) r.triangles(d.positions, d.colors, d.indices, texView, d.uvs)
                            } else {
                                r.triangles(verts, colors, idx, texView, us)
                            }
                        } finally {
                            r.blend(0)
                        }
                    }
                }
                else -> {
                    if (paint.blendMode == BlendMode.DstIn && pp.shader == null) {
                        // A shaderless DstIn draws a solid mask with the paint's inverted alpha.
                        val cPaint = pp.solid(1f - (pp.argb() ushr 24) / 255f)
                        if (r.blend(2)) {
                            try {
                                val colors = IntArray(vertexCount) { k ->
                                    val c = if (shaderAlphaOnly) 0xFFFFFFFF.toInt() else vertices.colors.getOrElse(k) { fallback }
                                    withAlpha(c, cPaint.alpha)
                                }
                                if (us != null && (decal || decalY)) {
                                    val d = decalClipped(verts, colors, us, idx, decal, decalY)
                                    if (d.indices.size >= 3) r.triangles(d.positions, d.colors, d.indices, texView, d.uvs)
                                } else {
                                    r.triangles(verts, colors, idx, texView, us)
                                }
                            } finally {
                                r.blend(0)
                            }
                        }
                    } else {
                        // blendOf, then the renderer's acceptance, decide whether the mesh is
                        // drawn blended or, failing that, plainly unless the paint only masks.
                        val blendIdx = blendOf(paint.blendMode)
                        if (blendIdx >= 0 && r.blend(blendIdx)) {
                            if (r.blend(blendIdx)) {
                                try {
                                    val c = IntArray(vertexCount) { k ->
                                        val c = if (shaderAlphaOnly) 0xFFFFFFFF.toInt() else vertices.colors.getOrElse(k) { fallback }
                                        withAlpha(c, pp.alpha)
                                    }
                                    if (us != null && (decal || decalY)) {
                                        val d = decalClipped(verts, c, us, idx, decal, decalY)
                                        if (d.indices.size >= 3) r.triangles(d.positions, d.colors, d.indices, texView, d.uvs)
                                    } else
                                        r.triangles(verts, c, idx, texView, us)
                                } finally {
                                    r.blend(0)
                                }
                            }
                        } else {
                            // Blending is reset to 0 before the draw. Nothing is drawn when
                            // pp.masks() holds.
                            r.blend(0)
                            if (!pp.masks()) {
                                val c = IntArray(vertexCount) { k ->
                                    val c = if (shaderAlphaOnly) 0xFFFFFFFF.toInt() else vertices.colors.getOrElse(k) { fallback }
                                    withAlpha(c, pp.alpha)
                                }
                                if (us != null && (decal || decalY)) {
                                    val d = decalClipped(verts, c, us, idx, decal, decalY)
                                    if (d.indices.size >= 3) r.triangles(d.positions, d.colors, d.indices, texView, d.uvs)
                                } else {
                                    r.triangles(verts, c, idx, texView, us)
                                }
                            }
                        }
                    }
                }
            }
            return
        }

        // Aliased: the same blend handling with anti-aliasing switched off for the draw.
        r.antiAlias(false)
        try {
            when (paint.blendMode) {
                BlendMode.SrcOver -> {
                    val colors = IntArray(vertexCount) { k ->
                        val c = if (shaderAlphaOnly) 0xFFFFFFFF.toInt() else vertices.colors.getOrElse(k) { fallback }
                        withAlpha(c, pp.alpha)
                    }
                    if (us != null && (decal || decalY)) {
                        val d = decalClipped(verts, colors, us, idx, decal, decalY)
                        if (d.indices.size >= 3) r.triangles(d.positions, d.colors, d.indices, texView, d.uvs)
                    } else {
                        r.triangles(verts, colors, idx, texView, us)
                    }
                }
                BlendMode.Dst -> Unit
                BlendMode.Clear -> {
                    val paint1 = pp.solid(1f)
                    if (r.blend(2)) {
                        try {
                            val colors = IntArray(vertexCount) { k ->
                                val c = if (shaderAlphaOnly) 0xFFFFFFFF.toInt() else vertices.colors.getOrElse(k) { fallback }
                                withAlpha(c, paint1.alpha)
                            }
                            if (us != null && (decal || decalY)) {
                                val d = decalClipped(verts, colors, us, idx, decal, decalY)
                                if (d.indices.size >= 3) r.triangles(d.positions, d.colors, d.indices, texView, d.uvs)
                            } else {
                                r.triangles(verts, colors, idx, texView, us)
                            }
                        } finally {
                            r.blend(0)
                        }
                    }
                }
                else -> {
                    if (paint.blendMode == BlendMode.DstIn && pp.shader == null) {
                        val paint1 = pp.solid(1f - (pp.argb() ushr 24) / 255f)
                        if (r.blend(2)) {
                            try {
                                val colors = IntArray(vertexCount) { k ->
                                    val c = if (shaderAlphaOnly) 0xFFFFFFFF.toInt() else vertices.colors.getOrElse(k) { fallback }
                                    withAlpha(c, paint1.alpha)
                                }
                                if (us != null && (decal || decalY)) {
                                    val d = decalClipped(verts, colors, us, idx, decal, decalY)
                                    if (d.indices.size >= 3) r.triangles(d.positions, d.colors, d.indices, texView, d.uvs)
                                } else {
                                    r.triangles(verts, colors, idx, texView, us)
                                }
                            } finally {
                                r.blend(0)
                            }
                        }
                    } else {
                        val blendIndex = blendOf(paint.blendMode)
                        val blend = blendIndex >= 0 && r.blend(blendIndex)
                        if (blend) {
                            if (r.blend(blendIndex)) {
                                try {
                                    val colors = IntArray(vertexCount) { k ->
                                        val color = if (shaderAlphaOnly) 0xFFFFFFFF.toInt() else vertices.colors.getOrElse(k) { fallback }
                                        withAlpha(color, pp.alpha)
                                    }
                                    if (us != null && (decal || decalY)) {
                                        val d = decalClipped(verts, colors, us, idx, decal, decalY)
                                        if (d.indices.size >= 3) r.triangles(d.positions, d.colors, d.indices, texView, d.uvs)
                                    } else
                                        r.triangles(verts, colors, idx, texView, us)
                                } finally {
                                    r.blend(0)
                                }
                            }
                        } else {
                            r.blend(0)
                            if (!pp.masks()) {
                                val colors = IntArray(vertexCount) { k ->
                                    val c = if (shaderAlphaOnly) 0xFFFFFFFF.toInt() else vertices.colors.getOrElse(k) { fallback }
                                    withAlpha(c, pp.alpha)
                                }
                                if (us != null && (decal || decalY)) {
                                    val d = decalClipped(verts, colors, us, idx, decal, decalY)
                                    if (d.indices.size >= 3) r.triangles(d.positions, d.colors, d.indices, texView, d.uvs)
                                } else {
                                    r.triangles(verts, colors, idx, texView, us)
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            r.antiAlias(true)
        }
    }

    /**
     * Runs a text draw under a blend mode by telling draw which tint to use; SrcOver passes null
     * straight through.
     */
    internal fun blendedText(mode: BlendMode, alpha: Float, draw: (tint: Int?) -> Unit) {
        if (mode == BlendMode.SrcOver) {
            draw(null)
            return
        }
        // A new black paint with the clamped alpha carries the mode through the same dispatch the
        // shapes use; alpha 1.4, for example, clamps to 1.
        val paint = PolyPaint(); paint.color = Color.Black.copy(alpha = alpha.coerceIn(0f, 1f)); paint.blendMode = mode
        // The original paint means "no tint"; any derived paint hands its colour on as the tint.
        val drawTinted: (PolyPaint) -> Unit = { q -> draw(if (q === paint) null else q.argb()) }
        fun drawByMode() {
            when (val m = paint.blendMode) {
                BlendMode.SrcOver -> drawTinted(paint)
                BlendMode.Dst -> {}
                // Clear draws with the opaque solid, whose colour reaches draw as the tint.
                BlendMode.Clear -> blendedWith(2, paint.solid(1f), drawTinted)
                else -> {
                    if (m == BlendMode.Src) {
                        // Src takes two passes without checking fill or stroke, as long as the
                        // renderer accepts codes 4 and 2.
                        if (r.blend(4) && r.blend(2)) {
                            try {
                                drawTinted(paint.solid(1f))
                                r.blend(4)
                                drawTinted(paint)
                            } finally {
                                r.blend(0)
                            }
                            return
                        }
                    } else if (m == BlendMode.DstIn && paint.shader == null) {
                        // A shaderless DstIn tints with the inverse of the alpha, so alpha 0.25
                        // gives a tint alpha of about 0.75.
                        blendedWith(2, paint.solid(1f - (paint.argb() ushr 24) / 255f), drawTinted)
                        return
                    }
                    val blend = blendOf(m)
                    if (blend >= 0 && r.blend(blend)) {
                        blendedWith(blend, paint, drawTinted)
                    } else {
                        r.blend(0)
                        if (!paint.masks()) drawTinted(paint)
                    }
                }
            }
        }
        // The paint is new, so its anti-alias flag comes from PolyPaint's default rather than from
        // the caller.
        if (paint.isAntiAlias) {
            drawByMode()
        } else {
            r.antiAlias(false)
            try {
                drawByMode()
            } finally {
                r.antiAlias(true)
            }
        }
    }

    /**
     * Skips the draw when the renderer refuses the code; otherwise resets to 0 after the draw,
     * even if it throws.
     */
    private inline fun blendedWith(mode: Int, paint: PolyPaint, draw: (PolyPaint) -> Unit) {
        if (!r.blend(mode)) return
        try { draw(paint) } finally { r.blend(0) }
    }
}
