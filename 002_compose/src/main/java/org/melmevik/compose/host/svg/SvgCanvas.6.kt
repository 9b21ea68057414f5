package org.melmevik.compose.host.svg

import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.Base64
import javax.imageio.ImageIO
import javax.imageio.stream.MemoryCacheImageInputStream
import org.melmevik.compose.render.ImageLoader
import org.melmevik.compose.render.PolyBitmap
import org.w3c.dom.Element

internal class SvgCanvas(private val doc: SvgDoc, private val w: Int, private val h: Int) {
    private val active = HashSet<Element>()
    /**
     * Scratch coverage buffer, reused by every fill on this canvas.
     */
    private val cov = FloatArray(w * h)
    private val tmp = FloatArray(4)

    class Ctx(val m: FloatArray, val style: SvgStyle, val vw: Float, val vh: Float)

    /**
     * Probes the image header so an oversized image is refused before [PolyBitmap.decode]
     * allocates it. Bytes that no reader can probe pass.
     */
    private fun exceedsPixelLimit(bytes: ByteArray): Boolean {
        return MemoryCacheImageInputStream(ByteArrayInputStream(bytes)).use { s ->
            val reader = ImageIO.getImageReaders(s).asSequence().firstOrNull() ?: return@use false
            try {
                reader.input = s
                // Widened to Long so that width × height cannot overflow Int for large headers.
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
        val href = el.getAttributeNS("http://www.w3.org/1999/xlink", "href")
            .ifEmpty { el.getAttribute("href") }.trim()
        if (!href.startsWith("data:")) return
        val comma = href.indexOf(',')
        // Only media types ending in ";base64" are accepted. Percent-encoded data URIs are
        // skipped.
        if (comma < 0 || !href.substring(0, comma).endsWith(";base64")) return
        // The MIME decoder ignores line breaks and other characters outside the alphabet.
        // Malformed input becomes null and the image is skipped.
        val data = runCatching { Base64.getMimeDecoder().decode(href.substring(comma + 1)) }.getOrNull()
            ?: return
        if (exceedsPixelLimit(data)) return
        val bmp = PolyBitmap.decode(data) ?: return
        // Checked again after decoding, because bytes the probe could not read were let through
        // unchecked.
        if (bmp.width.toLong() * bmp.height > ImageLoader.maxImagePixels) return
        val x = len(p["x"], ctx, 0, 0f)
        val y = len(p["y"], ctx, 1, 0f)
        val iw = len(p["width"], ctx, 0, bmp.width.toFloat())
        val ih = len(p["height"], ctx, 1, bmp.height.toFloat())
        if (iw <= 0f || ih <= 0f) return
        val m = Mat.mul(Mat.mul(ctx.m, Mat.translate(x, y)),
            viewBoxMatrix(floatArrayOf(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat()), iw, ih, p["preserveAspectRatio"]))
        // A degenerate transform, such as a zero scale, cannot be inverted for sampling, so
        // nothing is drawn.
        val inv = Mat.invert(m) ?: return
        // Device-space coverage of the image rect (clipped to the canvas).
        val visible = Mat.map(m, Mat.rectPoly(floatArrayOf(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat())))
        // With preserveAspectRatio "slice", the mapped image can overflow its x/y/width/height
        // box. This coverage trims it back to that box.
        val clip = Mat.map(ctx.m, Mat.rectPoly(floatArrayOf(x, y, x + iw, y + ih)))
        val b = Raster.fill(listOf(visible), false, w, h, cov) ?: return
        val clipCov = polyCoverage(clip)
        // Premultiplied source for bilinear sampling.
        val src = FloatArray(bmp.width * bmp.height * 4)
        for (i in 0 until bmp.width * bmp.height) {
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
            // The 0.5 shifts convert between pixel centres and texel centres, so device pixel (xx,
            // yy) samples the source at its own centre rather than its corner.
            bilinear(src, bmp.width, bmp.height, inv[0] * ix + inv[2] * iy + inv[4] - 0.5f, inv[1] * ix + inv[3] * iy + inv[5] - 0.5f, false, tmp)
            val sa = tmp[3] * c
            if (sa <= 0f) continue
            val o = i * 4
            // Premultiplied source-over: new = src·c + dst·(1 − src alpha·c). For example, half
            // coverage of opaque white over opaque black gives 0.5.
            for (k in 0..3) dst[o + k] = tmp[k] * c + dst[o + k] * (1f - sa)
        }
    }

    // ---- geometry ------------------------------------------------------

    private fun bbox(el: Element, ctx: Ctx): FloatArray? = when (el.localName) {
        "g", "a", "svg", "switch", "symbol" -> groupBBox(el, ctx)
        "use" -> {
            val p = doc.props(el)
            val t = doc.href(el)
            // The active set stops a cycle of use references. It is removed again in finally so
            // that another use of the same target is still measured.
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

    private fun groupBBox(el: Element, ctx: Ctx): FloatArray? {
        var acc: FloatArray? = null
        for (c in SvgDoc.children(el)) {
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
        // Nesting deeper than 8 yields zero coverage, which clips everything. This also bounds
        // clip-path cycles longer than a direct self-reference.
        if (depth > 8) return out
        val p = doc.props(clipEl)
        var m = Mat.mul(ctx.m, Mat.parse(p["transform"]))
        // objectBoundingBox units without a bounding box give empty coverage.
        if (p["clipPathUnits"] == "objectBoundingBox") m = Mat.mul(m, bboxMatrix(bbox ?: return out))
        val c = FloatArray(w * h)
        val clipStyle = doc.styleOf(clipEl)
        for (child in SvgDoc.children(clipEl)) {
            if (!doc.isSvg(child) || doc.props(child)["display"] == "none") continue
            var cm = Mat.mul(m, Mat.parse(doc.props(child)["transform"]))
            var target = child
            var st = doc.derive(clipStyle, child)
            if (child.localName == "use") {
                target = doc.href(child) ?: continue
                val up = doc.props(child)
                cm = Mat.mul(Mat.mul(cm, Mat.translate(len(up["x"], ctx, 0, 0f), len(up["y"], ctx, 1, 0f))), Mat.parse(doc.props(target)["transform"]))
                st = doc.derive(st, target)
            }
            if (!st.visible || doc.props(target)["display"] == "none") continue
            val path = shapePath(target, Ctx(cm, st, ctx.vw, ctx.vh)) ?: continue
            val b = Raster.fill(path.transform(cm).flatten(0.03f).map { it.pts }, st.clipEvenOdd, w, h, c) ?: continue
            // a clip child may itself carry a clip-path
            val own = SvgDoc.urlRef(doc.props(child)["clip-path"])?.let { doc.ids[it] }
                ?.takeIf { it.localName == "clipPath" }
                ?.let { clipCoverage(it, Ctx(Mat.mul(m, Mat.parse(doc.props(child)["transform"])), st, ctx.vw, ctx.vh), path.bounds(), depth + 1) }
            for (y in b[1]..b[3]) for (x in b[0]..b[2]) {
                val i = y * w + x
                val cv = c[i] * (own?.get(i) ?: 1f)
                // Union of coverages as a + b − ab. For example, 0.5 and 0.5 give 0.75, and the
                // result never exceeds 1.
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
        // A mask that is already being rendered contributes zero coverage instead of recursing.
        if (!active.add(maskEl)) return out
        try {
        val p = doc.props(maskEl)
        val region = if (p["maskUnits"] == "userSpaceOnUse") {
            // Default region is −10% / 120% of the viewport. For example, vw = 100 gives x = −10
            // and width = 120.
            val x = len(p["x"], ctx, 0, -0.1f * ctx.vw); val y = len(p["y"], ctx, 1, -0.1f * ctx.vh)
            floatArrayOf(x, y, x + len(p["width"], ctx, 0, 1.2f * ctx.vw), y + len(p["height"], ctx, 1, 1.2f * ctx.vh))
        } else {
            val b = bbox ?: return out
            // Fractions of the bounding box. For example, a box spanning 0..50 gives x = −5 and
            // width = 60 by default.
            val x = b[0] + frac(p["x"], -.1f) * (b[2] - b[0]); val y = b[1] + frac(p["y"], -.1f) * (b[3] - b[1])
            floatArrayOf(x, y, x + frac(p["width"], 1.2f) * (b[2] - b[0]), y + frac(p["height"], 1.2f) * (b[3] - b[1]))
        }
        val contentM = if (p["maskContentUnits"] == "objectBoundingBox")
            Mat.mul(ctx.m, bboxMatrix(bbox ?: return out)) else ctx.m
        val layer = FloatArray(w * h * 4)
        renderChildren(maskEl, Ctx(contentM, doc.styleOf(maskEl), ctx.vw, ctx.vh), layer)
        val regionCov = polyCoverage(Mat.map(ctx.m, Mat.rectPoly(region)))
        // luminance is the default mask-type; "alpha" uses the content's alpha instead
        val alpha = p["mask-type"] == "alpha"
        for (i in out.indices) {
            val o = i * 4
            // Rec. 709 luminance weights. The result is clamped to 0..1 and then gated by the mask
            // region coverage.
            val v = if (alpha) layer[o + 3] else (0.2126f * layer[o] + 0.7152f * layer[o + 1] + 0.0722f * layer[o + 2])
            out[i] = v.coerceIn(0f, 1f) * regionCov[i]
        }
        } finally {
            active.remove(maskEl)
        }
        return out
    }
}
