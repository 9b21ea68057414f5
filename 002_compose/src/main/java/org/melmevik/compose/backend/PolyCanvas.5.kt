package org.melmevik.compose.backend

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path

// This file shows part 5 of 13 of the class PolyCanvas. This part holds the drawRoundRect method,
// which draws a rounded rectangle and applies the paint's blend mode and anti-aliasing.
// Members used here and declared in other parts:
//   private val r: PolyRenderer
//   private fun kindOf(paint: Paint): Int
//   fun drawPath(path: Path, paint: Paint)
//   private fun shape(x: Float, y: Float, w: Float, h: Float, radius: Float, paint: PolyPaint)
internal class PolyCanvas : PolyDrawCanvas {

    override fun drawRoundRect(
        left: Float, top: Float, right: Float, bottom: Float,
        radiusX: Float, radiusY: Float, paint: Paint,
    ) {
        // A zero or negative radius on either axis draws square corners, passing radius 0 to
        // shape. Width and height are right - left and bottom - top with no reordering, so right <
        // left yields a negative width.
        if (radiusX <= 0f || radiusY <= 0f) {
            // No rounding: draw the plain rectangle with the same blend handling.
            val kind = kindOf(paint); val p = (paint as PolyPaint)
            if (p.isAntiAlias) {
                val bm = p.blendMode
                when {
                    bm == BlendMode.SrcOver -> shape(left, top, right - left, bottom - top, 0f, p)
                    bm == BlendMode.Dst -> {}  // identity: leave the destination untouched
                    // Nothing is drawn when r.blend(2) returns false; the finally runs only after
                    // a successful switch.
                    bm == BlendMode.Clear -> { val c = solid(p, 1f); if (r.blend(2)) try { shape(left, top, right-left, bottom-top, 0f, c) } finally { r.blend(0) } }
                    // Evaluating this condition already calls r.blend(4) and then r.blend(2). If
                    // either returns false, the else branch runs and sets the mode again.
                    // Otherwise a solid copy is drawn under mode 2, then the paint itself is drawn
                    // under mode 4.
                    bm == BlendMode.Src && kind == 2 && r.blend(4) && r.blend(2) -> try { val c = solid(p, 1f); shape(left, top, right-left, bottom-top, 0f, c); r.blend(4); shape(left, top, right-left, bottom-top, 0f, p) } finally { r.blend(0) }
                    // The mask alpha is the inverse of the paint alpha. For example, 255 gives 0,
                    // and 64 gives 1 - 64/255 ≈ 0.75.
                    bm == BlendMode.DstIn && kind != 0 && p.shader == null -> { val maskPol = solid(p, 1f - (p.argb().ushr(24)) / 255f); if (r.blend(2)) try { shape(left, top, right-left, bottom-top, 0f, maskPol) } finally { r.blend(0) } }
                    else -> { val m = blendOf(bm); if (m >= 0 && r.blend(m)) { if (r.blend(m)) try { shape(left, top, right - left, bottom - top, 0f, p) } finally { r.blend(0) } } else { r.blend(0); if (!masks(p)) shape(left, top, right - left, bottom - top, 0f, p) } }
                }
                // This return keeps the aliased and rounded code below from also drawing.
                return
            }
            // The finally always restores true rather than the earlier setting, even if shape
            // throws.
            r.antiAlias(false)
            try {
                val bm = p.blendMode
                when {
                    bm == BlendMode.SrcOver -> shape(left, top, right - left, bottom - top, 0f, p)
                    bm == BlendMode.Dst -> {}
                    bm == BlendMode.Clear -> { val c = solid(p, 1f); if (r.blend(2)) try { shape(left, top, right-left, bottom-top, 0f, c) } finally { r.blend(0) } }
                    bm == BlendMode.Src && kind == 2 && r.blend(4) && r.blend(2) -> try { val c = solid(p, 1f); shape(left, top, right-left, bottom-top, 0f, c); r.blend(4); shape(left, top, right-left, bottom-top, 0f, p) } finally { r.blend(0) }
                    bm == BlendMode.DstIn && kind != 0 && p.shader == null -> { val maskPol = solid(p, 1f - (p.argb().ushr(24)) / 255f); if (r.blend(2)) try { shape(left, top, right-left, bottom-top, 0f, maskPol) } finally { r.blend(0) } }
                    else -> { val m = blendOf(bm); if (m >= 0 && r.blend(m)) { if (r.blend(m)) try { shape(left, top, right - left, bottom - top, 0f, p) } finally { r.blend(0) } } else { r.blend(0); if (!masks(p)) shape(left, top, right - left, bottom - top, 0f, p) } }
                }
            } finally { r.antiAlias(true) }
            return
        }
        // shape takes a single radius, so radii differing by more than 0.01 go through drawPath as
        // a true elliptical round rect. For example, 8 and 4 take this path, while 8 and 8.005
        // stay below and draw with radiusX.
        if (kotlin.math.abs(radiusX - radiusY) > 0.01f) {
            val rr = RoundRect(Rect(left, top, right, bottom), CornerRadius(radiusX, radiusY))
            drawPath(PolyComposePath().also { it.addRoundRect(rr, Path.Direction.Clockwise) }, paint)
            return
        }
        val kind = kindOf(paint); val p = (paint as PolyPaint)
        if (p.isAntiAlias) {
            val bm = p.blendMode
            when {
                bm == BlendMode.SrcOver -> shape(left, top, right - left, bottom - top, radiusX, p)
                bm == BlendMode.Dst -> {}  // identity: leave the destination untouched
                bm == BlendMode.Clear -> { val c = solid(p, 1f); if (r.blend(2)) try { shape(left, top, right-left, bottom-top, radiusX, c) } finally { r.blend(0) } }
                bm == BlendMode.Src && kind == 2 && r.blend(4) && r.blend(2) -> try { val c = solid(p, 1f); shape(left, top, right-left, bottom-top, radiusX, c); r.blend(4); shape(left, top, right-left, bottom-top, radiusX, p) } finally { r.blend(0) }
                bm == BlendMode.DstIn && kind != 0 && p.shader == null -> { val maskPol = solid(p, 1f - (p.argb().ushr(24)) / 255f); if (r.blend(2)) try { shape(left, top, right-left, bottom-top, radiusX, maskPol) } finally { r.blend(0) } }
                else -> { val m = blendOf(bm); if (m >= 0 && r.blend(m)) { if (r.blend(m)) try { shape(left, top, right - left, bottom - top, radiusX, p) } finally { r.blend(0) } } else { r.blend(0); if (!masks(p)) shape(left, top, right - left, bottom - top, radiusX, p) } }
            }
            return
        }
        r.antiAlias(false)
        try {
            val bm = p.blendMode
            when {
                bm == BlendMode.SrcOver -> shape(left, top, right - left, bottom - top, radiusX, p)
                bm == BlendMode.Dst -> {}
                bm == BlendMode.Clear -> { val c = solid(p, 1f); if (r.blend(2)) try { shape(left, top, right-left, bottom-top, radiusX, c) } finally { r.blend(0) } }
                bm == BlendMode.Src && kind == 2 && r.blend(4) && r.blend(2) -> try { val c = solid(p, 1f); shape(left, top, right-left, bottom-top, radiusX, c); r.blend(4); shape(left, top, right-left, bottom-top, radiusX, p) } finally { r.blend(0) }
                bm == BlendMode.DstIn && kind != 0 && p.shader == null -> { val maskPol = solid(p, 1f - (p.argb().ushr(24)) / 255f); if (r.blend(2)) try { shape(left, top, right-left, bottom-top, radiusX, maskPol) } finally { r.blend(0) } }
                else -> { val m = blendOf(bm); if (m >= 0 && r.blend(m)) { if (r.blend(m)) try { shape(left, top, right - left, bottom - top, radiusX, p) } finally { r.blend(0) } } else { r.blend(0); if (!masks(p)) shape(left, top, right - left, bottom - top, radiusX, p) } }
            }
        } finally { r.antiAlias(true) }
    }

}
