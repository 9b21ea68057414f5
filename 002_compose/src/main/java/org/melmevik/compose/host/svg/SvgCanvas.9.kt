package org.melmevik.compose.host.svg

import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyGlyphPage
import org.w3c.dom.Element
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class SvgCanvas(
    private val doc: SvgDoc,
    private val width: Int,
    private val height: Int,
    private val active: HashSet<Element> = HashSet()
) {

    companion object {
        private val WHITESPACE = Regex("\\s+")

        /** Parses a viewBox attribute, returning null unless it has four numbers with a positive size. */
        fun viewBox(v: String?): FloatArray? {
            if (v == null) return null
            val n = SvgPath.numbers(v)
            return if (n.size == 4 && n[2] > 0f && n[3] > 0f) n else null
        }

        /** Maps the viewBox [vb] onto a [width] x [height] viewport following preserveAspectRatio [par]. */
        fun viewBoxMatrix(vb: FloatArray, width: Float, height: Float, par: String?): FloatArray {
            val sx = width / vb[2]
            val sy = height / vb[3]
            // "defer" may precede the alignment keyword, so dropping it leaves the alignment first
            // and meet/slice second.
            val parts = (par?.trim()?.split(WHITESPACE) ?: emptyList()).filter { it != "defer" }
            val align = parts.getOrNull(0) ?: "xMidYMid"
            if (align == "none") {
                // With "none" each axis scales on its own, so the aspect ratio is not kept.
                return floatArrayOf(sx, 0f, 0f, sy, -vb[0] * sx, -vb[1] * sy)
            }
            // slice scales until the viewport is covered and may crop. Meet, the default, scales
            // until the whole viewBox fits and may leave margins.
            val s = if (parts.getOrNull(1) == "slice") max(sx, sy) else min(sx, sy)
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
            return floatArrayOf(s, 0f, 0f, s, tx - vb[0] * s, ty - vb[1] * s)
        }

        /** Samples the RGBA buffer [src] at ([u], [v]) with bilinear filtering into the first four entries of [out]. */
        fun bilinear(src: FloatArray, sw: Int, sh: Int, u: Float, v: Float, wrap: Boolean, out: FloatArray) {
            val x0 = floor(u).toInt()
            val y0 = floor(v).toInt()
            val fx = u - x0
            val fy = v - y0
            out.fill(0f)
            for (j in 0 until 2) {
                for (i in 0 until 2) {
                    var x = x0 + i
                    var y = y0 + j
                    if (wrap) {
                        // Kotlin's mod is never negative, so taps left of or above the buffer wrap
                        // to the far edge.
                        x = x.mod(sw)
                        y = y.mod(sh)
                    } else {
                        // Without wrapping, taps outside the buffer repeat the edge pixel.
                        x = x.coerceIn(0, sw - 1)
                        y = y.coerceIn(0, sh - 1)
                    }
                    // The weights always sum to 1. For example, u = 2.25 gives fx = 0.25,
                    // weighting column 2 by 0.75 and column 3 by 0.25.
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

            val doc = SvgDoc.parse(svg) ?: return null
            val root = doc.root
            val p = doc.props(root)
            val vb = viewBox(p["viewBox"])
            val aw = absLen(p["width"])
            val ah = absLen(p["height"])
            val vw = vb?.get(2) ?: aw ?: ah ?: size.toFloat()
            val vh = vb?.get(3) ?: ah ?: aw ?: size.toFloat()
            if (vw <= 0f || vh <= 0f) return null

            // An absolute page size is used only when both width and height are given. Otherwise
            // the viewBox or fallback size is used.
            val pw = if (aw != null && ah != null) aw else vw
            val ph = if (aw != null && ah != null) ah else vh
            // For example, a 200 x 100 page at size 64 gives scale 0.32 and a 64 x 32 bitmap.
            val scale = size / max(pw, ph)
            // At least one pixel per side, so tiny or extreme aspect ratios still produce a
            // bitmap.
            val cw = max(1, (pw * scale).roundToInt())
            val ch = max(1, (ph * scale).roundToInt())
            // This uses per-axis ratios instead of scale, so rounding of cw and ch does not leave
            // an unfilled edge.
            val toPixels = Mat.scale(cw / pw, ch / ph)
            val m = vb?.let { Mat.mul(toPixels, viewBoxMatrix(it, pw, ph, p["preserveAspectRatio"])) } ?: toPixels
            val acc = SvgCanvas(doc, cw, ch).render(root, m, vw, vh)

            val px = ByteArray(cw * ch * 4)
            val ta = tint?.let { (it ushr 24) / 255f }
            for (i in 0 until cw * ch) {
                var a = acc[i * 4 + 3]
                if (ta != null) a *= ta
                if (a <= 0f) continue
                for (c in 0 until 3) {
                    // A tint replaces the colour entirely and keeps only the rendered coverage.
                    val v = if (tint != null) (tint shr (16 - c * 8) and 0xff) / 255f
                    else acc[i * 4 + c] / acc[i * 4 + 3]
                    px[i * 4 + c] = (v * 255f).roundToInt().coerceIn(0, 255).toByte()
                }
                px[i * 4 + 3] = (a * 255f).roundToInt().coerceIn(0, 255).toByte()
            }
            return PolyBitmap(cw, ch, px)
        }
    }

    class Ctx(val m: FloatArray, val style: SvgStyle, val vw: Float, val vh: Float)

    private class FBuf(val px: FloatArray, val linear: Boolean)

    private class TextGlyph(val face: PolyGlyphPage.Face, val id: Int, var x: Float, val y: Float, val size: Float, val advance: Float, val style: SvgStyle)

    private class TextRun(val rasterizer: PolyGlyphPage.Rasterizer) {
        val glyphs = ArrayList<TextGlyph>()
        val xs = HashMap<Int, Float>()
        val ys = HashMap<Int, Float>()
        val dxs = HashMap<Int, Float>()
        val dys = HashMap<Int, Float>()
        val faces = HashMap<String, PolyGlyphPage.Face>()
        var index = 0
        var penX = 0f
        var penY = 0f
        var chunkOpen = false
        var chunkStart = 0
        var chunkX = 0f
        var chunkAnchor = 0
        var lastSpace = false
        var started = false
    }
}
