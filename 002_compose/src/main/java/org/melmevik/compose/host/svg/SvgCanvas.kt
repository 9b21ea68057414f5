package org.melmevik.compose.host.svg

import org.w3c.dom.Element

/**
 * Paints an SVG element tree onto an RGBA float framebuffer of [w] x [h] pixels.
 */
public class SvgCanvas internal constructor(
    private val doc: SvgDoc,
    public val w: Int,
    public val h: Int,
    private val active: HashSet<Element> = HashSet(),
) {
    private val cov = FloatArray(w * h)
    private val tmp = FloatArray(4)

    /**
     * Renders the children of [root] into a fresh pre-multiplied-RGBA buffer
     * (`length == w * h * 4`), starting from a transparent state.
     *
     * The root's `opacity`, `clip-path`, `mask` and `filter` are applied to the rendered content as a whole.
     *
     * @return The rendered buffer.
     */
    public fun render(root: Element, m: FloatArray, vw: Float, vh: Float): FloatArray {
        val dst = FloatArray(w * h * 4)
        val ctx = Ctx(m, doc.derive(SvgStyle(), root), vw, vh)
        val p = doc.props(root)
        // CSS opacity (incl. animated) scales the whole group, composited in isolation so the
        // scale applies as ONE alpha over the content (not per overlapping child).
        val op = (p["opacity"] as String?)?.let { SvgDoc.opacity(it) } ?: 1f
        // Zero or negative opacity returns the fully transparent buffer without rendering any
        // children.
        if (op <= 0f) return dst
        // A reference that resolves to an element of the wrong kind is treated as if the property
        // were absent.
        val clipEl = (SvgDoc.urlRef(p["clip-path"] as String?)?.let { doc.ids[it] })
            ?.takeIf { it.localName == "clipPath" }
        val maskEl = (SvgDoc.urlRef(p["mask"] as String?)?.let { doc.ids[it] })
            ?.takeIf { it.localName == "mask" }
        val filterEl = (SvgDoc.urlRef(p["filter"] as String?)?.let { doc.ids[it] })
            ?.takeIf { it.localName == "filter" }
        // With no group opacity, clip, mask or filter, children draw straight into the result and
        // no separate layer buffer is allocated.
        if (op >= 1f && clipEl == null && maskEl == null && filterEl == null) {
            renderChildren(root, ctx, dst)
            return dst
        }
        // Children draw into an isolated layer so the group factors apply once to the combined
        // result.
        val layer = FloatArray(w * h * 4)
        renderChildren(root, ctx, layer)
        // Bounding box of the group, needed only when a clip-path, mask or filter is present.
        val bbox = if (clipEl != null || maskEl != null || filterEl != null) groupBBox(root, ctx) else null
        // If the filter yields no output, the whole group renders as transparent.
        val filtered = if (filterEl != null) applyFilter(filterEl, layer, ctx, bbox) ?: return dst else layer
        val clipCov = if (clipEl != null) clipCoverage(clipEl, ctx, bbox, 0) else null
        val maskCov = if (maskEl != null) maskCoverage(maskEl, ctx, bbox) else null
        val fcov: FloatArray? = null
        for (i in 0 until w * h) {
            val o = i * 4
            // Fully transparent layer pixels add nothing, so the coverage lookups are skipped for
            // them.
            if (filtered[o + 3] <= 0f) continue
            var f = op
            if (clipCov != null) f *= clipCov[i]
            if (maskCov != null) f *= maskCov[i]
            if (fcov != null) f *= fcov[i]
            if (f <= 0f) continue
            // Source-over in pre-multiplied form: every channel, alpha included, is scaled by the
            // coverage f, and the destination keeps 1 - alpha*f. For example, alpha 0.5 with f 0.5
            // gives k = 0.75.
            val k = 1f - filtered[o + 3] * f
            for (c in 0..3) dst[o + c] = filtered[o + c] * f + dst[o + c] * k
        }
        return dst
    }

    private fun renderChildren(el: Element, ctx: Ctx, dst: FloatArray) {
        for (c in SvgDoc.children(el)) render(c, ctx, dst)
    }

    public companion object {
        public const val TOL = 0.03f

        // Element names that are drawn.
        private val RENDERED = setOf(
            "svg", "g", "a", "switch", "use", "path", "rect", "circle", "ellipse", "line",
            "polyline", "polygon", "image", "text",
        )

        // Element names laid out in-flow inside text.
        private val TEXT_SPANS = setOf("tspan", "a", "textPath")

        // Gradient paint server element names.
        private val GRADIENTS = setOf("linearGradient", "radialGradient")

        // Pattern paint server element names.
        private val PATTERNS = setOf("pattern")

        // Separators between entries of a dash list.
        private val DASH_SEPARATORS = Regex("[\\s,]+")

        private val WHITESPACE = Regex("\\s+")
    }

    /** Render context inherited down the tree: accumulated device matrix, cascaded style, root viewport. */
    public class Ctx(
        public val m: FloatArray,
        public val style: SvgStyle,
        public val vw: Float,
        public val vh: Float,
    )
}
