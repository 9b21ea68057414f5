/*
 * Paints an ImageBitmap as a shader in one of two ways: fill() builds a PolyImageFill for the
 * renderer, or color() samples one point at a time from the bitmap that prepare() captured.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.TileMode
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyImageFill

class ImageShader(
    val image: ImageBitmap,
    val tileX: TileMode,
    val tileY: TileMode,
    val inverse: FloatArray? = null
) : PolyShader() {

    private var fill: PolyImageFill? = null

    fun bitmap(): PolyBitmap? = (image as? PolyImageBitmap)?.bitmap

    // cached per bitmap; the inverse matrix is scaled into the bitmap's normalized coordinates
    fun fill(b: PolyBitmap): PolyImageFill = fill.let { f ->
        if (f != null && f.bitmap === b) f else {
            val iw = b.width.toFloat()
            val ih = b.height.toFloat()
            val m = inverse ?: IDENTITY
            // The x row is divided by width and the y row by height to give normalized
            // coordinates. For example, an identity matrix on a 200-pixel-wide bitmap turns m[0]=1
            // into 0.005. The result is stored in fill for reuse with the same bitmap.
            PolyImageFill(b, m[0] / iw, m[1] / iw, m[4] / iw, m[2] / ih, m[3] / ih, m[5] / ih).also { fill = it }
        }
    }

    // point-sampling fallback
    private var sampled: PolyBitmap? = null

    override fun prepare() { sampled = bitmap() }

    override fun color(x: Float, y: Float): Int {
        val b = sampled ?: return 0
        val m = inverse
        val fx = if (m == null) x else m[0] * x + m[1] * y + m[4]
        val fy = if (m == null) y else m[2] * x + m[3] * y + m[5]
        return sampleBitmap(b, fx - 0.5f, fy - 0.5f, tileX, tileY)
    }

    val direct: Boolean get() = tileX.edgeOnly && tileY.edgeOnly
}
