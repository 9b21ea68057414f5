package org.melmevik.compose.backend

import androidx.compose.ui.graphics.platform.PlatformShader

/** A [PolyShader] that samples [inner] through an arbitrary affine matrix by inverse-mapping each pixel; this gives brushes correct results under scale, rotation and
 * shear. */
internal class TransformedShader(val inner: PlatformShader, val inverse: FloatArray) : PolyShader() {
    override fun prepare() {
        prepareShader(inner)
    }

    override fun color(x: Float, y: Float): Int {
        val m = inverse
        // The inverse is a 2x3 affine matrix with the translation in m[4] and m[5]. For example, a
        // 2x scale has inverse [0.5,0,0,0.5,0,0], so pixel (10,4) samples (5,2).
        return shaderColor(inner, m[0] * x + m[1] * y + m[4], m[2] * x + m[3] * y + m[5])
    }
}
