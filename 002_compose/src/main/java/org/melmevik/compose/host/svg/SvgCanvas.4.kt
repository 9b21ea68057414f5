package org.melmevik.compose.host.svg

import kotlin.math.pow
import kotlin.math.sqrt
import org.w3c.dom.Element

class SvgCanvas(
    private val doc: SvgDoc,
    private val width: Int,
    private val height: Int,
    /** SVG elements currently being rasterized (reference/pattern cycle guard). */
    private val active: HashSet<Element>,
    private val coverage: FloatArray,
    private val tmp: FloatArray,
) {
    /**
     * Inherited render state: the user→target-pixel matrix, the cascading
     * style, and the current viewport size (for relative lengths).
     */
    class Ctx(
        val m: FloatArray,
        val style: SvgStyle,
        val vw: Float,
        val vh: Float,
    )

    /** Filled + stroked rasterization of a concrete shape. */
    private fun drawShape(el: Element, path: SvgPath, ctx: Ctx, dst: FloatArray) {
        val st = ctx.style
        if (!st.visible) return
        /**
         * The bounds are only computed if a bounding-box paint asks for them, and they are shared
         * by the fill and the stroke.
         */
        val bboxD = lazy(LazyThreadSafetyMode.NONE) { path.bounds() }

        if (el.localName != "line") { // line has no area fill
            val fillPaint = paint(st.fill, st, ctx, { bboxD.value }, st.fillOpacity)
            if (fillPaint != null) {
                // The fill is mapped to pixels before flattening, so the tolerance is 0.03 px.
                val contours = path.transform(ctx.m).flatten(0.03f)
                    .map { it.pts }
                Raster.fill(contours, st.fillEvenOdd, width, height, coverage)
                    ?.let { composite(dst, coverage, it, fillPaint) }
            }
        }

        val strokeW = len(st.strokeWidth, ctx, 2, 1f)
        if (strokeW <= 0f) return
        val strokePaint = paint(st.stroke, st, ctx, { bboxD.value }, st.strokeOpacity) ?: return
        // The stroke outline is built in user space and then mapped, so the
        // width scales with the transform; flattening tolerance follows the scale.
        val s = Mat.scaleOf(ctx.m).coerceAtLeast(1e-6f)
        var lines = path.flatten(0.03f / s)
        dashes(st, ctx)?.let { pattern ->
            lines = SvgStroker.dash(lines, pattern, len(st.dashOffset, ctx, 2, 0f))
        }
        val outlines = SvgStroker.stroke(
            lines, strokeW / 2f, st.cap, st.join, st.miterLimit, 0.03f / s
        ).map { p -> Mat.map(ctx.m, p) }
        Raster.fill(outlines, false, width, height, coverage)
            ?.let { composite(dst, coverage, it, strokePaint) }
    }

    /**
     * Dash pattern in user units, or null for a solid stroke. An odd count is
     * doubled (so `5` means `5 5`); negative entries invalidate the whole
     * list, as does an all-zero list.
     */
    private fun dashes(st: SvgStyle, ctx: Ctx): FloatArray? {
        if (st.dashArray == "none") return null
        val parts = st.dashArray.split(DASH_SEPARATORS).filter { it.isNotEmpty() }
        if (parts.isEmpty()) return null
        // An unparsable entry becomes -1, which invalidates the whole list below.
        val raw = FloatArray(parts.size) { len(parts[it], ctx, 2, -1f) }
        if (raw.any { it < 0f } || raw.sum() <= 0f) return null
        // For example, 5 3 2 becomes 5 3 2 5 3 2.
        return if (raw.size % 2 == 1) raw + raw else raw
    }

    /**
     * Source-over composite the coverage inside the bounds [b] (premultiplied
     * RGBA written to [tmp] by the paint) into the premultiplied RGBA buffer [dst].
     */
    private fun composite(dst: FloatArray, coverage: FloatArray, b: IntArray, paint: SvgPaint) {
        for (py in b[1]..b[3]) {
            for (px in b[0]..b[2]) {
                val i = py * width + px
                val cov = coverage[i]
                if (cov <= 0f) continue
                // Paints are sampled at pixel centres.
                paint.eval(px + 0.5f, py + 0.5f, tmp)
                // Paint colors are premultiplied, so coverage scales all four channels alike.
                val sa = tmp[3] * cov
                if (sa <= 0f) continue
                val o = i * 4
                val inv = 1f - sa
                dst[o] = tmp[0] * cov + dst[o] * inv
                dst[o + 1] = tmp[1] * cov + dst[o + 1] * inv
                dst[o + 2] = tmp[2] * cov + dst[o + 2] * inv
                dst[o + 3] = sa + dst[o + 3] * inv
            }
        }
    }

    private fun paint(
        spec: String, st: SvgStyle, ctx: Ctx, bbox: () -> FloatArray?, opacity: Float,
    ): SvgPaint? {
        // Zero opacity yields no paint, so rasterization is skipped entirely.
        if (opacity <= 0f) return null
        val ref = SvgDoc.urlRef(spec)
        if (ref != null) {
            val target = doc.ids[ref]
            if (target != null) {
                when (target.localName) {
                    "linearGradient", "radialGradient" -> return gradient(target, ctx, bbox, opacity)
                    "pattern" -> return pattern(target, ctx, bbox, opacity)
                }
            }
            // Broken reference: a trailing plain fall-back color, if any.
            val fallback = spec.substringAfter(')').trim()
            return if (fallback.isEmpty() || fallback == "none") {
                null
            } else {
                SvgColor.parse(fallback, st.color)?.let { SolidPaint(it, opacity) }
            }
        }
        if (spec == "none") return null
        return SvgColor.parse(spec, st.color)?.let { SolidPaint(it, opacity) }
    }

    /**
     * Find a property value, walking the `href` chain through elements whose
     * kind is in [kinds].
     */
    private fun chainAttr(el: Element, name: String, kinds: Set<String>): String? {
        var cur: Element? = el
        var guard = 0
        // The guard bounds cyclic href chains to 16 steps.
        while (cur != null && guard++ < 16) {
            val v = doc.props(cur)[name]
            if (v != null) return v
            val link = doc.href(cur)
            cur = if (link != null && link.localName in kinds) link else null
        }
        return null
    }

    /** Accepted children of the nearest element along an `href` chain that has any. */
    private fun chainChildren(el: Element, kinds: Set<String>, accept: (Element) -> Boolean): List<Element> {
        var cur: Element? = el
        var guard = 0
        while (cur != null && guard++ < 16) {
            val kids = SvgDoc.children(cur).filter(accept)
            if (kids.isNotEmpty()) return kids
            val link = doc.href(cur)
            cur = if (link != null && link.localName in kinds) link else null
        }
        return emptyList()
    }

    /** gradientUnits="objectBoundingBox": unit square → bbox matrix. */
    private fun bboxMatrix(b: FloatArray): FloatArray =
        floatArrayOf(b[2] - b[0], 0f, 0f, b[3] - b[1], b[0], b[1])

    /**
     * Build a gradient paint, or null when it has no stops or cannot be
     * mapped to the target.
     */
    private fun gradient(g: Element, ctx: Ctx, bbox: () -> FloatArray?, opacity: Float): SvgPaint? {
        val stops = chainChildren(g, GRADIENTS) { it.localName == "stop" }
        if (stops.isEmpty()) return null
        val off = FloatArray(stops.size)
        val col = FloatArray(stops.size * 4)
        var prev = 0f
        stops.forEachIndexed { i, stop ->
            val p = doc.props(stop)
            // Offsets never go backwards: stops at 0.5 then 0.3 become 0.5 and 0.5.
            prev = maxOf(prev, frac(p["offset"], 0f).coerceIn(0f, 1f)) // monotonic offsets
            off[i] = prev
            // An unparsable stop color falls back to opaque black.
            val c = SvgColor.parse(p["stop-color"] ?: "black", doc.styleOf(stop).color) ?: 0xFF000000.toInt()
            col[i * 4] = (c shr 16 and 0xFF) / 255f
            col[i * 4 + 1] = (c shr 8 and 0xFF) / 255f
            col[i * 4 + 2] = (c and 0xFF) / 255f
            // The color's own alpha is multiplied by stop-opacity, for example 0x80 alpha and 0.5
            // give about 0.25.
            col[i * 4 + 3] = (c ushr 24) / 255f * (p["stop-opacity"]?.let { SvgDoc.opacity(it) } ?: 1f)
        }

        fun attr(name: String): String? = chainAttr(g, name, GRADIENTS)

        // inv maps target pixels back to gradient space (through the bbox
        // matrix as well for objectBoundingBox units).
        val obb = attr("gradientUnits") != "userSpaceOnUse"

        // A gradient coordinate, read along the href chain; fractions of the
        // bbox for objectBoundingBox, lengths otherwise.
        fun coord(name: String, def: Float, axis: Int, fallback: String? = null): Float {
            val v = attr(name) ?: fallback?.let { attr(it) } ?: return def
            return if (obb) frac(v, def) else len(v, ctx, axis, def)
        }

        var gm = Mat.parse(attr("gradientTransform"))
        if (obb) {
            val b = bbox() ?: return null
            // A zero-width or zero-height box, such as a horizontal line, cannot be mapped to the
            // unit square, so no paint is produced.
            if (b[2] - b[0] <= 0f || b[3] - b[1] <= 0f) return null
            gm = Mat.mul(bboxMatrix(b), gm)
        }
        // A non-invertible combined matrix, for example a zero scale, means no paint at all.
        val inv = Mat.invert(Mat.mul(ctx.m, gm)) ?: return null
        val spread = when (attr("spreadMethod")) {
            "reflect" -> 1
            "repeat" -> 2
            else -> 0
        }

        return if (g.localName == "linearGradient") {
            val x1 = coord("x1", 0f, 0)
            val y1 = coord("y1", 0f, 1)
            val x2 = coord("x2", 1f, 0)
            val y2 = coord("y2", 0f, 1)
            val dx = x2 - x1
            val dy = y2 - y1
            val len2 = dx * dx + dy * dy
            if (len2 <= 0f) {
                // A zero-length gradient vector paints the last stop's color.
                SolidPaint(argbOf(col, stops.size - 1), opacity)
            } else {
                // t projects the point onto the vector: with x1 = 0, x2 = 10 and y1 = y2 = 0, px =
                // 5 gives 0.5.
                GradientPaint(inv, off, col, spread, opacity) { px, py ->
                    ((px - x1) * dx + (py - y1) * dy) / len2
                }
            }
        } else {
            val cx = coord("cx", 0.5f, 0)
            val cy = coord("cy", 0.5f, 1)
            val r = coord("r", 0.5f, 2)
            val fx = coord("fx", 0.5f, 0, "cx")
            val fy = coord("fy", 0.5f, 1, "cy")
            when {
                // A zero or negative radius also paints the last stop's color.
                r <= 0f -> SolidPaint(argbOf(col, stops.size - 1), opacity)
                (cx - fx) * (cx - fx) + (cy - fy) * (cy - fy) < 1e-10f ->
                    GradientPaint(inv, off, col, spread, opacity) { px, py ->
                        val ux = px - cx
                        val uy = py - cy
                        (ux * ux + uy * uy).pow(0.5f) / r
                    }
                else -> {
                    // Solve for param t where the pixel lies on the growing
                    // circle through the focal point; a = |c - f|² - r².
                    val cdx = cx - fx
                    val cdy = cy - fy
                    val a = cdx * cdx + cdy * cdy - r * r
                    GradientPaint(inv, off, col, spread, opacity) { px, py ->
                        val dx = px - fx
                        val dy = py - fy
                        val b = 2f * (dx * cdx + dy * cdy)
                        val cc = dx * dx + dy * dy
                        // The pixel lies on the circle centred f + t·(c − f) with radius t·r,
                        // which gives a·t² − b·t + cc = 0; the larger root is taken so the
                        // outermost matching circle wins.
                        val disc = b * b - 4f * a * cc
                        when {
                            // With a == 0 the focal point sits on the circle edge and the equation
                            // is linear, so t = cc / b; b == 0 has no solution and maps to 0.
                            a == 0f -> if (b != 0f) cc / b else 0f
                            // No real root means no circle passes through the pixel, so it takes t
                            // = 0.
                            disc < 0f -> 0f
                            else -> {
                                val sq = sqrt(disc)
                                val t1 = (b + sq) / (2f * a)
                                val t2 = (b - sq) / (2f * a)
                                maxOf(t1, t2)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun argbOf(colors: FloatArray, i: Int): Int {
        // Rounds each channel to the nearest byte after clamping to 0..1.
        fun b(f: Float) = (f.coerceIn(0f, 1f) * 255f + 0.5f).toInt()
        return (b(colors[i * 4 + 3]) shl 24) or
            (b(colors[i * 4]) shl 16) or
            (b(colors[i * 4 + 1]) shl 8) or
            b(colors[i * 4 + 2])
    }

    private fun pattern(pat: Element, ctx: Ctx, bbox: () -> FloatArray?, opacity: Float): SvgPaint? {
        // The finally block releases the pattern again, so later non-nested uses still render.
        if (!active.add(pat)) return null // cyclic reference
        try {
            return buildPattern(pat, ctx, bbox, opacity)
        } finally {
            active.remove(pat)
        }
    }

    private companion object {
        val GRADIENTS = setOf("linearGradient", "radialGradient")
        val DASH_SEPARATORS = Regex("[\\s,]+")
    }
}
