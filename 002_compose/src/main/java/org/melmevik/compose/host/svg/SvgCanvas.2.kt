package org.melmevik.compose.host.svg

import org.w3c.dom.Element

/** Software SVG rasterizer: a flat float RGBA pixel buffer plus an element tree. */
public class SvgCanvas(private val doc: SvgDoc, private val w: Int, private val h: Int) {
    private val active: HashSet<Element> = HashSet()

    /**
     * Matrix, inherited style and viewport size passed down the tree. Lengths are read against the
     * viewport on axis 0 for horizontal values and axis 1 for vertical ones.
     */
    public class Ctx(public val m: FloatArray, public val style: SvgStyle, public val vw: Float, public val vh: Float)

    private fun render(el: Element, ctx: Ctx, dst: FloatArray) {
        if (!doc.isSvg(el)) return
        if (el.localName !in RENDERED) return
        // Cycle guard: an element already being rendered further up the stack is skipped, so a
        // reference that leads back to an ancestor draws nothing instead of recursing forever.
        if (!active.add(el)) return
        try {
            val props = doc.props(el)
            // The size check caps nesting at 64 active elements; this return still runs the
            // finally block, so the element leaves the set.
            if (props["display"] == "none" || active.size > 64) return
            val style = doc.derive(ctx.style, el)
            val matrix = Mat.mul(ctx.m, Mat.parse(props["transform"]))
            val childCtx = Ctx(matrix, style, ctx.vw, ctx.vh)
            when (el.localName) {
                "svg" -> nested(el, childCtx, dst, len(props["x"], childCtx, 0, 0f), len(props["y"], childCtx, 1, 0f), len(props["width"], childCtx, 0, ctx.vw), len(props["height"], childCtx, 1, ctx.vh))
                "g", "a", "switch" -> run {
                    val opacity = props["opacity"]?.let { SvgDoc.opacity(it) } ?: 1f
                    if (opacity <= 0f) return
                    // A reference is honoured only if the id resolves to an element of the
                    // matching kind; any other target is ignored as if absent.
                    val clip = SvgDoc.urlRef(props["clip-path"])?.let { doc.ids[it] }?.takeIf { e: Element -> e.localName == "clipPath" }
                    val mask = SvgDoc.urlRef(props["mask"])?.let { doc.ids[it] }?.takeIf { e: Element -> e.localName == "mask" }
                    val filter = SvgDoc.urlRef(props["filter"])?.let { doc.ids[it] }?.takeIf { e: Element -> e.localName == "filter" }
                    // With no opacity, clip, mask or filter, children draw straight into dst.
                    // Otherwise they go to a separate layer so the effects apply to the group as a
                    // whole, not to each child.
                    if (opacity >= 1f && clip == null && mask == null && filter == null) {
                        renderChildren(el, childCtx, dst)
                        return
                    }
                    // Same layout as dst: four floats per pixel, pixel i starting at index i * 4.
                    val tmp: FloatArray = FloatArray(w * h * 4)
                    renderChildren(el, childCtx, tmp)
                    var img = tmp
                    // Bounds are computed only when an effect will use them.
                    val bbox = if (filter != null || clip != null || mask != null) groupBBox(el, childCtx) else null
                    if (filter != null) {
                        // A filter that yields no image makes the whole group draw nothing.
                        img = applyFilter(filter, img, childCtx, bbox) ?: return
                    }
                    val clipCov = clip?.let { clipCoverage(it, childCtx, bbox, 0) }
                    val maskCov = mask?.let { maskCoverage(it, childCtx, bbox) }
                    var shape: FloatArray? = null
                    val pixels = w * h
                    var i = 0
                    while (i < pixels) {
                        val o = i * 4
                        // Pixels the layer left fully transparent cannot change dst, so they are
                        // skipped.
                        if (!(img[o + 3] <= 0f)) {
                            var c = opacity
                            clipCov?.let { c *= it[i] }
                            maskCov?.let { c *= it[i] }
                            shape?.let { c *= it[i] }
                            if (!(c <= 0f)) {
                                val r = 1f - img[o + 3] * c
                                // Source-over blend of a premultiplied layer scaled by the
                                // coverage c. For example, a layer alpha of 0.5 with c of 0.5
                                // keeps 0.75 of the existing dst value.
                                for (k in 0..3) dst[o + k] = img[o + k] * c + dst[o + k] * r
                            }
                        }
                        i++
                    }
                }
                "use" -> run {
                    val target = doc.href(el) ?: return
                    val x = len(props["x"], childCtx, 0, 0f)
                    val y = len(props["y"], childCtx, 1, 0f)
                    // The use element's x and y offset is applied after its own transform.
                    val inner = Ctx(Mat.mul(matrix, Mat.translate(x, y)), style, ctx.vw, ctx.vh)
                    // Symbols and nested svg elements open their own viewport; anything else renders as a plain element
                    fun drawTarget(layer: FloatArray) {
                        if (target.localName != "symbol" && target.localName != "svg") {
                            render(target, inner, layer)
                        } else if (active.add(target)) {
                            try {
                                val tp = doc.props(target)
                                val tStyle = doc.derive(style, target)
                                val tCtx = Ctx(inner.m, tStyle, ctx.vw, ctx.vh)
                                // Width and height on the use element override the target's own;
                                // without either, the current viewport size is used.
                                nested(target, tCtx, layer, 0f, 0f, len(props["width"] ?: tp["width"], tCtx, 0, ctx.vw), len(props["height"] ?: tp["height"], tCtx, 1, ctx.vh))
                            } finally {
                                active.remove(target)
                            }
                        }
                    }
                    val opacity = props["opacity"]?.let { SvgDoc.opacity(it) } ?: 1f
                    if (opacity <= 0f) return
                    val clip = SvgDoc.urlRef(props["clip-path"])?.let { doc.ids[it] }?.takeIf { e: Element -> e.localName == "clipPath" }
                    val mask = SvgDoc.urlRef(props["mask"])?.let { doc.ids[it] }?.takeIf { e: Element -> e.localName == "mask" }
                    val filter = SvgDoc.urlRef(props["filter"])?.let { doc.ids[it] }?.takeIf { e: Element -> e.localName == "filter" }
                    if (opacity >= 1f && clip == null && mask == null && filter == null) {
                        drawTarget(dst)
                        return
                    }
                    val tmp: FloatArray = FloatArray(w * h * 4)
                    drawTarget(tmp)
                    var img = tmp
                    // The target's bounds are shifted by the same x and y offset, so the effect
                    // region lines up with where the target was drawn.
                    val bbox = if (filter != null || clip != null || mask != null) this.bbox(target, inner)?.let { Mat.mapRect(Mat.translate(x, y), it) } else null
                    if (filter != null) {
                        // Effects resolve in childCtx, the use element's own space without the x
                        // and y offset.
                        img = applyFilter(filter, img, childCtx, bbox) ?: return
                    }
                    val clipCov = clip?.let { clipCoverage(it, childCtx, bbox, 0) }
                    val maskCov = mask?.let { maskCoverage(it, childCtx, bbox) }
                    val pixels = w * h
                    var i = 0
                    while (i < pixels) {
                        val o = i * 4
                        if (!(img[o + 3] <= 0f)) {
                            var c = opacity
                            clipCov?.let { c *= it[i] }
                            maskCov?.let { c *= it[i] }
                            if (!(c <= 0f)) {
                                val r = 1f - img[o + 3] * c
                                for (k in 0..3) dst[o + k] = img[o + k] * c + dst[o + k] * r
                            }
                        }
                        i++
                    }
                }
                "image" -> run {
                    val opacity = props["opacity"]?.let { SvgDoc.opacity(it) } ?: 1f
                    if (opacity <= 0f) return
                    val clip = SvgDoc.urlRef(props["clip-path"])?.let { doc.ids[it] }?.takeIf { e: Element -> e.localName == "clipPath" }
                    val mask = SvgDoc.urlRef(props["mask"])?.let { doc.ids[it] }?.takeIf { e: Element -> e.localName == "mask" }
                    val filter = SvgDoc.urlRef(props["filter"])?.let { doc.ids[it] }?.takeIf { e: Element -> e.localName == "filter" }
                    if (opacity >= 1f && clip == null && mask == null && filter == null) {
                        drawImage(el, childCtx, dst)
                        return
                    }
                    val tmp: FloatArray = FloatArray(w * h * 4)
                    drawImage(el, childCtx, tmp)
                    var img = tmp
                    val bbox = if (filter != null || clip != null || mask != null) imageRect(el, childCtx) else null
                    if (filter != null) {
                        img = applyFilter(filter, img, childCtx, bbox) ?: return
                    }
                    val clipCov = clip?.let { clipCoverage(it, childCtx, bbox, 0) }
                    val maskCov = mask?.let { maskCoverage(it, childCtx, bbox) }
                    val pixels = w * h
                    var i = 0
                    while (i < pixels) {
                        val o = i * 4
                        if (!(img[o + 3] <= 0f)) {
                            var c = opacity
                            clipCov?.let { c *= it[i] }
                            maskCov?.let { c *= it[i] }
                            if (!(c <= 0f)) {
                                val r = 1f - img[o + 3] * c
                                for (k in 0..3) dst[o + k] = img[o + k] * c + dst[o + k] * r
                            }
                        }
                        i++
                    }
                }
                "text" -> run {
                    val glyphs = layoutText(el, childCtx)
                    // Text that lays out to no glyphs is dropped before any layer is allocated.
                    if (glyphs.isEmpty()) return
                    val opacity = props["opacity"]?.let { SvgDoc.opacity(it) } ?: 1f
                    if (opacity <= 0f) return
                    val clip = SvgDoc.urlRef(props["clip-path"])?.let { doc.ids[it] }?.takeIf { e: Element -> e.localName == "clipPath" }
                    val mask = SvgDoc.urlRef(props["mask"])?.let { doc.ids[it] }?.takeIf { e: Element -> e.localName == "mask" }
                    val filter = SvgDoc.urlRef(props["filter"])?.let { doc.ids[it] }?.takeIf { e: Element -> e.localName == "filter" }
                    if (opacity >= 1f && clip == null && mask == null && filter == null) {
                        drawText(glyphs, childCtx, dst)
                        return
                    }
                    val tmp: FloatArray = FloatArray(w * h * 4)
                    drawText(glyphs, childCtx, tmp)
                    var img = tmp
                    val bbox = if (filter != null || clip != null || mask != null) textBounds(glyphs, 0, glyphs.size) else null
                    if (filter != null) {
                        img = applyFilter(filter, img, childCtx, bbox) ?: return
                    }
                    val clipCov = clip?.let { clipCoverage(it, childCtx, bbox, 0) }
                    val maskCov = mask?.let { maskCoverage(it, childCtx, bbox) }
                    val pixels = w * h
                    var i = 0
                    while (i < pixels) {
                        val o = i * 4
                        if (!(img[o + 3] <= 0f)) {
                            var c = opacity
                            clipCov?.let { c *= it[i] }
                            maskCov?.let { c *= it[i] }
                            if (!(c <= 0f)) {
                                val r = 1f - img[o + 3] * c
                                for (k in 0..3) dst[o + k] = img[o + k] * c + dst[o + k] * r
                            }
                        }
                        i++
                    }
                }
                else -> run {
                    // An element with no usable shape geometry draws nothing.
                    val path = shapePath(el, childCtx) ?: return
                    val opacity = props["opacity"]?.let { SvgDoc.opacity(it) } ?: 1f
                    if (opacity <= 0f) return
                    val clip = SvgDoc.urlRef(props["clip-path"])?.let { doc.ids[it] }?.takeIf { e: Element -> e.localName == "clipPath" }
                    val mask = SvgDoc.urlRef(props["mask"])?.let { doc.ids[it] }?.takeIf { e: Element -> e.localName == "mask" }
                    val filter = SvgDoc.urlRef(props["filter"])?.let { doc.ids[it] }?.takeIf { e: Element -> e.localName == "filter" }
                    if (opacity >= 1f && clip == null && mask == null && filter == null) {
                        drawShape(el, path, childCtx, dst)
                        return
                    }
                    val tmp: FloatArray = FloatArray(w * h * 4)
                    drawShape(el, path, childCtx, tmp)
                    var img = tmp
                    val bbox = if (filter != null || clip != null || mask != null) path.bounds() else null
                    if (filter != null) {
                        img = applyFilter(filter, img, childCtx, bbox) ?: return
                    }
                    val clipCov = clip?.let { clipCoverage(it, childCtx, bbox, 0) }
                    val maskCov = mask?.let { maskCoverage(it, childCtx, bbox) }
                    var shape: FloatArray? = null
                    val pixels = w * h
                    var i = 0
                    while (i < pixels) {
                        val o = i * 4
                        if (!(img[o + 3] <= 0f)) {
                            var c = opacity
                            clipCov?.let { c *= it[i] }
                            maskCov?.let { c *= it[i] }
                            shape?.let { c *= it[i] }
                            if (!(c <= 0f)) {
                                val r = 1f - img[o + 3] * c
                                for (k in 0..3) dst[o + k] = img[o + k] * c + dst[o + k] * r
                            }
                        }
                        i++
                    }
                }
            }
        } finally {
            // Removing on exit lets the same element be drawn again by a later sibling or a second
            // reference; only ancestors on the current stack are blocked.
            active.remove(el)
        }
    }

    public companion object {
        /**
         * Only these elements are ever drawn. Definitions such as clipPath, mask, filter and
         * symbol are reached only through references; symbol is reached only through use.
         */
        private val RENDERED: Set<String> = setOf("svg", "g", "a", "switch", "use", "rect", "circle", "ellipse", "line", "polyline", "polygon", "path", "text", "image")
    }
}
