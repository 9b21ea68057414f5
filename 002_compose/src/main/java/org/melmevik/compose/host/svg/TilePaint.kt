package org.melmevik.compose.host.svg

/** Pattern image sampling: maps a point through the inverse transform into the
 *  tile, samples it bilinearly and scales the result by the opacity. */
internal class TilePaint(private val inv: FloatArray, private val tile: FloatArray,
                private val tw: Int, private val th: Int, private val opacity: Float) : SvgPaint() {

    override fun eval(x: Float, y: Float, out: FloatArray) {
        // inv is a 2x3 affine matrix [a b c d e f]. The -0.5 aligns samples with texel centres.
        val u = inv[0] * x + inv[2] * y + inv[4] - 0.5f
        val v = inv[1] * x + inv[3] * y + inv[5] - 0.5f
        SvgCanvas.bilinear(tile, tw, th, u, v, true, out)
        // All four channels are scaled.
        for (c in 0..3) out[c] *= opacity
    }
}
