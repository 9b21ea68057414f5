package org.melmevik.compose.render

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Luminance-dependent correction of glyph coverage. Blending coverage in sRGB makes light text on
 * dark thin and dark text on light heavy; each luminance bucket gets a coverage table that moves
 * the blend toward one made in a gamma space, against the contrasting background. Glyph atlases
 * are keyed by the bucket, so text of similar luminance shares glyphs.
 */
object PolyMaskGamma {
    /** Number of luminance buckets; [bucket] returns 0 until this. */
    private const val BUCKETS = 4

    /** Exponent of the gamma space the blend is corrected toward. */
    private const val GAMMA = 1.4f

    private val tables = Array(BUCKETS) { table(it) }

    /** Luminance bucket of the ARGB [color]'s RGB, from 0 (dark) to BUCKETS - 1 (light); alpha is ignored. */
    @JvmStatic
    fun bucket(color: Int): Int {
        val r = (color ushr 16) and 0xFF
        val g = (color ushr 8) and 0xFF
        val b = color and 0xFF
        val luma = (0.2126f * r + 0.7152f * g + 0.0722f * b) / 255f
        return (luma * BUCKETS).toInt().coerceIn(0, BUCKETS - 1)
    }

    /** [r] with its coverage mapped through the table of bucket [lum]. */
    @JvmStatic
    fun apply(r: PolyGlyphPage.Raster, lum: Int): PolyGlyphPage.Raster {
        val table = tables[lum.coerceIn(0, BUCKETS - 1)]
        val out = ByteArray(r.coverage.size) { table[r.coverage[it].toInt() and 0xFF] }
        return PolyGlyphPage.Raster(r.offX, r.offY, r.w, r.h, out, r.color)
    }

    /**
     * Coverage c of text at the bucket's centre luminance t over background 1 - t: the gamma-space
     * blend is (c * t^G + (1 - c) * b^G)^(1/G); the coverage that gives it when blending in sRGB is
     * that minus b over t - b. 0 and 255 map to themselves; mid-grey text keeps its coverage.
     */
    private fun table(lum: Int): ByteArray {
        val t = (lum + 0.5f) / BUCKETS
        val b = 1f - t
        val lt = t.pow(GAMMA)
        val lb = b.pow(GAMMA)
        return ByteArray(256) { a ->
            val c = a / 255f
            val out = if (abs(t - b) < 1e-3f) c else ((c * lt + (1f - c) * lb).pow(1f / GAMMA) - b) / (t - b)
            (out.coerceIn(0f, 1f) * 255f).roundToInt().toByte()
        }
    }
}
