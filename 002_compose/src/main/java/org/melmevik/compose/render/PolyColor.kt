package org.melmevik.compose.render

import java.awt.Color

/**
 * A colour the renderer draws with: a fixed ARGB value, or, when [chroma] is set, an animated
 * rainbow that starts at [rawArgb]'s hue and cycles through every hue while keeping its saturation,
 * brightness and alpha. [chromaSpeed] scales how fast it cycles (1 = one turn per [CHROMA_PERIOD_NANOS]).
 *
 * Chroma colours change over time, so [argb] is read at draw time; callers that capture draws
 * draw chroma colours live.
 */
data class PolyColor(
    /** The colour as given: the fixed colour, or the start of the chroma cycle. */
    val rawArgb: Int,
    val chroma: Boolean = false,
    val chromaSpeed: Float = 1f,
) {
    /** The current ARGB value: [rawArgb], or the point of the chroma cycle reached now. */
    val argb: Int
        get() = if (chroma) chromaArgb(rawArgb, chromaSpeed, System.nanoTime()) else rawArgb

    /** Alpha 0..255; a chroma colour keeps the alpha of [rawArgb]. */
    val alpha: Int get() = rawArgb ushr 24

    companion object {
        @JvmField val WHITE = PolyColor(0xFFFFFFFF.toInt())
        @JvmField val TRANSPARENT = PolyColor(0)

        /** One full turn of the hue at speed 1. */
        const val CHROMA_PERIOD_NANOS = 5_000_000_000L

        /** [base] with its hue turned by the part of the cycle that [speed] has covered at [nanos]. */
        @JvmStatic
        fun chromaArgb(base: Int, speed: Float, nanos: Long): Int {
            val hsb = Color.RGBtoHSB((base shr 16) and 0xFF, (base shr 8) and 0xFF, base and 0xFF, null)
            // Only the fraction of a turn matters; a negative speed turns the hue the other way.
            val turn = nanos.toDouble() / CHROMA_PERIOD_NANOS * speed % 1.0
            var hue = ((hsb[0] + turn) % 1.0).toFloat()
            if (hue < 0f) hue += 1f
            // A grey base (no saturation) would stay grey; it cycles at full saturation instead.
            val sat = if (hsb[1] == 0f) 1f else hsb[1]
            val bri = if (hsb[2] == 0f) 1f else hsb[2]
            return (base and 0xFF000000.toInt()) or (Color.HSBtoRGB(hue, sat, bri) and 0xFFFFFF)
        }
    }
}
