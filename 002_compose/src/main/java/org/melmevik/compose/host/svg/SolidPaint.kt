/*
 * Fills every sample with one colour, ignoring x and y; alpha is the ARGB alpha times opacity, and
 * red, green and blue are premultiplied by it.
 */
package org.melmevik.compose.host.svg

internal class SolidPaint(argb: Int, opacity: Float) : SvgPaint() {
    private val alpha = (argb ushr 24) / 255f * opacity
    private val red = ((argb shr 16) and 0xff) / 255f * alpha
    private val green = ((argb shr 8) and 0xff) / 255f * alpha
    private val blue = (argb and 0xff) / 255f * alpha

    override fun eval(x: Float, y: Float, out: FloatArray) {
        out[0] = red
        out[1] = green
        out[2] = blue
        out[3] = alpha
    }
}
