package org.melmevik.compose.mc

import androidx.compose.runtime.internal.StabilityInferred
import kotlin.DeprecationLevel
import org.melmevik.compose.render.PolyGlyphPage

/**
 * Measures Minecraft text through the [measureWidth], [measureHeight] and [measureLiteralWidth] callbacks when they
 * are installed, and through the bundled fonts otherwise. Literal measuring counts section signs as glyphs instead of
 * formatting codes.
 *
 * ```kotlin
 * val width = measureTextWidth("Hello", scale = 2f)
 * ```
 */
@StabilityInferred(parameters = 1)
object McFontQueue {
    var measureWidth: ((String, Float) -> Float)? = null

    var measureHeight: ((Float) -> Float)? = null

    var measureLiteralWidth: ((String, Float) -> Float)? = null

    @Deprecated(
        "Minecraft text is drawn by the active PolyRenderer",
        level = DeprecationLevel.HIDDEN,
    )
    var renderer: ((Any, String, Float, Float, Int, Boolean, Float) -> Unit)? = null

    @Deprecated(
        "Minecraft text is drawn by the active PolyRenderer",
        level = DeprecationLevel.HIDDEN,
    )
    var outlineRenderer: ((Any, String, Float, Float, Int, Int, Float) -> Unit)? = null

    fun measureTextWidth(text: String, scale: Float): Float = measureWidth?.invoke(text, scale) ?: bundledWidth(text, scale, literal = false)

    /**
     * Without a section sign, literal and formatted widths match, so only text containing one uses
     * the literal callback.
     */
    fun measureTextWidth(text: String, scale: Float, literal: Boolean): Float = if (literal && text.contains('§')) measureLiteralWidth?.invoke(text, scale) ?: bundledWidth(text, scale, literal = true) else measureTextWidth(text, scale)

    fun measureTextHeight(scale: Float): Float = measureHeight?.invoke(scale) ?: (9f * scale)

    /**
     * Each line is one text height, less one scale unit overall. Three lines at scale 2 with the
     * default height give 3 * 18 - 2 = 52.
     */
    fun measureBlockHeight(lines: Int, scale: Float): Float = lines * measureTextHeight(scale) - scale

    // Advances at scale 1 for chars below 0x590, cached for the current rasterizer.
    private val advances = FloatArray(0x0590) { Float.NaN }

    @Volatile private var advancesFor: PolyGlyphPage.Rasterizer? = null

    // Width from the bundled fonts, used when no measuring callback is installed.
    private fun bundledWidth(text: String, scale: Float, literal: Boolean): Float {
        // With no rasterizer, every char counts 6 units, so "abc" at scale 2 is 36.
        val r = PolyGlyphPage.rasterizer ?: return text.length * 6f * scale
        // The cache holds only non-bold advances, so text whose section codes could turn bold on
        // must take the scan.
        if ('§' !in text) {
            // Cached advances belong to one rasterizer instance, and a different one clears them
            // all.
            if (advancesFor !== r) {
                advances.fill(Float.NaN)
                advancesFor = r
            }
            var w = 0f
            for (ch in text) {
                val code = ch.code
                if (code < advances.size) {
                    var a = advances[code]
                    if (a.isNaN()) {
                        // Glyph index 0 means the minecraft face lacks the char, so unifont is
                        // tried. If neither face is loaded, the whole text goes to the scan.
                        a = r.face("minecraft")?.takeIf { it.glyph(code) != 0 }?.let { it.advance(it.glyph(code)) * 10f }
                            ?: r.face("unifont")?.let { it.advance(it.glyph(code)) * 8f } ?: return@bundledWidth bundledWidthScan(
                            r,
                            text,
                            scale,
                            literal,
                        )
                        advances[code] = a
                    }
                    w += a * scale
                } else {
                    // Chars past the cache take the general scan.
                    return bundledWidthScan(r, text, scale, literal)
                }
            }
            return w
        }
        return bundledWidthScan(r, text, scale, literal)
    }

    // Section codes and chars outside the cache need the per-codepoint walk, which [McGlyphs] mirrors.
    private fun bundledWidthScan(r: PolyGlyphPage.Rasterizer, text: String, scale: Float, literal: Boolean): Float {
        var w = 0f

        var bold = false

        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            i += Character.charCount(cp)
            // A section sign as the last char is measured as a glyph. Otherwise it and its code
            // char add no width, and unlisted codes leave bold unchanged.
            if (!literal && cp == '§'.code && i < text.length) {
                when (Character.toLowerCase(text[i++])) {
                    'l' -> bold = true
                    'r', in '0'..'9', in 'a'..'f' -> bold = false
                }
                continue
            }
            val main = r.face(if (bold) "minecraft-bold" else "minecraft")
            // A char with no glyph in either face adds no width.
            w += if (main != null && main.glyph(cp) != 0) main.advance(main.glyph(cp)) * 10f * scale
            else r.face("unifont")?.let { it.advance(it.glyph(cp)) * 8f * scale } ?: continue
        }
        return w
    }
}
