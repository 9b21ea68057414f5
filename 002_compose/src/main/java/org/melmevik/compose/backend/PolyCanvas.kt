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

/**
 * [PolyDrawCanvas] over a [PolyRenderer]: canvas commands are forwarded to the renderer,
 * with blend modes, layers and clips translated into its own operations.
 */
internal class PolyCanvas(val renderer: PolyRenderer) : PolyDrawCanvas {
    private val r get() = renderer
    /** Lazily built scene context, one per canvas. */
    val context: RenderContext by lazy(LazyThreadSafetyMode.NONE) { RenderContext(renderer) }

    init {
        PolyCompose.install()
    }

    private var fadePushed = false
    private val arcKey = FloatArray(6)
    private var arcCenter = false
    private var arc: PolyComposePath? = null

    override fun polyOp(op: (PolyCanvas) -> Unit) = op(this)

    override fun save() = r.save()
    override fun restore() = r.restore()

    fun saveLayer(bounds: Rect, paint: Paint) {
        val mode = layerBlendOf(paint.blendMode)
        val alpha = layerAlphaOf(paint.blendMode, paint.alpha)
        // Non-finite bounds skip both the effect layer and the clip.
        val finite = bounds.isFinite
        // Filter the group result through an effect layer when the backend supports it;
        // otherwise blend the flattened result.
        // A color filter with no effect equivalent falls back to the blend path.
        val chain = if (finite && (r.effectSupport() and 4) != 0) {
            paint.colorFilter?.let { filterChain(it) }
        } else null
        if (chain != null) r.saveLayerEffect(
            bounds.left, bounds.top, bounds.width, bounds.height, 0f, chain, alpha, mode,
        ) else r.saveLayerBlend(alpha, mode)
        // Clip the group to its finite bounds.
        if (finite) r.clipRect(bounds.left, bounds.top, bounds.width, bounds.height)
    }

    private var layerFilter: ColorFilter? = null
    private var layerChain: PolyEffectChain? = null

    /** Memoized single-effect chain for [filter];
     *  null when the filter has no effect equivalent. */
    private fun filterChain(filter: ColorFilter)
        : PolyEffectChain? {
        // The comparison uses equals. A null chain is cached too, so a filter with no effect
        // equivalent is only looked up once.
        if (filter == layerFilter) return layerChain
        val chain = colorFilterEffect(filter)?.let {
            PolyEffectChain(listOf(it))
        }
        layerFilter = filter
        layerChain = chain
        return chain
    }

    fun translate(dx: Float, dy: Float) = r.translate(dx, dy)
    fun scale(sx: Float, sy: Float) = r.scale(sx, sy)
    fun rotate(degrees: Float) = r.rotate(degrees)

    fun skew(sx: Float, sy: Float) = r.skew(sx, sy)

    /**
     * Apply an affine [matrix] (column-major, as [Matrix] stores `.values`) by
     * decomposition: translate, then rotate / sx / shear. Exact for
     * translate/scale/rotate/shear; a reflection folds into the scale.
     */
    fun concat(matrix: Matrix) {
        val v = matrix.values
        r.translate(v[12], v[13])
        val a = v[0]; val b = v[1]; val c = v[4]; val d = v[5]
        // With no rotation or shear component the matrix is just translate plus scale; a negative
        // a or d passes through as a reflection.
        if (b == 0f && c == 0f) { r.scale(a, d); return }   // pure translate + scale
        val sx = hypot(a.toDouble(), b.toDouble()).toFloat()
        // A zero first column collapses everything, so scale to zero rather than divide by sx
        // below.
        if (sx == 0f) { r.scale(0f, 0f); return }
        if (b != 0f) r.rotate(Math.toDegrees(atan2(b, a).toDouble()).toFloat())
        // The y scale is the determinant over sx, so a reflection ends up in its sign. For a = 1,
        // b = 0, c = 0.5, d = 1 this gives sx = 1, no rotation, sy = 1 and a shear of 0.5, applied
        // as skew(0.5, 0).
        r.scale(sx, (a * d - b * c) / sx)
        val shear = (a * c + b * d) / (sx * sx)
        if (shear != 0f) r.skew(shear, 0f)
    }

