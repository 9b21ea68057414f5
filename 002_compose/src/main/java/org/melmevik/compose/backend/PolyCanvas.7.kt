package org.melmevik.compose.backend

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Paint

/**
 * Compose canvas that draws through a [PolyRenderer].
 */
class PolyCanvas : PolyDrawCanvas {

    override fun drawCircle(center: Offset, radius: Float, paint: Paint) {
        val kind = kindOf(paint)
        // Any Paint that is not a PolyPaint throws ClassCastException here.
        val p = paint as PolyPaint

        // A circle is a square shape whose corner radius equals its radius.
        fun circle(it: PolyPaint) =
            shape(center.x - radius, center.y - radius, radius * 2f, radius * 2f, radius, it)

        // Draws the circle with the renderer blend that matches the paint's blend mode; Dst draws nothing.
        fun byMode() {
            val mode = p.blendMode
            if (mode == BlendMode.SrcOver) {
                circle(p)
                return
            }
            if (mode == BlendMode.Dst) return
            if (mode == BlendMode.Clear) {
                val gs = solid(p, 1f)
                // If blend returns false, nothing is drawn. The finally block resets the blend to
                // 0 even when the draw throws.
                if (r.blend(2)) {
                    try {
                        circle(gs)
                    } finally {
                        r.blend(0)
                    }
                }
                return
            }
            if (mode == BlendMode.Src) {
                // Clear the region with an opaque copy of the paint, then draw the paint itself.
                if (kind == 2 && r.blend(4) && r.blend(2)) {
                    try {
                        circle(solid(p, 1f))
                        r.blend(4)
                        circle(p)
                    } finally {
                        r.blend(0)
                    }
                    return
                }
            } else if (mode == BlendMode.DstIn && kind != 0 && p.shader == null) {
                // Fade the backdrop by the inverse of the paint's alpha.
                val gs = solid(p, 1f - (p.argb() ushr 24) / 255f)
                if (r.blend(2)) {
                    try {
                        circle(gs)
                    } finally {
                        r.blend(0)
                    }
                }
                return
            }
            val blend = blendOf(mode)
            if (blend >= 0 && r.blend(blend)) {
                if (r.blend(blend)) {
                    try {
                        circle(p)
                    } finally {
                        r.blend(0)
                    }
                }
            } else {
                // A negative blendOf result or a refused blend draws with blend 0, and draws
                // nothing when masks(p) is true.
                r.blend(0)
                if (!masks(p)) circle(p)
            }
        }

        if (p.isAntiAlias) {
            byMode()
        } else {
            // Turn anti-aliasing off for the draw and back on afterwards.
            r.antiAlias(false)
            // Anti-aliasing is set back to true even if byMode throws.
            try {
                byMode()
            } finally {
                r.antiAlias(true)
            }
        }
    }

}
