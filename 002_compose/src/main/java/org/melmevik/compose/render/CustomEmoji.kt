package org.melmevik.compose.render

import org.jetbrains.annotations.ApiStatus
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.roundToInt

/**
 * Custom emoji images served through [PolyGlyphPage.Face]. Registered [EmojiSource]s are consulted
 * newest-first. Codepoints without an image keep the base face's glyph.
 *
 * Custom glyph ids carry the [CUSTOM] flag, the current 8-bit serial and the codepoint.
 */
object CustomEmoji {
    private val sources = CopyOnWriteArrayList<EmojiSource>()

    /** Increments when a source changes; embedded in glyph ids so stale page data cannot linger. */
    @Volatile private var serial = 0

    @Volatile private var wrapped: Wrapped? = null

    /**
     * Adds [source] at the highest priority. Returns an idempotent [AutoCloseable] that removes
     * this registration.
     */
    @JvmStatic
    fun register(source: EmojiSource): AutoCloseable {
        // Index 0 puts the newest source first in find's iteration order.
        sources.add(0, source)
        changed()
        // remove is false on a repeated close, so changed runs once per registration.
        return AutoCloseable { if (sources.remove(source)) changed() }
    }

    /** Whether any source currently supplies [codepoint]. */
    @JvmStatic fun has(codepoint: Int): Boolean = find(codepoint) != null

    /**
     * Returns [base] wrapped so that registered sources take precedence. With no sources, the base is
     * returned unchanged. The wrapper is cached by base identity and serial.
     */
    @JvmStatic
    @ApiStatus.Internal
    fun fallback(base: PolyGlyphPage.Face?): PolyGlyphPage.Face? = when {
        sources.isEmpty() -> base
        else -> wrapped?.takeIf { it.base === base && it.serial == serial }
            ?: Wrapped(base, serial).also { wrapped = it }
    }

    private fun changed() {
        // The serial wraps within 8 bits, 255 becoming 0, to fit between the codepoint bits and
        // CUSTOM.
        serial = (serial + 1) and SERIAL_MASK
        // The old wrapper's page data is dropped, and the next fallback call builds a fresh
        // wrapper.
        wrapped?.let { PolyGlyphPage.invalidate(it) }
        wrapped = null
        FontManager.invalidateMetrics()
    }

    private fun find(cp: Int): PolyBitmap? {
        for (source in sources) {
            // A source that throws counts as returning null, and the next source is tried.
            val bitmap = runCatching { source.emoji(cp) }.getOrNull()
            if (bitmap != null) return bitmap
        }
        return null
    }

    /**
     * Caches misses, since ConcurrentHashMap cannot hold null values.
     */
    private val NONE = Any()

    private class Wrapped(val base: PolyGlyphPage.Face?, val serial: Int) : PolyGlyphPage.Face {
        private val bitmaps = ConcurrentHashMap<Int, Any>()

        private fun bitmap(cp: Int): PolyBitmap? =
            bitmaps.getOrPut(cp) { find(cp) ?: NONE } as? PolyBitmap

        // Codepoints outside Unicode never spill into the serial bits; serial 3 and U+1F600 give
        // 0x40000000 or 0x600000 or 0x1F600.
        override fun glyph(codepoint: Int): Int =
            if (codepoint !in 0..Character.MAX_CODE_POINT || bitmap(codepoint) == null) base?.glyph(codepoint) ?: 0
            else CUSTOM or (serial shl CP_BITS) or codepoint
        override fun pair(first: Int, second: Int): Int = base?.pair(first, second) ?: 0
        override fun sequence(text: CharSequence, start: Int, end: Int): Long =
            base?.sequence(text, start, end) ?: 0L
        // Advance keeps the bitmap's aspect ratio plus a one-eighth-em gap: a 64x32 bitmap gives
        // 2.125.
        override fun advance(glyph: Int): Float {
            return if ((glyph and CUSTOM) == 0) base?.advance(glyph) ?: 0f else
                (bitmap(glyph and CP_MASK) ?: return 0f).let { EM * it.width / it.height + GAP }
        }
        override fun raster(glyph: Int, pixelSize: Float): PolyGlyphPage.Raster? =
            raster(glyph, pixelSize, 0f)

        override fun raster(glyph: Int, pixelSize: Float, shiftX: Float): PolyGlyphPage.Raster? {
            if ((glyph and CUSTOM) == 0) return base?.raster(glyph, pixelSize, shiftX)
            val bitmap = bitmap(glyph and CP_MASK) ?: return null
            // At pixelSize 16 a 72x72 bitmap becomes 16x16, shifted right by half the gap (1) and
            // up by 14.
            val height = (EM * pixelSize).roundToInt().coerceAtLeast(1)
            val width = ((height * bitmap.width).toFloat() / bitmap.height).roundToInt().coerceAtLeast(1)
            return PolyGlyphPage.Raster(
                ((pixelSize * GAP) / 2f).roundToInt(),
                -(pixelSize * RISE).roundToInt(),
                width, height, EmojiFace.scaled(bitmap, width, height), true,
            )
        }
    }

    private const val CUSTOM = 1 shl 30
    private const val CP_BITS = 21
    private const val CP_MASK = (1 shl CP_BITS) - 1
    private const val SERIAL_MASK = 0xFF
    private const val EM = 1f
    private const val GAP = EM / 8f
    private const val RISE = EM * 0.88f
}
