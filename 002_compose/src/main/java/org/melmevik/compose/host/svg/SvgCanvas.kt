/*
 * Rasterizes a parsed SVG document into a premultiplied RGBA float buffer and, through rasterize,
 * into a straight-alpha byte bitmap. The public render walks the element tree recursively. Each
 * element derives its style and matrix into a Ctx; shapes are flattened to polygons, filled
 * through Raster into the shared cov scratch and composited with a resolved paint (solid, gradient
 * or pattern tile). An element with opacity below one, a clip-path, a mask or a filter is drawn
 * into an offscreen layer first, which is filtered, scaled by clip and mask coverage and
 * composited source-over. The active set stops reference cycles and is shared with the
 * sub-canvases that render pattern tiles.
 */
package org.melmevik.compose.host.svg

import org.w3c.dom.Element
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import org.melmevik.compose.render.PolyGlyphPage
import org.melmevik.compose.render.PolyGlyphPage.Face
import org.w3c.dom.Node
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.Base64
import javax.imageio.ImageIO
import javax.imageio.stream.MemoryCacheImageInputStream
import org.melmevik.compose.render.ImageLoader
import org.melmevik.compose.render.PolyBitmap
import kotlin.math.exp
import java.util.HashMap
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.roundToInt

/**
 * Paints an SVG element tree onto an RGBA float framebuffer of [w] x [h] pixels.
 */
