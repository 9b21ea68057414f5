/*
 * Maps Compose canvas calls onto the PolyRenderer r. Each shape call first drops empty or fully
 * transparent input, then draws through blendedText, which sets the renderer's blend state around
 * the draw when the blend mode is not SrcOver. Ovals and circles are turned into rounded
 * rectangles, so radius clamping happens only in drawRoundRect. Several transform and clip calls
 * have empty bodies and change nothing.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.Path

class PolyCanvas(private val r: PolyRenderer) : PolyDrawCanvas {

	/**
	 * No platform canvas sits behind this class, so callers always get null here.
	 */
	override val nativeCanvas: Any? get() = null

	override var matrix: Matrix
		get() = Matrix(r.curMat)
		set(value) { Matrix(r.curMat).transformFrom(value) }

	override fun getLocalToScreen(transform: Matrix) { transform.transformFrom(r.curMat) }

	override fun shear(sx: Float, sy: Float) {}

	override fun concat(matrix: Matrix) { r.concatMatrix(matrix) }
	override fun skew(sx: Float, sy: Float) {}
	override fun rotate(degrees: Float) { r.rotate(degrees) }
	override fun rotateRad(radians: Float) {}
	override fun scale(sx: Float, sy: Float) { r.scale(sx, sy) }

	override fun clipPath(path: Path, clipOp: ClipOp, doAntiAlias: Boolean) {}

	override fun drawLine(p1: Offset, p2: Offset, paint: Paint) {
		if ((paint.color.alphaInt ushr 24) == 0) return
		blendedText(paint.blendMode, paint.asFrameworkPaint().alpha) { tint ->
			r.aaLine(p1.x, p1.y, p2.x, p2.y, solid(paint, 1f), antiAlias = paint.asFrameworkPaint().isAntiAlias, cap = capOf(paint.strokeCap), dash = paint.pathEffect?.dash, tint = tint)
		}
	}

	override fun drawRect(rect: Rect, paint: Paint) {
		if (rect.width <= 0 || rect.height <= 0) return
		// A transparent colour is skipped only when no shader is set, so a paint with a shader
		// still draws.
		if ((paint.color.alphaInt ushr 24) == 0 && paint.shader == null) return
		if (paint.style == PaintingStyle.Fill) {
			blendedText(paint.blendMode, paint.asFrameworkPaint().alpha) { tint -> r.fillRect(rect.left, rect.top, rect.width, rect.height, paint, tint = tint) }
		} else {
			blendedText(paint.blendMode, paint.asFrameworkPaint().alpha) { tint -> r.aaStrokeRect(rect.left, rect.top, rect.width, rect.height, solid(paint, 1f), paint.strokeWidth, 0f, paint.pathEffect?.dash, tint = tint) }
		}
	}

	override fun drawRoundRect(left: Float, top: Float, right: Float, bottom: Float, radiusX: Float, radiusY: Float, paint: Paint) {
		if (right <= left || bottom <= top) return
		if ((paint.color.alphaInt ushr 24) == 0 && paint.shader == null) return
		// Negative radii become 0, and radii too large for their sides shrink by one shared factor. For a
		// 40x20 rect a radius of 15 becomes 10 and -3 becomes 0, while an oval keeps radii 20 and 10.
		var rx = radiusX
		if (rx < 0f) rx = 0f
		var ry = radiusY
		if (ry < 0f) ry = 0f
		// A zero radius divides to +Infinity, which minOf ignores. The factor then comes from the
		// other side, and 0 times the factor stays 0. When both radii are zero the factor is 1.
		val fit = minOf(1f, (right - left) * 0.5f / rx, (bottom - top) * 0.5f / ry)
		rx *= fit
		ry *= fit
		if (paint.style == PaintingStyle.Fill) {
			blendedText(paint.blendMode, paint.asFrameworkPaint().alpha) { tint -> r.fillRoundRect(left, top, right, bottom, rx, ry, paint, tint = tint) }
		} else {
			blendedText(paint.blendMode, paint.asFrameworkPaint().alpha) { tint -> r.aaStrokeRoundRect(left, top, right, bottom, rx, ry, solid(paint, 1f), paint.strokeWidth, paint.pathEffect?.dash, tint = tint) }
		}
	}

	override fun drawOval(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
		// The half width and half height are passed as radii, so the clamp in drawRoundRect leaves
		// them unchanged.
		drawRoundRect(left, top, right, bottom, (right - left) * 0.5f, (bottom - top) * 0.5f, paint)
	}

	override fun drawCircle(center: Offset, radius: Float, paint: Paint) {
		// The circle's bounding square is used, with the radius on both axes.
		drawRoundRect(center.x - radius, center.y - radius, center.x + radius, center.y + radius, radius, radius, paint)
	}

	/**
	 * SrcOver draws at once with no tint. Every other mode builds a black paint that carries the
	 * clamped alpha and the mode, then picks a renderer blend path for it.
	 */
	internal fun blendedText(mode: BlendMode, alpha: Float, draw: (tint: Int?) -> Unit) {
		if (mode == BlendMode.SrcOver) {
			draw(null)
			return
		}
		val paint = PolyPaint(); paint.color = Color.Black.copy(alpha = alpha.coerceIn(0f, 1f)); paint.blendMode = mode
		// The original paint means "no tint"; any derived paint hands its colour on as the tint.
		val drawTinted: (PolyPaint) -> Unit = { q -> draw(if (q === paint) null else q.argb()) }
		fun drawByMode() {
			when (val m = paint.blendMode) {
				BlendMode.SrcOver -> drawTinted(paint)
				BlendMode.Dst -> {}
				BlendMode.Clear -> blendedWith(2, solid(paint, 1f), drawTinted)
				else -> {
					if (m == BlendMode.Src) {
						// Src needs both modes 4 and 2. A solid copy is drawn under mode 2, then
						// the paint under mode 4. The finally block resets the blend to 0 even if
						// a draw throws. If either mode is refused, the code falls through to the
						// blendOf mapping.
						if (r.blend(4) && r.blend(2)) {
							try {
								drawTinted(solid(paint, 1f))
								r.blend(4)
								drawTinted(paint)
							} finally {
								r.blend(0)
							}
							return
						}
					} else if (m == BlendMode.DstIn && paint.shader == null) {
						// The solid's alpha is the inverse of the paint's alpha: an alpha byte of
						// 255 gives 0, and a byte of 0 gives 1.
						blendedWith(2, solid(paint, 1f - (paint.argb() ushr 24) / 255f), drawTinted)
						return
					}
					val blend = blendOf(m)
					// A negative blendOf result, or a mode the renderer refuses, falls back to
					// blend 0. The plain draw then happens only when masks returns false.
					if (blend >= 0 && r.blend(blend)) {
						blendedWith(blend, paint, drawTinted)
					} else {
						r.blend(0)
						if (!masks(paint)) drawTinted(paint)
					}
				}
			}
		}
		// Anti-aliasing is turned off just for this draw and turned back on in finally, so a
		// throwing draw cannot leave it off.
		if (paint.isAntiAlias) {
			drawByMode()
		} else {
			r.antiAlias(false)
			try {
				drawByMode()
			} finally {
				r.antiAlias(true)
			}
		}
	}

	/**
	 * Only a PolyPaint is returned, unchanged; any other Paint gives null.
	 */
	fun Paint.toPoly(alpha: Float = 1f): Any? = when (this) {
		is PolyPaint -> this
		else -> null
	}

	/**
	 * Nothing is drawn if the renderer refuses the mode. Otherwise the blend is reset to 0
	 * afterwards, even when the draw throws.
	 */
	private inline fun blendedWith(mode: Int, paint: PolyPaint, draw: (PolyPaint) -> Unit) {
		if (!r.blend(mode)) return
		try { draw(paint) } finally { r.blend(0) }
	}

}
