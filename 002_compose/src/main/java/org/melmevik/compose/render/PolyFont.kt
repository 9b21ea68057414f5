package org.melmevik.compose.render

/**
 * A font resolved for rendering.
 *
 * Measurement goes through the installed [Engine], except for names that
 * [org.melmevik.compose.text.McFonts] recognizes as Minecraft fonts, which it handles itself.
 */
data class PolyFont(
    val name: String,
    /** Size of the font. */
    val size: Float,
) {

    /** The platform text backend behind [PolyFont]. */
    interface Engine {
        fun measureTextWidth(font: PolyFont, text: String): Float
        fun metrics(font: PolyFont): Metrics
    }

    /** Vertical metrics of a [PolyFont], in the same pixels as the size. */
    class Metrics @JvmOverloads constructor(
        val ascent: Float,
        val descent: Float,
        val leading: Float,
        /** Offset of the underline from the baseline (negative = above). */
        val underlinePosition: Float,
        val underlineThickness: Float,
        /** Offset of the strikeout from the baseline (negative = above). */
        val strikeoutPosition: Float = ascent / 3f,
        val strikeoutThickness: Float = underlineThickness,
    ) {
        /** Baseline-to-baseline step: the height of a line of the font. */
        val spacing: Float get() = descent - ascent + leading
    }

    /**
     * Cached per FontManager revision, so a revision change forces a fresh lookup. Minecraft names
     * are checked first, so they resolve even with no engine installed.
     */
    val metrics: Metrics
        get() {
            val revision = FontManager.revision
            if (cachedMetrics != null && metricsRevision == revision)
                return cachedMetrics!!
            val resolved = if (org.melmevik.compose.text.McFonts.isMinecraft(name))
                org.melmevik.compose.text.McFonts.metrics(this) else engine.metrics(this)
            cachedMetrics = resolved
            metricsRevision = revision
            return resolved
        }

    // Cached metrics, valid while the FontManager revision is unchanged.
    private var cachedMetrics: Metrics? = null
    /**
     * These are declared in the body, so they stay outside equals, hashCode and copy, and a copy
     * starts with an empty cache.
     */
    private var metricsRevision = -1

    /** Measures the width of [text]. */
    fun measureTextWidth(text: String): Float =
        if (org.melmevik.compose.text.McFonts.isMinecraft(name))
            org.melmevik.compose.text.McFonts.width(this, text) else engine.measureTextWidth(this, text)

    companion object {
        /** The default font at [size]. */
        @JvmStatic
        fun default(size: Float): PolyFont = PolyFont("__default__", size)

        /** The installed engine. Using it before one is installed is an error. */
        @JvmStatic
        var engine: Engine = object : Engine {
            // Both methods throw IllegalStateException until a real engine is assigned.
            override fun measureTextWidth(font: PolyFont, text: String): Float =
                error("PolyFont.engine is not installed")

            override fun metrics(font: PolyFont): Metrics =
                error("PolyFont.engine is not installed")
        }
    }
}
