package org.melmevik.compose.backend

import java.util.concurrent.ConcurrentHashMap
import org.melmevik.compose.render.FontManager
import org.melmevik.compose.render.PolyFont

/**
 * Caches PolyFont.measureTextWidth per code point and font. The whole cache is dropped whenever the
 * FontManager revision changes, or when it holds more than [MAX_FONTS] fonts.
 */
internal object Advances {
    private val cache = ConcurrentHashMap<PolyFont, ConcurrentHashMap<Int, Float>>()
    @Volatile
    private var fonts = -1

    private const val MAX_FONTS = 128

    // the last font looked up, so consecutive calls for the same font skip the map lookup
    private class Last(
        val font: PolyFont,
        val revision: Int,
        val widths: ConcurrentHashMap<Int, Float>
    )

    private var last: Last? = null

    private fun widths(font: PolyFont, revision: Int): ConcurrentHashMap<Int, Float> {
        val l = last
        // Also requires fonts to match revision, since a revision change clears the cache and the
        // remembered map would otherwise survive it.
        if (l != null && l.font === font && l.revision == revision && fonts == revision) {
            return l.widths
        }
        // Checked before inserting, so up to MAX_FONTS + 1 fonts can be held.
        if (cache.size > MAX_FONTS) {
            cache.clear()
        }
        val widths = cache.getOrPut(font) { ConcurrentHashMap() }
        last = Last(font, revision, widths)
        return widths
    }

    fun of(font: PolyFont, cp: Int, emoji: Boolean): Float {
        val revision = FontManager.revision
        if (revision != fonts) {
            cache.clear()
            fonts = revision
        }
        // emoji presentation is keyed by the complemented code point in the same map
        val key = if (emoji) cp.inv() else cp
        return widths(font, revision).getOrPut(key) {
            var s = String(Character.toChars(cp))
            // U+FE0F requests emoji presentation.
            if (emoji) s += String(Character.toChars(0xFE0F))
            font.measureTextWidth(s)
        }
    }
}
