package org.melmevik.compose.host.svg

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import org.melmevik.compose.render.PolyGlyphPage
import org.melmevik.compose.render.PolyGlyphPage.Face
import org.w3c.dom.Element
import org.w3c.dom.Node

/** Software renderer into float RGBA buffers. */
internal class SvgCanvas(
    private val doc: SvgDoc,
    private val w: Int,
    private val h: Int,
    private val active: HashSet<Element> = HashSet(),
) {
    private val cov = FloatArray(w * h)

    class Ctx(
        val m: FloatArray,
        val style: SvgStyle,
        val vw: Float,
        val vh: Float,
    )

    private fun buildPattern(pat: Element, ctx: Ctx, bbox: () -> FloatArray?, opacity: Float): SvgPaint? {
        fun attr(name: String): String? = doc.props(pat)[name]

        // Content lives on the reference chain.
        val content = chainChildren(pat, PATTERNS) { true }
        if (content.isEmpty()) return null
        // patternUnits defaults to objectBoundingBox, so any value other than userSpaceOnUse
        // counts as bounding-box units.
        val obb = attr("patternUnits") != "userSpaceOnUse"
        // A bounding box is needed only for bounding-box units, and without one the pattern yields
        // no paint.
        val b = if (obb || attr("patternContentUnits") == "objectBoundingBox") {
            bbox() ?: return null
        } else {
            null
        }
        // Tile rect; patternTransform and the CTM map it to device space.
        val frame: FloatArray
        val tw: Float
        val th: Float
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
        // A zero, negative or NaN-free empty tile disables the paint instead of dividing by zero
        // below.
        if (tw <= 0f || th <= 0f) return null
        // Maps tile user units to device space: CTM, then patternTransform, then the tile origin.
        val tileToDevice = Mat.mul(Mat.mul(ctx.m, Mat.parse(attr("patternTransform"))), Mat.translate(frame[0], frame[1]))
        val s = Mat.scaleOf(tileToDevice)
        // Tile pixel size follows device scale and is clamped to 1..1024. For example, tw 10 at
        // scale 3 gives 30 px.
        val pw = kotlin.math.ceil(tw * s).toInt().coerceIn(1, 1024)
        val ph = kotlin.math.ceil(th * s).toInt().coerceIn(1, 1024)
        val vb = viewBox(attr("viewBox"))
        val content0 = when {
            vb != null -> viewBoxMatrix(vb, tw, th, attr("preserveAspectRatio"))
            // The non-null assertion holds because the bounding box is always fetched when
            // patternContentUnits is objectBoundingBox.
            attr("patternContentUnits") == "objectBoundingBox" ->
                Mat.scale(b!![2] - b[0], b[3] - b[1])
            else -> Mat.identity()
        }
        // Content units go to tile pixels. When pw/tw is 3, one content unit spans 3 tile pixels.
        val mtile = Mat.mul(Mat.scale(pw / tw, ph / th), content0)
        val sub = SvgCanvas(doc, pw, ph, active)
        val tile = FloatArray(pw * ph * 4)
        // Percentage lengths inside the tile resolve against the viewBox size when one is given.
        val tctx = Ctx(mtile, doc.styleOf(pat), vb?.get(2) ?: ctx.vw, vb?.get(3) ?: ctx.vh)
        for (c in content) sub.render(c, tctx, tile)
        val inv = Mat.invert(Mat.mul(tileToDevice, Mat.scale(tw / pw, th / ph))) ?: return null
        return TilePaint(inv, tile, pw, ph, opacity)
    }

    private class TextGlyph(
        val face: Face,
        val id: Int,
        var x: Float,
        val y: Float,
        val size: Float,
        val advance: Float,
        val style: SvgStyle,
    )

    private class TextRun(val rasterizer: PolyGlyphPage.Rasterizer) {
        val glyphs = ArrayList<TextGlyph>()
        val xs = HashMap<Int, Float>()
        val ys = HashMap<Int, Float>()
        val dxs = HashMap<Int, Float>()
        val dys = HashMap<Int, Float>()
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
        val rasterizer = PolyGlyphPage.rasterizer ?: return emptyList()
        val run = TextRun(rasterizer)
        walkText(el, ctx.style, ctx, run)
        // The pen is pulled back with the trailing space so an end or middle anchor ignores its
        // width. This must run before finishChunk.
        if (run.lastSpace && run.glyphs.isNotEmpty()) { // drop a trailing space
            val last = run.glyphs.removeAt(run.glyphs.size - 1)
            run.penX -= last.advance
        }
        finishChunk(run)
        return run.glyphs
    }

    private fun textLengths(v: String?, ctx: Ctx, axis: Int, into: HashMap<Int, Float>, start: Int) {
        if (v == null) return
        var k = 0
        for (tok in v.split(DASH_SEPARATORS)) {
            if (tok.isEmpty()) continue
            // A token that is not a length still takes an index, so later values keep their glyph
            // positions.
            if (SvgDoc.length(tok) != null) into[start + k] = len(tok, ctx, axis, 0f)
            k++
        }
    }

    private fun walkText(el: Element, style: SvgStyle, ctx: Ctx, run: TextRun) {
        val p = doc.props(el)
        val start = run.index
        textLengths(p["x"], ctx, 0, run.xs, start)
        textLengths(p["y"], ctx, 1, run.ys, start)
        textLengths(p["dx"], ctx, 0, run.dxs, start)
        textLengths(p["dy"], ctx, 1, run.dys, start)
        var n = el.firstChild
        while (n != null) {
            when {
                n is Element -> {
                    if (doc.isSvg(n) && n.localName in TEXT_SPANS &&
                        doc.props(n)["display"] != "none"
                    ) {
                        walkText(n, doc.derive(style, n), ctx, run)
                    }
                }
                n.nodeType == Node.TEXT_NODE || n.nodeType == Node.CDATA_SECTION_NODE -> addText(n.nodeValue ?: "", style, run)
            }
            n = n.nextSibling
        }
    }

    private fun textFace(style: SvgStyle, run: TextRun): Face? = run.faces.getOrPut(style.family) {
        var face: Face? = null
        for (raw in style.family.split(',')) {
            val name = raw.trim().trim('\'', '"')
            if (name.isEmpty()) continue
            face = run.rasterizer.face(name)
            if (face != null) break
        }
        // Falls back to the default face when no listed family resolves.
        face ?: run.rasterizer.face("__default__")
    }

    private fun finishChunk(run: TextRun) {
        if (!run.chunkOpen) return
        run.chunkOpen = false
        val shift = when (run.chunkAnchor) {
            // Anchor 1 centres the chunk and anchor 2 ends it at the start point. A chunk spanning
            // x 10..50 shifts by -20 or -40.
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
            if (PolyGlyphPage.isIgnorable(cp)) continue
            val space = cp == 0x20 || cp == 0x0A || cp == 0x0D || cp == 0x09
            // Collapse runs of whitespace and drop leading whitespace.
            if (space && (run.lastSpace || !run.started)) continue
            run.started = true
            run.lastSpace = space
            val g = run.index++
            val jx = run.xs[g]
            val jy = run.ys[g]
            // A chunk starts at the first glyph or at any absolute x or y, and the previous chunk
            // is anchored first.
            if (!run.chunkOpen || jx != null || jy != null) {
                finishChunk(run)
                run.chunkOpen = true
                run.chunkStart = run.glyphs.size
                if (jx != null) run.penX = jx
                if (jy != null) run.penY = jy
                run.chunkX = run.penX
                run.chunkAnchor = style.anchor
            }
            run.dxs[g]?.let { run.penX += it }
            run.dys[g]?.let { run.penY += it }
            val render = if (space) 0x20 else cp
            var f = face
            var id = f.glyph(render)
            // Glyph id 0 means missing. Spaces never use a fallback face, and the next code point
            // is passed to the fallback lookup.
            if (id == 0 && !space) {
                val next = if (i < text.length) text.codePointAt(i) else 0
                val alt = PolyGlyphPage.fallback(render, next)
                val aid = alt?.glyph(render) ?: 0
                if (alt != null && aid != 0) {
                    f = alt
                    id = aid
                }
            }
            val adv = f.advance(id) * style.fontSize
            run.glyphs += TextGlyph(f, id, run.penX, run.penY, style.fontSize, adv, style)
            run.penX += adv
        }
    }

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
            // Approximates ascent as 0.8 and descent as 0.2 of size. For size 10 at baseline 100
            // this gives 92..102.
            y0 = min(y0, g.y - g.size * 0.8f)
            y1 = max(y1, g.y + g.size * 0.2f)
        }
        return floatArrayOf(x0, y0, x1, y1)
    }

    // Paint is resolved per contiguous style run, using that run's bounds.
    private fun drawText(glyphs: List<TextGlyph>, ctx: Ctx, dst: FloatArray) {
        // The clamp keeps 1/scale in stampGlyph finite.
        val scale = Mat.scaleOf(ctx.m).coerceAtLeast(1e-6f)
        var i = 0
        while (i < glyphs.size) {
            val st = glyphs[i].style
            var j = i
            // Runs group glyphs that share the same style object, compared by identity.
            while (j < glyphs.size && glyphs[j].style === st) j++
            if (st.visible) {
                val from = i
                val to = j
                paint(st.fill, st, ctx, { textBounds(glyphs, from, to) }, st.fillOpacity)?.let { paint ->
                    val b = intArrayOf(w, h, -1, -1)
                    for (k in i until j) stampGlyph(glyphs[k], ctx.m, scale, b)
                    if (b[2] >= b[0] && b[3] >= b[1]) {
                        composite(dst, cov, b, paint)
                        // Coverage is cleared over the inclusive bounds so the next run starts
                        // from zero.
                        for (y in b[1]..b[3]) cov.fill(0f, y * w + b[0], y * w + b[2] + 1)
                    }
                }
            }
            i = j
        }
    }

    /** Accumulates one glyph's coverage (glyph-pixel space to device) into [cov], growing [b]. */
    private fun stampGlyph(g: TextGlyph, m: FloatArray, scale: Float, b: IntArray) {
        val r = g.face.raster(g.id, g.size * scale) ?: return
        // Colour glyph rasters are not drawn here.
        if (r.color || r.w <= 0 || r.h <= 0) return
        val gm = Mat.mul(Mat.mul(m, Mat.translate(g.x, g.y)), Mat.scale(1f / scale, 1f / scale))
        val inv = Mat.invert(gm) ?: return
        val dev = Mat.mapRect(gm, floatArrayOf(r.offX, r.offY, r.offX + r.w, r.offY + r.h))
        // A one-pixel margin covers the bilinear footprint, clamped to the canvas.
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
                // The -0.5 aligns with raster sample centres.
                val gx = inv[0] * px + inv[2] * py + inv[4] - r.offX - 0.5f
                val gy = inv[1] * px + inv[3] * py + inv[5] - r.offY - 0.5f
                val x0i = floor(gx).toInt()
                val y0i = floor(gy).toInt()
                val fx = gx - x0i
                val fy = gy - y0i
                var c = 0f
                for (dy in 0..1) {
                    val sy = y0i + dy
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
                // Union of coverages stays within 0..1 for inputs in that range. For example, 0.5
                // and 0.5 give 0.75.
                cov[idx] = prev + c - prev * c
                if (x < b[0]) b[0] = x
                if (y < b[1]) b[1] = y
                if (x > b[2]) b[2] = x
                if (y > b[3]) b[3] = y
            }
        }
    }

    private fun imageRect(el: Element, ctx: Ctx): FloatArray? {
        val p = doc.props(el)
        val x = len(p["x"], ctx, 0, 0f)
        val y = len(p["y"], ctx, 1, 0f)
        val iw = len(p["width"], ctx, 0, 0f)
        val ih = len(p["height"], ctx, 1, 0f)
        // Written negated so NaN sizes are rejected too.
        if (!(iw > 0f && ih > 0f)) return null
        return floatArrayOf(x, y, x + iw, y + ih)
    }

    companion object {
        // Child elements that walkText descends into.
        private val TEXT_SPANS = setOf("tspan", "textPath")

        private val PATTERNS = setOf("pattern", "linearGradient", "radialGradient")

        // Comma and/or whitespace separated list items.
        private val DASH_SEPARATORS = Regex("[\\t\\n\\r ]*,[\\t\\n\\r ]*|[\\t\\n\\r ]+")
    }
}
