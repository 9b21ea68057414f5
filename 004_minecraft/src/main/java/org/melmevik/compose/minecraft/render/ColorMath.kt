package org.melmevik.compose.minecraft.render

import kotlin.math.roundToInt

/**
 * Color helpers.
 *
 * [fadeColor] scales rgb AND alpha under premultiplied blending and alpha
 * alone under straight blending; [premultiplyInto] writes a color in the
 * premultiplied convention as floats.
 */
internal object ColorMath {
    /** Alpha [0,1] quantized to the 0-255 byte a color carries. */
    fun alphaByte(alpha: Float): Int = (alpha * 255f).roundToInt().coerceIn(0, 255)

    /** Scales only the alpha byte; rgb untouched (straight alpha). */
    fun alphaMul(color: Int, alpha: Float): Int {
        // Alpha of 1 or more leaves the color as is; it never scales up.
        if (alpha >= 1f) return color
        // ushr reads the alpha byte unsigned. Example: 0x80 at 0.5 gives 64.
        val a = (((color ushr 24) * alpha).roundToInt()).coerceIn(0, 255)
        return (a shl 24) or (color and 0x00FFFFFF)
    }

    /** Fades [color] by [alpha]: all four channels when [premultiplied], else the alpha byte only. */
    fun fadeColor(color: Int, alpha: Float, premultiplied: Boolean): Int {
        if (!premultiplied) return alphaMul(color, alpha)
        var out = 0
        var shift = 0
        // Shifts 0, 8, 16 and 24 scale blue, green, red and alpha alike, keeping rgb at or below
        // alpha.
        while (shift < 32) {
            val c = (((color ushr shift) and 0xFF) * alpha).roundToInt().coerceIn(0, 255)
            out = out or (c shl shift)
            shift += 8
        }
        return out
    }

    /** Writes [argb] into [out] at [at] as premultiplied RGBA, rgb/255 * a/255. */
    fun premultiplyInto(argb: Int, out: FloatArray, at: Int) {
        // ushr keeps alpha non-negative for bytes of 0x80 and above.
        val a = (argb ushr 24) / 255f
        out[at] = ((argb shr 16) and 0xFF) / 255f * a
        out[at + 1] = ((argb shr 8) and 0xFF) / 255f * a
        out[at + 2] = (argb and 0xFF) / 255f * a
        out[at + 3] = a
    }
}
