package org.melmevik.compose.mc

import androidx.compose.runtime.internal.StabilityInferred
import kotlin.math.roundToInt
import org.melmevik.compose.render.PolyBitmap

/**
 * A glyph: the region of its atlas bitmap it is cut from, its metrics and its advances.
 *
 * @param bitmap The atlas the glyph's region lies in, or null for a glyph with no texture.
 */
@StabilityInferred(parameters = 0)
class McGlyph @JvmOverloads constructor(
    val bitmap: PolyBitmap?,
    val u0: Float,
    val v0: Float,
    val u1: Float,
    val v1: Float,
    val top: Float,
    val width: Float,
    val height: Float,
    val advance: Float,
    val offset: Float,
    val boldAdvance: Float = offset,
    val shadow: Float = offset,
) {
    // The glyph's UV region expressed in atlas pixels.
    private val pixelX = bitmap?.let { (u0 * it.width).roundToInt() } ?: 0

    private val pixelY = bitmap?.let { (v0 * it.height).roundToInt() } ?: 0

    /**
     * Both edges are rounded before subtracting, so glyphs sharing an edge meet exactly. With u0 =
     * 0.1, u1 = 0.2 and width 256, this gives 26 and 51, so the width is 25 while texelWidth is
     * 25.6.
     */
    internal val pixelWidth = bitmap?.let { (u1 * it.width).roundToInt() - pixelX } ?: 0

    internal val pixelHeight = bitmap?.let { (v1 * it.height).roundToInt() - pixelY } ?: 0

    internal val texelWidth = bitmap?.let { (u1 - u0) * it.width } ?: 0f

    internal val texelHeight = bitmap?.let { (v1 - v0) * it.height } ?: 0f

    // The glyph's region copied out of the atlas, with colour premultiplied by alpha.
    internal val linearBitmap: PolyBitmap? by lazy {
        val b = bitmap ?: return@lazy null
        val w = pixelWidth
        val h = pixelHeight
        val pixels = ByteArray(w * h * 4)
        for (row in 0 until h) {
            // Pixels are 4 bytes each with alpha at byte 3. This is the byte offset of the
            // region's row in the atlas.
            val start = ((pixelY + row) * b.width + pixelX) * 4
            b.pixels.copyInto(pixels, row * w * 4, start, start + w * 4)
        }
        for (i in pixels.indices step 4) {
            val alpha = pixels[i + 3].toInt() and 0xFF
            for (channel in 0 until 3) {
                // (c * a + 127) / 255 rounds to nearest.
                pixels[i + channel] = (((pixels[i + channel].toInt() and 0xFF) * alpha + 127) / 255).toByte()
            }
        }
        PolyBitmap(w, h, pixels)
    }
}
