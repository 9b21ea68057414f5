package org.melmevik.compose.host.svg

import org.w3c.dom.Element

class SvgCanvas private constructor(
    private val doc: SvgDoc,
    /** Target raster width in pixels. */
    private val width: Int,
    /** Target raster height in pixels. */
    private val height: Int,
) {
    /**
     * m maps user units to raster pixels; vw and vh are the viewport size used for percentage
     * lengths.
     */
    class Ctx(
        val m: FloatArray,
        val style: SvgStyle,
        val vw: Float,
        val vh: Float,
    )

    /**
     * Renders a nested `<svg>`: its `viewBox` is mapped into the rect at ([x],[y]) sized [vw]×[vh]
     * in the parent user space, and its children are drawn with opacity, clip-path, mask and filter applied.
     */
    private fun nested(el: Element, ctx: Ctx, dst: FloatArray, x: Float, y: Float, vw: Float, vh: Float) {
        /**
         * An empty or negative viewport renders nothing.
         */
        if (vw <= 0f || vh <= 0f) return
        val p = doc.props(el)
        val vb = viewBox(p["viewBox"])
        val parentToInner = Mat.mul(ctx.m, Mat.translate(x, y))
        /**
         * An unusable viewBox or aspect setting falls back to identity, so children keep parent
         * units offset by (x, y).
         */
        val vbMatrix = if (vb != null) viewBoxMatrix(vb, vw, vh, p["preserveAspectRatio"]) ?: Mat.identity() else Mat.identity()
        val matrix = Mat.mul(parentToInner, vbMatrix)
        /**
         * Percentages inside resolve against the viewBox size when there is one, otherwise against
         * the viewport rect.
         */
        val child = Ctx(matrix, ctx.style, vb?.get(2) ?: vw, vb?.get(3) ?: vh)

        // overflow="hidden"/"scroll" (and the presentation default) clips content to the viewport
        // rect; "visible"/"auto" don't. The rect lives in the svg's own user space, so it maps
        // through the *parent* ctx (the new ctx's matrix already embeds this viewport transform).
        val clipRect = if (p["overflow"] == "visible" || p["overflow"] == "auto") null
        else floatArrayOf(x, y, x + vw, y + vh)

        val opacity = p["opacity"]?.let { SvgDoc.opacity(it) } ?: 1f
        /**
         * Zero opacity skips everything, including offscreen rendering and filters.
         */
        if (opacity <= 0f) return
        val clipEl = SvgDoc.urlRef(p["clip-path"])?.let { doc.ids[it] }?.takeIf { it.localName == "clipPath" }
        val maskEl = SvgDoc.urlRef(p["mask"])?.let { doc.ids[it] }?.takeIf { it.localName == "mask" }
        val filterEl = SvgDoc.urlRef(p["filter"])?.let { doc.ids[it] }?.takeIf { it.localName == "filter" }
        if (opacity >= 1f && clipEl == null && maskEl == null && filterEl == null && clipRect == null) {
            renderChildren(el, child, dst); return
        }
        /**
         * The offscreen layer covers the full raster in RGBA floats, so clip and mask coverage can
         * index it per pixel.
         */
        var temp = FloatArray(width * height * 4)
        renderChildren(el, child, temp)
        // Bounding box of the children, mapped from the inner space into the parent's user space.
        val groupBbox = if (clipEl != null || maskEl != null || filterEl != null) groupBBox(el, child)
            ?.let { Mat.mapRect(Mat.mul(Mat.invert(ctx.m) ?: Mat.identity(), matrix), it) } else null
        /**
         * A filter that yields no result drops the whole group; nothing is composited.
         */
        if (filterEl != null) temp = applyFilter(filterEl, temp, ctx, groupBbox) ?: return
        val clipCov = clipEl?.let { clipCoverage(it, ctx, groupBbox, 0) }
        val maskCov = maskEl?.let { maskCoverage(it, ctx, groupBbox) }
        val rectCov = clipRect?.let { polyCoverage(Mat.map(ctx.m, Mat.rectPoly(it))) }
        val n = width * height
        for (i in 0 until n) {
            val ta = i * 4
            // Transparent layer pixels would leave dst unchanged, so they are skipped.
            if (temp[ta + 3] <= 0f) continue
            var cov = opacity
            if (clipCov != null) cov *= clipCov[i]
            if (maskCov != null) cov *= maskCov[i]
            if (rectCov != null) cov *= rectCov[i]
            if (cov <= 0f) continue
            // Source-over with premultiplied colour: coverage scales all four source channels, and
            // the destination keeps 1 − alpha·coverage. For example, source alpha 0.8 at coverage
            // 0.5 leaves 60% of the destination.
            val invA = 1f - temp[ta + 3] * cov
            for (c in 0 until 4) dst[ta + c] = temp[ta + c] * cov + dst[ta + c] * invA
        }
    }

    /**
     * Draws one element with its `opacity`/`clip-path`/`mask`/`filter`. Without any of them (and
     * without [clipRect]) [draw] renders straight into [dst]; otherwise it renders into an offscreen
     * layer, which is filtered first and then composited `source-over`, scaled by opacity and the
     * clip, mask and [clipRect] coverage.
     */
    private inline fun effects(
        el: Element,
        ctx: Ctx,
        dst: FloatArray,
        clipRect: FloatArray?,
        bboxOf: () -> FloatArray?,
        draw: (FloatArray) -> Unit,
    ) {
        val p = doc.props(el)
        val opacity = p["opacity"]?.let { SvgDoc.opacity(it) } ?: 1f
        if (opacity <= 0f) return
        val clipEl = SvgDoc.urlRef(p["clip-path"])?.let { doc.ids[it] }?.takeIf { it.localName == "clipPath" }
        val maskEl = SvgDoc.urlRef(p["mask"])?.let { doc.ids[it] }?.takeIf { it.localName == "mask" }
        val filterEl = SvgDoc.urlRef(p["filter"])?.let { doc.ids[it] }?.takeIf { it.localName == "filter" }
        if (opacity >= 1f && clipEl == null && maskEl == null && filterEl == null && clipRect == null) {
            draw(dst); return
        }
        var temp = FloatArray(width * height * 4)
        draw(temp)
        val bbox = if (clipEl != null || maskEl != null || filterEl != null) bboxOf() else null
        // A filter that yields no result drops the element entirely.
        if (filterEl != null) temp = applyFilter(filterEl, temp, ctx, bbox) ?: return
        val clipCov = clipEl?.let { clipCoverage(it, ctx, bbox, 0) }
        val maskCov = maskEl?.let { maskCoverage(it, ctx, bbox) }
        val rectCov = clipRect?.let { polyCoverage(Mat.map(ctx.m, Mat.rectPoly(it))) }
        val n = width * height
        for (i in 0 until n) {
            val ta = i * 4
            if (temp[ta + 3] <= 0f) continue
            var cov = opacity
            if (clipCov != null) cov *= clipCov[i]
            if (maskCov != null) cov *= maskCov[i]
            if (rectCov != null) cov *= rectCov[i]
            if (cov <= 0f) continue
            // Source-over with premultiplied colour, as in nested(): dst = src·cov + dst·(1 −
            // srcAlpha·cov).
            val invA = 1f - temp[ta + 3] * cov
            for (c in 0 until 4) dst[ta + c] = temp[ta + c] * cov + dst[ta + c] * invA
        }
    }

    private fun polyCoverage(poly: FloatArray): FloatArray {
        val out = FloatArray(width * height)
        Raster.fill(listOf(poly), false, width, height, out)
        return out
    }

    /**
     * Resolve a CSS/SVG length to user units: number, or number + px/pt/pc/mm/cm/in/em/ex, or %, which
     * resolves against [axis] of the current viewBox (0=width, 1=height, otherwise diagonal, sqrt((w²+h²)/2)).
     * Absolute units are fixed rates (90 dpi); em and ex use fixed sizes. [def] when unparseable.
     */
    private fun len(v: String?, ctx: Ctx, axis: Int, def: Float): Float {
        if (v == null) return def
        val (n, unit) = SvgDoc.length(v) ?: return def
        return when (unit) {
            "" -> n
            "%" -> n / 100f * when (axis) {
                0 -> ctx.vw
                1 -> ctx.vh
                else -> kotlin.math.sqrt((ctx.vw * ctx.vw + ctx.vh * ctx.vh) / 2f)
            }
            "px" -> n
            "pt" -> n * 1.25f
            "pc" -> n * 15f
            "in" -> n * 90f
            "mm" -> n * 90f / 25.4f
            "cm" -> n * 90f / 2.54f
            "em" -> n * 16f   // font-relative units: no styled context, fixed size
            "ex" -> n * 8f
            else -> def
        }
    }

    /** Parse a fraction: `%` (0-100 → 0-1) or a bare number (may exceed 1). */
    private fun frac(v: String?, def: Float): Float {
        val s = v?.trim() ?: return def
        // "50%" gives 0.5; "1.5" stays 1.5; anything unparseable gives def.
        return if (s.endsWith('%')) s.dropLast(1).toFloatOrNull()?.div(100f) ?: def else s.toFloatOrNull() ?: def
    }

    private fun shapePath(el: Element, ctx: Ctx): SvgPath? {
        val p = doc.props(el)
        val path = SvgPath()
        when (el.localName) {
            "rect" -> {
                val x = len(p["x"], ctx, 0, 0f); val y = len(p["y"], ctx, 1, 0f)
                val rw = len(p["width"], ctx, 0, 0f); val rh = len(p["height"], ctx, 1, 0f)
                if (rw <= 0f || rh <= 0f) return null
                // Default -1 makes unparseable or negative radii count as absent.
                val rx = p["rx"]?.let { len(it, ctx, 0, -1f) }?.takeIf { it >= 0f }
                val ry = p["ry"]?.let { len(it, ctx, 1, -1f) }?.takeIf { it >= 0f }
                // A missing radius copies the other; both missing gives square corners.
                val cx = rx ?: ry ?: 0f
                val cy = ry ?: cx
                // Radii are clamped to half the size, so rx=30 on width 40 becomes 20.
                path.roundRect(x, y, rw, rh, minOf(cx, rw / 2f), minOf(cy, rh / 2f))
            }
            "circle" -> {
                // Percent radii use the diagonal axis.
                val r = len(p["r"], ctx, 2, 0f)
                if (r <= 0f) return null
                path.ellipse(len(p["cx"], ctx, 0, 0f), len(p["cy"], ctx, 1, 0f), r, r)
            }
            "ellipse" -> {
                var rx = p["rx"]?.let { len(it, ctx, 0, -1f) }?.takeIf { it >= 0f }
                var ry = p["ry"]?.let { len(it, ctx, 1, -1f) }?.takeIf { it >= 0f }
                rx = rx ?: ry; ry = ry ?: rx
                // Zero, negative or missing radii on both axes disable the ellipse.
                if (rx == null || ry == null || rx <= 0f || ry <= 0f) return null
                path.ellipse(len(p["cx"], ctx, 0, 0f), len(p["cy"], ctx, 1, 0f), rx, ry)
            }
            "line" -> {
                path.moveTo(len(p["x1"], ctx, 0, 0f), len(p["y1"], ctx, 1, 0f))
                path.lineTo(len(p["x2"], ctx, 0, 0f), len(p["y2"], ctx, 1, 0f))
            }
            "polyline", "polygon" -> {
                val n = SvgPath.numbers(p["points"] ?: return null)
                // At least two points are needed; a trailing odd coordinate is ignored by the loop
                // bound.
                if (n.size < 4) return null
                path.moveTo(n[0], n[1])
                for (i in 2 until n.size - 1 step 2) path.lineTo(n[i], n[i + 1])
                if (el.localName == "polygon") path.close()
            }
            "path" -> return SvgPath.parse(p["d"] ?: return null)
            else -> return null
        }
        return path
    }
}
