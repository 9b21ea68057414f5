@file:JvmName("SkiaGraphicsContextKt")

package org.melmevik.compose.skiko

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.toArgb
import org.melmevik.compose.backend.MatrixFilter
import org.melmevik.compose.backend.PolyPaint
import org.melmevik.compose.backend.TintFilter
import org.melmevik.compose.render.PolyEffect

/**
 * Converts a [ColorFilter] into a [PolyEffect], or returns null if the filter or its blend mode is unsupported.
 */
fun colorFilterEffect(filter: ColorFilter): PolyEffect? {
	// Only matrix and tint filters convert, and anything else yields null. The matrix values are
	// copied so later edits to the filter's matrix leave the effect unchanged.
	return when (val platform = PolyPaint.filterPlatform(filter)) {
		is MatrixFilter -> PolyEffect.ColorMatrix(platform.matrix.values.copyOf())
		is TintFilter -> {
			// Channels are 0..1 floats, but the fifth-column offsets are in the 0..255 range,
			// hence the multiplications by 255.
			val color = platform.color
			val mode = platform.blendMode
			when {
				// SRC_OVER maps directly to a flat tint.
				mode == BlendMode.SrcOver -> PolyEffect.Tint(color.toArgb())

				// MODULATE multiplies each colour channel by the corresponding tint channel: a diagonal matrix.
				mode == BlendMode.Modulate -> PolyEffect.ColorMatrix(
					floatArrayOf(
						color.red, 0f, 0f, 0f, 0f,
						0f, color.green, 0f, 0f, 0f,
						0f, 0f, color.blue, 0f, 0f,
						0f, 0f, 0f, color.alpha, 0f,
					)
				)

				// SRC_IN replaces the RGB with the tint RGB and scales the alpha by the tint alpha.
				mode == BlendMode.SrcIn -> PolyEffect.ColorMatrix(
					floatArrayOf(
						0f, 0f, 0f, 0f, color.red * 255f,
						0f, 0f, 0f, 0f, color.green * 255f,
						0f, 0f, 0f, 0f, color.blue * 255f,
						0f, 0f, 0f, color.alpha, 0f,
					)
				)

				// SRC_ATOP keeps the input alpha and blends the RGB: a_src * src_rgb + (1 - a_src) * c_in
				mode == BlendMode.SrcAtop -> {
					// For a tint alpha of 0.25, each channel keeps 0.75 of its input and gains
					// 0.25 × tint × 255.
					val inverse = 1f - color.alpha
					PolyEffect.ColorMatrix(
						floatArrayOf(
							inverse, 0f, 0f, 0f, color.red * color.alpha * 255f,
							0f, inverse, 0f, 0f, color.green * color.alpha * 255f,
							0f, 0f, inverse, 0f, color.blue * color.alpha * 255f,
							0f, 0f, 0f, 1f, 0f,
						)
					)
				}

				else -> null
			}
		}
		else -> null
	}
}
