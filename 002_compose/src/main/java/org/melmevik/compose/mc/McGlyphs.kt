package org.melmevik.compose.mc

import androidx.compose.runtime.internal.StabilityInferred
import org.melmevik.compose.render.FontManager
import org.melmevik.compose.render.PolyGlyphPage

/**
 * Glyph measurement: the installed [source], or the bundled fonts when it has no glyph.
 */
@StabilityInferred(parameters = 1)
object McGlyphs {
    @JvmStatic
    @Volatile var source: ((Int) -> McGlyph?)? = null

    /** Maps a codepoint to its obfuscated stand-in. */
    @JvmStatic
    @Volatile var obfuscate: ((Int) -> Int)? = null

    /**
     * Only codepoints below this are cached. Higher ones call the source on every measure.
     */
    private const val CACHE = 2048

    /**
     * This marks a codepoint the source returned null for, since null in the array means not yet
     * looked up.
     */
    private val MISSING = Any()

    private class GlyphCache(
        val source: (Int) -> McGlyph?,
        val revision: Int,
    ) {
        val glyphs = arrayOfNulls<Any?>(CACHE)
    }

    /**
     * Concurrent callers may each build a cache, and whichever is written last is kept.
     */
    @Volatile private var glyphCache: GlyphCache? = null

    /** Width of [text] at [scale], honoring section codes and the bold offset. */
    @JvmStatic
    fun width(text: String, scale: Float): Float = width(text, scale, false)

    /** Width of [text] at [scale]; with [literal] set, section signs are measured as glyphs. */
    @JvmStatic
    fun width(text: String, scale: Float, literal: Boolean): Float {
        val src = source
        val cache = if (src != null) cacheFor(src) else null

        var w = 0f

        var bold = false

        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            i += Character.charCount(cp)
            if (!literal && cp == '§'.code && i < text.length) {
                when (Character.toLowerCase(text[i++])) {
                    'l' -> bold = true
                    'r', in '0'..'9', in 'a'..'f' -> bold = false
                }
                continue
            }
            val g = if (cache != null && cp < CACHE) cached(cache, cp) else src?.invoke(cp)
            // A glyph the source lacks falls back to the bundled fonts. Bold adds boldAdvance to
            // the advance.
            w += if (g == null) bundledAdvance(cp, bold) else if (bold) g.advance + g.boldAdvance else g.advance
        }
        return w * scale
    }

    private fun cacheFor(source: (Int) -> McGlyph?): GlyphCache {
        val revision = FontManager.revision
        // The cache is rebuilt when the source is replaced (compared by identity) or
        // FontManager.revision changes.
        glyphCache.let { if (it != null && it.source === source && it.revision == revision) return it }
        return GlyphCache(source, revision).also { glyphCache = it }
    }

    private fun cached(
        cache: GlyphCache,
        cp: Int,
    ): McGlyph? = cache.glyphs[cp].let { hit ->
        if (hit != null) if (hit === MISSING) null else hit as McGlyph
        else {
            val g = cache.source(cp)
            cache.glyphs[cp] = g ?: MISSING
            g
        }
    }

    // Glyphs can be measured when a source is installed or the bundled minecraft face is loaded.
    internal fun available(): Boolean = source != null || PolyGlyphPage.rasterizer?.face("minecraft") != null

    // Advance from the bundled fonts PolyGlyphPage rasterizes from.
    private fun bundledAdvance(
        cp: Int,
        bold: Boolean,
    ): Float {
        // Without a rasterizer, an unresolved glyph measures 0.
        val r = PolyGlyphPage.rasterizer ?: return 0f
        return r.face(if (bold) "minecraft-bold" else "minecraft")?.takeIf { it.glyph(cp) != 0 }?.let { it.advance(it.glyph(cp)) * 10f } ?: r.face("unifont")?.let { it.advance(it.glyph(cp)) * 8f } ?: 0f
    }
}