    /**
     * The renderer takes a width and height, not right and bottom.
     */
    fun clipRect(left: Float, top: Float, right: Float, bottom: Float, clipOp: ClipOp) =
        if (clipOp == ClipOp.Intersect) r.clipRect(left, top, right - left, bottom - top)
        else r.clipOutRect(left, top, right - left, bottom - top)

    fun clipPath(path: Path, clipOp: ClipOp) = clipTo(r, path, clipOp == ClipOp.Difference)

    fun drawLine(p1: Offset, p2: Offset, paint: Paint) {
        val p = paint as PolyPaint
        if (p.isAntiAlias) {
            if (p.blendMode == BlendMode.SrcOver) line(p1, p2, p) else when (p.blendMode) {
                BlendMode.Dst -> Unit
                // Clear draws an opaque copy of the paint. The blend state is reset in finally so
                // that a throwing draw cannot leave it set.
                BlendMode.Clear -> { val sp = solid(p, 1f); if (r.blend(2)) try { line(p1, p2, sp) } finally { r.blend(0) } }
                BlendMode.DstIn ->
                    if (p.shader == null) { val sp = solid(p, 1f - (p.argb() ushr 24) / 255f); if (r.blend(2)) try { line(p1, p2, sp) } finally { r.blend(0) } }
                        else { val m = blendOf(p.blendMode); if (m < 0 || !r.blend(m)) { r.blend(0); if (!masks(p)) line(p1, p2, p) } else if (r.blend(m)) try { line(p1, p2, p) } finally { r.blend(0) } }
                else -> { val m = blendOf(p.blendMode); if (m < 0 || !r.blend(m)) { r.blend(0); if (!masks(p)) line(p1, p2, p) } else if (r.blend(m)) try { line(p1, p2, p) } finally { r.blend(0) } }
            }
        } else { r.antiAlias(false); try { if (p.blendMode == BlendMode.SrcOver) line(p1, p2, p) else when (p.blendMode) {
            BlendMode.Dst -> Unit
            BlendMode.Clear -> { val sp = solid(p, 1f); if (r.blend(2)) try { line(p1, p2, sp) } finally { r.blend(0) } }
            BlendMode.DstIn ->
                if (p.shader == null) { val sp = solid(p, 1f - (p.argb() ushr 24) / 255f); if (r.blend(2)) try { line(p1, p2, sp) } finally { r.blend(0) } }
                    else { val m = blendOf(p.blendMode); if (m < 0 || !r.blend(m)) { r.blend(0); if (!masks(p)) line(p1, p2, p) } else if (r.blend(m)) try { line(p1, p2, p) } finally { r.blend(0) } }
            else -> { val m = blendOf(p.blendMode); if (m < 0 || !r.blend(m)) { r.blend(0); if (!masks(p)) line(p1, p2, p) } else if (r.blend(m)) try { line(p1, p2, p) } finally { r.blend(0) } }
        } } finally { r.antiAlias(true) } }
    }

    private fun line(p1: Offset, p2: Offset, pp: PolyPaint) {
        val x1 = p1.x; val y1 = p1.y
        val x2 = p2.x; val y2 = p2.y
        if (pp.chromaOf() != null) {
            val sw = pp.strokeWidthOf()
            // The chroma area grows by the stroke width on each side. A line from (0,0) to (10,0)
            // with width 2 covers the area (-2, -2, 14, 4).
            chromaLive(pp, min(x1, x2) - sw, min(y1, y2) - sw, abs(x1 - x2) + sw * 2f, abs(y1 - y2) + sw * 2f) { c, tp -> c.line(p1, p2, tp) }
            return
        }
        segment(x1, y1, x2, y2, pp)
    }

    /**
     * A width of zero or less means a hairline, whose width comes from the renderer.
     */
    private fun PolyPaint.strokeWidthOf(): Float = if (strokeWidth > 0f) strokeWidth else r.hairlineWidth()
    private fun PolyPaint.strokeWidthOf(dx: Float, dy: Float): Float = if (strokeWidth > 0f) strokeWidth else r.hairlineWidth(dx, dy)
    private fun PolyPaint.chromaOf(): ChromaShader? = shader?.platformShader as? ChromaShader

}
