package org.melmevik.compose.render

import org.melmevik.compose.mc.McGlyph
import org.melmevik.compose.mc.McGlyphs
import kotlin.math.ceil
import kotlin.math.roundToInt

abstract class PolyTessellator : PolyRenderer {
    private var state = State(1f, 1f, 0f, 0f, 1f, null, null)
    private var boxes = FloatArray(24 * 4)
    // The current blend mode, as an int.
    private var wantBlend = 0

    // Top of line [index], snapped so the line starts on a device pixel unless the state is
    // rotated or degenerate.
    private fun mcLineTop(y: Float, index: Int, scale: Float): Float {
        val step = index * 9f * scale
        val s = state
        if (s.rot != null || s.sy == 0f) return y + step
        val ty = y * s.sy + s.ty
        val sy = step * s.sy
        // The line offset and the translation are rounded separately, so every line starts on a
        // device pixel. With y=10, index 1, scale 1, sy=1.5, ty=0: device top 15, step 13.5 rounds
        // to 14, so the result is 19.333 and 19.333*1.5 = 29.
        return y + step + (ty.roundToInt() - ty + sy.roundToInt() - sy) / s.sy
    }

    // Index of the first pixel whose center lies at or past [edge], less a 1/512 px tolerance.
    private fun coveredFrom(edge: Float): Float {
        // Edge 10.5 gives 10, since pixel 10's centre is at 10.5; edge 10.6 gives 11.
        return ceil(edge - 0.5f - (1f / 512f))
    }

    // Horizontal shear for glyph quads, applied relative to the baseline [shearBase].
    private var shearX = 0f
    private var shearBase = 0f

    // A glyph quad, sheared along x around [shearBase] when [shearX] is set; with a positive
    // factor the top leans right.
    private fun glyphQuad(x0: Float, y0: Float, x1: Float, y1: Float, u0: Float, v0: Float, u1: Float, v1: Float, color: Int) {
        if (shearX == 0f) {
            quadPx(x0, y0, x1, y1, u0, v0, u1, v1, color)
            return
        }
        // A point above the baseline (smaller y) shifts right. With shearX=0.25, shearBase=8 and
        // y0=0, the top edge moves 2 px.
        val s0 = shearX * (shearBase - y0)
        val s1 = shearX * (shearBase - y1)
        vertex(x0 + s0, y0, u0, v0, color)
        vertex(x0 + s1, y1, u0, v1, color)
        vertex(x1 + s1, y1, u1, v1, color)
        vertex(x1 + s0, y0, u1, v0, color)
    }

    // Glyphs from the current McGlyphs source, cached for codepoints below 2048 and reset when
    // the source or the font revision changes.
    private var mcSource: ((Int) -> McGlyph?)? = null
    private var mcSourceRevision = -1
    private var mcCached: Array<McGlyph?>? = null
    private var mcKnown: BooleanArray? = null

    // Scratch buffer for the outline's device-space boxes, grown as needed.
    private var outlineBoxes = FloatArray(64)

    // Whether Minecraft text snaps its left edge to a device pixel.
    private var snapMcX = true

    override fun mcText(text: String, x: Float, y: Float, color: Int, shadow: Boolean, scale: Float) =
        mcText(text, x, y, color, shadow, scale, literal = false)

    override fun mcText(text: String, x: Float, y: Float, color: Int, shadow: Boolean, scale: Float, literal: Boolean) {
        if (cpuOnly) return
        // Obfuscated text goes through the animated path so its glyphs can be scrambled.
        if (!literal && mcObfuscates(text)) {
            val snap = snapMcX
            mcAnimated(text, x, y, scale) { mcTextDrawn(text, x, y, color, shadow, scale, false, snap, mcStandIns(text)) }
            return
        }
        mcTextDrawn(text, x, y, color, shadow, scale, literal, snapMcX, null)
    }

    private fun mcTextDrawn(
        text: String, x: Float, y: Float, color: Int, shadow: Boolean, scale: Float,
        literal: Boolean, snap: Boolean, standIns: IntArray?,
    ) {
        val x = if (snap) mcLineLeft(x) else x
        if (shadow) {
            beginDraw()
            // The shadow is drawn first, offset by one scaled pixel right and down, so the main
            // text covers it.
            mcLines(text, x + scale, y, scale, color, scale, true, literal, standIns)
        }
        beginDraw()
        mcLines(text, x, y, 0f, color, scale, false, literal, standIns)
    }

    // Draws an animated run; [x], [y], [w], [h] bound its ink. Subclasses may track the area,
    // the default just draws.
    protected open fun mcTextAnimated(x: Float, y: Float, w: Float, h: Float, draw: PolyTessellator.() -> Unit) {
        draw()
    }

