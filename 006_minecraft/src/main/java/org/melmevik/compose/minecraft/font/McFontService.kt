package org.melmevik.compose.minecraft.font

import net.minecraft.class_2583
import net.minecraft.class_310
import net.minecraft.class_5481
import org.melmevik.compose.host.ComposeHost
import org.melmevik.compose.host.HostCallbacks
import org.melmevik.compose.mc.McFontQueue
import org.melmevik.compose.minecraft.platform.BackgroundTasks
import org.melmevik.compose.minecraft.platform.HostEvents
import org.melmevik.compose.minecraft.render.blaze.BitmapTextures
import org.melmevik.compose.render.FontManager
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyFont
import org.melmevik.compose.render.PolyGlyphPage

/**
 * Wires text rendering to stb_truetype and the Minecraft Font.
 *
 * Glyphs are rasterized by `StbFonts`; only the Minecraft Font measuring stays here.
 */
object McFontService {

    @JvmStatic
    fun init() {
        installEngines()
        McResourceFont.initGlyphs()
        // Text widths for the queued Compose text are measured with the Minecraft Font.
        McFontQueue.measureWidth = { text, scale -> measureWidth(text, scale) }
        McFontQueue.measureLiteralWidth = { text, scale -> measureLiteralWidth(text, scale) }

        // A resource reload invalidates the cached font metrics and notifies every font listener.
        HostEvents.onResourcesReloaded {
            // Metrics are dropped before any listener runs, so a listener that re-measures reads
            // fresh values, not the pre-reload cache.
            FontManager.invalidateMetrics()
            for (callback in ComposeHost.fontListeners) {
                if (!HostCallbacks.isDisabled(callback)) {
                    // Each listener is isolated: one that throws is reported and the rest still
                    // run. Disabled ones are skipped.
                    try {
                        callback.run()
                    } catch (failure: Throwable) {
                        HostCallbacks.failed(callback, "fonts changed listener", failure)
                    }
                }
            }
        }
    }

    private fun installEngines() {
        PolyFont.engine = StbFonts
        PolyGlyphPage.rasterizer = StbFonts
        // Emoji fonts are warmed on a background task so the first emoji frame does not block
        // on parsing them.
        BackgroundTasks.submit(StbFonts::warmEmoji)
        PolyBitmap.decoder = BitmapTextures.decoder
    }

    // Minecraft's own Font, so that measured widths match the glyphs that end up drawn.
    private val font get() = class_310.method_1551().field_1772

    /**
     * Font width is in unscaled units. For example, a width of 40 at scale 1.5 gives 60.
     */
    private fun measureWidth(text: String, scale: Float): Float = font.method_1727(text) * scale

    private fun measureLiteralWidth(text: String, scale: Float): Float =
        font.method_30880(class_5481.method_30747(text, class_2583.field_24360)) * scale
}
