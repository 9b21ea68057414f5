package org.melmevik.compose.host.svg

import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import org.w3c.dom.Element

class SvgCanvas(private val doc: SvgDoc, private val w: Int, private val h: Int) {

    class Ctx(val m: FloatArray, val style: SvgStyle, val vw: Float, val vh: Float)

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
        val p = doc.props(filter)
        /**
         * The default region is -10% origin and 120% size; for example, a bbox spanning 0..100
         * gives a region of -10..110.
         */
        val region = if (p["filterUnits"] == "userSpaceOnUse") {
            val x = len(p["x"], ctx, 0, -0.1f * ctx.vw)
            val y = len(p["y"], ctx, 1, -0.1f * ctx.vh)
            floatArrayOf(x, y, x + len(p["width"], ctx, 0, 1.2f * ctx.vw), y + len(p["height"], ctx, 1, 1.2f * ctx.vh))
        } else {
            // Bounding-box units need a bbox; without one, no filter output is produced.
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
         * The device rect grows outward to whole pixels and is clamped to the canvas; for example,
         * 10.3..20.6 becomes 10..21.
         */
        val r = intArrayOf(
            max(0, floor(dev[0]).toInt()), max(0, floor(dev[1]).toInt()),
            min(w, ceil(dev[2]).toInt()), min(h, ceil(dev[3]).toInt()),
        )
        if (r[0] >= r[2] || r[1] >= r[3]) return null

        val objectBbox = p["primitiveUnits"] == "objectBoundingBox"
        val bw = if (bbox != null) bbox[2] - bbox[0] else 1f
        val bh = if (bbox != null) bbox[3] - bbox[1] else 1f
        /**
         * Lengths of the transformed unit axes convert user-space sigma to device pixels; for
         * example, a scale of 2 turns stdDeviation 3 into 6 px.
         */
        val sx = sqrt(ctx.m[0] * ctx.m[0] + ctx.m[1] * ctx.m[1])
        val sy = sqrt(ctx.m[2] * ctx.m[2] + ctx.m[3] * ctx.m[3])

        /**
         * Cropping leaves every pixel outside r transparent, so primitives never read outside the
         * region.
         */
        val source = FBuf(cropped(src, r), linear = false)
        val results = HashMap<String, FBuf>()
        val last = Ref.ObjectRef<FBuf>()
        last.element = source

        val filterStyle = doc.styleOf(filter)
        for (prim in SvgDoc.children(filter)) {
            if (!doc.isSvg(prim)) continue
            val pp = doc.props(prim)
            val st = doc.derive(filterStyle, prim)
            val linear = st.linearFilters
            fun input(name: String?): FloatArray = applyFilterInput(this, linear, r, last, source, src, results, name)
            val out = when (prim.localName) {
                "feFlood" -> flood(pp, st, linear, r)
                "feGaussianBlur" -> {
                    val n = SvgPath.numbers(pp["stdDeviation"] ?: "0")
                    val dx = (n.getOrElse(0) { 0f } * if (objectBbox) bw else 1f) * sx
                    // A single stdDeviation number applies to both axes.
                    val dy = (n.getOrElse(1) { n.getOrElse(0) { 0f } } * if (objectBbox) bh else 1f) * sy
                    // A negative deviation yields a transparent result, not an error.
                    if (dx < 0f || dy < 0f) FloatArray(src.size) else blur(input(pp["in"]), dx, dy, r)
                }
                "feOffset" -> {
                    val dx = applyFilterNum(pp["dx"], 0f) * if (objectBbox) bw else 1f
                    val dy = applyFilterNum(pp["dy"], 0f) * if (objectBbox) bh else 1f
                    // The offset is a displacement, so only the linear part of the matrix maps it,
                    // without translation.
                    offset(input(pp["in"]), ctx.m[0] * dx + ctx.m[2] * dy, ctx.m[1] * dx + ctx.m[3] * dy, r)
                }
                "feBlend" -> blend(input(pp["in"]), input(pp["in2"]), pp["mode"] ?: "normal", r)
                "feColorMatrix" -> colorMatrix(input(pp["in"]), pp, r)
                "feComposite" -> composite2(input(pp["in"]), input(pp["in2"]), pp, r)
                "feMerge" -> {
                    val acc = FloatArray(src.size)
                    for (node in SvgDoc.children(prim)) if (node.localName == "feMergeNode") {
                        over(input(doc.props(node)["in"]), acc, r)
                    }
                    acc
                }
                "feDropShadow" -> {
                    val shapeIn = input(pp["in"])
                    val n = SvgPath.numbers(pp["stdDeviation"] ?: "2")
                    // Shadow inherits the element's flood-color.
                    val alpha = FloatArray(src.size).also {
                        // The shadow uses only the input's alpha channel.
                        for (i in 0 until w * h) it[i * 4 + 3] = shapeIn[i * 4 + 3]
                    }
                    val dxv = applyFilterNum(pp["dx"], 2f) * if (objectBbox) bw else 1f
                    val dyv = applyFilterNum(pp["dy"], 2f) * if (objectBbox) bh else 1f
                    val bdx = (n.getOrElse(0) { 0f } * if (objectBbox) bw else 1f) * sx
                    val bdy = (n.getOrElse(1) { n.getOrElse(0) { 0f } } * if (objectBbox) bh else 1f) * sy
                    val blurred = if (bdx < 0f || bdy < 0f) FloatArray(src.size) else blur(alpha, bdx, bdy, r)
                    val shadow = offset(blurred, ctx.m[0] * dxv + ctx.m[2] * dyv, ctx.m[1] * dxv + ctx.m[3] * dyv, r)
                    val color = flood(pp, st, linear, r)
                    for (i in 0 until w * h) {
                        val a = shadow[i * 4 + 3]
                        // The premultiplied flood color is scaled by the shadow's alpha.
                        for (c in 0..3) shadow[i * 4 + c] = color[i * 4 + c] * a
                    }
                    over(shapeIn, shadow, r)
                    shadow
                }
                // Unsupported primitives pass their input through.
                else -> input(pp["in"])
            }
            val res = FBuf(cropped(out, r), linear)
            // Empty result names are not registered, and a repeated name replaces the earlier
            // buffer.
            pp["result"]?.takeIf { it.isNotEmpty() }?.let { results[it] = res }
            last.element = res
        }
        // The filter's output is returned in sRGB.
        return convert(last.element, linear = false, r).px
    }

