package org.melmevik.compose.backend

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.PathOperation
import org.melmevik.compose.render.PolyPath
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The Compose [Path] of this backend. Curves, arcs and ovals are flattened to line segments as
 * they are added, so the path is a list of polyline contours (interleaved x, y), each open or
 * closed.
 *
 * A path made of exactly one [addRect] or one [addRoundRect] remembers that shape in [plainRect]
 * or [roundRect], so it can be drawn or clipped as a rect instead of a polygon.
 */
class PolyComposePath : Path {
    override var fillType: PathFillType = PathFillType.NonZero

    private val points = ArrayList<FloatArrayList>()
    private val closed = ArrayList<Boolean>()

    // The contour lines and curves extend; null after close() or before the first move.
    private var open: FloatArrayList? = null

    // The current point, and where the last contour started (close() returns there).
    private var curX = 0f
    private var curY = 0f
    private var startX = 0f
    private var startY = 0f

    /** The rect this path consists of, when it is exactly one [addRect]. */
    var plainRect: Rect? = null
        private set

    /** The rounded rect this path consists of, when it is exactly one [addRoundRect]. */
    var roundRect: RoundRect? = null
        private set

    // allContours() and closedAt() views; rebuilt after any change.
    private var contours: List<FloatArray>? = null
    private var contourClosed: BooleanArray? = null

    private fun changed() {
        contours = null
        contourClosed = null
        plainRect = null
        roundRect = null
    }

    /**
     * The contours as x, y arrays, without contours that hold a single point. The arrays are
     * shared with the path until it changes; callers must not write into them.
     */
    fun allContours(): List<FloatArray> {
        contours?.let { return it }
        val out = ArrayList<FloatArray>(points.size)
        val flags = BooleanArray(points.size)
        for (i in points.indices) {
            val c = points[i]
            if (c.size < 4) continue
            flags[out.size] = closed[i]
            out.add(c.toArray())
        }
        contourClosed = flags
        contours = out
        return out
    }

    /** Whether contour [i] of [allContours] is closed. */
    fun closedAt(i: Int): Boolean {
        allContours()
        return contourClosed!![i]
    }

    /** The path as a [PolyPath] of line contours, honouring the fill type. */
    fun polyPath(): PolyPath {
        val all = allContours()
        val p = PolyPath()
        p.evenOdd = fillType == PathFillType.EvenOdd
        for (i in all.indices) {
            val c = all[i]
            p.moveTo(c[0], c[1])
            var k = 2
            while (k < c.size) {
                p.lineTo(c[k], c[k + 1])
                k += 2
            }
            if (contourClosed!![i]) p.close()
        }
        return p
    }

    // ── building ───────────────────────────────────────────────────────────────

    private fun lineToPoint(x: Float, y: Float) {
        val c = open ?: FloatArrayList().also {
            // Without an open contour the line starts where the last one began (or at the origin).
            it.add(curX, curY)
            startX = curX
            startY = curY
            points.add(it)
            closed.add(false)
            open = it
        }
        c.add(x, y)
        curX = x
        curY = y
    }

    override fun moveTo(x: Float, y: Float) {
        changed()
        val c = open
        // A move right after a move replaces it.
        if (c != null && c.size == 2) {
            c.set(0, x)
            c.set(1, y)
        } else {
            open = FloatArrayList().also {
                it.add(x, y)
                points.add(it)
                closed.add(false)
            }
        }
        curX = x
        curY = y
        startX = x
        startY = y
    }

    override fun relativeMoveTo(dx: Float, dy: Float) = moveTo(curX + dx, curY + dy)

    override fun lineTo(x: Float, y: Float) {
        changed()
        lineToPoint(x, y)
    }

    override fun relativeLineTo(dx: Float, dy: Float) = lineTo(curX + dx, curY + dy)

    @Deprecated("Use quadraticTo() for consistency with cubicTo()", replaceWith = ReplaceWith("quadraticTo(x1, y1, x2, y2)"))
    override fun quadraticBezierTo(x1: Float, y1: Float, x2: Float, y2: Float) {
        changed()
        val x0 = curX
        val y0 = curY
        // The flattening error of a quadratic with n segments is at most |p0 - 2p1 + p2| / (4n²).
        val dd = hypot(x0 - 2f * x1 + x2, y0 - 2f * y1 + y2)
        val n = segments(sqrt(dd / (4f * TOLERANCE)))
        for (i in 1..n) {
            val t = i.toFloat() / n
            val u = 1f - t
            lineToPoint(u * u * x0 + 2f * u * t * x1 + t * t * x2, u * u * y0 + 2f * u * t * y1 + t * t * y2)
        }
    }

