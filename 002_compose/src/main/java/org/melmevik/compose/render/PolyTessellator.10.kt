package org.melmevik.compose.render

import org.melmevik.compose.mc.McGlyph
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

abstract class PolyTessellator : PolyRenderer {
    /** A texture that [backdrop] samples in screen space. */
    protected class BackdropSource(
        val texture: Any,
        val width: Float,
        val height: Float,
        /** Whether texture row 0 is the top of the image. */
        val topDown: Boolean,
    )

    private var state = State(1f, 1f, 0f, 0f, 1f, null, null)

    private var shearX = 0f
    private var shearBase = 0f

    /** Draws one effect quad (underline/strikethrough) in logical space. */
    private fun mcEffect(x0: Float, y0: Float, x1: Float, y1: Float, color: Int) {
        val alpha = mulAlpha(color, state.alpha)
        if (invisible(alpha)) {
            return
        }
        beginWhite()
        val s = state
        // All four corners use one coordinate, so the quad samples a single point and draws one
        // flat color.
        val u = 0.001953125f
        quadPx(
            x0 * s.sx + s.tx, y0 * s.sy + s.ty,
            x1 * s.sx + s.tx, y1 * s.sy + s.ty,
            u, u, u, u,
            alpha,
        )
    }

    private fun mcLine(line: String, from: Int, to: Int, x: Float, top: Float, color: Int, scale: Float, shadow: Boolean, literal: Boolean, standIns: IntArray?) {
        val baseline = top + 7f * scale
        val rasterizer = PolyGlyphPage.rasterizer
        var strokeColor = color
        var bold = false
        var italic = false
        var under = false
        var strike = false

        var cursor = x
        var i = from
        val s = state
        // Italic slant of 0.25 logical x per logical y, converted to device units because the
        // shear is applied after scaling.
        val italicShear = 0.25f * s.sx / s.sy
        while (i < to) {
            val runStart = i
            val cp = line.codePointAt(i)
            i += Character.charCount(cp)

            /** § starts a Minecraft formatting code unless "literal" is set. */
            if (!literal && cp == '§'.code && i < to) {
                // Index 0-15 is a color, 16 l, 17 r, 18 m, 19 n, 20 o. Any other character gives
                // -1, which is consumed and ignored. A § in the last position is drawn as a glyph
                // instead.
                val code = "0123456789abcdeflrmno".indexOf(line[i].lowercaseChar())
                i++
                /** Reset formatting flags when a color/reset code (0-15 or 17) is seen. */
                if (code in 0..15 || code == 17) {
                    bold = false
                    italic = false
                    under = false
                    strike = false
                }

                if (code in 0..15) {
                    // Keeps the alpha of the base color and replaces only RGB.
                    strokeColor = (color and 0xFFFFFF.inv()) or MC_COLORS[code]
                    continue
                }

                when (code) {
                    16 -> bold = true
                    17 -> strokeColor = color
                    18 -> strike = true
                    19 -> under = true
                    20 -> italic = true
                }
                continue
            }

            // Shadow keeps alpha and quarters each channel. The 0xFC mask stops shifted bits
            // crossing into the next channel, so 0xFFFFFF becomes 0x3F3F3F.
            val fill = if (shadow) (strokeColor and 0xFFFFFF.inv()) or ((strokeColor and 0xFCFCFC) shr 2) else strokeColor
            val mc = mcGlyphFor(cp)
            val pad = if (shadow && mc != null) (mc.shadow - 1f) * scale else 0f
            /** Italic shear and the device-space row it pivots on. */
            shearX = if (italic) italicShear else 0f
            shearBase = (top + pad + 4f * scale) * s.sy + s.ty
            val penStart = cursor
            if (mc != null) {
                /** Stand-in substitution draws the replacement codepoint's glyph on the cell. */
                val ink = standIns?.takeIf { it[runStart] != 0 }?.let { mcGlyphFor(it[runStart]) } ?: mc
                /** Bold draws the glyph a second time, shifted by its offset. */
                mcGlyph(ink, cursor + pad, top + pad, scale, fill)
                if (bold) {
                    selfOverlapping()
                    mcGlyph(ink, cursor + pad + mc.offset * scale, top + pad, scale, fill)
                }
                cursor += (mc.advance + if (bold) mc.boldAdvance else 0f) * scale
            } else {
                val main = rasterizer?.let { face(it, if (bold) "minecraft-bold" else "minecraft") }
                /** Falls back to unifont when the minecraft face lacks the codepoint. */
                cursor += if (rasterizer != null && main != null && main.glyph(cp) != 0) {
                    val glyphSize = 10f * scale
                    beginDraw()
                    glyphRun(rasterizer, line, runStart, i, cursor, baseline, fill, main, glyphSize, 0f, false, false, 0f)
                    main.advance(main.glyph(cp)) * glyphSize
                } else {
                    val glyphSize = 8f * scale
                    // With no face, the codepoint advances nothing, and the effect quads for it
                    // are skipped.
                    if (rasterizer == null) continue
                    val uni = face(rasterizer, "unifont") ?: continue
                    beginDraw()
                    glyphRun(rasterizer, line, runStart, i, cursor, baseline, fill, uni, glyphSize, 0f, false, false, 0f)
                    uni.advance(uni.glyph(cp)) * glyphSize
                }
            }
            if (under || strike) {
                selfOverlapping()
            }
            if (under) {
                // Effects start one scale unit left of the pen and span rows 8-9 for underline and
                // 3.5-4.5 for strikethrough, below top.
                mcEffect(penStart + pad - scale, top + pad + 8f * scale, cursor + pad, top + pad + 9f * scale, fill)
            }
            if (strike) {
                mcEffect(penStart + pad - scale, top + pad + 3.5f * scale, cursor + pad, top + pad + 4.5f * scale, fill)
            }
        }
        // Later draws must not inherit the italic shear of the last glyph.
        shearX = 0f
    }

