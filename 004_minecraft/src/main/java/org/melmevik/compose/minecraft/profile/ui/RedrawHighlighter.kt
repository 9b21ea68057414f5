package org.melmevik.compose.minecraft.profile.ui

import org.melmevik.compose.host.OverlayRenderer
import org.melmevik.compose.minecraft.platform.McWindow
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.RedrawEvent
import org.melmevik.compose.render.RenderContext

/**
 * Heat overlay that flashes every region redrawn within the last
 * [FLASH_NANOS] (fed by [FrameProfiler.redraws]), colored cool, warm or hot
 * by how often the same rect was redrawn in that span.
 */
internal class RedrawHighlighter : OverlayRenderer {
    @JvmField
    var shown = false

    override val visible: Boolean get() = shown

    private var events: List<RedrawEvent> = emptyList()
    private val repeats = HashMap<Long, Int>()
    /**
     * Captured in prepare so draw fades against the same instant the events were fetched for.
     */
    private var now = 0L

    override fun prepare(guiWidth: Float, guiHeight: Float): Boolean {
        now = System.nanoTime()
        // Skip the empty->empty frames (nothing flashing both before and after):
        // keeps the overlay idle between events while still clearing the last flash.
        val had = events.isNotEmpty()
        // Only redraws from the last 300 ms.
        events = FrameProfiler.redraws(now - FLASH_NANOS)
        repeats.clear()
        // Counts per rect. The key truncates coordinates to whole numbers and keeps 16 bits of
        // each, so rects that differ only in fractions share a count.
        for (event in events) repeats.merge(key(event), 1, Int::plus)
        // Returns true on the frame the last flash expires, so that frame is drawn once more to
        // clear it.
        return had || events.isNotEmpty()
    }

    override fun draw(ctx: RenderContext) {
        if (events.isEmpty()) return
        // Rects are logical; map to this layer's pixel space.
        val ratio = McWindow.viewportWidth().toFloat() / McWindow.windowWidth().coerceAtLeast(1)
        val renderer = ctx.renderer
        for (event in events) {
            val w = event.width
            val h = event.height
            if (w <= 0f || h <= 0f) continue // empty rect; nothing to draw
            // Linear fade over the window: an event 150 ms old gives 1 - 0.5 = 0.5.
            val fade = (1f - (now - event.nanos).toFloat() / FLASH_NANOS).coerceIn(0f, 1f)
            if (fade <= 0f) continue
            // Repeat count is keyed by the exact bounds.
            val rgb = color(repeats[key(event)] ?: 1)
            val x = event.x * ratio
            val y = event.y * ratio
            val rw = w * ratio
            val rh = h * ratio
            renderer.rect(x, y, rw, rh, argb(rgb, FILL_ALPHA * fade), 0f)
            // Stroke width is at least 1 px.
            renderer.rectStroke(x, y, rw, rh, argb(rgb, STROKE_ALPHA * fade), ratio.coerceAtLeast(1f), 0f)
        }
    }

    // heat color by times repainted this batch: cool, warm, hot
    private fun color(count: Int): Int = when {
        // 8+ repeats is hot, 3 to 7 warm, 1 or 2 cool.
        count >= HOT -> HOT_RGB
        count >= WARM -> WARM_RGB
        else -> COOL_RGB
    }

    private fun argb(rgb: Int, alpha: Float): Int {
        // Truncates. Example: fill 0.18 at fade 0.5 gives 0.09 * 255 = 22.95, stored as 22.
        val a = (alpha * MAX_ALPHA).toInt().coerceIn(0, MAX_ALPHA)
        // The rgb constants are 24-bit, so OR-ing in the alpha byte cannot clash.
        return (a shl ALPHA_SHIFT) or rgb
    }

    // Packs the rect's x, y, width and height, 16 bits each, into one key.
    private fun key(event: RedrawEvent): Long =
        (event.x.toLong() and MASK) or
            ((event.y.toLong() and MASK) shl 16) or
            ((event.width.toLong() and MASK) shl 32) or
            ((event.height.toLong() and MASK) shl 48)

    private companion object {
        const val FLASH_NANOS = 300_000_000L
        const val FILL_ALPHA = 0.18f
        const val STROKE_ALPHA = 0.9f
        const val MAX_ALPHA = 255
        const val ALPHA_SHIFT = 24
        const val MASK = 0xFFFFL
        const val WARM = 3
        const val HOT = 8
        const val COOL_RGB = 0x56B4E9
        const val WARM_RGB = 0xE69F00 // orange
        const val HOT_RGB = 0xD55E00  // red
    }
}