public class SvgCanvas internal constructor(
    private val doc: SvgDoc,
    public val w: Int,
    public val h: Int,
    private val active: HashSet<Element> = HashSet(),
) {

    /**
     * Per-pixel coverage scratch, one float per device pixel, reused by shape fills, glyph
     * stamping and image drawing; drawText zeroes the rows it stamped after compositing so the
     * next style run starts from zero.
     */
    private val cov = FloatArray(w * h)

    /**
     * Four-float scratch into which paints and bilinear write one premultiplied RGBA sample; every
     * composite and image sample on this canvas shares it.
     */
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
        // A fresh all-zero buffer, so drawing starts from fully transparent black.
        val dst = FloatArray(w * h * 4)
        // The root's own cascaded style seeds the context, but its transform is not read here: [m]
        // alone maps the children, and percentages resolve against [vw] x [vh].
        val ctx = Ctx(m, doc.derive(SvgStyle(), root), vw, vh)
        val p = doc.props(root)
        // CSS opacity (incl. animated) scales the whole group, composited in isolation so the
        // scale applies as ONE alpha over the content (not per overlapping child).
        val op = (p["opacity"] as String?)?.let { SvgDoc.opacity(it) } ?: 1f
        // A fully transparent root returns the empty buffer without visiting any child.
        if (op <= 0f) return dst
        // A reference counts only when the id resolves to an element of the matching kind; a
        // clip-path that points at a mask, for example, is ignored.
        val clipEl = (SvgDoc.urlRef(p["clip-path"] as String?)?.let { doc.ids[it] })
            ?.takeIf { it.localName == "clipPath" }
        val maskEl = (SvgDoc.urlRef(p["mask"] as String?)?.let { doc.ids[it] })
            ?.takeIf { it.localName == "mask" }
        val filterEl = (SvgDoc.urlRef(p["filter"] as String?)?.let { doc.ids[it] })
            ?.takeIf { it.localName == "filter" }
        // Fast path: nothing applies to the group as a whole, so the children draw straight into
        // the result.
        if (op >= 1f && clipEl == null && maskEl == null && filterEl == null) {
            renderChildren(root, ctx, dst)
            return dst
        }
        val layer = FloatArray(w * h * 4)
        renderChildren(root, ctx, layer)
        // Bounding box of the group, needed only when a clip-path, mask or filter is present.
        val bbox = if (clipEl != null || maskEl != null || filterEl != null) groupBBox(root, ctx) else null
        // A null filter result (empty or degenerate filter region) means the group draws nothing,
        // so the still-empty dst is returned.
        val filtered = if (filterEl != null) applyFilter(filterEl, layer, ctx, bbox) ?: return dst else layer
        // Clip and mask coverages are w*h arrays in 0..1, computed in the root's context against
        // the group box.
        val clipCov = if (clipEl != null) clipCoverage(clipEl, ctx, bbox, 0) else null
        val maskCov = if (maskEl != null) maskCoverage(maskEl, ctx, bbox) else null
        val fcov: FloatArray? = null
        // The layer is composited source-over with factor f = opacity × clip × mask. Example: f =
        // 0.5 over an empty dst with the layer pixel (0.4, 0, 0, 0.8) gives (0.2, 0, 0, 0.4).
        for (i in 0 until w * h) {
            val o = i * 4
            // Pixels the layer left transparent contribute nothing and leave dst as it is.
            if (filtered[o + 3] <= 0f) continue
            var f = op
            if (clipCov != null) f *= clipCov[i]
            if (maskCov != null) f *= maskCov[i]
            if (fcov != null) f *= fcov[i]
            if (f <= 0f) continue
            // k is the remaining transmittance, 1 - αs·f, which scales what was there before.
            val k = 1f - filtered[o + 3] * f
            for (c in 0..3) dst[o + c] = filtered[o + c] * f + dst[o + c] * k
        }
        return dst
    }

    /**
     * Draws the children of [el] in document order into [dst]; later siblings land on top because
     * each one composites over what is already there.
     */
    private fun renderChildren(el: Element, ctx: Ctx, dst: FloatArray) {
        // A switch draws only its first child whose conditions hold.
        if (el.localName == "switch") {
            switchChild(el)?.let { render(it, ctx, dst) }
            return
        }
        for (c in SvgDoc.children(el)) render(c, ctx, dst)
    }

    /**
     * Picks the first direct child that is an SVG element of a drawable kind, has no
     * requiredExtensions attribute, and has either no systemLanguage or one whose comma-separated
     * entries include the default locale's language by primary subtag. Example:
     * systemLanguage="en-GB, de" matches when the default locale language is "de". Null when no
     * child qualifies, and the switch then draws nothing.
     */
    private fun switchChild(el: Element): Element? = SvgDoc.children(el).firstOrNull { c ->
        doc.isSvg(c) && c.localName in RENDERED && !c.hasAttribute("requiredExtensions") &&
            (!c.hasAttribute("systemLanguage") || c.getAttribute("systemLanguage").split(',').any {
                it.trim().substringBefore('-').equals(Locale.getDefault().language, ignoreCase = true)
            })
    }

    public companion object {

        /**
         * Curve flattening tolerance in device pixels; stroke flattening divides it by the
         * transform scale so the device error stays near this value.
         */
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

        /**
         * Separator for the preserveAspectRatio tokens.
         */
        private val WHITESPACE = Regex("\\s+")

        /** Parses a viewBox attribute, returning null unless it has four numbers with a positive size. */
        fun viewBox(v: String?): FloatArray? {
            if (v == null) return null
            // Exactly four numbers are needed; fewer or more, or a zero or negative width or
            // height, give null and callers fall back to no viewBox.
            val n = SvgPath.numbers(v)
            return if (n.size == 4 && n[2] > 0f && n[3] > 0f) n else null
        }

        /** Maps the viewBox [vb] onto a [width] x [height] viewport following preserveAspectRatio [par]. */
        fun viewBoxMatrix(vb: FloatArray, width: Float, height: Float, par: String?): FloatArray {
            // Example: viewBox 0 0 100 50 on a 200 x 200 viewport gives sx = 2 and sy = 4.
            val sx = width / vb[2]
            val sy = height / vb[3]
            // The legacy "defer" keyword is dropped so the alignment and meet/slice tokens keep
            // their positions.
            val parts = (par?.trim()?.split(WHITESPACE) ?: emptyList()).filter { it != "defer" }
            val align = parts.getOrNull(0) ?: "xMidYMid"
            if (align == "none") {
                // Non-uniform scaling: each axis stretches on its own and the viewBox origin maps
                // to the viewport origin.
                return floatArrayOf(sx, 0f, 0f, sy, -vb[0] * sx, -vb[1] * sy)
            }
            // meet takes the smaller scale so the whole viewBox fits; slice takes the larger so
            // the viewport is covered. In the example, meet gives s = 2 and slice gives s = 4.
            val s = if (parts.getOrNull(1) == "slice") max(sx, sy) else min(sx, sy)
            // Alignment reads only the prefix for x and the suffix for y, and any other token
            // centres. Example, meet with xMidYMid: tx = 0 and ty = (200 - 100) / 2 = 50, giving
            // the matrix (2, 0, 0, 2, 0, 50).
            val tx = when {
                align.startsWith("xMin") -> 0f
                align.startsWith("xMax") -> width - vb[2] * s
                else -> (width - vb[2] * s) / 2f
            }
            val ty = when {
                align.endsWith("YMin") -> 0f
                align.endsWith("YMax") -> height - vb[3] * s
                else -> (height - vb[3] * s) / 2f
            }
            // Matrices are (a, b, c, d, e, f) with x' = a·x + c·y + e; the viewBox origin is
            // shifted onto the aligned offset.
            return floatArrayOf(s, 0f, 0f, s, tx - vb[0] * s, ty - vb[1] * s)
        }

        /** Samples the RGBA buffer [src] at ([u], [v]) with bilinear filtering into the first four entries of [out]. */
        fun bilinear(src: FloatArray, sw: Int, sh: Int, u: Float, v: Float, wrap: Boolean, out: FloatArray) {
            // Callers pass coordinates already offset by half a pixel, so an integer u lands
            // exactly on a texel and the fractional part splits the weight between neighbours.
            // Example: u = 1.25 gives 0.75 to column 1 and 0.25 to column 2.
            val x0 = floor(u).toInt()
            val y0 = floor(v).toInt()
            val fx = u - x0
            val fy = v - y0
            out.fill(0f)
            for (j in 0 until 2) {
                for (i in 0 until 2) {
                    var x = x0 + i
                    var y = y0 + j
                    // Wrap tiles the source (mod never goes negative); otherwise reads past an
                    // edge repeat the edge texel.
                    if (wrap) {
                        x = x.mod(sw)
                        y = y.mod(sh)
                    } else {
                        x = x.coerceIn(0, sw - 1)
                        y = y.coerceIn(0, sh - 1)
                    }
                    // The four weights sum to one, so a uniform source samples back unchanged.
                    val f = (if (i == 0) 1 - fx else fx) * (if (j == 0) 1 - fy else fy)
                    val o = (y * sw + x) * 4
                    for (c in 0 until 4) {
                        out[c] += src[o + c] * f
                    }
                }
            }
        }

        /** Renders [svg] so that its longer side is [size] pixels, optionally recoloured with the ARGB [tint]. */
        fun rasterize(svg: String, size: Int, tint: Int?): PolyBitmap? {
            // Absolute length in user units; percentages and non-positive lengths don't count.
            fun absLen(v: String?): Float? {
                // Lengths resolve at 90 units per inch with fixed em and ex sizes; a percentage or
                // a non-positive value yields null, and the caller then falls back to the viewBox.
                val (n, u) = v?.let { SvgDoc.length(it) }
                    ?.takeIf { it.second != "%" && it.first > 0f } ?: return null
                return when (u) {
                    "in" -> n * 90f
                    "cm" -> n * 90f / 2.54f
                    "mm" -> n * 90f / 25.4f
                    "pt" -> n * 1.25f
                    "pc" -> n * 15f
                    "em" -> n * 16f
                    "ex" -> n * 8f
                    else -> n
                }
            }

            // Markup that does not parse yields no bitmap.
            val doc = SvgDoc.parse(svg) ?: return null
            val root = doc.root
            val p = doc.props(root)
            val vb = viewBox(p["viewBox"])
            val aw = absLen(p["width"])
            val ah = absLen(p["height"])
            // Intrinsic size: the viewBox wins, then the absolute width or height (the other one
            // stands in when only one is given), then the requested size.
            val vw = vb?.get(2) ?: aw ?: ah ?: size.toFloat()
            val vh = vb?.get(3) ?: ah ?: aw ?: size.toFloat()
            if (vw <= 0f || vh <= 0f) return null

            // The absolute width and height set the aspect ratio only when both are present;
            // otherwise the viewBox size does. Example: viewBox 0 0 24 12 with no sizes and size
            // 48 gives scale 2 and a 48 x 24 canvas.
            val pw = if (aw != null && ah != null) aw else vw
            val ph = if (aw != null && ah != null) ah else vh
            val scale = size / max(pw, ph)
            // Each side gets at least one pixel, so a very thin picture still has a canvas.
            val cw = max(1, (pw * scale).roundToInt())
            val ch = max(1, (ph * scale).roundToInt())
            // Scales the page to the pixel grid per axis, absorbing the rounding of cw and ch.
            val toPixels = Mat.scale(cw / pw, ch / ph)
            // The viewBox mapping applies first, then the page-to-pixel scale.
            val m = vb?.let { Mat.mul(toPixels, viewBoxMatrix(it, pw, ph, p["preserveAspectRatio"])) } ?: toPixels
            val acc = SvgCanvas(doc, cw, ch).render(root, m, vw, vh)

            // Output bytes are straight (unpremultiplied) RGBA; pixels whose alpha stays zero
            // remain all zero.
            val px = ByteArray(cw * ch * 4)
            // Tint alpha in 0..1, taken from the top byte of the ARGB value.
            val ta = tint?.let { (it ushr 24) / 255f }
            for (i in 0 until cw * ch) {
                var a = acc[i * 4 + 3]
                if (ta != null) a *= ta
                if (a <= 0f) continue
                for (c in 0 until 3) {
                    // With a tint, each channel takes the tint's red, green or blue byte (shift
                    // 16, 8, 0) and ignores the rendered colour. Without one, the premultiplied
                    // colour is divided by the rendered alpha, which the check above has already
                    // found positive.
                    val v = if (tint != null) (tint shr (16 - c * 8) and 0xff) / 255f
                    else acc[i * 4 + c] / acc[i * 4 + 3]
                    px[i * 4 + c] = (v * 255f).roundToInt().coerceIn(0, 255).toByte()
                }
                // Alpha keeps its rendered value, scaled by the tint's alpha when tinting;
                // rounding and clamping keep each byte in 0..255.
                px[i * 4 + 3] = (a * 255f).roundToInt().coerceIn(0, 255).toByte()
            }
            return PolyBitmap(cw, ch, px)
        }
    }

    /** Render context inherited down the tree: accumulated device matrix, cascaded style, root viewport. */
    public class Ctx(
        public val m: FloatArray,
        public val style: SvgStyle,
        public val vw: Float,
        public val vh: Float,
    )

    // Other names the pieces use for the raster size and the coverage scratch.
    private val width: Int get() = w
    /**
     * height and coverage read h and cov directly; they have no storage of their own.
     */
    private val height: Int get() = h
    private val coverage: FloatArray get() = cov

    /**
     * Draws one element into [dst]. It returns early for non-SVG elements, kinds outside RENDERED
     * (defs, symbols and paint servers never draw directly), elements already on the active stack,
     * display:none, and nesting beyond 64 active elements. The finally block takes the element off
     * the stack on every exit, including the early returns inside the branches.
     */
    private fun render(el: Element, ctx: Ctx, dst: FloatArray) {
        if (!doc.isSvg(el)) return
        if (el.localName !in RENDERED) return
        // add returns false when the element is already being drawn higher up, which stops use
        // cycles.
        if (!active.add(el)) return
        try {
            val props = doc.props(el)
            // active.size counts every element currently on the stack, including patterns and
            // masks being evaluated, so this caps the total depth.
            if (props["display"] == "none" || active.size > 64) return
            val style = doc.derive(ctx.style, el)
            // The element's own transform composes after the parent's matrix, so it applies first,
            // in the element's user space.
            val matrix = Mat.mul(ctx.m, Mat.parse(props["transform"]))
            val childCtx = Ctx(matrix, style, ctx.vw, ctx.vh)
            when (el.localName) {
                "svg" -> nested(el, childCtx, dst, len(props["x"], childCtx, 0, 0f), len(props["y"], childCtx, 1, 0f), len(props["width"], childCtx, 0, ctx.vw), len(props["height"], childCtx, 1, ctx.vh))
                "g", "a", "switch" -> run {
                    // Groups with effects render into a layer; without effects the children draw
                    // straight through.
                    val opacity = props["opacity"]?.let { SvgDoc.opacity(it) } ?: 1f
                    if (opacity <= 0f) return
                    val clip = SvgDoc.urlRef(props["clip-path"])?.let { doc.ids[it] }?.takeIf { e: Element -> e.localName == "clipPath" }
                    val mask = SvgDoc.urlRef(props["mask"])?.let { doc.ids[it] }?.takeIf { e: Element -> e.localName == "mask" }
                    val filter = SvgDoc.urlRef(props["filter"])?.let { doc.ids[it] }?.takeIf { e: Element -> e.localName == "filter" }
                    if (opacity >= 1f && clip == null && mask == null && filter == null) {
                        renderChildren(el, childCtx, dst)
                        return
                    }
                    // Offscreen layer for the group's children, so opacity applies once to the
                    // whole group instead of once per overlapping child.
                    var img = FloatArray(w * h * 4)
                    renderChildren(el, childCtx, img)
                    // The group box is computed only when a clip, mask or filter might need
                    // objectBoundingBox units.
                    val bbox = if (filter != null || clip != null || mask != null) groupBBox(el, childCtx) else null
                    if (filter != null) {
                        // A filter with no usable region makes the whole group draw nothing.
                        img = applyFilter(filter, img, childCtx, bbox) ?: return
                    }
                    val clipCov = clip?.let { clipCoverage(it, childCtx, bbox, 0) }
                    val maskCov = mask?.let { maskCoverage(it, childCtx, bbox) }
                    var shape: FloatArray? = null
                    val pixels = w * h
                    var i = 0
                    while (i < pixels) {
                        val o = i * 4
                        // Same compositing as the public render: opacity × clip × mask scales the
                        // layer pixel, then source-over into dst.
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
                "use" -> run {
                    // A use with no resolvable href draws nothing.
                    val target = doc.href(el) ?: return
                    val x = len(props["x"], childCtx, 0, 0f)
                    val y = len(props["y"], childCtx, 1, 0f)
                    // x and y become a translation applied after the use's own transform, in the
                    // context the target is drawn with.
                    val inner = Ctx(Mat.mul(matrix, Mat.translate(x, y)), style, ctx.vw, ctx.vh)
                    // Symbols and nested svg elements open their own viewport; anything else renders as a plain element
                    fun drawTarget(layer: FloatArray) {
                        // symbol is not in RENDERED, so render would skip it; symbols and svg
                        // targets go through nested instead, with the translation already folded
                        // into inner.m and x = y = 0.
                        if (target.localName != "symbol" && target.localName != "svg") {
                            render(target, inner, layer)
                        } else if (active.add(target)) {
                            try {
                                val tp = doc.props(target)
                                val tStyle = doc.derive(style, target)
                                val tCtx = Ctx(inner.m, tStyle, ctx.vw, ctx.vh)
                                // The use's width and height override the target's; either falls
                                // back to the viewport size.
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
                    var img = FloatArray(w * h * 4)
                    drawTarget(img)
                    val bbox = if (filter != null || clip != null || mask != null) this.bbox(target, inner)?.let { Mat.mapRect(Mat.translate(x, y), it) } else null
                    if (filter != null) {
                        // The filter resolves its region in childCtx, the use's space without the
                        // x/y translation.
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
                        // drawImage handles decoding and preserveAspectRatio; this branch only
                        // wraps it in effects.
                        drawImage(el, childCtx, dst)
                        return
                    }
                    var img = FloatArray(w * h * 4)
                    drawImage(el, childCtx, img)
                    // For an image the effect box is its x/y/width/height rect, or null when
                    // either size is not positive.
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
                    // Layout comes before the opacity check, so text with no glyphs (for example
                    // when no text rasterizer is available) returns at once.
                    val glyphs = layoutText(el, childCtx)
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
                    var img = FloatArray(w * h * 4)
                    drawText(glyphs, childCtx, img)
                    // Text boxes come from advances and a fixed ascent and descent, not from inked
                    // pixels.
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
                    // shapePath yields null for degenerate geometry (zero-size rect, missing
                    // points or d), and the element then draws nothing.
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
                    var img = FloatArray(w * h * 4)
                    drawShape(el, path, childCtx, img)
                    // The box is the path's bounds in the element's user space, before its matrix.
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
            active.remove(el)
        }
    }

    /**
     * Renders a nested `<svg>`: its `viewBox` is mapped into the rect at ([x],[y]) sized [vw]×[vh]
     * in the parent user space, and its children are drawn with opacity, clip-path, mask and filter applied.
     */
    private fun nested(el: Element, ctx: Ctx, dst: FloatArray, x: Float, y: Float, vw: Float, vh: Float) {
        // A zero or negative viewport draws nothing.
        if (vw <= 0f || vh <= 0f) return
        val p = doc.props(el)
        val vb = viewBox(p["viewBox"])
        // The viewport origin (x, y) applies in the parent space, then the viewBox mapping;
        // without a viewBox the content keeps the parent's units, shifted by (x, y).
        val parentToInner = Mat.mul(ctx.m, Mat.translate(x, y))
        val vbMatrix = if (vb != null) viewBoxMatrix(vb, vw, vh, p["preserveAspectRatio"]) ?: Mat.identity() else Mat.identity()
        val matrix = Mat.mul(parentToInner, vbMatrix)
        // Percentages inside resolve against the viewBox size when there is one, else against the
        // viewport size.
        val child = Ctx(matrix, ctx.style, vb?.get(2) ?: vw, vb?.get(3) ?: vh)

        // overflow="hidden"/"scroll" (and the presentation default) clips content to the viewport
        // rect; "visible"/"auto" don't. The rect lives in the svg's own user space, so it maps
        // through the *parent* ctx (the new ctx's matrix already embeds this viewport transform).
        val clipRect = if (p["overflow"] == "visible" || p["overflow"] == "auto") null
        else floatArrayOf(x, y, x + vw, y + vh)

        val opacity = p["opacity"]?.let { SvgDoc.opacity(it) } ?: 1f
        if (opacity <= 0f) return
        val clipEl = SvgDoc.urlRef(p["clip-path"])?.let { doc.ids[it] }?.takeIf { it.localName == "clipPath" }
        val maskEl = SvgDoc.urlRef(p["mask"])?.let { doc.ids[it] }?.takeIf { it.localName == "mask" }
        val filterEl = SvgDoc.urlRef(p["filter"])?.let { doc.ids[it] }?.takeIf { it.localName == "filter" }
        // The overflow rect counts as an effect here, so an svg with default overflow always goes
        // through a layer.
        if (opacity >= 1f && clipEl == null && maskEl == null && filterEl == null && clipRect == null) {
            renderChildren(el, child, dst); return
        }
        // Layer for the inner content; filter, clip, mask and the overflow rect are applied
        // afterwards in the parent context ctx.
        var temp = FloatArray(width * height * 4)
        renderChildren(el, child, temp)
        // Bounding box of the children, mapped from the inner space into the parent's user space.
        val groupBbox = if (clipEl != null || maskEl != null || filterEl != null) groupBBox(el, child)
            ?.let { Mat.mapRect(Mat.mul(Mat.invert(ctx.m) ?: Mat.identity(), matrix), it) } else null
        // Filter, clip and mask use ctx rather than child, so their userSpaceOnUse lengths and
        // objectBoundingBox boxes are in the svg element's own user space.
        if (filterEl != null) temp = applyFilter(filterEl, temp, ctx, groupBbox) ?: return
        val clipCov = clipEl?.let { clipCoverage(it, ctx, groupBbox, 0) }
        val maskCov = maskEl?.let { maskCoverage(it, ctx, groupBbox) }
        // Coverage of the viewport rect mapped to device space; pixels outside it get factor 0.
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
            val invA = 1f - temp[ta + 3] * cov
            for (c in 0 until 4) dst[ta + c] = temp[ta + c] * cov + dst[ta + c] * invA
        }
    }

    /**
     * Coverage of a single device-space polygon in a fresh w*h array, filled with the non-zero
     * rule.
     */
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
        // Examples: "50%" on axis 0 with vw = 200 is 100; on axis 2 with vw = 300 and vh = 400 the
        // base is sqrt(125000) ≈ 353.6, so 176.8; "2em" is 32; "1in" is 90; an unknown unit gives
        // def.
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
        // Examples: "25%" is 0.25, "1.5" stays 1.5, and "abc" or a missing value gives def;
        // surrounding whitespace is trimmed first.
        val s = v?.trim() ?: return def
        return if (s.endsWith('%')) s.dropLast(1).toFloatOrNull()?.div(100f) ?: def else s.toFloatOrNull() ?: def
    }

    /**
     * Builds the user-space outline of a basic shape or path element, resolving lengths through
     * len in [ctx]. Null means there is nothing to draw: an unsupported kind, a rect or circle
     * without positive size, an ellipse without a positive radius, fewer than two points, or a
     * missing d.
     */
    private fun shapePath(el: Element, ctx: Ctx): SvgPath? {
        val p = doc.props(el)
        val path = SvgPath()
        when (el.localName) {
            "rect" -> {
                val x = len(p["x"], ctx, 0, 0f); val y = len(p["y"], ctx, 1, 0f)
                val rw = len(p["width"], ctx, 0, 0f); val rh = len(p["height"], ctx, 1, 0f)
                if (rw <= 0f || rh <= 0f) return null
                // An invalid or negative radius becomes null; a missing rx borrows ry and vice
                // versa, and each is clamped to half its side. Example: rx = 30 with no ry on a 40
                // x 100 rect gives corner radii 20 and 30.
                val rx = p["rx"]?.let { len(it, ctx, 0, -1f) }?.takeIf { it >= 0f }
                val ry = p["ry"]?.let { len(it, ctx, 1, -1f) }?.takeIf { it >= 0f }
                val cx = rx ?: ry ?: 0f
                val cy = ry ?: cx
                path.roundRect(x, y, rw, rh, minOf(cx, rw / 2f), minOf(cy, rh / 2f))
            }
            "circle" -> {
                // A circle radius percentage resolves against the normalised diagonal (axis 2).
                val r = len(p["r"], ctx, 2, 0f)
                if (r <= 0f) return null
                path.ellipse(len(p["cx"], ctx, 0, 0f), len(p["cy"], ctx, 1, 0f), r, r)
            }
            "ellipse" -> {
                var rx = p["rx"]?.let { len(it, ctx, 0, -1f) }?.takeIf { it >= 0f }
                var ry = p["ry"]?.let { len(it, ctx, 1, -1f) }?.takeIf { it >= 0f }
                // Same borrowing rule as rect; with neither radius the ellipse is not drawn.
                rx = rx ?: ry; ry = ry ?: rx
                if (rx == null || ry == null || rx <= 0f || ry <= 0f) return null
                path.ellipse(len(p["cx"], ctx, 0, 0f), len(p["cy"], ctx, 1, 0f), rx, ry)
            }
            "line" -> {
                path.moveTo(len(p["x1"], ctx, 0, 0f), len(p["y1"], ctx, 1, 0f))
                path.lineTo(len(p["x2"], ctx, 0, 0f), len(p["y2"], ctx, 1, 0f))
            }
            "polyline", "polygon" -> {
                val n = SvgPath.numbers(p["points"] ?: return null)
                // Two points are the minimum, and an odd trailing number is ignored because the
                // loop stops before the last index. Example: five numbers give the points (n0, n1)
                // and (n2, n3).
                if (n.size < 4) return null
                path.moveTo(n[0], n[1])
                for (i in 2 until n.size - 1 step 2) path.lineTo(n[i], n[i + 1])
                // Only polygon closes back to its first point; polyline stays open, which changes
                // how its stroke ends.
                if (el.localName == "polygon") path.close()
            }
            "path" -> return SvgPath.parse(p["d"] ?: return null)
            else -> return null
        }
        return path
    }

    /** Filled + stroked rasterization of a concrete shape. */
    private fun drawShape(el: Element, path: SvgPath, ctx: Ctx, dst: FloatArray) {
        val st = ctx.style
        // Hidden elements draw neither fill nor stroke.
        if (!st.visible) return
        // The bounds are computed at most once, and only if an objectBoundingBox paint asks for
        // them.
        val bboxD = lazy(LazyThreadSafetyMode.NONE) { path.bounds() }

        if (el.localName != "line") { // line has no area fill
            val fillPaint = paint(st.fill, st, ctx, { bboxD.value }, st.fillOpacity)
            if (fillPaint != null) {
                // The fill is flattened after mapping to device space, so TOL is in pixels.
                val contours = path.transform(ctx.m).flatten(TOL)
                    .map { it.pts }
                // Raster.fill writes coverage and returns the touched pixel bounds, or null when
                // nothing was covered, which skips compositing.
                Raster.fill(contours, st.fillEvenOdd, width, height, coverage)
                    ?.let { composite(dst, coverage, it, fillPaint) }
            }
        }

        // Stroke width falls back to 1 user unit when it cannot be parsed, and percentages use the
        // normalised diagonal; zero or negative disables the stroke.
        val strokeW = len(st.strokeWidth, ctx, 2, 1f)
        if (strokeW <= 0f) return
        val strokePaint = paint(st.stroke, st, ctx, { bboxD.value }, st.strokeOpacity) ?: return
        // The stroke outline is built in user space and then mapped, so the
        // width scales with the transform; flattening tolerance follows the scale.
        val s = Mat.scaleOf(ctx.m).coerceAtLeast(1e-6f)
        // Example: at a scale of 4 the user-space tolerance is 0.0075, still about 0.03 device
        // pixels.
        var lines = path.flatten(TOL / s)
        // Dashing splits the flattened lines before stroking, starting at the resolved dash
        // offset.
        dashes(st, ctx)?.let { pattern ->
            lines = SvgStroker.dash(lines, pattern, len(st.dashOffset, ctx, 2, 0f))
        }
        val outlines = SvgStroker.stroke(
            lines, strokeW / 2f, st.cap, st.join, st.miterLimit, TOL / s
        ).map { p -> Mat.map(ctx.m, p) }
        // Stroke outlines fill with the non-zero rule, so overlapping pieces of one stroke do not
        // cancel.
        Raster.fill(outlines, false, width, height, coverage)
            ?.let { composite(dst, coverage, it, strokePaint) }
    }

    /**
     * Dash pattern in user units, or null for a solid stroke. An odd count is
     * doubled (so `5` means `5 5`); negative entries invalidate the whole
     * list, as does an all-zero list.
     */
    private fun dashes(st: SvgStyle, ctx: Ctx): FloatArray? {
        // Examples: "5" gives [5, 5]; "5,3,2" gives [5, 3, 2, 5, 3, 2]; "0 0" and "4 -1" give
        // null. Entries resolve through len on the diagonal axis, and one that fails to parse
        // becomes -1, which voids the list.
        if (st.dashArray == "none") return null
        val parts = st.dashArray.split(DASH_SEPARATORS).filter { it.isNotEmpty() }
        if (parts.isEmpty()) return null
        val raw = FloatArray(parts.size) { len(parts[it], ctx, 2, -1f) }
        if (raw.any { it < 0f } || raw.sum() <= 0f) return null
        return if (raw.size % 2 == 1) raw + raw else raw
    }

    /**
     * Source-over composite the coverage inside the bounds [b] (premultiplied
     * RGBA written to [tmp] by the paint) into the premultiplied RGBA buffer [dst].
     */
    private fun composite(dst: FloatArray, coverage: FloatArray, b: IntArray, paint: SvgPaint) {
        // Bounds are inclusive pixel indices (x0, y0, x1, y1). Each covered pixel evaluates the
        // paint at its centre, and paint alpha times coverage is the source alpha. Example: paint
        // (0.5, 0, 0, 0.5) at coverage 0.5 over an empty pixel writes (0.25, 0, 0, 0.25).
        for (py in b[1]..b[3]) {
            for (px in b[0]..b[2]) {
                val i = py * width + px
                val cov = coverage[i]
                if (cov <= 0f) continue
                paint.eval(px + 0.5f, py + 0.5f, tmp)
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

    /**
     * Resolves a fill or stroke value to a paint, or null for no painting; zero opacity is dropped
     * first. A url() naming a gradient or pattern builds that server; otherwise the text after the
     * closing parenthesis serves as a fallback colour. Plain values parse as colours, with
     * st.color passed to the parser.
     */
    private fun paint(
        spec: String, st: SvgStyle, ctx: Ctx, bbox: () -> FloatArray?, opacity: Float,
    ): SvgPaint? {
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
            // Example: "url(#missing) red" paints red, while "url(#missing)" or "url(#missing)
            // none" paints nothing. A server that resolves but builds to null (no stops) does not
            // reach this fallback.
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
        // Follows at most 16 href links and stops when a link leads to an element outside [kinds];
        // the first element on the chain that defines [name] supplies it. Example: gradient A
        // linking to B, with x1 only on B, reads B's x1.
        var cur: Element? = el
        var guard = 0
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
        // The first element on the chain with any accepted child supplies the whole list; children
        // are never merged across the chain.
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
        // Stops come from the first element on the href chain that has any.
        val stops = chainChildren(g, GRADIENTS) { it.localName == "stop" }
        if (stops.isEmpty()) return null
        val off = FloatArray(stops.size)
        val col = FloatArray(stops.size * 4)
        var prev = 0f
        stops.forEachIndexed { i, stop ->
            val p = doc.props(stop)
            // Offsets are clamped to 0..1 and never decrease. Example: offsets 0.5 then 0.3 become
            // 0.5 and 0.5, a hard edge.
            prev = maxOf(prev, frac(p["offset"], 0f).coerceIn(0f, 1f)) // monotonic offsets
            off[i] = prev
            // A missing or unparseable stop-color falls back to black; colours stay
            // unpremultiplied in col, with stop-opacity folded into the alpha.
            val c = SvgColor.parse(p["stop-color"] ?: "black", doc.styleOf(stop).color) ?: 0xFF000000.toInt()
            col[i * 4] = (c shr 16 and 0xFF) / 255f
            col[i * 4 + 1] = (c shr 8 and 0xFF) / 255f
            col[i * 4 + 2] = (c and 0xFF) / 255f
            col[i * 4 + 3] = (c ushr 24) / 255f * (p["stop-opacity"]?.let { SvgDoc.opacity(it) } ?: 1f)
        }

        fun attr(name: String): String? = chainAttr(g, name, GRADIENTS)

        // inv maps target pixels back to gradient space (through the bbox
        // matrix as well for objectBoundingBox units).
        val obb = attr("gradientUnits") != "userSpaceOnUse"

        // A gradient coordinate, read along the href chain; fractions of the
        // bbox for objectBoundingBox, lengths otherwise.
        fun coord(name: String, def: Float, axis: Int, fallback: String? = null): Float {
            // With objectBoundingBox a missing value is the default fraction; with userSpaceOnUse
            // it goes to gradientCoord, which scales the default by the viewport dimension.
            // Example: x2 absent, userSpaceOnUse, vw = 200 gives 200. The fallback name lets fx
            // and fy inherit cx and cy.
            val v = attr(name) ?: fallback?.let { attr(it) } ?: return if (obb) def else gradientCoord(obb, ctx, g, name, def, axis)
            return if (obb) frac(v, def) else len(v, ctx, axis, def)
        }

        var gm = Mat.parse(attr("gradientTransform"))
        // For bbox units the unit-square matrix applies after gradientTransform; an empty or
        // missing box disables the paint.
        if (obb) {
            val b = bbox() ?: return null
            if (b[2] - b[0] <= 0f || b[3] - b[1] <= 0f) return null
            gm = Mat.mul(bboxMatrix(b), gm)
        }
        // inv takes device points back to gradient space; a singular matrix disables the paint.
        val inv = Mat.invert(Mat.mul(ctx.m, gm)) ?: return null
        // 0 pads, 1 reflects, 2 repeats; unknown values pad.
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
            // t is the projection onto the x1→x2 vector divided by its squared length. Example: x1
            // = 0, x2 = 1 and y1 = y2 = 0 give t = 0.25 at x = 0.25.
            val dx = x2 - x1
            val dy = y2 - y1
            val len2 = dx * dx + dy * dy
            // A zero-length vector paints the last stop's colour.
            if (len2 <= 0f) {
                SolidPaint(argbOf(col, stops.size - 1), opacity)
            } else {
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
            // A zero radius also paints the last stop. With the focal point on the centre (squared
            // distance under 1e-10), t is the distance from the centre divided by r.
            when {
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
                    // Worked example: centre (0.5, 0.5), r = 0.5, focal (0.25, 0.5) give cdx =
                    // 0.25 and a = 0.0625 - 0.25 = -0.1875. At the focal point b = cc = 0 and t =
                    // 0; at (1, 0.5) b = 0.375, cc = 0.5625 and disc = 0.5625, so the roots are -3
                    // and 1 and t = 1 on the outer circle.
                    val a = cdx * cdx + cdy * cdy - r * r
                    GradientPaint(inv, off, col, spread, opacity) { px, py ->
                        val dx = px - fx
                        val dy = py - fy
                        // The circle of parameter t is centred at f + t(c - f) with radius t·r;
                        // expanding gives a·t² - b·t + cc = 0 with these b and cc.
                        val b = 2f * (dx * cdx + dy * cdy)
                        val cc = dx * dx + dy * dy
                        val disc = b * b - 4f * a * cc
                        when {
                            // With a zero the equation is linear, t = cc / b; a zero b there gives
                            // 0.
                            a == 0f -> if (b != 0f) cc / b else 0f
                            // A negative discriminant means no circle passes through the point,
                            // and t falls back to 0.
                            disc < 0f -> 0f
                            else -> {
                                val sq = sqrt(disc)
                                val t1 = (b + sq) / (2f * a)
                                val t2 = (b - sq) / (2f * a)
                                // The larger root is the outermost circle through the point.
                                maxOf(t1, t2)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Packs stop i of the float colour table into an ARGB int, rounding each channel; 0.5 becomes
     * 128.
     */
    private fun argbOf(colors: FloatArray, i: Int): Int {
        fun b(f: Float) = (f.coerceIn(0f, 1f) * 255f + 0.5f).toInt()
        return (b(colors[i * 4 + 3]) shl 24) or
            (b(colors[i * 4]) shl 16) or
            (b(colors[i * 4 + 1]) shl 8) or
            b(colors[i * 4 + 2])
    }

    private fun pattern(pat: Element, ctx: Ctx, bbox: () -> FloatArray?, opacity: Float): SvgPaint? {
        // The pattern stays in active while its tile renders, so content that refers back to the
        // same pattern gets no paint.
        if (!active.add(pat)) return null // cyclic reference
        try {
            return buildPattern(pat, ctx, bbox, opacity)
        } finally {
            active.remove(pat)
        }
    }

    private fun buildPattern(pat: Element, ctx: Ctx, bbox: () -> FloatArray?, opacity: Float): SvgPaint? {
        fun attr(name: String): String? = patternAttr(pat, name)

        // Content lives on the reference chain.
        val content = chainChildren(pat, PATTERNS) { true }
        if (content.isEmpty()) return null
        // objectBoundingBox is the default for patternUnits; the box is fetched when either units
        // attribute needs it, and a missing box disables the paint.
        val obb = attr("patternUnits") != "userSpaceOnUse"
        val b = if (obb || attr("patternContentUnits") == "objectBoundingBox") {
            bbox() ?: return null
        } else {
            null
        }
        // Tile rect; patternTransform and the CTM map it to device space.
        val frame: FloatArray
        val tw: Float
        val th: Float
        // Example: a box of 0..200 by 0..100 with width 0.25 and height 0.5 gives a 50 x 50 tile.
        if (obb && b != null) {
            val bw = b[2] - b[0]
            val bh = b[3] - b[1]
            frame = floatArrayOf(b[0] + frac(attr("x"), 0f) * bw, b[1] + frac(attr("y"), 0f) * bh, 0f, 0f)
            tw = frac(attr("width"), 0f) * bw
            th = frac(attr("height"), 0f) * bh
        } else {
            frame = floatArrayOf(len(attr("x"), ctx, 0, 0f), len(attr("y"), ctx, 1, 0f), 0f, 0f)
            tw = len(attr("width"), ctx, 0, 0f)
            th = len(attr("height"), ctx, 1, 0f)
        }
        // A tile without positive size paints nothing.
        if (tw <= 0f || th <= 0f) return null
        // Device matrix of the tile origin: the CTM, then patternTransform, then the x/y offset.
        val tileToDevice = Mat.mul(Mat.mul(ctx.m, Mat.parse(attr("patternTransform"))), Mat.translate(frame[0], frame[1]))
        val s = Mat.scaleOf(tileToDevice)
        // The tile is rasterised at device resolution, clamped to 1..1024 pixels a side. Example:
        // a 50-unit tile at scale 2 gets 100 pixels.
        val pw = kotlin.math.ceil(tw * s).toInt().coerceIn(1, 1024)
        val ph = kotlin.math.ceil(th * s).toInt().coerceIn(1, 1024)
        val vb = viewBox(attr("viewBox"))
        // A viewBox takes precedence over patternContentUnits; bbox content units scale unit
        // coordinates to the box size.
        val content0 = when {
            vb != null -> viewBoxMatrix(vb, tw, th, attr("preserveAspectRatio"))
            attr("patternContentUnits") == "objectBoundingBox" ->
                Mat.scale(b!![2] - b[0], b[3] - b[1])
            else -> Mat.identity()
        }
        // Content space to tile pixels: the content mapping, then the per-axis stretch from tile
        // units to pixels.
        val mtile = Mat.mul(Mat.scale(pw / tw, ph / th), content0)
        // The sub-canvas shares active, so cycles through nested patterns or uses are still
        // caught.
        val sub = SvgCanvas(doc, pw, ph, active)
        val tile = FloatArray(pw * ph * 4)
        val tctx = Ctx(mtile, doc.styleOf(pat), vb?.get(2) ?: ctx.vw, vb?.get(3) ?: ctx.vh)
        for (c in content) sub.render(c, tctx, tile)
        // inv maps device pixels to tile pixels for TilePaint; a singular transform disables the
        // paint.
        val inv = Mat.invert(Mat.mul(tileToDevice, Mat.scale(tw / pw, th / ph))) ?: return null
        return TilePaint(inv, tile, pw, ph, opacity)
    }

    /**
     * One laid-out glyph: face and glyph id, pen position in user space (x shifts later for
     * text-anchor), font size, advance in user units, and the style it paints with.
     */
    private class TextGlyph(
        val face: Face,
        val id: Int,
        var x: Float,
        val y: Float,
        val size: Float,
        val advance: Float,
        val style: SvgStyle,
    )

    /**
     * Mutable layout state for one text element. xs, ys, dxs and dys hold per-character positions
     * keyed by a character index counted across nested spans. A chunk starts at chunkX with glyph
     * chunkStart; finishChunk shifts it by half its width when chunkAnchor is 1 and by its full
     * width when it is 2. lastSpace and started drive whitespace collapsing.
     */
    private class TextRun(val rasterizer: PolyGlyphPage.Rasterizer) {
        val glyphs = ArrayList<TextGlyph>()
        val xs = HashMap<Int, Float>()
        val ys = HashMap<Int, Float>()
        val dxs = HashMap<Int, Float>()
        val dys = HashMap<Int, Float>()
        /**
         * Face per font-family string, so spans repeating a family skip the lookup.
         */
        val faces = HashMap<String, Face?>()
        var index = 0
        var penX = 0f
        var penY = 0f
        var chunkX = 0f
        var chunkAnchor = 0
        var chunkStart = 0
        var chunkOpen = false
        var lastSpace = true
        var started = false
    }

    private fun layoutText(el: Element, ctx: Ctx): List<TextGlyph> {
        // Without a glyph rasterizer no text is laid out and text elements draw nothing.
        val rasterizer = PolyGlyphPage.rasterizer ?: return emptyList()
        val run = TextRun(rasterizer)
        walkText(el, ctx.style, ctx, run)
        // lastSpace still true at the end means the last glyph is a collapsed space; removing it
        // and pulling the pen back keeps it out of middle and end anchoring.
        if (run.lastSpace && run.glyphs.isNotEmpty()) { // drop a trailing space
            val last = run.glyphs.removeAt(run.glyphs.size - 1)
            run.penX -= last.advance
        }
        finishChunk(run)
        return run.glyphs
    }

    /**
     * Splits a coordinate list on whitespace and commas and stores each parseable entry at
     * character index start + k. k advances for unparseable tokens too, so positions stay aligned.
     * Example: x="10 foo 30" at start 0 sets xs[0] = 10 and xs[2] = 30.
     */
    private fun textLengths(v: String?, ctx: Ctx, axis: Int, into: HashMap<Int, Float>, start: Int) {
        if (v == null) return
        var k = 0
        for (tok in v.split(DASH_SEPARATORS)) {
            if (tok.isEmpty()) continue
            if (SvgDoc.length(tok) != null) into[start + k] = len(tok, ctx, axis, 0f)
            k++
        }
    }

    private fun walkText(el: Element, style: SvgStyle, ctx: Ctx, run: TextRun) {
        val p = doc.props(el)
        // Lists apply from this element's first character; a nested span writes its own lists
        // later and overwrites the same indices.
        val start = run.index
        textLengths(p["x"], ctx, 0, run.xs, start)
        textLengths(p["y"], ctx, 1, run.ys, start)
        textLengths(p["dx"], ctx, 0, run.dxs, start)
        textLengths(p["dy"], ctx, 1, run.dys, start)
        var n = el.firstChild
        while (n != null) {
            when {
                n is Element -> {
                    // Nested tspan, a and textPath spans are walked in flow with their derived
                    // style; display:none spans contribute no characters.
                    if (doc.isSvg(n) && n.localName in TEXT_SPANS &&
                        doc.props(n)["display"] != "none"
                    ) {
                        walkText(n, doc.derive(style, n), ctx, run)
                    }
                }
                // Text and CDATA content feed layout; comments and other node types are ignored.
                n.nodeType == Node.TEXT_NODE || n.nodeType == Node.CDATA_SECTION_NODE -> addText(n.nodeValue ?: "", style, run)
            }
            n = n.nextSibling
        }
    }

    /**
     * Tries each comma-separated family name in order, with quotes stripped, and falls back to the
     * rasterizer's "__default__" face.
     */
    private fun textFace(style: SvgStyle, run: TextRun): Face? = run.faces.getOrPut(style.family) {
        var face: Face? = null
        for (raw in style.family.split(',')) {
            val name = raw.trim().trim('\'', '"')
            if (name.isEmpty()) continue
            face = run.rasterizer.face(name)
            if (face != null) break
        }
        face ?: run.rasterizer.face("__default__")
    }

    private fun finishChunk(run: TextRun) {
        if (!run.chunkOpen) return
        run.chunkOpen = false
        // Example: a middle-anchored chunk starting at 10 with the pen at 70 shifts by -30, so its
        // glyphs span -20..40, centred on 10.
        val shift = when (run.chunkAnchor) {
            1 -> -(run.penX - run.chunkX) / 2f
            2 -> -(run.penX - run.chunkX)
            else -> 0f
        }
        if (shift != 0f) {
            for (k in run.chunkStart until run.glyphs.size) run.glyphs[k].x += shift
        }
    }

    private fun addText(text: String, style: SvgStyle, run: TextRun) {
        val face = textFace(style, run) ?: return
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            i += Character.charCount(cp)
            // Ignorable code points vanish without using up a character index.
            if (PolyGlyphPage.isIgnorable(cp)) continue
            // Space, newline, carriage return and tab all count as whitespace; a run of them
            // collapses to one space, and whitespace before the first glyph is dropped.
            val space = cp == 0x20 || cp == 0x0A || cp == 0x0D || cp == 0x09
            // Collapse runs of whitespace and drop leading whitespace.
            if (space && (run.lastSpace || !run.started)) continue
            run.started = true
            run.lastSpace = space
            // Each kept character takes the next index, which looks up the x, y, dx and dy lists.
            val g = run.index++
            val jx = run.xs[g]
            val jy = run.ys[g]
            // An absolute x or y starts a new anchored chunk, closing the previous one first; the
            // chunk's anchor comes from the style of its first glyph.
            if (!run.chunkOpen || jx != null || jy != null) {
                finishChunk(run)
                run.chunkOpen = true
                run.chunkStart = run.glyphs.size
                if (jx != null) run.penX = jx
                if (jy != null) run.penY = jy
                run.chunkX = run.penX
                run.chunkAnchor = style.anchor
            }
            // Relative offsets accumulate into the pen, so they carry over to the following
            // glyphs.
            run.dxs[g]?.let { run.penX += it }
            run.dys[g]?.let { run.penY += it }
            val render = if (space) 0x20 else cp
            var f = face
            var id = f.glyph(render)
            // Glyph id 0 means the face lacks the character; a fallback face is chosen with the
            // following code point as context and used only if it has a glyph.
            if (id == 0 && !space) {
                val next = if (i < text.length) text.codePointAt(i) else 0
                val alt = PolyGlyphPage.fallback(render, next)
                val aid = alt?.glyph(render) ?: 0
                if (alt != null && aid != 0) {
                    f = alt
                    id = aid
                }
            }
            // Face advances scale by the font size to give user-space advances.
            val adv = f.advance(id) * style.fontSize
            run.glyphs += TextGlyph(f, id, run.penX, run.penY, style.fontSize, adv, style)
            run.penX += adv
        }
    }

    /**
     * Box of glyphs[from, to): horizontally from the pen position to pen plus advance, vertically
     * 0.8 em above and 0.2 em below the baseline. Example: size 20 at y = 100 gives 84..104. Null
     * for an empty range.
     */
    private fun textBounds(glyphs: List<TextGlyph>, from: Int, to: Int): FloatArray? {
        if (from >= to) return null
        var x0 = Float.MAX_VALUE
        var y0 = Float.MAX_VALUE
        var x1 = -Float.MAX_VALUE
        var y1 = -Float.MAX_VALUE
        for (k in from until to) {
            val g = glyphs[k]
            x0 = min(x0, g.x)
            x1 = max(x1, g.x + g.advance) // advance, not ink
            y0 = min(y0, g.y - g.size * 0.8f)
            y1 = max(y1, g.y + g.size * 0.2f)
        }
        return floatArrayOf(x0, y0, x1, y1)
    }

    // Paint is resolved per contiguous style run, using that run's bounds.
    private fun drawText(glyphs: List<TextGlyph>, ctx: Ctx, dst: FloatArray) {
        // Glyphs rasterise at device size, font size times the matrix scale; the lower bound keeps
        // the scale positive for the division in stampGlyph.
        val scale = Mat.scaleOf(ctx.m).coerceAtLeast(1e-6f)
        var i = 0
        while (i < glyphs.size) {
            val st = glyphs[i].style
            var j = i
            // A run is consecutive glyphs sharing the same style object (identity, not equality).
            while (j < glyphs.size && glyphs[j].style === st) j++
            if (st.visible) {
                val from = i
                val to = j
                paint(st.fill, st, ctx, { textBounds(glyphs, from, to) }, st.fillOpacity)?.let { paint ->
                    val b = intArrayOf(w, h, -1, -1)
                    for (k in i until j) stampGlyph(glyphs[k], ctx.m, scale, b)
                    if (b[2] >= b[0] && b[3] >= b[1]) {
                        composite(dst, cov, b, paint)
                        // Clears the coverage rows used, leaving cov zero for the next run.
                        for (y in b[1]..b[3]) cov.fill(0f, y * w + b[0], y * w + b[2] + 1)
                    }
                }
            }
            i = j
        }
    }

    /** Accumulates one glyph's coverage (glyph-pixel space to device) into [cov], growing [b]. */
    private fun stampGlyph(g: TextGlyph, m: FloatArray, scale: Float, b: IntArray) {
        // Missing rasters, colour glyphs and empty rasters are skipped.
        val r = g.face.raster(g.id, g.size * scale) ?: return
        if (r.color || r.w <= 0 || r.h <= 0) return
        // Glyph pixels are at device scale, so 1/scale brings them to user units before the pen
        // translation and the CTM.
        val gm = Mat.mul(Mat.mul(m, Mat.translate(g.x, g.y)), Mat.scale(1f / scale, 1f / scale))
        val inv = Mat.invert(gm) ?: return
        val dev = Mat.mapRect(gm, floatArrayOf(r.offX.toFloat(), r.offY.toFloat(), (r.offX + r.w).toFloat(), (r.offY + r.h).toFloat()))
        // The device box grows by one pixel each way for the bilinear spread and is clamped to the
        // canvas.
        val x0 = maxOf(0, floor(dev[0]).toInt() - 1)
        val y0 = maxOf(0, floor(dev[1]).toInt() - 1)
        val x1 = minOf(w - 1, ceil(dev[2]).toInt() + 1)
        val y1 = minOf(h - 1, ceil(dev[3]).toInt() + 1)
        if (x0 > x1 || y0 > y1) return
        val cv = r.coverage
        for (y in y0..y1) {
            for (x in x0..x1) {
                // Bilinear sample of the glyph raster at the pixel center.
                val px = x + 0.5f
                val py = y + 0.5f
                // Maps the pixel centre back to glyph raster coordinates, offset by half a texel
                // so integer positions sit on texel centres.
                val gx = inv[0] * px + inv[2] * py + inv[4] - r.offX - 0.5f
                val gy = inv[1] * px + inv[3] * py + inv[5] - r.offY - 0.5f
                val x0i = floor(gx).toInt()
                val y0i = floor(gy).toInt()
                val fx = gx - x0i
                val fy = gy - y0i
                var c = 0f
                for (dy in 0..1) {
                    val sy = y0i + dy
                    // Texels outside the raster read as empty.
                    if (sy !in 0 until r.h) continue
                    for (dx in 0..1) {
                        val sx = x0i + dx
                        if (sx !in 0 until r.w) continue
                        c += (cv[sy * r.w + sx].toInt() and 0xFF) / 255f *
                            (if (dx == 0) 1f - fx else fx) * (if (dy == 0) 1f - fy else fy)
                    }
                }
                if (c <= 0f) continue
                val idx = y * w + x
                val prev = cov[idx]
                // Overlapping glyphs combine as a union: 0.5 and 0.5 give 0.75.
                cov[idx] = prev + c - prev * c
                if (x < b[0]) b[0] = x
                if (y < b[1]) b[1] = y
                if (x > b[2]) b[2] = x
                if (y > b[3]) b[3] = y
            }
        }
    }

    /**
     * User-space rect of an image from x, y, width and height; null unless both sizes are
     * positive. No intrinsic image size is consulted here.
     */
    private fun imageRect(el: Element, ctx: Ctx): FloatArray? {
        val p = doc.props(el)
        val x = len(p["x"], ctx, 0, 0f)
        val y = len(p["y"], ctx, 1, 0f)
        val iw = len(p["width"], ctx, 0, 0f)
        val ih = len(p["height"], ctx, 1, 0f)
        if (!(iw > 0f && ih > 0f)) return null
        return floatArrayOf(x, y, x + iw, y + ih)
    }

    /**
     * Probes the image header so an oversized image is refused before [PolyBitmap.decode]
     * allocates it. Bytes that no reader can probe pass.
     */
    private fun exceedsPixelLimit(bytes: ByteArray): Boolean {
        // Reads only the header, through the first matching ImageIO reader; the product is taken
        // in Long so sizes such as 50000 x 50000 do not overflow Int.
        return MemoryCacheImageInputStream(ByteArrayInputStream(bytes)).use { s ->
            val reader = ImageIO.getImageReaders(s).asSequence().firstOrNull() ?: return@use false
            try {
                reader.input = s
                reader.getWidth(0).toLong() * reader.getHeight(0) > ImageLoader.maxImagePixels
            } catch (_: IOException) {
                false
            } finally {
                reader.dispose()
            }
        }
    }

    // <image href="data:...">. Only inline base64 data is honoured, other references are ignored.
    private fun drawImage(el: Element, ctx: Ctx, dst: FloatArray) {
        if (!ctx.style.visible) return
        val p = doc.props(el)
        // The xlink-namespaced href is used first; the plain href attribute is read when that one
        // is empty.
        val href = el.getAttributeNS("http://www.w3.org/1999/xlink", "href")
            .ifEmpty { el.getAttribute("href") }.trim()
        if (!href.startsWith("data:")) return
        val comma = href.indexOf(',')
        // Only data URLs whose header ends in ;base64 are decoded; anything else returns without
        // drawing.
        if (comma < 0 || !href.substring(0, comma).endsWith(";base64")) return
        // The MIME decoder accepts line breaks inside the data; malformed input yields null and
        // nothing draws.
        val data = runCatching { Base64.getMimeDecoder().decode(href.substring(comma + 1)) }.getOrNull()
            ?: return
        if (exceedsPixelLimit(data)) return
        val bmp = PolyBitmap.decode(data) ?: return
        // A second check on the decoded size covers formats whose header was not probed.
        if (bmp.width.toLong() * bmp.height > ImageLoader.maxImagePixels) return
        val x = len(p["x"], ctx, 0, 0f)
        val y = len(p["y"], ctx, 1, 0f)
        // Missing width and height default to the bitmap's pixel size.
        val iw = len(p["width"], ctx, 0, bmp.width.toFloat())
        val ih = len(p["height"], ctx, 1, bmp.height.toFloat())
        if (iw <= 0f || ih <= 0f) return
        // Image pixels to device: the CTM, then x/y, then the preserveAspectRatio fit of the
        // bitmap into the width x height box.
        val m = Mat.mul(Mat.mul(ctx.m, Mat.translate(x, y)),
            viewBoxMatrix(floatArrayOf(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat()), iw, ih, p["preserveAspectRatio"]))
        val inv = Mat.invert(m) ?: return
        // Device-space coverage of the image rect (clipped to the canvas).
        val visible = Mat.map(m, Mat.rectPoly(floatArrayOf(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat())))
        val clip = Mat.map(ctx.m, Mat.rectPoly(floatArrayOf(x, y, x + iw, y + ih)))
        // Nothing covered in device space means the image is off canvas.
        val b = Raster.fill(listOf(visible), false, w, h, cov) ?: return
        val clipCov = polyCoverage(clip)
        // Premultiplied source for bilinear sampling.
        val src = FloatArray(bmp.width * bmp.height * 4)
        for (i in 0 until bmp.width * bmp.height) {
            // Bytes are straight RGBA; colour is multiplied by alpha here.
            val a = (bmp.pixels[i * 4 + 3].toInt() and 0xFF) / 255f
            for (c in 0..2) src[i * 4 + c] = ((bmp.pixels[i * 4 + c].toInt() and 0xFF) / 255f) * a
            src[i * 4 + 3] = a
        }
        for (yy in b[1]..b[3]) for (xx in b[0]..b[2]) {
            val i = yy * w + xx
            val c = cov[i] * clipCov[i]
            if (c <= 0f) continue
            val ix = xx + 0.5f
            val iy = yy + 0.5f
            // Samples the bitmap at the pixel centre mapped back into image pixels, clamping at
            // the edges, into tmp.
            bilinear(src, bmp.width, bmp.height, inv[0] * ix + inv[2] * iy + inv[4] - 0.5f, inv[1] * ix + inv[3] * iy + inv[5] - 0.5f, false, tmp)
            val sa = tmp[3] * c
            if (sa <= 0f) continue
            val o = i * 4
            // Source-over, with the sample scaled by the combined coverage.
            for (k in 0..3) dst[o + k] = tmp[k] * c + dst[o + k] * (1f - sa)
        }
    }

    // ---- geometry ------------------------------------------------------
    private fun bbox(el: Element, ctx: Ctx): FloatArray? = when (el.localName) {
        "g", "a", "svg", "switch", "symbol" -> groupBBox(el, ctx)
        "use" -> {
            // A use's box is its target's box mapped through the target's own transform and the
            // x/y translation; a target already in active gives null.
            val p = doc.props(el)
            val t = doc.href(el)
            if (t == null || !active.add(t)) null else try {
                val b = bbox(t, ctx) ?: return null
                Mat.mapRect(Mat.mul(Mat.translate(len(p["x"], ctx, 0, 0f), len(p["y"], ctx, 1, 0f)), Mat.parse(doc.props(t)["transform"])), b)
            } finally {
                active.remove(t)
            }
        }
        "image" -> imageRect(el, ctx)
        "text" -> layoutText(el, ctx).let { if (it.isEmpty()) null else textBounds(it, 0, it.size) }
        else -> shapePath(el, ctx)?.bounds()
    }

    /**
     * Union of the boxes of drawable, displayed children, each mapped through its own transform
     * into [el]'s user space. Children with no box (empty text, degenerate shapes) are skipped;
     * null when none has one.
     */
    private fun groupBBox(el: Element, ctx: Ctx): FloatArray? {
        var acc: FloatArray? = null
        // A switch's box is that of the one child it draws.
        for (c in if (el.localName == "switch") listOfNotNull(switchChild(el)) else SvgDoc.children(el)) {
            if (!doc.isSvg(c) || c.localName !in RENDERED) continue
            if (doc.props(c)["display"] == "none") continue
            val b = bbox(c, ctx) ?: continue
            // map the child's box through its own transform
            val r = Mat.mapRect(Mat.parse(doc.props(c)["transform"]), b)
            acc = acc?.let { floatArrayOf(minOf(it[0], r[0]), minOf(it[1], r[1]), maxOf(it[2], r[2]), maxOf(it[3], r[3])) } ?: r
        }
        return acc
    }

    // ---- clip / mask ---------------------------------------------------

    /** clipPath content coverage, union of the clip shapes (0..1 per pixel). */
    private fun clipCoverage(clipEl: Element, ctx: Ctx, bbox: FloatArray?, depth: Int): FloatArray {
        val out = FloatArray(w * h)
        // Nesting beyond 8 levels returns zero coverage, which clips everything out.
        if (depth > 8) return out
        val p = doc.props(clipEl)
        var m = Mat.mul(ctx.m, Mat.parse(p["transform"]))
        // objectBoundingBox units need the box; without one the clip is empty.
        if (p["clipPathUnits"] == "objectBoundingBox") m = Mat.mul(m, bboxMatrix(bbox ?: return out))
        val c = FloatArray(w * h)
        val clipStyle = doc.styleOf(clipEl)
        for (child in SvgDoc.children(clipEl)) {
            if (!doc.isSvg(child) || doc.props(child)["display"] == "none") continue
            var cm = Mat.mul(m, Mat.parse(doc.props(child)["transform"]))
            var target = child
            var st = doc.derive(clipStyle, child)
            // A use child is resolved one level deep: its translation and the target's transform
            // are applied, and the target's style derives from the use's.
            if (child.localName == "use") {
                target = doc.href(child) ?: continue
                val up = doc.props(child)
                cm = Mat.mul(Mat.mul(cm, Mat.translate(len(up["x"], ctx, 0, 0f), len(up["y"], ctx, 1, 0f))), Mat.parse(doc.props(target)["transform"]))
                st = doc.derive(st, target)
            }
            if (!st.visible || doc.props(target)["display"] == "none") continue
            // Only shapes and paths contribute; a group, text or image child has no shapePath and
            // is skipped.
            val path = shapePath(target, Ctx(cm, st, ctx.vw, ctx.vh)) ?: continue
            // clip-rule picks the fill rule; the child's own transform is already in cm.
            val b = Raster.fill(path.transform(cm).flatten(TOL).map { it.pts }, st.clipEvenOdd, w, h, c) ?: continue
            // a clip child may itself carry a clip-path
            val own = SvgDoc.urlRef(doc.props(child)["clip-path"])?.let { doc.ids[it] }
                ?.takeIf { it.localName == "clipPath" }
                ?.let { clipCoverage(it, Ctx(Mat.mul(m, Mat.parse(doc.props(child)["transform"])), st, ctx.vw, ctx.vh), path.bounds(), depth + 1) }
            for (y in b[1]..b[3]) for (x in b[0]..b[2]) {
                val i = y * w + x
                val cv = c[i] * (own?.get(i) ?: 1f)
                // Children combine as a union: 0.5 and 0.5 give 0.75.
                out[i] = out[i] + cv - out[i] * cv
            }
        }
        // clipPath clipped by another clipPath further up the chain
        SvgDoc.urlRef(p["clip-path"])?.let { doc.ids[it] }
            ?.takeIf { it.localName == "clipPath" && it !== clipEl }
            ?.let { val outer = clipCoverage(it, ctx, bbox, depth + 1); for (i in out.indices) out[i] *= outer[i] }
        return out
    }

    /** mask element content coverage (luminance, or alpha with mask-type="alpha") gated by the mask region. */
    private fun maskCoverage(maskEl: Element, ctx: Ctx, bbox: FloatArray?): FloatArray {
        val out = FloatArray(w * h)
        // A mask already being evaluated higher up yields zero coverage, which hides the content.
        if (!active.add(maskEl)) return out
        try {
        val p = doc.props(maskEl)
        // The mask region defaults to -10% and 120% of the viewport for userSpaceOnUse, or of the
        // box otherwise. Example: a box of 0..100 gives a region from -10 to 110.
        val region = if (p["maskUnits"] == "userSpaceOnUse") {
            val x = len(p["x"], ctx, 0, -0.1f * ctx.vw); val y = len(p["y"], ctx, 1, -0.1f * ctx.vh)
            floatArrayOf(x, y, x + len(p["width"], ctx, 0, 1.2f * ctx.vw), y + len(p["height"], ctx, 1, 1.2f * ctx.vh))
        } else {
            val b = bbox ?: return out
            val x = b[0] + frac(p["x"], -.1f) * (b[2] - b[0]); val y = b[1] + frac(p["y"], -.1f) * (b[3] - b[1])
            floatArrayOf(x, y, x + frac(p["width"], 1.2f) * (b[2] - b[0]), y + frac(p["height"], 1.2f) * (b[3] - b[1]))
        }
        // maskContentUnits objectBoundingBox maps unit coordinates onto the box; without a box the
        // mask is empty.
        val contentM = if (p["maskContentUnits"] == "objectBoundingBox")
            Mat.mul(ctx.m, bboxMatrix(bbox ?: return out)) else ctx.m
        val layer = FloatArray(w * h * 4)
        // Mask content renders into its own layer with the mask's style.
        renderChildren(maskEl, Ctx(contentM, doc.styleOf(maskEl), ctx.vw, ctx.vh), layer)
        val regionCov = polyCoverage(Mat.map(ctx.m, Mat.rectPoly(region)))
        // luminance is the default mask-type; "alpha" uses the content's alpha instead
        val alpha = p["mask-type"] == "alpha"
        for (i in out.indices) {
            val o = i * 4
            // Luminance uses premultiplied channels, so it already includes the content's alpha:
            // opaque white gives 1 and 50% white gives 0.5.
            val v = if (alpha) layer[o + 3] else (0.2126f * layer[o] + 0.7152f * layer[o + 1] + 0.0722f * layer[o + 2])
            out[i] = v.coerceIn(0f, 1f) * regionCov[i]
        }
        } finally {
            active.remove(maskEl)
        }
        return out
    }

    /**
     * A filter buffer: premultiplied floating-point RGBA plus whether its
     * samples are in linearRGB rather than sRGB.
     */
    private class FBuf(val px: FloatArray, val linear: Boolean)

    // ---- filters ----
    //
    // Filter buffers are full-size layer arrays in which only the device-space
    // region r is filled, so the primitives work in plain array indices.
    private fun applyFilter(filter: Element, src: FloatArray, ctx: Ctx, bbox: FloatArray?): FloatArray? {
        /**
         * Returns the filtered layer, or null when the region is empty or cannot be resolved;
         * callers then draw nothing.
         */
        val p = doc.props(filter)
        /**
         * The default region is -10%/120% of the viewport for userSpaceOnUse, of the box
         * otherwise; a box of 0..100 gives -10..110. The local w and h in the else branch are the
         * box size and shadow the canvas size only there.
         */
        val region = if (p["filterUnits"] == "userSpaceOnUse") {
            val x = len(p["x"], ctx, 0, -0.1f * ctx.vw)
            val y = len(p["y"], ctx, 1, -0.1f * ctx.vh)
            floatArrayOf(x, y, x + len(p["width"], ctx, 0, 1.2f * ctx.vw), y + len(p["height"], ctx, 1, 1.2f * ctx.vh))
        } else {
            bbox ?: return null
            val w = bbox[2] - bbox[0]
            val h = bbox[3] - bbox[1]
            val x = bbox[0] + frac(p["x"], -0.1f) * w
            val y = bbox[1] + frac(p["y"], -0.1f) * h
            floatArrayOf(x, y, x + frac(p["width"], 1.2f) * w, y + frac(p["height"], 1.2f) * h)
        }
        if (region[2] <= region[0] || region[3] <= region[1]) return null
        val dev = Mat.mapRect(ctx.m, region)
        /**
         * r is the device rect, half-open [r0, r2) x [r1, r3), rounded outward and clamped to the
         * canvas.
         */
        val r = intArrayOf(
            max(0, floor(dev[0]).toInt()), max(0, floor(dev[1]).toInt()),
            min(w, ceil(dev[2]).toInt()), min(h, ceil(dev[3]).toInt()),
        )
        if (r[0] >= r[2] || r[1] >= r[3]) return null

        /**
         * primitiveUnits objectBoundingBox scales blur and offset values by the box size; without
         * a box the size counts as 1.
         */
        val objectBbox = p["primitiveUnits"] == "objectBoundingBox"
        val bw = if (bbox != null) bbox[2] - bbox[0] else 1f
        val bh = if (bbox != null) bbox[3] - bbox[1] else 1f
        /**
         * sx and sy are the lengths of the matrix columns and turn user-space deviations into
         * device pixels. Example: a uniform scale of 2 turns stdDeviation 3 into 6.
         */
        val sx = sqrt(ctx.m[0] * ctx.m[0] + ctx.m[1] * ctx.m[1])
        val sy = sqrt(ctx.m[2] * ctx.m[2] + ctx.m[3] * ctx.m[3])

        /**
         * The source is cropped to r so the primitives see nothing outside the region.
         */
        val source = FBuf(cropped(src, r), linear = false)
        val results = HashMap<String, FBuf>()
        // The result of the latest primitive: the default input of the next one.
        var last = source

        val filterStyle = doc.styleOf(filter)
        for (prim in SvgDoc.children(filter)) {
            if (!doc.isSvg(prim)) continue
            val pp = doc.props(prim)
            val st = doc.derive(filterStyle, prim)
            // Each primitive works in linearRGB or sRGB according to its own style, and inputs are
            // converted to that space on the way in.
            val linear = st.linearFilters
            fun input(name: String?): FloatArray = applyFilterIn(linear, r, last, source, src, results, name)
            val out = when (prim.localName) {
                "feFlood" -> flood(pp, st, linear, r)
                "feGaussianBlur" -> {
                    val n = SvgPath.numbers(pp["stdDeviation"] ?: "0")
                    // One stdDeviation value serves both axes; a negative value gives transparent
                    // output, and zero skips that pass.
                    val dx = (n.getOrElse(0) { 0f } * if (objectBbox) bw else 1f) * sx
                    val dy = (n.getOrElse(1) { n.getOrElse(0) { 0f } } * if (objectBbox) bh else 1f) * sy
                    if (dx < 0f || dy < 0f) FloatArray(src.size) else blur(input(pp["in"]), dx, dy, r)
                }
                "feOffset" -> {
                    val dx = applyFilterNum(pp["dx"], 0f) * if (objectBbox) bw else 1f
                    val dy = applyFilterNum(pp["dy"], 0f) * if (objectBbox) bh else 1f
                    // The offset maps through the matrix's linear part only, so the translation
                    // does not change the shift.
                    offset(input(pp["in"]), ctx.m[0] * dx + ctx.m[2] * dy, ctx.m[1] * dx + ctx.m[3] * dy, r)
                }
                "feBlend" -> blend(input(pp["in"]), input(pp["in2"]), pp["mode"] ?: "normal", r)
                "feColorMatrix" -> colorMatrix(input(pp["in"]), pp, r)
                "feComposite" -> composite2(input(pp["in"]), input(pp["in2"]), pp, r)
                "feMerge" -> {
                    val acc = FloatArray(src.size)
                    // Merge nodes draw in order over an empty buffer, later nodes on top.
                    for (node in SvgDoc.children(prim)) if (node.localName == "feMergeNode") {
                        over(input(doc.props(node)["in"]), acc, r)
                    }
                    acc
                }
                "feDropShadow" -> {
                    val shapeIn = input(pp["in"])
                    // feDropShadow defaults: stdDeviation 2 and dx = dy = 2.
                    val n = SvgPath.numbers(pp["stdDeviation"] ?: "2")
                    // Shadow inherits the element's flood-color.
                    val alpha = FloatArray(src.size).also {
                        for (i in 0 until w * h) it[i * 4 + 3] = shapeIn[i * 4 + 3]
                    }
                    val dxv = applyFilterNum(pp["dx"], 2f) * if (objectBbox) bw else 1f
                    val dyv = applyFilterNum(pp["dy"], 2f) * if (objectBbox) bh else 1f
                    val bdx = (n.getOrElse(0) { 0f } * if (objectBbox) bw else 1f) * sx
                    val bdy = (n.getOrElse(1) { n.getOrElse(0) { 0f } } * if (objectBbox) bh else 1f) * sy
                    val blurred = if (bdx < 0f || bdy < 0f) FloatArray(src.size) else blur(alpha, bdx, bdy, r)
                    val shadow = offset(blurred, ctx.m[0] * dxv + ctx.m[2] * dyv, ctx.m[1] * dxv + ctx.m[3] * dyv, r)
                    // The shadow's colour is the primitive's flood-color and flood-opacity,
                    // multiplied by the blurred, shifted alpha.
                    val color = flood(pp, st, linear, r)
                    for (i in 0 until w * h) {
                        val a = shadow[i * 4 + 3]
                        for (c in 0..3) shadow[i * 4 + c] = color[i * 4 + c] * a
                    }
                    // The input is then drawn over its own shadow.
                    over(shapeIn, shadow, r)
                    shadow
                }
                // Unsupported primitives pass their input through.
                else -> input(pp["in"])
            }
            // Results are cropped to r and tagged with the primitive's colour space; a named
            // result can be read by later primitives.
            val res = FBuf(cropped(out, r), linear)
            pp["result"]?.takeIf { it.isNotEmpty() }?.let { results[it] = res }
            last = res
        }
        // The filter's output is returned in sRGB.
        return convert(last, linear = false, r).px
    }

    /**
     * Copy of [src] keeping only region r; everything outside is zero.
     */
    private fun cropped(src: FloatArray, r: IntArray): FloatArray {
        val out = FloatArray(src.size)
        for (y in r[1] until r[3]) System.arraycopy(src, (y * w + r[0]) * 4, out, (y * w + r[0]) * 4, (r[2] - r[0]) * 4)
        return out
    }

    /** Converts [b] between sRGB and linearRGB (alpha passes through). */
    private fun convert(b: FBuf, linear: Boolean, r: IntArray): FBuf {
        // Input already in the requested space is returned as is, without a copy.
        if (b.linear == linear) return b
        val out = b.px.copyOf()
        for (y in r[1] until r[3]) for (x in r[0] until r[2]) {
            val o = (y * w + x) * 4
            val a = out[o + 3]
            // Transparent pixels are left alone; otherwise the colour is unpremultiplied, clamped,
            // converted and premultiplied again.
            if (a <= 0f) continue
            for (c in 0..2) {
                val v = (out[o + c] / a).coerceIn(0f, 1f)
                out[o + c] = (if (linear) toLinear(v) else toSrgb(v)) * a
            }
        }
        return FBuf(out, linear)
    }

    /**
     * The sRGB decoding curve: linear below 0.04045, power 2.4 above. Example: 0.5 gives about
     * 0.214.
     */
    private fun toLinear(v: Float) = if (v <= 0.04045f) v / 12.92f else ((v + 0.055f) / 1.055f).toDouble().pow(2.4).toFloat()

    /**
     * Inverse of toLinear: 0.214 maps back to about 0.5.
     */
    private fun toSrgb(v: Float) = if (v <= 0.0031308f) v * 12.92f else (1.055 * v.toDouble().pow(1.0 / 2.4) - 0.055).toFloat()

    /**
     * Fills region r with flood-color (default black) at flood-opacity times the colour's own
     * alpha, premultiplied; the colour is converted first when the primitive works in linearRGB.
     */
    private fun flood(pp: Map<String, String>, st: SvgStyle, linear: Boolean, r: IntArray): FloatArray {
        val color = SvgColor.parse(pp["flood-color"] ?: "black", st.color) ?: 0xFF000000.toInt()
        val op = (color ushr 24) / 255f * (pp["flood-opacity"]?.let { SvgDoc.opacity(it) } ?: 1f)
        val rgb = floatArrayOf(((color shr 16) and 0xFF) / 255f, ((color shr 8) and 0xFF) / 255f, (color and 0xFF) / 255f)
        if (linear) for (c in 0..2) rgb[c] = toLinear(rgb[c])
        val out = FloatArray(w * h * 4)
        for (y in r[1] until r[3]) for (x in r[0] until r[2]) {
            val o = (y * w + x) * 4
            out[o] = rgb[0] * op; out[o + 1] = rgb[1] * op; out[o + 2] = rgb[2] * op; out[o + 3] = op
        }
        return out
    }

    /**
     * Separable blur: horizontal pass, then vertical; a zero deviation skips that axis.
     */
    private fun blur(src: FloatArray, sx: Float, sy: Float, r: IntArray): FloatArray {
        var cur = src
        if (sx > 0f) cur = blur1(cur, sx, true, r)
        if (sy > 0f) cur = blur1(cur, sy, false, r)
        return cur
    }

    private fun blur1(src: FloatArray, sigma: Float, horizontal: Boolean, r: IntArray): FloatArray {
        // The kernel radius is three deviations, 1..512 taps each side, normalised to sum to one.
        // Example: sigma 1 gives radius 3 and seven taps.
        val rad = ceil(sigma * 3f).toInt().coerceIn(1, 512)
        val k = FloatArray(rad * 2 + 1) { exp(-((it - rad) * (it - rad)) / (2f * sigma * sigma)) }
        val s = k.sum()
        for (i in k.indices) k[i] /= s
        val out = FloatArray(src.size)
        for (y in r[1] until r[3]) for (x in r[0] until r[2]) {
            var a0 = 0f; var a1 = 0f; var a2 = 0f; var a3 = 0f
            for (t in -rad..rad) {
                val xx = if (horizontal) (x + t) else x
                val yy = if (horizontal) y else (y + t)
                // Taps outside r are skipped without renormalising, so content fades toward the
                // region edge as if transparent pixels lay beyond it.
                if (xx < r[0] || xx >= r[2] || yy < r[1] || yy >= r[3]) continue
                val o = (yy * w + xx) * 4
                val f = k[t + rad]
                a0 += src[o] * f; a1 += src[o + 1] * f; a2 += src[o + 2] * f; a3 += src[o + 3] * f
            }
            val o = (y * w + x) * 4
            out[o] = a0; out[o + 1] = a1; out[o + 2] = a2; out[o + 3] = a3
        }
        return out
    }

    /** Shifts by (dx,dy) with nearest sampling; out-of-bounds reads see transparent. */
    private fun offset(src: FloatArray, dx: Float, dy: Float, r: IntArray): FloatArray {
        val out = FloatArray(src.size)
        for (y in r[1] until r[3]) for (x in r[0] until r[2]) {
            // Nearest sampling: output x reads floor(x + 0.5 - dx). Example: dx = 2.4 makes x = 10
            // read column 8.
            val xx = floor(x + .5f - dx).toInt()
            val yy = floor(y + .5f - dy).toInt()
            if (xx in r[0] until r[2] && yy in r[1] until r[3]) System.arraycopy(src, (yy * w + xx) * 4, out, (y * w + x) * 4, 4)
        }
        return out
    }

    /** feColorMatrix: four rows of five coefficients over [r g b a 1].
     *  Un-premultiply, apply the matrix, re-premultiply, over the region `r`. */
    private fun colorMatrix(src: FloatArray, pp: Map<String, String>, r: IntArray): FloatArray {
        val type = pp["type"] ?: "matrix"
        val v: FloatArray? = pp["values"]?.let { SvgPath.numbers(it) }
        // saturate with s = 1 is the identity and s = 0 gives greyscale; hueRotate takes degrees;
        // luminanceToAlpha zeroes colour and puts luminance in alpha.
        val m: FloatArray = when (type) {
            "saturate" -> {
                val s = v?.getOrNull(0) ?: 1f
                floatArrayOf(
                    0.213f + .787f * s, .715f - .715f * s, .072f - .072f * s, 0f, 0f,
                    .213f - .213f * s, .715f + .285f * s, .072f - .072f * s, 0f, 0f,
                    .213f - .213f * s, .715f - .715f * s, .072f + .928f * s, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f,
                )
            }
            "hueRotate" -> {
                val deg = v?.getOrNull(0) ?: 0f
                val rad = Math.toRadians(deg.toDouble())
                val c = cos(rad).toFloat(); val s = sin(rad).toFloat()
                floatArrayOf(
                    0.213f + c * 0.787f - s * 0.213f, 0.715f - c * 0.715f - s * 0.715f, 0.072f - c * 0.072f + s * 0.928f, 0f, 0f,
                    0.213f - c * 0.213f + s * 0.143f, 0.715f + c * 0.285f + s * 0.140f, 0.072f - c * 0.072f - s * 0.283f, 0f, 0f,
                    0.213f - c * 0.213f - s * 0.787f, 0.715f - c * 0.715f + s * 0.715f, 0.072f + c * 0.928f + s * 0.072f, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f,
                )
            }
            "luminanceToAlpha" -> floatArrayOf(
                0f, 0f, 0f, 0f, 0f,
                0f, 0f, 0f, 0f, 0f,
                0f, 0f, 0f, 0f, 0f,
                0.2125f, 0.7154f, 0.0721f, 0f, 0f,
            )
            else -> {
                // Any other type, matrix included, uses values as the matrix; fewer than 20
                // numbers pass the input through unchanged.
                if (v == null || v.size < 20) return src
                v
            }
        }
        val out = FloatArray(src.size)
        for (y in r[1] until r[3]) for (x in r[0] until r[2]) {
            val o = (y * w + x) * 4
            val a = src[o + 3]
            val cr = if (a > 0f) src[o] / a else 0f
            val cg = if (a > 0f) src[o + 1] / a else 0f
            val cb = if (a > 0f) src[o + 2] / a else 0f
            // Alpha is computed first and clamped, then each new colour channel is clamped and
            // multiplied by it.
            val na = (m[15] * cr + m[16] * cg + m[17] * cb + m[18] * a + m[19]).coerceIn(0f, 1f)
            for (c in 0..2) {
                val nc = m[c * 5] * cr + m[c * 5 + 1] * cg + m[c * 5 + 2] * cb + m[c * 5 + 3] * a + m[c * 5 + 4]
                out[o + c] = nc.coerceIn(0f, 1f) * na
            }
            out[o + 3] = na
        }
        return out
    }

    /** Premultiplied source-over of `src` onto `dst` in place, over the region `r`. */
    private fun over(src: FloatArray, dst: FloatArray, r: IntArray) {
        for (y in r[1] until r[3]) for (x in r[0] until r[2]) {
            val o = (y * w + x) * 4
            val k = 1f - src[o + 3]
            for (c in 0..3) dst[o + c] = src[o + c] + dst[o + c] * k
        }
    }

    /** feComposite: the operator table over two premultiplied inputs. */
    private fun composite2(a: FloatArray, b: FloatArray, pp: Map<String, String>, r: IntArray): FloatArray {
        // Unknown operators behave as over.
        val op = pp["operator"] ?: "over"
        // k values that fail to parse count as 0.
        val k1 = pp["k1"]?.toFloatOrNull() ?: 0f
        val k2 = pp["k2"]?.toFloatOrNull() ?: 0f
        val k3 = pp["k3"]?.toFloatOrNull() ?: 0f
        val k4 = pp["k4"]?.toFloatOrNull() ?: 0f
        val out = FloatArray(a.size)
        for (y in r[1] until r[3]) for (x in r[0] until r[2]) {
            val o = (y * w + x) * 4
            val aa = a[o + 3]; val ba = b[o + 3]
            if (op == "arithmetic") {
                // arithmetic: result = k1·a·b + k2·a + k3·b + k4 per channel, with colours clamped
                // to the new alpha so the output stays premultiplied.
                val na = (k1 * aa * ba + k2 * aa + k3 * ba + k4).coerceIn(0f, 1f)
                for (c in 0..2) out[o + c] = (k1 * a[o + c] * b[o + c] + k2 * a[o + c] + k3 * b[o + c] + k4).coerceIn(0f, na)
                out[o + 3] = na
                continue
            }
            // Fa and Fb weight the premultiplied inputs. Example: "in" with b opaque passes a
            // unchanged, and "out" with b opaque gives nothing; lighter adds and caps at 1.
            val (fa, fb) = when (op) {
                "in" -> ba to 0f
                "out" -> (1f - ba) to 0f
                "atop" -> ba to (1f - aa)
                "xor" -> (1f - ba) to (1f - aa)
                "lighter" -> 1f to 1f
                else -> 1f to (1f - aa)
            }
            for (c in 0..3) out[o + c] = min(1f, a[o + c] * fa + b[o + c] * fb)
        }
        return out
    }

    /** feBlend: Cs = (1-αb)·Cs + (1-αs)·Cb + αs·αb·B(Cb, Cs),
     *  α_r = αs + αb - αs·αb; both inputs premultiplied, so unpremultiply per channel. */
    private fun blend(a: FloatArray, b: FloatArray, mode: String, r: IntArray): FloatArray {
        val out = FloatArray(a.size)
        for (y in r[1] until r[3]) for (x in r[0] until r[2]) {
            val o = (y * w + x) * 4
            val sa = a[o + 3]; val da = b[o + 3]
            for (c in 0..2) {
                val s = a[o + c]; val d = b[o + c]
                // Colour is unpremultiplied per channel; a transparent input counts as black.
                val cs = if (sa > 0f) s / sa else 0f
                val cd = if (da > 0f) d / da else 0f
                val bm = when (mode) {
                    "multiply" -> cs * cd
                    "screen" -> cs + cd - cs * cd
                    "darken" -> min(cs, cd)
                    "lighten" -> max(cs, cd)
                    "overlay" -> if (cd <= 0.5f) 2 * cs * cd else 1 - 2 * (1 - cs) * (1 - cd)
                    "color-dodge" -> if (cd == 0f) 0f else if (cs >= 1f) 1f else min(1f, cd / (1 - cs))
                    "color-burn" -> if (cd >= 1f) 1f else if (cs <= 0f) 0f else 1 - min(1f, (1 - cd) / cs)
                    "hard-light" -> if (cs <= 0.5f) 2 * cs * cd else 1 - 2 * (1 - cs) * (1 - cd)
                    "soft-light" -> if (cs <= 0.5f) cd - (1 - 2 * cs) * cd * (1 - cd)
                    else cd + (2 * cs - 1) * ((if (cd <= 0.25f) ((16 * cd - 12) * cd + 4) * cd else sqrt(cd)) - cd)
                    "difference" -> abs(cs - cd)
                    "exclusion" -> cs + cd - 2 * cs * cd
                    else -> cs
                }
                // Example: multiply with both pixels opaque gives sa·da·cs·cd, the product of the
                // two colours.
                out[o + c] = (1 - da) * s + (1 - sa) * d + sa * da * bm
            }
            out[o + 3] = sa + da - sa * da
        }
        return out
    }

    /**
     * href-chain lookup restricted to gradient elements.
     */
    private fun gradientAttr(g: Element, name: String): String? =
        chainAttr(g, name, GRADIENTS)

    /**
     * Resolves a gradient coordinate. When the attribute is absent in userSpaceOnUse, len returns
     * the default times the viewport dimension for the axis, so the defaults act as fractions of
     * the viewport.
     */
    private fun gradientCoord(
        obb: Boolean, ctx: Ctx, g: Element, name: String, def: Float, axis: Int,
        fallback: String? = null,
    ): Float {
        // Fall back to the other coordinate attribute only when this one is absent.
        val v = gradientAttr(g, name) ?: fallback?.let { gradientAttr(g, it) }
        if (obb) return frac(v, def) // objectBoundingBox: fraction of the bounding box
        // userSpaceOnUse: percentages resolve against the ctx's viewport; other axes use
        // the normalized diagonal.
        val vw = when (axis) { 0 -> ctx.vw; 1 -> ctx.vh; else -> sqrt((ctx.vw * ctx.vw + ctx.vh * ctx.vh) / 2f) }
        return len(v, ctx, axis, def * vw)
    }

    /** One colour channel in 0..1 as a rounded 0..255 value. */
    private fun argbChannel(f: Float): Int =
        (f.coerceIn(0f, 1f) * 255f + 0.5f).toInt()

    /**
     * href-chain lookup restricted to pattern elements.
     */
    private fun patternAttr(pat: Element, name: String): String? =
        chainAttr(pat, name, PATTERNS)

    /** Resolves a filter primitive's `in`: a standard input, a prior `result`, or the
     *  previous primitive's output when unnamed or unknown. */
    private fun applyFilterInput(
        last: FBuf,
        source: FBuf,
        src: FloatArray,
        results: HashMap<String, FBuf>,
        name: String?,
    ): FBuf = when (name) {
        // A missing or empty in means the previous primitive's output. SourceAlpha keeps only the
        // source alpha in an sRGB-tagged buffer, and any other name not found among the results
        // also falls back to the previous output.
        null, "" -> last
        "SourceGraphic" -> source
        "SourceAlpha" -> FBuf(FloatArray(src.size).also { a ->
            for (i in 0 until w * h) a[i * 4 + 3] = source.px[i * 4 + 3]
        }, false)
        else -> results[name] ?: last
    }

    /**
     * Resolves an input and converts it to the primitive's colour space, copying only when a
     * conversion is needed.
     */
    private fun applyFilterIn(
        linear: Boolean,
        r: IntArray,
        last: FBuf,
        source: FBuf,
        src: FloatArray,
        results: HashMap<String, FBuf>,
        name: String?,
    ): FloatArray = convert(applyFilterInput(last, source, src, results, name), linear, r).px

    /**
     * Plain number only; values with units or percentages fail to parse and give [def].
     */
    private fun applyFilterNum(v: String?, def: Float): Float = v?.toFloatOrNull() ?: def

    private fun isStop(it: Element) = it.localName == "stop"

    /** Linear gradient parameter: projection of (x, y) onto the gradient direction,
     *  divided by `l2`. */
    private fun linearT(
        x1: Float,
        dx: Float,
        y1: Float,
        dy: Float,
        l2: Float,
        x: Float,
        y: Float,
    ): Float = ((x - x1) * dx + (y - y1) * dy) / l2

    /** Radial gradient parameter: distance from the center over the radius. */
    private fun radialR(cx: Float, cy: Float, r: Float, x: Float, y: Float): Float =
        sqrt((x - cx) * (x - cx) + (y - cy) * (y - cy)) / r

    private fun alwaysTrue(it: Element): Boolean = true

    /** Focal radial gradient parameter, solved per pixel in closed form: the larger root
     *  if non-negative, else the smaller one if non-negative, else NaN. */
    private fun focalT(
        fx: Float,
        fy: Float,
        cdx: Float,
        cdy: Float,
        a: Float,
        x: Float,
        y: Float,
    ): Float {
        val px = x - fx; val py = y - fy
        val b = px * cdx + py * cdy
        val c = px * px + py * py
        return if (abs(a) < 1e-9f) {
            if (b == 0f) Float.NaN else (c / (2 * b)).takeIf { it >= 0f } ?: Float.NaN
        } else {
            val disc = b * b - a * c
            if (disc < 0f) Float.NaN else {
                val s = sqrt(disc)
                val t1 = (b + s) / a
                val t2 = (b - s) / a
                val t = max(t1, t2)
                if (t >= 0f) t else if (min(t1, t2) >= 0f) min(t1, t2) else Float.NaN
            }
        }
    }
}
