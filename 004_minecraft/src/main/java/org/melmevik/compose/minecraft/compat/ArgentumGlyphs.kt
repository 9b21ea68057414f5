package org.melmevik.compose.minecraft.compat

import dev.rdh.argentum.api.render.text.GlyphInfo
import dev.rdh.argentum.api.render.text.TextGlyphs
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicBoolean
import net.minecraft.unmapped.C_23014920
import org.melmevik.compose.mc.McGlyph
import org.melmevik.compose.minecraft.platform.LoadedMods
import org.melmevik.compose.minecraft.platform.RenderThread
import org.melmevik.compose.render.FontManager
import org.melmevik.compose.render.PolyBitmap

/**
 * Bridge to Argentum's text glyph API: rasterizes a font renderer's glyphs through [TextGlyphs]
 * and converts them into [McGlyph]s with RGBA bitmaps.
 *
 * Disabled when Argentum is not loaded, when its `TextGlyphs` class is missing, or when the
 * `argentum.vanillaText` system property is `true`.
 */
internal object ArgentumGlyphs {

    /**
     * Case-insensitive, so "TRUE" also disables it; an unset property leaves it enabled.
     */
    val available: Boolean by lazy {
        LoadedMods.isLoaded("argentum") &&
            !"true".equals(System.getProperty("argentum.vanillaText"), ignoreCase = true) &&
            runCatching {
                Class.forName("dev.rdh.argentum.api.render.text.TextGlyphs", false, ArgentumGlyphs::class.java.classLoader)
            }.isSuccess
    }

    class Source(private val renderer: C_23014920) {

        /**
         * Also holds MISSING for codepoints without a glyph, so they are not queried again;
         * glyph() maps that entry to null.
         */
        private val glyphs = ConcurrentHashMap<Int, McGlyph>()

        // Codepoints requested off the render thread; resolved on the render thread by drain().
        private val pending = ConcurrentHashMap.newKeySet<Int>()
        /**
         * Keeps at most one drain queued at a time.
         */
        private val scheduled = AtomicBoolean()

        /**
         * Null for codepoints without a glyph, and for cache misses requested off the render
         * thread until they have been resolved there.
         */
        fun glyph(cp: Int): McGlyph? {
            val hit = glyphs[cp]
            if (hit != null) return hit.takeIf { it !== MISSING }
            // On the render thread: rasterize synchronously.
            if (RenderThread.isCurrent()) return resolve(cp).takeIf { it !== MISSING }
            // Off the render thread: defer to the render thread.
            pending.add(cp)
            if (scheduled.compareAndSet(false, true)) RenderThread.execute(::drain)
            return null // drawn-empty this frame; appears once rasterized
        }

        private fun drain() {
            // Reset before iterating, so a codepoint added during the drain schedules another
            // drain instead of being missed.
            scheduled.set(false)
            var resolved = false
            val it = pending.iterator()
            while (it.hasNext()) {
                val cp = it.next()
                it.remove()
                resolve(cp)
                resolved = true
            }
            // New glyphs arrived; have text metrics measured again.
            if (resolved) FontManager.invalidateMetrics()
        }

        private fun resolve(cp: Int): McGlyph {
            val info = TextGlyphs.glyph(renderer, cp)
            // A null GlyphInfo and a failed conversion are both cached as MISSING and never
            // retried.
            val made = if (info == null) MISSING else convert(renderer, cp, info) ?: MISSING
            // If another call cached this codepoint first, that entry wins and this result is
            // discarded.
            return glyphs.putIfAbsent(cp, made) ?: made
        }

        /** Off the render thread, returns [cp] unchanged. */
        fun obfuscate(cp: Int): Int =
            if (RenderThread.isCurrent()) TextGlyphs.obfuscate(renderer, cp, ThreadLocalRandom.current()) else cp
    }

    /**
     * Repacks a glyph's ARGB pixels into RGBA with a one-pixel border that repeats the edge
     * pixels. The reported UVs exclude that border.
     */
    private fun convert(renderer: C_23014920, cp: Int, info: GlyphInfo): McGlyph? {
        val bold = info.boldShift()
        // Bold glyphs push an extra unit only when they advance at all.
        val boldAdvance = if (info.advance() > 0f) 1f else 0f
        // Example: bold shift 0.25 gives 0.75; 0 gives 1; 1.5 gives 1.
        val shadow = if (bold < 1f) 1f - bold else 1f
        // A negative width is clamped to 0, which then counts as a zero-size glyph.
        val width = info.width().coerceAtLeast(0f)
        val w = info.imageWidth()
        val h = info.imageHeight()
        // Zero-size glyphs carry metrics only, no bitmap.
        if (width == 0f || w == 0 || h == 0) return blank(info, width, boldAdvance, shadow)

        // Grows only, never shrinks; shared by every Source, so it must only be used on the render
        // thread.
        if (argb.size < w * h) argb = IntArray(w * h)
        // No pixels available: metrics only.
        if (!TextGlyphs.pixels(renderer, cp, argb)) return blank(info, width, boldAdvance, shadow)

        // One-pixel border each side: an 8x10 image becomes a 10x12 bitmap of 480 bytes.
        val bw = w + 2
        val bh = h + 2
        val pixels = ByteArray(bw * bh * 4)
        for (y in 0 until bh) {
            for (x in 0 until bw) {
                // Clamping makes border texels copy the nearest edge pixel: x=0 reads column 0,
                // x=bw-1 reads column w-1.
                val srcX = (x - 1).coerceIn(0, w - 1)
                val srcY = (y - 1).coerceIn(0, h - 1)
                val c = argb[srcY * w + srcX]
                val o = (y * bw + x) * 4
                // ARGB int to RGBA bytes.
                pixels[o] = (c shr 16).toByte()
                pixels[o + 1] = (c shr 8).toByte()
                pixels[o + 2] = c.toByte()
                pixels[o + 3] = (c ushr 24).toByte()
            }
        }

        val texelsPerUnit = info.texelsPerUnit()
        // Example: w=8 gives bw=10; width 4 at 2 texels per unit yields u0=0.1 and u1=0.9,
        // skipping the border.
        return McGlyph(
            bitmap = PolyBitmap(bw, bh, pixels),
            u0 = 1f / bw,
            v0 = 1f / bh,
            u1 = (1f + width * texelsPerUnit) / bw,
            v1 = (1f + info.height() * texelsPerUnit) / bh,
            top = info.top(),
            width = width,
            height = info.height(),
            advance = info.advance(),
            shadow = bold,
            stylePush = boldAdvance,
            shadowShift = shadow,
        )
    }

    private fun blank(info: GlyphInfo, width: Float, boldAdvance: Float, shadow: Float): McGlyph =
        McGlyph(
            bitmap = null, u0 = 0f, v0 = 0f, u1 = 0f, v1 = 0f,
            top = info.top(), width = width, height = info.height(),
            advance = info.advance(), shadow = info.boldShift(),
            stylePush = boldAdvance, shadowShift = shadow,
        )

    /** Reusable capture buffer; only used while resolving on the render thread. */
    private var argb = IntArray(0)

    /** Cache entry for codepoints that have no glyph. */
    private val MISSING = McGlyph(
        bitmap = null, u0 = 0f, v0 = 0f, u1 = 0f, v1 = 0f,
        top = 0f, width = 0f, height = 0f, advance = 0f,
        shadow = 0f,
    )
}