    @Deprecated("Use relativeQuadraticTo() for consistency with relativeCubicTo()", replaceWith = ReplaceWith("relativeQuadraticTo(dx1, dy1, dx2, dy2)"))
    override fun relativeQuadraticBezierTo(dx1: Float, dy1: Float, dx2: Float, dy2: Float) {
        @Suppress("DEPRECATION")
        quadraticBezierTo(curX + dx1, curY + dy1, curX + dx2, curY + dy2)
    }

    override fun cubicTo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
        changed()
        val x0 = curX
        val y0 = curY
        // The flattening error of a cubic with n segments is at most 3/4 of its largest second
        // difference over n².
        val dd = max(hypot(x0 - 2f * x1 + x2, y0 - 2f * y1 + y2), hypot(x1 - 2f * x2 + x3, y1 - 2f * y2 + y3))
        val n = segments(sqrt(0.75f * dd / TOLERANCE))
        for (i in 1..n) {
            val t = i.toFloat() / n
            val u = 1f - t
            val a = u * u * u
            val b = 3f * u * u * t
            val c = 3f * u * t * t
            val d = t * t * t
            lineToPoint(a * x0 + b * x1 + c * x2 + d * x3, a * y0 + b * y1 + c * y2 + d * y3)
        }
    }

    override fun relativeCubicTo(dx1: Float, dy1: Float, dx2: Float, dy2: Float, dx3: Float, dy3: Float) =
        cubicTo(curX + dx1, curY + dy1, curX + dx2, curY + dy2, curX + dx3, curY + dy3)

    override fun arcTo(rect: Rect, startAngleDegrees: Float, sweepAngleDegrees: Float, forceMoveTo: Boolean) {
        changed()
        val cx = rect.center.x
        val cy = rect.center.y
        val rx = rect.width / 2f
        val ry = rect.height / 2f
        val a0 = Math.toRadians(startAngleDegrees.toDouble()).toFloat()
        val sweep = Math.toRadians(sweepAngleDegrees.toDouble()).toFloat()
        val sx = cx + rx * cos(a0)
        val sy = cy + ry * sin(a0)
        // The arc starts a new contour when asked to or on an empty path; otherwise a line joins
        // the current point to its start.
        if (forceMoveTo || points.isEmpty()) moveTo(sx, sy) else lineToPoint(sx, sy)
        val n = arcSegments(max(abs(rx), abs(ry)), sweep)
        for (i in 1..n) {
            val a = a0 + sweep * i / n
            lineToPoint(cx + rx * cos(a), cy + ry * sin(a))
        }
    }

    override fun addRect(rect: Rect) = addRect(rect, Path.Direction.CounterClockwise)

    override fun addRect(rect: Rect, direction: Path.Direction) {
        val empty = isEmpty
        val l = rect.left
        val t = rect.top
        val r = rect.right
        val b = rect.bottom
        if (direction == Path.Direction.Clockwise) {
            addClosed(floatArrayOf(l, t, r, t, r, b, l, b))
        } else {
            addClosed(floatArrayOf(l, t, l, b, r, b, r, t))
        }
        if (empty) plainRect = rect
    }

    override fun addOval(oval: Rect) = addOval(oval, Path.Direction.CounterClockwise)

    override fun addOval(oval: Rect, direction: Path.Direction) {
        val cx = oval.center.x
        val cy = oval.center.y
        val rx = oval.width / 2f
        val ry = oval.height / 2f
        val sign = if (direction == Path.Direction.Clockwise) 1f else -1f
        val n = arcSegments(max(abs(rx), abs(ry)), 2f * PI.toFloat())
        // The oval starts at its right-most point, turning clockwise (y down) or back.
        val pts = FloatArray(n * 2)
        for (i in 0 until n) {
            val a = sign * 2f * PI.toFloat() * i / n
            pts[i * 2] = cx + rx * cos(a)
            pts[i * 2 + 1] = cy + ry * sin(a)
        }
        addClosed(pts)
    }

    override fun addRoundRect(roundRect: RoundRect) = addRoundRect(roundRect, Path.Direction.CounterClockwise)

    override fun addRoundRect(roundRect: RoundRect, direction: Path.Direction) {
        val empty = isEmpty
        val rr = roundRect.withFittedRadii()
        val out = FloatArrayList()
        // Clockwise from the end of the top-left corner: each corner is a quarter ellipse from
        // the edge before it to the edge after it.
        corner(out, rr.right - rr.topRightCornerRadius.x, rr.top + rr.topRightCornerRadius.y,
            rr.topRightCornerRadius.x, rr.topRightCornerRadius.y, -90f)
        corner(out, rr.right - rr.bottomRightCornerRadius.x, rr.bottom - rr.bottomRightCornerRadius.y,
            rr.bottomRightCornerRadius.x, rr.bottomRightCornerRadius.y, 0f)
        corner(out, rr.left + rr.bottomLeftCornerRadius.x, rr.bottom - rr.bottomLeftCornerRadius.y,
            rr.bottomLeftCornerRadius.x, rr.bottomLeftCornerRadius.y, 90f)
        corner(out, rr.left + rr.topLeftCornerRadius.x, rr.top + rr.topLeftCornerRadius.y,
            rr.topLeftCornerRadius.x, rr.topLeftCornerRadius.y, 180f)
        val pts = out.toArray()
        addClosed(if (direction == Path.Direction.Clockwise) pts else reversed(pts))
        if (empty) this.roundRect = rr
    }

    // A quarter ellipse around (cx, cy) from [startDegrees] on, or the corner point when it has no radius.
    private fun corner(out: FloatArrayList, cx: Float, cy: Float, rx: Float, ry: Float, startDegrees: Float) {
        if (rx <= 0f || ry <= 0f) {
            // The corner of a sharp rect lies where the quarter circle would be centred.
            out.add(cx, cy)
            return
        }
        val a0 = Math.toRadians(startDegrees.toDouble()).toFloat()
        val n = arcSegments(max(rx, ry), PI.toFloat() / 2f)
        for (i in 0..n) {
            val a = a0 + PI.toFloat() / 2f * i / n
            out.add(cx + rx * cos(a), cy + ry * sin(a))
        }
    }

    override fun addArcRad(oval: Rect, startAngleRadians: Float, sweepAngleRadians: Float) =
        addArc(oval, Math.toDegrees(startAngleRadians.toDouble()).toFloat(), Math.toDegrees(sweepAngleRadians.toDouble()).toFloat())

    override fun addArc(oval: Rect, startAngleDegrees: Float, sweepAngleDegrees: Float) {
        // A full turn or more is the whole oval, starting at the start angle's side.
        if (abs(sweepAngleDegrees) >= 360f) {
            addOval(oval, if (sweepAngleDegrees > 0f) Path.Direction.Clockwise else Path.Direction.CounterClockwise)
            return
        }
        arcTo(oval, startAngleDegrees, sweepAngleDegrees, true)
    }

    override fun addPath(path: Path, offset: Offset) {
        val src = path as PolyComposePath
        // Copied first, so a path can be added to itself.
        val add = src.points.map { c -> FloatArray(c.size) { c[it] } }
        val flags = ArrayList(src.closed)
        val lastOpen = src.open != null
        changed()
        open = null
        for (i in add.indices) {
            val c = FloatArrayList()
            val a = add[i]
            var k = 0
            while (k < a.size) {
                c.add(a[k] + offset.x, a[k + 1] + offset.y)
                k += 2
            }
            points.add(c)
            closed.add(flags[i])
            startX = a[0] + offset.x
            startY = a[1] + offset.y
            curX = if (flags[i]) startX else c[c.size - 2]
            curY = if (flags[i]) startY else c[c.size - 1]
        }
        // Lines drawn next continue the added path's last contour when it was left open.
        if (lastOpen && add.isNotEmpty()) open = points[points.size - 1]
    }

    override fun close() {
        val c = open ?: return
        changed()
        closed[points.size - 1] = c.size >= 4
        open = null
        curX = startX
        curY = startY
    }

    override fun reset() {
        changed()
        points.clear()
        closed.clear()
        open = null
        curX = 0f
        curY = 0f
        startX = 0f
        startY = 0f
        fillType = PathFillType.NonZero
    }

    override fun rewind() = reset()

    override fun translate(offset: Offset) {
        val rect = plainRect?.translate(offset)
        val rr = roundRect?.let {
            RoundRect(
                it.left + offset.x, it.top + offset.y, it.right + offset.x, it.bottom + offset.y,
                it.topLeftCornerRadius, it.topRightCornerRadius, it.bottomRightCornerRadius, it.bottomLeftCornerRadius,
            )
        }
        changed()
        for (c in points) c.offset(offset.x, offset.y)
        curX += offset.x
        curY += offset.y
        startX += offset.x
        startY += offset.y
        plainRect = rect
        roundRect = rr
    }

    override fun transform(matrix: Matrix) {
        changed()
        for (c in points) {
            var k = 0
            while (k < c.size) {
                val p = matrix.map(Offset(c[k], c[k + 1]))
                c.set(k, p.x)
                c.set(k + 1, p.y)
                k += 2
            }
        }
        matrix.map(Offset(curX, curY)).let { curX = it.x; curY = it.y }
        matrix.map(Offset(startX, startY)).let { startX = it.x; startY = it.y }
    }

    override fun getBounds(): Rect {
        var l = Float.MAX_VALUE
        var t = Float.MAX_VALUE
        var r = -Float.MAX_VALUE
        var b = -Float.MAX_VALUE
        for (c in points) {
            var k = 0
            while (k < c.size) {
                l = min(l, c[k]); r = max(r, c[k])
                t = min(t, c[k + 1]); b = max(b, c[k + 1])
                k += 2
            }
        }
        return if (l > r) Rect.Zero else Rect(l, t, r, b)
    }

    override val isEmpty: Boolean get() = points.isEmpty()

    /** True when the path is one contour (or none) that turns one way only, once around. */
    override val isConvex: Boolean
        get() {
            val all = allContours()
            if (all.isEmpty()) return true
            if (all.size > 1) return false
            val c = all[0]
            val n = c.size / 2
            var sign = 0
            var turned = 0.0
            for (i in 0 until n) {
                val j = (i + 1) % n
                val k = (i + 2) % n
                val ax = c[j * 2] - c[i * 2]
                val ay = c[j * 2 + 1] - c[i * 2 + 1]
                val bx = c[k * 2] - c[j * 2]
                val by = c[k * 2 + 1] - c[j * 2 + 1]
                val cross = ax * by - ay * bx
                if (cross != 0f) {
                    val s = if (cross > 0f) 1 else -1
                    if (sign != 0 && s != sign) return false
                    sign = s
                }
                if ((ax != 0f || ay != 0f) && (bx != 0f || by != 0f)) {
                    turned += atan2(cross.toDouble(), (ax * bx + ay * by).toDouble())
                }
            }
            // A star turns the same way at every corner but goes round more than once.
            return abs(turned) <= 2.0 * PI + 1e-3
        }

    /**
     * Sets this path to [path1] combined with [path2] by [operation], filled by each path's own
     * fill type. The result is a set of non-overlapping trapezoids filled with the non-zero rule.
     */
    override fun op(path1: Path, path2: Path, operation: PathOperation): Boolean {
        val a = path1 as PolyComposePath
        val b = path2 as PolyComposePath
        val ea = a.edges()
        val eb = b.edges()
        val evenA = a.fillType == PathFillType.EvenOdd
        val evenB = b.fillType == PathFillType.EvenOdd
        val result = trapezoids(ea, evenA, eb, evenB, operation)
        reset()
        for (q in result) addClosed(q)
        return true
    }

    // ── helpers ────────────────────────────────────────────────────────────────

    private fun addClosed(pts: FloatArray) {
        changed()
        val c = FloatArrayList()
        var k = 0
        while (k < pts.size) {
            c.add(pts[k], pts[k + 1])
            k += 2
        }
        points.add(c)
        closed.add(pts.size >= 4)
        open = null
        startX = pts[0]
        startY = pts[1]
        curX = startX
        curY = startY
    }

    private fun reversed(pts: FloatArray): FloatArray {
        // The first point stays first, the rest run backwards.
        val n = pts.size / 2
        val out = FloatArray(pts.size)
        for (i in 0 until n) {
            val j = if (i == 0) 0 else n - i
            out[i * 2] = pts[j * 2]
            out[i * 2 + 1] = pts[j * 2 + 1]
        }
        return out
    }

    // Edges of every contour as x0, y0, x1, y1, winding; every contour counts as closed for filling.
    private fun edges(): FloatArray {
        val out = FloatArrayList()
        for (c in points) {
            val n = c.size / 2
            if (n < 3) continue
            for (i in 0 until n) {
                val j = (i + 1) % n
                val y0 = c[i * 2 + 1]
                val y1 = c[j * 2 + 1]
                // Horizontal edges cross no scanline.
                if (y0 == y1) continue
                out.add(c[i * 2], y0)
                out.add(c[j * 2], y1)
            }
        }
        return out.toArray()
    }

    private companion object {
        /** Largest distance, in path units, between a flattened curve and the true curve. */
        const val TOLERANCE = 0.05f
        const val MAX_SEGMENTS = 1024

        fun segments(n: Float): Int = if (n.isNaN()) 1 else ceil(n).toInt().coerceIn(1, MAX_SEGMENTS)

        // Segments for an arc of [radius] turning [sweep] radians within TOLERANCE.
        fun arcSegments(radius: Float, sweep: Float): Int {
            if (radius <= TOLERANCE) return segments(abs(sweep) / (PI.toFloat() / 2f))
            val step = 2f * acos(1f - TOLERANCE / radius)
            return segments(abs(sweep) / step)
        }

        /**
         * Boolean [op] of two edge sets (x0, y0, x1, y1 per edge) as trapezoids: the plane is cut
         * into bands at every vertex and crossing height, so that inside a band no edges cross and
         * the inside of each path is a run of spans between edges.
         */
        fun trapezoids(ea: FloatArray, evenA: Boolean, eb: FloatArray, evenB: Boolean, op: PathOperation): List<FloatArray> {
            val all = ea + eb
            val countA = ea.size / 4
            val n = all.size / 4
            val ys = FloatArrayList()
            for (i in 0 until n) ys.add(all[i * 4 + 1], all[i * 4 + 3])
            for (i in 0 until n) for (j in i + 1 until n) crossingY(all, i, j)?.let { ys.add(it, it) }
            val sorted = ys.toArray().sortedArray().distinct()
            val out = ArrayList<FloatArray>()
            val xs = ArrayList<Crossing>()
            for (s in 0 until sorted.size - 1) {
                val top = sorted[s]
                val bottom = sorted[s + 1]
                val mid = (top + bottom) / 2f
                xs.clear()
                for (i in 0 until n) {
                    val x0 = all[i * 4]; val y0 = all[i * 4 + 1]
                    val x1 = all[i * 4 + 2]; val y1 = all[i * 4 + 3]
                    if (mid < min(y0, y1) || mid > max(y0, y1)) continue
                    xs.add(Crossing(xAt(x0, y0, x1, y1, top), xAt(x0, y0, x1, y1, mid), xAt(x0, y0, x1, y1, bottom),
                        if (y1 > y0) 1 else -1, i < countA))
                }
                xs.sortBy { it.mid }
                var windA = 0
                var windB = 0
                var wasIn = false
                var left: Crossing? = null
                for (x in xs) {
                    if (x.ofA) windA += x.dir else windB += x.dir
                    val inA = if (evenA) windA % 2 != 0 else windA != 0
                    val inB = if (evenB) windB % 2 != 0 else windB != 0
                    val inside = when (op) {
                        PathOperation.Difference -> inA && !inB
                        PathOperation.Intersect -> inA && inB
                        PathOperation.Union -> inA || inB
                        PathOperation.Xor -> inA != inB
                        else -> inB && !inA // ReverseDifference
                    }
                    if (inside && !wasIn) {
                        left = x
                    } else if (!inside && wasIn) {
                        val l = left!!
                        if (x.mid > l.mid) out.add(floatArrayOf(l.top, top, x.top, top, x.bottom, bottom, l.bottom, bottom))
                    }
                    wasIn = inside
                }
            }
            return out
        }

        private class Crossing(val top: Float, val mid: Float, val bottom: Float, val dir: Int, val ofA: Boolean)

        private fun xAt(x0: Float, y0: Float, x1: Float, y1: Float, y: Float): Float =
            x0 + (x1 - x0) * ((y - y0) / (y1 - y0))

        // The height where edges i and j cross strictly inside both, or null.
        private fun crossingY(e: FloatArray, i: Int, j: Int): Float? {
            val ax = e[i * 4]; val ay = e[i * 4 + 1]; val bx = e[i * 4 + 2]; val by = e[i * 4 + 3]
            val cx = e[j * 4]; val cy = e[j * 4 + 1]; val dx = e[j * 4 + 2]; val dy = e[j * 4 + 3]
            val rx = bx - ax; val ry = by - ay
            val sx = dx - cx; val sy = dy - cy
            val den = rx * sy - ry * sx
            if (den == 0f) return null
            val t = ((cx - ax) * sy - (cy - ay) * sx) / den
            val u = ((cx - ax) * ry - (cy - ay) * rx) / den
            if (t <= 0f || t >= 1f || u <= 0f || u >= 1f) return null
            return ay + ry * t
        }
    }
}