    private fun cropped(src: FloatArray, r: IntArray): FloatArray {
        val out = FloatArray(src.size)
        for (y in r[1] until r[3]) System.arraycopy(src, (y * w + r[0]) * 4, out, (y * w + r[0]) * 4, (r[2] - r[0]) * 4)
        return out
    }

    /** Converts [b] between sRGB and linearRGB (alpha passes through). */
    private fun convert(b: FBuf, linear: Boolean, r: IntArray): FBuf {
        // When the space already matches, the same buffer is returned, not a copy.
        if (b.linear == linear) return b
        val out = b.px.copyOf()
        for (y in r[1] until r[3]) for (x in r[0] until r[2]) {
            val o = (y * w + x) * 4
            val a = out[o + 3]
            // Fully transparent pixels are skipped, which avoids dividing by zero alpha.
            if (a <= 0f) continue
            for (c in 0..2) {
                // The color is unpremultiplied and clamped before the transfer curve, then
                // premultiplied again.
                val v = (out[o + c] / a).coerceIn(0f, 1f)
                out[o + c] = (if (linear) toLinear(v) else toSrgb(v)) * a
            }
        }
        return FBuf(out, linear)
    }

    /**
     * These are the standard sRGB piecewise transfer curves.
     */
    private fun toLinear(v: Float) = if (v <= 0.04045f) v / 12.92f else ((v + 0.055f) / 1.055f).toDouble().pow(2.4).toFloat()
    private fun toSrgb(v: Float) = if (v <= 0.0031308f) v * 12.92f else (1.055 * v.toDouble().pow(1.0 / 2.4) - 0.055).toFloat()

    private fun flood(pp: Map<String, String>, st: SvgStyle, linear: Boolean, r: IntArray): FloatArray {
        // An unparseable color falls back to opaque black.
        val color = SvgColor.parse(pp["flood-color"] ?: "black", st.color) ?: 0xFF000000.toInt()
        // Opacity is the color's own alpha times flood-opacity, and the RGB below is premultiplied
        // by it.
        val op = (color ushr 24) / 255f * (pp["flood-opacity"]?.let { SvgDoc.opacity(it) } ?: 1f)
        val rgb = floatArrayOf(((color shr 16) and 0xFF) / 255f, ((color shr 8) and 0xFF) / 255f, (color and 0xFF) / 255f)
        // The flood color is converted so it matches a linearRGB buffer.
        if (linear) for (c in 0..2) rgb[c] = toLinear(rgb[c])
        val out = FloatArray(w * h * 4)
        for (y in r[1] until r[3]) for (x in r[0] until r[2]) {
            val o = (y * w + x) * 4
            out[o] = rgb[0] * op; out[o + 1] = rgb[1] * op; out[o + 2] = rgb[2] * op; out[o + 3] = op
        }
        return out
    }

    private fun blur(src: FloatArray, sx: Float, sy: Float, r: IntArray): FloatArray {
        var cur = src
        // The blur is separable: a horizontal pass, then a vertical one. A zero sigma skips that
        // axis, and if both are zero the input is returned as is.
        if (sx > 0f) cur = blur1(cur, sx, true, r)
        if (sy > 0f) cur = blur1(cur, sy, false, r)
        return cur
    }

    private fun blur1(src: FloatArray, sigma: Float, horizontal: Boolean, r: IntArray): FloatArray {
        // Blur radius is three sigma, clamped to 1..512 pixels; for example, sigma 1.5 gives rad 5
        // and an 11-tap kernel. Normalizing makes the weights sum to 1.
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
                // Taps outside r are dropped without renormalizing, so the blur fades toward
                // transparent at the region edges.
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
            // Nearest sampling takes the pixel center minus the shift; for example, x=10 with
            // dx=1.4 reads floor(9.1)=9.
            val xx = floor(x + .5f - dx).toInt()
            val yy = floor(y + .5f - dy).toInt()
            if (xx in r[0] until r[2] && yy in r[1] until r[3]) System.arraycopy(src, (yy * w + xx) * 4, out, (y * w + x) * 4, 4)
        }
        return out
    }

}