    // Hands an obfuscated run to [mcTextAnimated] with its bounds, padded by 16 px at [scale].
    private fun mcAnimated(
        text: String, x: Float, y: Float, scale: Float,
        draw: PolyTessellator.() -> Unit,
    ) {
        var lines = 1
        var i = 0
        while (true) {
            val end = mcLineEnd(text, i)
            if (end >= text.length) break
            i = mcNextLine(text, end)
            lines++
        }
        // The height covers every line at 9 px each: "a\nb" at scale 2 gives 2*9*2 + 64 = 100.
        val pad = 16f * scale
        mcTextAnimated(
            x - pad, y - pad,
            McGlyphs.width(text, scale) + 2f * pad,
            ((lines - 1) * 9f + 9f) * scale + 2f * pad,
            draw,
        )
    }

    // Whether any line of [text] has a glyph under §k, when an obfuscation source is set.
    private fun mcObfuscates(text: String): Boolean {
        // The case-insensitive contains lets §K through as well. It is only a fast reject before
        // the exact scan.
        if (McGlyphs.obfuscate == null || !text.contains("§k", ignoreCase = true)) return false
        var i = 0
        while (true) {
            val end = mcLineEnd(text, i)
            var obf = false
            var j = i
            while (j < end) {
                val cp = text.codePointAt(j)
                j += Character.charCount(cp)
                // 167 is the section sign that starts a formatting code.
                if (cp != 167 || j >= end) {
                    if (obf) return true
                    continue
                }
                val code = text[j++].lowercaseChar()
                when {
                    code == 'k' -> obf = true
                    code == 'r' || code in '0'..'9' || code in 'a'..'f' -> obf = false
                    // Other formatting codes keep the current state.
                }
            }
            if (end >= text.length) return false
            i = mcNextLine(text, end)
        }
    }

    // Stand-in codepoints for the obfuscated glyphs, indexed by string position; null when no
    // obfuscation source is set.
    private fun mcStandIns(text: String): IntArray? {
        val ob = McGlyphs.obfuscate ?: return null
        // Entries are indexed by the absolute UTF-16 start of each codepoint; entries outside §k
        // runs stay 0.
        val out = IntArray(text.length)
        var i = 0
        while (true) {
            val end = mcLineEnd(text, i)
            var obf = false
            var j = i
            while (j < end) {
                val at = j
                val cp = text.codePointAt(j)
                j += Character.charCount(cp)
                if (cp != 167 || j >= end) {
                    if (obf) out[at] = ob(cp)
                    continue
                }
                val code = text[j++].lowercaseChar()
                when {
                    code == 'k' -> obf = true
                    code == 'r' || code in '0'..'9' || code in 'a'..'f' -> obf = false
                }
            }
            if (end >= text.length) return out
            i = mcNextLine(text, end)
        }
    }

    // Calls [emit] with the position and codepoint of each glyph under §k; §r or a colour code
    // ends the run.
    private inline fun mcEachObfuscated(text: String, emit: (Int, Int) -> Unit) {
        var i = 0
        while (true) {
            val end = mcLineEnd(text, i)
            var obf = false
            var j = i
            while (j < end) {
                val at = j
                val cp = text.codePointAt(j)
                j += Character.charCount(cp)
                if (cp != 167 || j >= end) {
                    if (obf) emit(at, cp)
                    continue
                }
                val code = text[j++].lowercaseChar()
                when {
                    code == 'k' -> obf = true
                    code == 'r' || code in '0'..'9' || code in 'a'..'f' -> obf = false
                }
            }
            if (end >= text.length) return
            i = mcNextLine(text, end)
        }
    }

    private fun mcLines(
        text: String, x: Float, y: Float, yBias: Float, color: Int, scale: Float,
        shadow: Boolean, literal: Boolean, standIns: IntArray?,
    ) {
        var i = 0
        var line = 0
        while (true) {
            val end = mcLineEnd(text, i)
            val yt = mcLineTop(y, line, scale) + yBias
            // Lines are culled with a margin of 16 scaled pixels above and below the 9-pixel line.
            if (!lineCulled(yt - 16f * scale, yt + (9f + 16f) * scale, 0f)) {
                mcLine(text, i, end, x, yt, color, scale, shadow, literal, standIns)
            }
            if (end >= text.length) return
            i = mcNextLine(text, end)
            line++
        }
    }

    // End of the line starting at [start]: the next '\n' or '\r', or the text's length.
    private fun mcLineEnd(text: String, start: Int): Int {
        var i = start
        // A lone '\r' also ends a line.
        while (i < text.length && text[i] != '\n' && text[i] != '\r') i++
        return i
    }

    // [end] is the newline position [mcLineEnd] returned; a CRLF consumes both characters.
    private fun mcNextLine(text: String, end: Int): Int =
        if (text[end] == '\r' && end + 1 < text.length && text[end + 1] == '\n') end + 2 else end + 1

