package org.melmevik.compose.backend

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle

class PolyCanvas : PolyDrawCanvas {

	override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
		blended(paint, kindOf(paint)) { shape(left, top, right - left, bottom - top, 0f, it) }
	}

	/** 2 for filled paints, 1 for stroked ones. */
	private fun kindOf(paint: Paint): Int =
		if (paint.style == PaintingStyle.Fill) 2 else 1

	/** Runs [draw] with the paint's blend mode applied, turning anti-aliasing off while a non-antialiased paint draws. */
	private inline fun blended(paint: Paint, kind: Int, draw: (PolyPaint) -> Unit) {
		val p = paint as PolyPaint
		if (p.isAntiAlias) {
			blendedByMode(p, kind, draw)
			return
		}
		// It is restored in finally, so a throwing draw never leaves anti-aliasing off.
		r.antiAlias(false)
		try {
			blendedByMode(p, kind, draw)
		} finally {
			r.antiAlias(true)
		}
	}

	private inline fun blendedByMode(p: PolyPaint, kind: Int, draw: (PolyPaint) -> Unit) {
		val mode = p.blendMode
		if (mode == BlendMode.SrcOver) {
			draw(p)
			return
		}
		when (mode) {
			// Dst leaves the destination untouched.
			BlendMode.Dst -> return
			BlendMode.Clear -> {
				val solidPaint = solid(p, 1f)
				// If the renderer rejects mode 2, Clear draws nothing.
				if (r.blend(2)) {
					try {
						draw(solidPaint)
					} finally {
						r.blend(0)
					}
				}
				return
			}
			// Only filled paints take the two-pass path, and only when the renderer accepts both
			// modes; otherwise Src falls through to blendOf.
			BlendMode.Src -> if (kind == 2 && r.blend(4) && r.blend(2)) {
				// Two passes: a solid draw under renderer mode 2, then the paint itself under mode 4.
				try {
					draw(solid(p, 1f))
					r.blend(4)
					draw(p)
				} finally {
					r.blend(0)
				}
				return
			}
			BlendMode.DstIn -> if (kind != 0 && p.shader == null) {
				// Solid pass uses alpha one minus the source alpha. For example, source alpha 0x40
				// gives 1 - 64/255 ≈ 0.75.
				val solidPaint = solid(p, 1f - (p.argb() ushr 24) / 255f)
				if (r.blend(2)) {
					try {
						draw(solidPaint)
					} finally {
						r.blend(0)
					}
				}
				return
			}
		}
		val m = blendOf(mode)
		if (m >= 0 && r.blend(m)) {
			if (r.blend(m)) {
				try {
					draw(p)
				} finally {
					r.blend(0)
				}
			}
			return
		}
		// No renderer blend for this mode: draw plainly unless the paint only masks.
		r.blend(0)
		if (!masks(p)) {
			draw(p)
		}
	}
}
