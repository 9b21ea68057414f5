package org.melmevik.compose.backend

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSimple
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import org.melmevik.compose.render.PolyRenderer

/**
 * Paints Compose draw calls through a [PolyRenderer].
 */
class PolyCanvas : PolyDrawCanvas {

	private var fadePushed: Boolean = false
	// Parameters of the last arc; its path is rebuilt only when they change.
	private val arcKey = FloatArray(6)
	private var arcCenter = false
	private var arc: PolyComposePath? = null

    override fun drawArc(left: Float, top: Float, right: Float, bottom: Float, startAngle: Float, sweepAngle: Float, useCenter: Boolean, paint: Paint) {
        val k = arcKey; var p = arc
        // Rebuild only when a parameter or useCenter changes; a NaN parameter never equals itself,
        // so it rebuilds every call.
        if (p == null || useCenter != arcCenter || k[0] != left || k[1] != top || k[2] != right || k[3] != bottom || k[4] != startAngle || k[5] != sweepAngle) {
            p = arcPath(left, top, right, bottom, startAngle, sweepAngle, useCenter)
            k[0] = left; k[1] = top; k[2] = right; k[3] = bottom; k[4] = startAngle; k[5] = sweepAngle
            arcCenter = useCenter; arc = p
        }
        drawPath(p, paint)
    }

    override fun drawPath(path: Path, paint: Paint) {
        val kind = kindOf(paint)
        val p = paint as PolyPaint
        // Maps the paint's blend mode onto renderer blend states around the draw.
        fun blendedByMode() {
			when (p.blendMode) {
				BlendMode.SrcOver -> fillOrStroke(path as PolyComposePath, p)
				BlendMode.Dst -> {}
				BlendMode.Clear -> {
					val cp = solid(p, 1f)
					// If the renderer rejects state 2, the draw is skipped.
					if (r.blend(2)) try {
						fillOrStroke(path as PolyComposePath, cp)
					} finally {
						r.blend(0)
					}
				}
				BlendMode.Src -> {
					// Both states must be accepted. State 2 is set last, so the first fill runs
					// under it.
					if (kind == 2 && r.blend(4) && r.blend(2)) {
						// Clear the covered area first, then draw the paint on top.
						try {
							fillOrStroke(path as PolyComposePath, solid(p, 1f))
							r.blend(4)
							fillOrStroke(path as PolyComposePath, p)
						} finally {
							r.blend(0)
						}
					} else {
						val bi = blendOf(BlendMode.Src)
						// Falls back to state 0. A paint for which masks() holds is then dropped,
						// not drawn.
						if (bi < 0 || !r.blend(bi)) {
							r.blend(0); if (!masks(p)) fillOrStroke(path as PolyComposePath, p)
						} else if (r.blend(bi)) try {
							fillOrStroke(path as PolyComposePath, p)
						} finally {
							r.blend(0)
						}
					}
				}
				BlendMode.DstIn -> {
					if (kind == 0 || p.shader != null) {
						val bi = blendOf(BlendMode.DstIn)
						if (bi < 0 || !r.blend(bi)) {
							r.blend(0); if (!masks(p)) fillOrStroke(path as PolyComposePath, p)
						} else if (r.blend(bi)) try {
							fillOrStroke(path as PolyComposePath, p)
						} finally {
							r.blend(0)
						}
					} else {
						// Alpha is the top byte, 0..255. Byte 64 gives 1 − 64/255 ≈ 0.75.
						val cp = solid(p, 1f - (p.argb() ushr 24) / 255f)
						if (r.blend(2)) try {
							fillOrStroke(path as PolyComposePath, cp)
						} finally {
							r.blend(0)
						}
					}
				}
				else -> {
					val bi = blendOf(p.blendMode)
					if (bi < 0 || !r.blend(bi)) {
						r.blend(0); if (!masks(p)) fillOrStroke(path as PolyComposePath, p)
					} else if (r.blend(bi)) try {
						fillOrStroke(path as PolyComposePath, p)
					} finally {
						r.blend(0)
					}
				}
			}
        }
    	// Anti-aliasing is turned back on even if the draw throws.
    	if (p.isAntiAlias) {
			blendedByMode()
    	} else {
    		r.antiAlias(false)
    		try {
				blendedByMode()
    		} finally {
    			r.antiAlias(true)
    		}
    	}
    }

    private fun fillOrStroke(p: PolyComposePath, pp: PolyPaint) {
        val stroke = pp.style == PaintingStyle.Stroke
        val eff = pp.pathEffect
        val reshaped = eff != null && reshapes(eff, stroke)
        if (!reshaped) {
            // isSimple means all corners share one radius, so the top-left x radius stands for all
            // four.
            p.roundRect?.takeIf { it.isSimple }?.let { ad ->
                shape(ad.left, ad.top, ad.width, ad.height, ad.topLeftCornerRadius.x, pp)
                return
            }
            p.plainRect?.let { ad -> shape(ad.left, ad.top, ad.width, ad.height, 0f, pp); return }
        }

        if (chromaOf(pp) != null) {
            val b = p.getBounds()
            val pad = if (stroke) strokeWidthOf(pp) else 0f
            // The callback gets a copy, so later changes to p, such as the cached arc being
            // rebuilt, don't reach it.
            val copy = PolyComposePath().also { it.fillType = p.fillType; it.addPath(p, Offset.Zero) }
            // Pad is the full stroke width on each side: a 10-wide stroked path with width 2 gives
            // 14.
            chromaLive(pp, b.left - pad, b.top - pad, b.width + pad * 2f, b.height + pad * 2f) { c, tp -> c.fillOrStroke(copy, tp) }
            return
        }
        val ctrs = p.allContours()
        if (stroke) {
            strokeContours(ctrs, List(ctrs.size) { p.closedAt(it) }, pp)
            return
        }
        if (eff != null && reshaped) {
            fillContours(effected(eff, ctrs, List(ctrs.size) { p.closedAt(it) }, false).contours, p.fillType == PathFillType.EvenOdd, pp)
            return
        }

        val poly = p.polyPath()
        val b = bounds(ctrs)
        val x = b.left
        val y = b.top
        val w = b.width
        val h = b.height
        val shader = pp.shader?.platformShader
        when (site(shader, 0)) {
            -1, 0 -> {
                r.fillPath(poly, pp.argb())
            }
            else -> {
                if (pp.alpha < 1f) r.saveLayerAlpha(pp.alpha) else r.save()
                // Cleared so only a save pushed by this shaderBrush call is counted.
                fadePushed = false
                val gr = shaderBrush(shader, x, y, w, h, pp.colorFilter)
                val faded = fadePushed
                if (gr != null) r.fillPathGradient(poly, b.left, b.top, b.width, b.height, gr)
                // Pops the inner save first, then the outer layer. The pair stays balanced even
                // when gr is null.
                if (faded) r.restore()
                r.restore()
            }
        }
    }
}