    private var mcSheet: PolyBitmap? = null
    private var mcSheetGlyph: PolyGlyphPage.Glyph? = null

    /** The atlas placement of a glyph sheet, cached for the last sheet until its page is retired. */
    private fun mcPlaced(b: PolyBitmap): PolyGlyphPage.Glyph? {
        // Compared by identity; a retired page forces a new atlas lookup.
        mcSheetGlyph?.takeIf { b === mcSheet && !it.page.retired }?.let { return it }
        val g = atlasBitmap(b)
        mcSheet = b
        mcSheetGlyph = g
        return g
    }

    private fun mcGlyph(g: McGlyph, x: Float, top: Float, scale: Float, color: Int) {
        val b = g.bitmap ?: return
        val alpha = mulAlpha(color, state.alpha)
        if (invisible(alpha)) return
        /**
         * Nearest sampling when the glyph has no pixel size or is drawn at least one
         * screen pixel per texel; otherwise the glyph's linear bitmap is used.
         */
        val s = state
        // The 0.001 tolerance keeps draws at exactly one pixel per texel on nearest sampling.
        val nearest = g.pixelWidth <= 0 || g.pixelHeight <= 0 ||
            abs(g.width * scale * s.sx) >= g.texelWidth - 0.001f &&
            abs(g.height * scale * s.sy) >= g.texelHeight - 0.001f
        val bitmap = if (nearest) b else g.linearBitmap ?: return
        /** Prefer the atlas page; fall back to the bitmap's own texture. */
        val placed = mcPlaced(bitmap)
        val page = placed?.page ?: bitmapTexture(bitmap)
        begin(page, premultiplied = !nearest, nearest = nearest)
        /** Linear glyphs are premultiplied, so the tint is scaled by its alpha. */
        val emit = if (nearest) alpha else scaleArgb(alpha or 0xFF000000.toInt(), (alpha ushr 24) / 255f)
        /** Nearest sampling is nudged by 1/256 of a texel. */
        val tu = if (nearest) (placed?.let { it.u1 - it.u0 } ?: 1f) / bitmap.width * 0.00390625f else 0f
        val tv = if (nearest) (placed?.let { it.v1 - it.v0 } ?: 1f) / bitmap.height * 0.00390625f else 0f
        val x0 = x * s.sx + s.tx
        val y0 = (top + g.top * scale) * s.sy + s.ty
        glyphQuad(
            x0, y0,
            x0 + g.width * scale * s.sx, y0 + g.height * scale * s.sy,
            (if (nearest) placed?.u(g.u0) ?: g.u0 else placed?.u0 ?: 0f) + tu,
            (if (nearest) placed?.v(g.v0) ?: g.v0 else placed?.v0 ?: 0f) + tv,
            (if (nearest) placed?.u(g.u1) ?: g.u1 else placed?.u1 ?: 1f) + tu,
            (if (nearest) placed?.v(g.v1) ?: g.v1 else placed?.v1 ?: 1f) + tv,
            emit,
        )
    }

