package org.melmevik.compose.minecraft.warmup

import kotlin.math.roundToInt
import org.melmevik.compose.render.PolyFont
import org.melmevik.compose.render.PolyGlyphPage

/**
 * Rasterizes the printable ASCII glyphs of the default face at every profile size ahead of time,
 * so the first frame that shows them does not pay for it.
 */
object GlyphWarmup {

    private const val FIRST = ' ' // space
    private const val LAST = '~' // last printable ASCII character

    /** Rasterizes the alphabet at every profile size. Returns the number of glyph rasterizations requested. */
    fun run(density: Float): Int {
        // With no rasterizer or no default face, nothing is warmed and the count is 0.
        val rasterizer = PolyGlyphPage.rasterizer ?: return 0
        val face = rasterizer.face("__default__") ?: return 0
        val profile = WarmupProfile.current
        val sizes = profile.glyphSizes
        val phases = if (profile.allSubpixelPhases) 4 else 1

        val ascii = (FIRST..LAST).joinToString("")
        for (size in sizes) PolyFont("__default__", size * density).measureTextWidth(ascii)

        var count = 0
        for (size in sizes) {
            // Size in quarter pixels, e.g. size 12 at density 2 gives 96.
            val bucket = (size * density * 4f).roundToInt()
            // '~' is included, so this is 95 characters: 3 sizes with 4 phases request 1140
            // rasterizations.
            for (c in FIRST until LAST + 1) {
                val id = face.glyph(c.code)
                for (phase in 0 until phases) PolyGlyphPage.prerasterize(face, bucket, id, phase)
                count += phases
            }
        }
        return count
    }
}
