/*
 * Sets StbFonts as both font engine and glyph rasterizer, submits emoji warm-up as a background
 * task, then initialises McResourceFont.
 */
package org.melmevik.compose.minecraft.font

import org.melmevik.compose.minecraft.platform.BackgroundTasks
import org.melmevik.compose.render.PolyFont
import org.melmevik.compose.render.PolyGlyphPage

/**
 * Installs the STB font engines and initialises [McResourceFont].
 */
object McFontService {
    @JvmStatic
    fun init() {
        // Runs first, so both engine fields are already set when McResourceFont.init runs.
        installEngines()
        McResourceFont.init()
    }

    private fun installEngines() {
        PolyFont.engine = StbFonts
        PolyGlyphPage.rasterizer = StbFonts
        BackgroundTasks.submit { StbFonts.warmEmoji() }
    }
}