    override fun image(bitmap: PolyBitmap, x: Float, y: Float, w: Float, h: Float, u0: Float, v0: Float, u1: Float, v1: Float, tint: Int, filterQuality: FilterQuality) {
        imageQuad(bitmap, x, y, w, h, u0, v0, u1, v1, tint, filterQuality, strict = true)
    }

    private fun imageQuad(bitmap: PolyBitmap, x: Float, y: Float, w: Float, h: Float, u0: Float, v0: Float, u1: Float, v1: Float, tint: Int, filterQuality: FilterQuality, strict: Boolean) {
        beginDraw()
        val alpha = mulAlpha(tint, state.alpha)
        // The 2-pixel margin keeps quads at the cull edge from being dropped.
        if (invisible(alpha) || cpuOnly || culled(x, y, x + w, y + h, 2f)) {
            return
        }
        val g = atlasBitmap(bitmap)
        val page = g?.page ?: bitmapTexture(bitmap)
        begin(page, premultiplied = false, nearest = filterQuality == FilterQuality.None)
        val s = state
        val x0 = x * s.sx + s.tx
        val y0 = y * s.sy + s.ty
        val x1 = x0 + w * s.sx
        val y1 = y0 + h * s.sy
        /** Nearest sampling is nudged by 1/256 of a texel, as in mcGlyph. */
        val tu = if (filterQuality == FilterQuality.None) (if (g != null) abs(g.u(1f) - g.u(0f)) else 1f) / bitmap.width * 0.00390625f else 0f
        val tv = if (filterQuality == FilterQuality.None) (if (g != null) abs(g.v(1f) - g.v(0f)) else 1f) / bitmap.height * 0.00390625f else 0f
        val ua = (g?.u(u0) ?: u0) + tu
        val va = (g?.v(v0) ?: v0) + tv
        val ub = (g?.u(u1) ?: u1) + tu
        val vb = (g?.v(v1) ?: v1) + tv
        // ua..vb stay unsorted so flipped draws keep their orientation. The Lo/Hi pairs are only
        // sampling bounds.
        var uLo = min(ua, ub); var uHi = max(ua, ub)
        var vLo = min(va, vb); var vHi = max(va, vb)
        /** Strict filtered draws pull inner edges in by half a texel so filtering stays inside the source rect. */
        if (strict && filterQuality != FilterQuality.None) {
            // Half a texel. For a 64-wide bitmap outside the atlas this is 1/128. Edges at 0 or 1
            // are left as they are.
            val exactU = (if (g != null) abs(g.u(1f) - g.u(0f)) else 1f) / bitmap.width * 0.5f
            val exactV = (if (g != null) abs(g.v(1f) - g.v(0f)) else 1f) / bitmap.height * 0.5f
            if (min(u0, u1) > 1e-5f) {
                uLo += exactU
            }
            if (max(u0, u1) < 0.99999f) {
                uHi -= exactU
            }
            if (min(v0, v1) > 1e-5f) {
                vLo += exactV
            }
            if (max(v0, v1) < 0.99999f) {
                vHi -= exactV
            }
            // A source narrower than one texel collapses to its midpoint rather than an inverted
            // range.
            if (uLo > uHi) {
                val m = (uLo + uHi) / 2f
                uLo = m; uHi = m
            }
            if (vLo > vHi) {
                val m = (vLo + vHi) / 2f
                vLo = m; vHi = m
            }
        }
        texturedQuad(x, y, w, h, x0, y0, x1, y1, ua, va, ub, vb, tint, uLo, uHi, vLo, vHi)
    }

