package org.melmevik.compose.minecraft.profile.ui

import kotlin.jvm.JvmField
import org.melmevik.compose.host.OverlayRenderer
import org.melmevik.compose.minecraft.platform.McWindow
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.RedrawEvent
import org.melmevik.compose.render.RenderContext

/**
 * Tints the regions that were just recomposed. Each flash fills the region lightly and strokes its
 * border, with the color tracking how often that region recomposed in the window: cool blue for a
 * single repaint, amber for a few, red for many. Fades out over [FLASH_NANOS] using the timestamp
 * from [FrameProfiler].
 */
internal class RedrawHighlighter : OverlayRenderer {
    @JvmField var shown = false
    private var events: List<RedrawEvent> = emptyList()
    private val repeats = HashMap<Long, Int>()
    private var now = 0L

    override val visible: Boolean get() = shown

    override fun prepare(guiWidth: Float, guiHeight: Float): Boolean {
        now = System.nanoTime()
        val hadEvents = events.isNotEmpty()
        events = FrameProfiler.redraws(now - FLASH_NANOS)
        // A region recomposing every frame isn't "one redraw"; count repeats so hot spots read.
        repeats.clear()
        for (e in events) repeats.merge(key(e), 1) { a, b -> a + b }
        // Also true on the frame where the last events expire, not only while some remain.
        return hadEvents || events.isNotEmpty()
    }

    override fun draw(ctx: RenderContext) {
        if (events.isEmpty()) return
        // Scale the rects by the viewport-to-window width ratio; the stroke is at least 1 unit wide.
        val ratio = McWindow.viewportWidth().toFloat() / McWindow.windowWidth().coerceAtLeast(1)
        val r = ctx.renderer
        for (e in events) {
            if (e.width <= 0f || e.height <= 0f) continue
            // Linear from 1 to 0 over the window: an event 150 ms old gives 1 - 0.15/0.3 = 0.5.
            val fade = (1f - (now - e.nanos).toFloat() / FLASH_NANOS).coerceIn(0f, 1f)
            if (fade <= 0f) continue
            val count = repeats[key(e)] ?: 1
            val rgb = color(count)
            val x = e.x * ratio
            val y = e.y * ratio
            val w = e.width * ratio
            val h = e.height * ratio
            // E.g. fill at fade 0.5 is 0.18 * 0.5 * 255 = 22.95, truncated to alpha 22.
            r.rect(x, y, w, h, argb(rgb, FILL_ALPHA * fade), 0f)
            r.rectStroke(x, y, w, h, argb(rgb, STROKE_ALPHA * fade), ratio.coerceAtLeast(1f), 0f)
        }
    }

    /** Cool blue for one redraw, amber then red as a region keeps recomposing in the window. */
    private fun color(count: Int): Int = when {
        // Counts 1–2 are cool, 3–7 warm, 8 and up hot.
        count >= HOT -> HOT_RGB
        count >= WARM -> WARM_RGB
        else -> COOL_RGB
    }

    /** Packs [rgb] (0xRRGGBB) with [alpha]. */
    private fun argb(rgb: Int, alpha: Float): Int = (alpha * 255f).toInt().coerceIn(0, MAX_ALPHA) shl ALPHA_SHIFT or rgb

    /** Packs the rect so equal regions in one window share a key; each value is truncated to 16 bits. */
    private fun key(e: RedrawEvent): Long =
        (e.x.toLong() and MASK) or (e.y.toLong() and MASK shl 16) or
            (e.width.toLong() and MASK shl 32) or (e.height.toLong() and MASK shl 48)

    private companion object {
        const val FLASH_NANOS = 300_000_000L
        const val FILL_ALPHA = 0.18f
        const val STROKE_ALPHA = 0.90f
        const val MAX_ALPHA = 0xFF
        const val ALPHA_SHIFT = 24
        /** Lower 16 bits of a packed coordinate/size. */
        const val MASK = 0xFFFFL
        /** Repeats in the window above which the flash turns amber / red. */
        const val WARM = 3
        const val HOT = 8
        const val COOL_RGB = 0x56B4E9
        const val WARM_RGB = 0xE69F00
        const val HOT_RGB = 0xD55E00
    }
}
