package org.melmevik.compose.backend

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import kotlin.math.hypot

/**
 * Measures the first contour of a [PolyComposePath]: its length, the point and direction at a
 * distance along it, and the piece between two distances.
 */
internal class PolyPathMeasure : PathMeasure {
    // The contour's points (x, y pairs, closed contours end back at their first point) and the
    // distance along the contour at each point.
    private var pts = FloatArray(0)
    private var dist = FloatArray(0)

    override var length: Float = 0f
        private set

    override fun setPath(path: Path?, forceClosed: Boolean) {
        val p = path as? PolyComposePath
        val contours = p?.allContours().orEmpty()
        if (contours.isEmpty()) {
            pts = FloatArray(0)
            dist = FloatArray(0)
            length = 0f
            return
        }
        val c = contours[0]
        val close = forceClosed || p!!.closedAt(0)
        pts = if (close) c + floatArrayOf(c[0], c[1]) else c
        val n = pts.size / 2
        dist = FloatArray(n)
        for (i in 1 until n) {
            dist[i] = dist[i - 1] + hypot(pts[i * 2] - pts[i * 2 - 2], pts[i * 2 + 1] - pts[i * 2 - 1])
        }
        length = dist[n - 1]
    }

    // Index of the segment holding distance [d] (already within 0..length).
    private fun segmentAt(d: Float): Int {
        var lo = 0
        var hi = dist.size - 2
        while (lo < hi) {
            val mid = (lo + hi + 1) / 2
            if (dist[mid] <= d) lo = mid else hi = mid - 1
        }
        return lo
    }

    private fun pointAt(d: Float): Offset {
        if (dist.size == 1) return Offset(pts[0], pts[1])
        val i = segmentAt(d)
        val span = dist[i + 1] - dist[i]
        val t = if (span > 0f) (d - dist[i]) / span else 0f
        return Offset(pts[i * 2] + (pts[i * 2 + 2] - pts[i * 2]) * t, pts[i * 2 + 1] + (pts[i * 2 + 3] - pts[i * 2 + 1]) * t)
    }

    override fun getSegment(startDistance: Float, stopDistance: Float, destination: Path, startWithMoveTo: Boolean): Boolean {
        // Distances are pinned to the contour; an empty contour or a reversed range gives nothing.
        val start = startDistance.coerceAtLeast(0f)
        val stop = stopDistance.coerceAtMost(length)
        if (dist.isEmpty() || !(start <= stop)) return false
        val s = pointAt(start)
        if (startWithMoveTo) destination.moveTo(s.x, s.y) else destination.lineTo(s.x, s.y)
        for (i in dist.indices) {
            if (dist[i] > start && dist[i] < stop) destination.lineTo(pts[i * 2], pts[i * 2 + 1])
        }
        val e = pointAt(stop)
        destination.lineTo(e.x, e.y)
        return true
    }

    override fun getPosition(distance: Float): Offset {
        if (dist.isEmpty()) return Offset.Unspecified
        return pointAt(distance.coerceIn(0f, length))
    }

    /** The unit direction of the contour at [distance]. */
    override fun getTangent(distance: Float): Offset {
        if (dist.size < 2) return Offset.Unspecified
        val i = segmentAt(distance.coerceIn(0f, length))
        val dx = pts[i * 2 + 2] - pts[i * 2]
        val dy = pts[i * 2 + 3] - pts[i * 2 + 1]
        val len = hypot(dx, dy)
        return if (len > 0f) Offset(dx / len, dy / len) else Offset.Zero
    }
}
