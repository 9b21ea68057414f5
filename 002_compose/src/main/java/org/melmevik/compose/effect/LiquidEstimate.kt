package org.melmevik.compose.effect

import kotlin.math.abs
import kotlin.math.sqrt
import org.melmevik.compose.host.BackdropSample

/** Scene heuristics measured from the backdrop sample. */
class LiquidEstimate {
    /** Mean backdrop luma 0..1 (NaN before the first sample). */
    var luma = Float.NaN; private set

    /** Backdrop "detail" 0..1 — mean neighbour difference plus luma standard deviation.
     *  Saturates early so ordinary varied scenes already read busy. */
    var busy = 0.35f; private set

    /**
     * Persists across measures; a mean between 0.4 and 0.6 keeps the previous value.
     */
    private var dark = false

    /** Derive [luma] and [busy] from a sampled pixel grid. */
    fun measure(pixels: IntArray) {
        val n = pixels.size
        // An empty grid leaves luma, busy and the dark flag unchanged.
        if (n == 0) return
        val cols = BackdropSample.columns
        val lum = FloatArray(n)
        var sum = 0f
        for (i in 0 until n) {
            val p = pixels[i]
            // Rec. 709 weights on the packed RGB bytes; alpha is ignored, so l stays in 0..1.
            val l = (0.2126f * ((p shr 16) and 255) + 0.7152f * ((p shr 8) and 255) + 0.0722f * (p and 255)) / 255f
            lum[i] = l; sum += l
        }
        val mean = sum / n
        var variance = 0f; var edge = 0f; var edges = 0
        for (i in 0 until n) {
            val d = lum[i] - mean; variance += d * d
            // Skip the last column so a row's end is not compared with the next row's start.
            if (i % cols != cols - 1 && i + 1 < n) { edge += abs(lum[i + 1] - lum[i]); edges++ }
            if (i + cols < n) { edge += abs(lum[i + cols] - lum[i]); edges++ }
        }
        val std = sqrt(variance / n)
        val e = if (edges > 0) edge / edges else 0f
        luma = mean
        // Saturate quickly: it takes a genuinely smooth field to read as "wide".
        busy = (std * 2.2f + e * 2.5f).coerceIn(0f, 1f)
        // Hysteresis toggle between the two luma thresholds.
        if (mean < 0.4f) dark = true else if (mean > 0.6f) dark = false
    }

    /** Foreground tone: the hysteretic dark flag, blended toward a luma-derived shift
     *  by the large-size weight; the plain flag when there is no sample yet or
     *  increased contrast is on. */
    fun style(minDp: Float): Float {
        val flip = if (dark) 1f else 0f
        if (luma.isNaN() || LiquidGlassSettings.increaseContrast) return flip
        // Darker backdrops push the shift up: luma 0.2 gives 0.65, luma 1 gives 0.25.
        val shift = (0.5f + (0.5f - luma) * 0.5f).coerceIn(0.25f, 0.75f)
        return LiquidMaterial.lerp(flip, shift, LiquidMaterial.largeWeight(minDp))
    }

    /** Shadow strength: a fixed fraction for clear glass, otherwise scaled up by [busy]. */
    fun shadow(sizeFactor: Float, clear: Boolean): Float =
        if (clear) 0.25f * LiquidMaterial.shadowSize(sizeFactor)
        else (0.2f + 0.6f * busy) * LiquidMaterial.shadowSize(sizeFactor)
}