    // The glyph for [cp] from the current McGlyphs source, or null when no source is set.
    private fun mcGlyphFor(cp: Int): McGlyph? {
        val source = McGlyphs.source ?: return null
        val revision = FontManager.revision
        // Negative codepoints also skip the cache.
        if (cp !in 0 until 2048) return source(cp) // outside the cached range: asked every time
        var cache = mcCached
        var known = mcKnown
        // Both arrays are needed because a null glyph is a valid cached answer; known marks which
        // slots have been asked, so missing glyphs are not looked up again.
        if (cache == null || known == null) {
            cache = arrayOfNulls(2048)
            known = BooleanArray(2048)
            mcCached = cache
            mcKnown = known
            mcSource = source
            mcSourceRevision = revision
        } else if (source !== mcSource || revision != mcSourceRevision) {
            mcSource = source
            mcSourceRevision = revision
            cache.fill(null)
            known.fill(false)
        }
        if (known[cp]) return cache[cp]
        val g = source(cp)
        cache[cp] = g
        known[cp] = true
        return g
    }

    override fun mcText(
        text: String,
        x: Float,
        y: Float,
        color: Int,
        shadow: Boolean,
        scale: Float,
        literal: Boolean,
        snapX: Boolean,
    ) {
        withMcX(snapX) { if (literal) mcText(text, x, y, color, shadow, scale, literal = true) else mcText(text, x, y, color, shadow, scale) }
    }

    override fun mcTextOutline(text: String, x: Float, y: Float, color: Int, outlineColor: Int, scale: Float) =
        mcTextOutline(text, x, y, color, outlineColor, scale, literal = false)

    override fun mcTextOutline(text: String, x: Float, y: Float, color: Int, outlineColor: Int, scale: Float, literal: Boolean) {
        beginDraw()
        if (cpuOnly) return
        if (!literal && mcObfuscates(text)) {
            val snap = snapMcX
            mcAnimated(text, x, y, scale) { mcTextOutlined(text, x, y, color, outlineColor, scale, false, snap, mcStandIns(text)) }
            return
        }
        mcTextOutlined(text, x, y, color, outlineColor, scale, literal, snapMcX, null)
    }

    private fun mcTextOutlined(
        text: String, x: Float, y: Float, color: Int, outlineColor: Int, scale: Float,
        literal: Boolean, snap: Boolean, standIns: IntArray?,
    ) {
        val x = if (snap) mcLineLeft(x) else x
        // The outline is drawn first so the text lands on top of it.
        mcOutlineQuads(text, x, y, mulAlpha(outlineColor, state.alpha), scale, literal, standIns)
        if (standIns == null) {
            // snapX is false because x is already snapped above.
            mcText(text, x, y, color, shadow = false, scale, literal, snapX = false)
        } else {
            mcTextDrawn(text, x, y, color, shadow = false, scale, literal = false, snap = false, standIns)
        }
    }

    // Text that inverts what lies under it: the outline boxes are filled with [color] inside a
    // layer, then the text is drawn over them with blend mode 2. Without layer and blend support
    // the text is drawn plainly.
    internal fun mcTextStroke(text: String, x: Float, y: Float, color: Int, scale: Float, literal: Boolean, snapX: Boolean) {
        if (!layered || !blendSupported(2) || !McGlyphs.available()) {
            mcText(text, x, y, color, shadow = false, scale, literal, snapX)
            return
        }
        if (cpuOnly) return
        val standIns = if (!literal && mcObfuscates(text)) mcStandIns(text) else null
        val hold = snapMcX
        snapMcX = snapX
        try {
            val lx = if (snapMcX) mcLineLeft(x) else x
            val outerBlend = wantBlend
            // The layer takes the caller's blend mode, so the whole result composites as the
            // surrounding drawing would.
            saveLayerBlend(1f, outerBlend)
            blend(0)
            try {
                beginDraw()
                mcOutlineQuads(text, lx, y, mulAlpha(color, state.alpha), scale, literal, standIns)
                blend(2)
                beginDraw()
                // The text is opaque black drawn with mode 2 over the filled boxes inside the
                // layer.
                mcLines(text, lx, y, 0f, 0xFF000000.toInt(), scale, false, literal, standIns)
                blend(0)
            } finally {
                // The layer is restored before the outer blend mode is set again, even if drawing
                // throws.
                restore()
                blend(outerBlend)
            }
        } finally {
            snapMcX = hold
        }
    }