    /**
     * Splits the span d0..d1, which maps to texture t0..t1, where t crosses lo or hi, so each
     * piece past a bound samples the clamped edge. Returns 2 to 4 points, so outD and outT need
     * room for 4. Example: d 0..10, t 0..1, lo 0.25, hi 0.75 gives d [0, 2.5, 7.5, 10] with t
     * [0.25, 0.25, 0.75, 0.75].
     */
    private fun slices(d0: Float, d1: Float, t0: Float, t1: Float, lo: Float, hi: Float, outD: FloatArray, outT: FloatArray): Int {
        outD[0] = d0
        outT[0] = t0.coerceIn(lo, hi)
        var n = 1
        var sampledEnd = t1.coerceIn(lo, hi)
        if (t1 != t0) {
            val near = if (t0 < t1) lo else hi
            val far = if (t0 < t1) hi else lo
            // The product is negative only when the bound lies strictly between t0 and t1.
            if ((near - t0) * (near - t1) < 0f) {
                val d = d0 + (near - t0) / (t1 - t0) * (d1 - d0)
                if (sampledPast(d0, d)) {
                    outD[n] = d; outT[n] = near; n++
                } else {
                    /** No pixel center before the cut: keep the start unclamped. */
                    outT[0] = t0
                }
            }
            if ((far - t0) * (far - t1) < 0f) {
                val d = d0 + (far - t0) / (t1 - t0) * (d1 - d0)
                if (sampledPast(d1, d)) {
                    outD[n] = d; outT[n] = far; n++
                } else {
                    /** No pixel center past the cut: keep the end unclamped. */
                    sampledEnd = t1
                }
            }
        }
        outD[n] = d1
        outT[n] = sampledEnd
        return n + 1
    }

    /**
     * Whether a pixel center lies strictly between `end` and `cut`, beyond a small
     * epsilon relative to their distance.
     */
    private fun sampledPast(end: Float, cut: Float): Boolean {
        val eps = abs(cut - end) * 0.002f
        // Pixel centers sit at k + 0.5. Example: end 0, cut 0.4 gives center 0.5, which is not
        // before 0.4, so false.
        return if (end <= cut) ceil(end - 0.5f) + 0.5f < cut - eps else floor(end - 0.5f) + 0.5f > cut + eps
    }

    /** The texture drawn by [backdrop], or null when none is available. */
    protected open fun backdropSource(): BackdropSource? = null

    override fun backdrop(x: Float, y: Float, w: Float, h: Float, alpha: Float) {
        beginDraw()
        val src = backdropSource() ?: return
        // Example: alpha 0.5 rounds to 128, giving 0x80FFFFFF.
        val tint = ((alpha.coerceIn(0f, 1f) * 255f).roundToInt() shl 24) or 0xFFFFFF
        if (mulAlpha(tint, state.alpha) ushr 24 == 0 || cpuOnly || src.width <= 0f || src.height <= 0f) {
            return
        }
        begin(src.texture, premultiplied = false)
        val s = state
        val x0 = x * s.sx + s.tx
        val y0 = y * s.sy + s.ty
        val x1 = x0 + w * s.sx
        val y1 = y0 + h * s.sy
        /** Flip v unless the texture rows run top-down. */
        val v0 = if (src.topDown) y0 / src.height else 1f - y0 / src.height
        val v1 = if (src.topDown) y1 / src.height else 1f - y1 / src.height
        texturedQuad(
            x, y, w, h,
            x0, y0, x1, y1,
            x0 / src.width, v0, x1 / src.width, v1,
            tint,
        )
    }
}
