package org.melmevik.compose.backend

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.StrokeCap
import kotlin.math.max
import kotlin.math.min

class PolyCanvas: PolyDrawCanvas {

    override fun drawPoints(pointMode: PointMode, points: List<Offset>, paint: Paint) {
        val n = points.size * 2
        // Points are flattened to interleaved x, y pairs, so (1,2),(3,4) becomes [1, 2, 3, 4].
        val raw = FloatArray(n) { if (it % 2 == 0) points[it / 2].x else points[it / 2].y }
        drawRawPoints(pointMode, raw, paint)
    }

    override fun drawRawPoints(pointMode: PointMode, points: FloatArray, paint: Paint) {
        val pp = paint as PolyPaint

        // Draws the points under the given renderer blend mode, resetting it afterwards.
        fun drawBlended(blendMode: Int, p: PolyPaint) {
            if (r.blend(blendMode)) {
                try {
                    rawPoints(pointMode, points, p)
                } finally {
                    r.blend(0)
                }
            }
        }

        // Maps the paint's Compose blend mode onto the renderer's blending.
        fun blended() {
            val mode = pp.blendMode
            when {
                mode == BlendMode.SrcOver -> rawPoints(pointMode, points, pp)
                // Dst keeps the destination as it is, so nothing is drawn.
                mode == BlendMode.Dst -> Unit
                mode == BlendMode.Clear -> {
                    val solidPaint = solid(pp, 1f)
                    drawBlended(2, solidPaint)
                }
                // Every mode except DstIn goes through the renderer's blend mapping, and so does
                // DstIn when the paint has a shader. If there is no mapping or the renderer
                // refuses it, blending is reset and the points are drawn plainly unless masks()
                // returns true.
                mode == BlendMode.Src || mode != BlendMode.DstIn || pp.shader != null -> {
                    val m = blendOf(mode)
                    if (m >= 0 && r.blend(m)) {
                        drawBlended(m, pp)
                    } else {
                        r.blend(0)
                        if (!masks(pp)) rawPoints(pointMode, points, pp)
                    }
                }
                else -> {
                    // DstIn with a plain colour: erase by the inverse of the paint's alpha.
                    val solidPaint = solid(pp, 1f - (pp.argb() ushr 24) / 255f)
                    drawBlended(2, solidPaint)
                }
            }
        }

        // Anti-aliasing is switched off only for this draw and is turned back on even if drawing
        // throws.
        if (!pp.isAntiAlias) {
            r.antiAlias(false)
            try {
                blended()
            } finally {
                r.antiAlias(true)
            }
            return
        }
        blended()
    }

    // Draws the point set as squares or rounded dots, line segments or one open polyline.
    private fun rawPoints(mode: PointMode, points: FloatArray, pp: PolyPaint) {
        val sw = strokeWidthOf(pp)
        if (chromaOf(pp) != null) {
            // One bounding-box draw carrying the gradient over the whole point set.
            var xMin = Float.MAX_VALUE; var yMin = Float.MAX_VALUE
            var xMax = -Float.MAX_VALUE; var yMax = -Float.MAX_VALUE
            var i = 0
            // A trailing unpaired float is ignored.
            while (i < points.size - 1) {
                xMin = min(xMin, points[i]); xMax = max(xMax, points[i])
                yMin = min(yMin, points[i + 1]); yMax = max(yMax, points[i + 1])
                i += 2
            }
            // There are no complete pairs, so there is nothing to draw.
            if (xMin > xMax) return
            // The lambda gets its own copy, so later writes to the caller's array don't reach it.
            val fc = points.copyOf()
            // The box is padded by the stroke width on every side.
            chromaLive(pp, xMin - sw, yMin - sw, (xMax - xMin) + 2f * sw, (yMax - yMin) + 2f * sw) { c, tp ->
                c.rawPoints(mode, fc, tp)
            }
            return
        }
        when (mode) {
            PointMode.Points -> {
                val pc = pp.argb()
                for (i in points.indices step 2) {
                    val x = points[i]; val y = points[i + 1]
                    // Each point becomes a square of side sw centred on it. With sw = 4 at (10,
                    // 10) that is (8, 8, 4, 4), and a round cap with radius 2 makes it a circle.
                    r.rect(x - sw / 2, y - sw / 2, sw, sw, pc, if (pp.strokeCap == StrokeCap.Round) sw / 2 else 0f)
                }
            }
            PointMode.Lines -> {
                var i = 0
                // Points are taken four floats per segment, and a leftover incomplete segment is
                // skipped.
                while (i < points.size - 3) { segment(points[i], points[i + 1], points[i + 2], points[i + 3], pp); i += 4 }
            }
            else -> if (points.size >= 4) strokeContours(listOf(points), OPEN, pp)
        }
    }
}