    // Fills the union of the glyph outline rectangles, in device pixels, with [c].
    private fun mcOutlineQuads(
        text: String, x: Float, y: Float, c: Int, scale: Float,
        literal: Boolean, standIns: IntArray?,
    ) {
        val ras = PolyGlyphPage.rasterizer
        // Nothing to draw for a transparent colour or without a rasterizer.
        if (c ushr 24 == 0 || ras == null) return
        var s = state
        var boxes = outlineBoxes
        var n = 0
        var lines = 0
        var i = 0
        while (true) {
            val end = mcLineEnd(text, i)
            // A single-line text is used as it is, without copying a substring.
            val row = if (i == 0 && end == text.length) text else text.substring(i, end)
            val line = lines++
            val mt = mcOutlineRects(ras, row, literal, sharedAtlas, standIns, i)
            val yt = mcLineTop(y, line, scale)
            var r = 0
            while (r < mt.size) {
                val ax = coveredFrom((x + mt[r] * scale) * s.sx + s.tx)
                val ay = coveredFrom((yt + mt[r + 1] * scale) * s.sy + s.ty)
                val bx = coveredFrom((x + mt[r + 2] * scale) * s.sx + s.tx)
                val by = coveredFrom((yt + mt[r + 3] * scale) * s.sy + s.ty)
                // Skip boxes that cover no whole pixel.
                if (ax != bx && ay != by) {
                    // The buffer doubles and is stored back, so later calls reuse the larger one.
                    if (n + 4 > boxes.size) {
                        boxes = boxes.copyOf(boxes.size * 2)
                        outlineBoxes = boxes
                    }
                    // min and max keep each box ordered when a negative scale flips it.
                    boxes[n++] = minOf(ax, bx)
                    boxes[n++] = minOf(ay, by)
                    boxes[n++] = maxOf(ax, bx)
                    boxes[n++] = maxOf(ay, by)
                }
                r += 4
            }
            if (end >= text.length) break
            i = mcNextLine(text, end)
        }
        if (n == 0) return
        beginWhite()
        // Fixed UV for the untextured fill.
        val wuv = 10f / 5120f
        if (lines == 1) { // a single line: draw the boxes as they are
            for (k in 0 until n step 4) {
                quadPx(boxes[k], boxes[k + 1], boxes[k + 2], boxes[k + 3], wuv, wuv, wuv, wuv, c)
            }
            return
        }
        // Several lines: split at every box edge in y and draw the x-union of the boxes spanning
        // each band, so overlapping boxes are not filled twice.
        val ys = FloatArray(n / 2)
        run {
            var m = 0
            var k = 1
            while (m < ys.size) { ys[m] = boxes[k]; ys[m + 1] = boxes[k + 2]; m += 2; k += 4 }
            ys.sort()
        }
        val order = (0 until n step 4).sortedBy { boxes[it + 1] }
        val active = ArrayList<Int>()
        var next = 0
        for (b in 0 until ys.size - 1) {
            val y0 = ys[b]
            val y1 = ys[b + 1]
            // Bands of zero height come from equal edges and draw nothing.
            if (y1 == y0) continue
            // Boxes whose bottom is at or above the band top no longer cover it.
            active.removeAll { boxes[it + 3] <= y0 }
            while (next < order.size && boxes[order[next] + 1] <= y0) active.add(order[next++])
            // Sorting by left edge lets overlapping or touching boxes merge into one run.
            active.sortBy { boxes[it] }
            var run0 = 0f
            // The run starts at negative infinity so the first box always opens a run; the initial
            // run0 is never drawn.
            var run1 = Float.NEGATIVE_INFINITY
            for (k in active) {
                if (boxes[k] > run1) {
                    if (run1 > run0) quadPx(run0, y0, run1, y1, wuv, wuv, wuv, wuv, c)
                    run0 = boxes[k]
                    run1 = boxes[k + 2]
                } else {
                    run1 = maxOf(run1, boxes[k + 2])
                }
            }
            if (run1 > run0) quadPx(run0, y0, run1, y1, wuv, wuv, wuv, wuv, c)
        }
    }

    override fun mcTextOutline(
        text: String,
        x: Float, y: Float,
        color: Int, outlineColor: Int,
        scale: Float,
        literal: Boolean,
        snapX: Boolean,
    ) {
        withMcX(snapX) {
            if (literal) mcTextOutline(text, x, y, color, outlineColor, scale, literal = true) else mcTextOutline(text, x, y, color, outlineColor, scale)
        }
    }

    private inline fun withMcX(snapX: Boolean, body: () -> Unit) {
        val hold = snapMcX
        snapMcX = snapX
        try {
            body()
        } finally {
            snapMcX = hold
        }
    }

    // [x] shifted so the line starts on a device pixel, unless the state is rotated or degenerate.
    private fun mcLineLeft(x: Float): Float {
        val s = state
        if (s.rot != null || s.sx == 0f) return x
        val tx = x * s.sx + s.tx
        // With x=5, sx=2, tx=0.3: device 10.3 rounds to 10, so x becomes 4.85 and 4.85*2+0.3 = 10.
        return x + (tx.roundToInt() - tx) / s.sx
    }

}
