/*
 * PolyPaint keeps every paint setting as a plain mutable field with a default, storing alpha
 * inside the color rather than separately. argb turns the color into a packed ARGB int. When a
 * color filter is set, it pulls the filter's platform object out by reflection, then either blends
 * a tint into the color or runs it through a 4x5 color matrix.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.platform.PlatformColorFilter

/** Mutable [Paint] implementation for this backend. */
class PolyPaint : Paint {
    override var isAntiAlias: Boolean = true

    override var color: Color = Color.Black

    override var alpha: Float
        get() = color.alpha
        set(value) {
            // Alpha has no field of its own, so setting it swaps in a copy of color and keeps both
            // in step.
            color = color.copy(alpha = value)
        }

    override var blendMode: BlendMode = BlendMode.SrcOver

    override var style: PaintingStyle = PaintingStyle.Fill

    override var strokeWidth: Float = 0f

    override var strokeCap: StrokeCap = StrokeCap.Butt

    override var strokeJoin: StrokeJoin = StrokeJoin.Miter

    override var strokeMiterLimit: Float = 4f

    override var filterQuality: FilterQuality = FilterQuality.Low

    override var shader: Shader? = null

    override var colorFilter: ColorFilter? = null

    override var pathEffect: PathEffect? = null

    var blur: Float = 0f

    /**
     * Only references are assigned, so the copy shares its shader, color filter and path effect
     * objects with this paint.
     */
    fun copy() = PolyPaint().also {
        it.isAntiAlias = isAntiAlias
        it.color = color
        it.blendMode = blendMode
        it.style = style
        it.strokeWidth = strokeWidth
        it.strokeCap = strokeCap
        it.strokeJoin = strokeJoin
        it.strokeMiterLimit = strokeMiterLimit
        it.filterQuality = filterQuality
        it.shader = shader
        it.colorFilter = colorFilter
        it.pathEffect = pathEffect
        it.blur = blur
    }

    fun argb(): Int {
        // With no filter set, the result is just the color as ARGB.
        val filter = colorFilter ?: return color.toArgb()
        return filtered(filterPlatform(filter), color.toArgb())
    }

    companion object {
        /**
         * The field of [ColorFilter] that holds its platform filter, made accessible;
         * null if no such field could be found.
         */
        private val platformField: java.lang.reflect.Field? = runCatching {
            // If no field has a PlatformColorFilter type, first throws, runCatching yields null,
            // and filterPlatform then returns null, which filtered passes through unchanged.
            ColorFilter::class.java.declaredFields.first {
                PlatformColorFilter::class.java.isAssignableFrom(it.type)
            }.apply { isAccessible = true }
        }.getOrNull()

        internal fun filterPlatform(filter: ColorFilter): Any? = platformField?.get(filter)

        /**
         * Apply a platform [PlatformColorFilter] ([TintFilter] or [MatrixFilter])
         * to [argb], or return [argb] unchanged if the filter type isn't recognized.
         */
        internal fun filtered(filter: Any?, argb: Int): Int = when (filter) {
            is TintFilter -> blendArgb(filter.color.toArgb(), argb, filter.blendMode)
            is MatrixFilter -> {
                val m = filter.matrix.values
                var out = 0
                for (c in 0 until 4) {
                    // Each of the four matrix rows has five entries: red, green and blue weights,
                    // the alpha weight, then a constant offset.
                    val i = c * 5
                    val v = m[i] * (argb shr 16 and 0xff) + m[i + 1] * (argb shr 8 and 0xff) +
                        m[i + 2] * (argb and 0xff) + m[i + 3] * (argb ushr 24) + m[i + 4]
                    // Rows 0, 1 and 2 go to shifts 16, 8 and 0, while row 3 goes to 24; a row sum
                    // of 300.7 clamps to 255 and one of -3 clamps to 0.
                    out = out or ((v.toInt().coerceIn(0, 255)) shl (if (c == 3) 24 else 16 - c * 8))
                }
                out
            }
            else -> argb
        }
    }
}
