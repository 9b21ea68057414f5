/*
 * Builds vector paths as a compact verb array plus a flat coordinate array, either from SVG path
 * data through parse or through the shape emitters, and turns them into polylines. parse splits
 * the data string into tokens and tracks the pen, the subpath start and the last control point,
 * reducing every command to move, line, cubic or close; quadratics are raised to cubics and arcs
 * are split into cubics. flatten walks verbs and points in lockstep, samples each cubic with a
 * tolerance-based segment count, and emits one Polyline per subpath that drew something. transform
 * maps every coordinate into a new path, and bounds flattens at a tolerance scaled to the
 * coordinate range.
 */
package org.melmevik.compose.host.svg

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.tan

/**
 * SVG path data → polyline segments. Supports M L H V C S Q T A Z, absolute
 * and relative. Q/T are raised to cubic.
 */
internal class SvgPath {

    /**
     * Verbs and points are parallel streams: MOVE and LINE consume one x,y pair, CUBIC three pairs
     * and CLOSE none, and flatten relies on exactly this count to keep its point index in step.
     */
    private var verbs: ByteArray = ByteArray(16)
    private var verbCount = 0
    private var points: FloatArray = FloatArray(32)
    private var pointCount = 0

    private fun verb(v: Byte) {
        // Growth doubles the size, so the array must never be empty; transform keeps at least 16
        // slots for that reason.
        if (verbCount == verbs.size) verbs = verbs.copyOf(verbCount * 2)
        verbs[verbCount++] = v
    }

    private fun addPoint(x: Float, y: Float) {
        // Same doubling rule as verbs; a path with no points keeps a 32-slot array so the doubling
        // still grows.
        if (pointCount + 2 > points.size) points = points.copyOf(points.size * 2)
        points[pointCount++] = x
        points[pointCount++] = y
    }

    fun moveTo(x: Float, y: Float) { verb(MOVE); addPoint(x, y) }
    fun lineTo(x: Float, y: Float) { verb(LINE); addPoint(x, y) }

    fun cubicTo(x1: Float, y1: Float, x2: Float, y2: Float, x: Float, y: Float) {
        verb(CUBIC); addPoint(x1, y1); addPoint(x2, y2); addPoint(x, y)
    }

    fun close() { verb(CLOSE) }

    /**
     * Apply [m] to every point, returning a new path.
     */
    fun transform(m: FloatArray): SvgPath {
        val out = SvgPath()
        // The count carries over, but the copy keeps at least 16 slots so later verb() calls can
        // still double it.
        out.verbs = verbs.copyOf(maxOf(verbCount, 16))
        out.verbCount = verbCount
        // An empty path skips the mapping and gets a fresh 32-slot array instead of a zero-length
        // one.
        out.points = if (pointCount == 0) FloatArray(32) else Mat.map(m, points.copyOf(pointCount))
        out.pointCount = pointCount
        return out
    }

    /**
     * Flattens the path into polylines; [tol] is the flattening tolerance in path units.
     */
    fun flatten(tol: Float): List<Polyline> {
        val out = ArrayList<Polyline>()
        val cur = Floats()
        // sx, sy hold the start of the current subpath and x, y the pen position; both start at
        // the origin.
        var sx = 0f; var sy = 0f; var x = 0f; var y = 0f
        var drew = false          // set once the current subpath has drawn a segment

        // Local closures flush/begin.
        fun begin() { if (cur.size == 0) cur.add(sx, sy) }
        fun flush(closed: Boolean) {
            // Only emit subpaths that actually drew something.
            if (drew && cur.size >= 2) out += Polyline(cur.toArray(), closed)
            cur.clear(); drew = false
        }

        var i = 0
        var p = 0
        while (i < verbCount) {
            when (verbs[i]) {
                MOVE -> {
                    // A new MOVE ends any open subpath as unclosed before starting a fresh one at
                    // the given point.
                    flush(false); sx = points[p++]; sy = points[p++]; x = sx; y = sy; cur.add(x, y)
                }
                LINE -> {
                    begin(); x = points[p++]; y = points[p++]; cur.add(x, y); drew = true
                }
                CUBIC -> {
                    begin()
                    val x1 = points[p++]; val y1 = points[p++]
                    val x2 = points[p++]; val y2 = points[p++]
                    val x3 = points[p++]; val y3 = points[p++]
                    // Segment count from the second differences of the control points:
                    // n = ceil(sqrt(3/4 · dd / tol)).
                    val dd = maxOf(hypot(x - 2 * x1 + x2, y - 2 * y1 + y2),
                                   hypot(x1 - 2 * x2 + x3, y1 - 2 * y2 + y3))
                    // Example: dd = 4 and tol = 0.25 give sqrt(0.75 · 4 / 0.25) = sqrt(12) ≈ 3.46,
                    // so 4 segments; the count is clamped to 1..512.
                    val n = ceil(kotlin.math.sqrt(0.75f * dd / tol)).toInt().coerceIn(1, 512)
                    // k starts at 1 because the start point is already in cur.
                    for (k in 1..n) {
                        val t = k.toFloat() / n; val u = 1f - t
                        // Bernstein weights; at t = 0.5 they are 0.125, 0.375, 0.375, 0.125.
                        val a = u * u * u; val b = 3 * u * u * t
                        val c = 3 * u * t * t; val d = t * t * t
                        cur.add(a * x + b * x1 + c * x2 + d * x3, a * y + b * y1 + c * y2 + d * y3)
                    }
                    x = x3; y = y3; drew = true
                }
                CLOSE    -> {
                    // A subpath with at least two points counts as drawn
                    drew = drew || cur.size >= 2
                    // After closing, the pen returns to the subpath start, as SVG requires.
                    flush(true); x = sx; y = sy
                }
            }
            i++
        }
        // Emits the trailing subpath, if any, as an open polyline.
        flush(false)
        return out
    }

    /**
     * Bounds of the flattened path, or null if it draws nothing.
     * Flattens at 1e-4 × the largest coordinate magnitude.
     */
    fun bounds(): FloatArray? {
        if (pointCount == 0) return null
        var x0 = Float.MAX_VALUE; var y0 = x0
        var x1 = -Float.MAX_VALUE; var y1 = x1
        var span = 0f
        // span is the largest absolute x or y over all stored points, control points included.
        for (i in 0 until pointCount step 2) {
            span = maxOf(span, abs(points[i]), abs(points[i + 1]))
        }
        // Example: span 500 gives tolerance 0.05; the floor of 1 keeps the tolerance at least 1e-4
        // for tiny paths.
        for (line in flatten(maxOf(span, 1f) * 1e-4f)) {
            val p = line.pts
            for (i in p.indices step 2) {
                x0 = minOf(x0, p[i]); x1 = maxOf(x1, p[i])
                y0 = minOf(y0, p[i + 1]); y1 = maxOf(y1, p[i + 1])
            }
        }
        // x0 stays above x1 only when flatten produced no points, so that case yields null.
        return if (x0 > x1) null else floatArrayOf(x0, y0, x1, y1)
    }

    companion object {
        private const val MOVE: Byte = 0
        private const val LINE: Byte = 1
        private const val CUBIC: Byte = 2
        private const val CLOSE: Byte = 3

        /**
         * Fraction of the radius at which cubic control points approximate a quarter ellipse.
         */
        private const val KAPPA = 0.5522848f

        private val NUMBER = Regex("[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?")
        /**
         * Same number pattern as NUMBER plus single letters; commas and whitespace match nothing,
         * so they act only as separators, and "10-5" yields 10 and -5.
         */
        private val TOKEN = Regex("[A-Za-z]|[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?")

        private fun hypot(x: Float, y: Float) = kotlin.math.sqrt(x * x + y * y)

        /** Every number in [s], in order. */
        fun numbers(s: String): FloatArray =
            NUMBER.findAll(s).map { it.value.toFloat() }.toList().toFloatArray()

        /** Parses an SVG path data string. */
        fun parse(d: String): SvgPath {
            val path = SvgPath()
            // Tokens are command letters and numbers.
            val tokens = TOKEN.findAll(d).map { it.value }.toMutableList()

            var x = 0f; var y = 0f
            var sx = 0f; var sy = 0f
            var cx = 0f; var cy = 0f
            var i = 0
            var cmd = ' '
            var prev = ' '

            // A letter where a number is expected throws NumberFormatException, and running past
            // the last token throws IndexOutOfBoundsException; both are caught below and end
            // parsing.
            fun num(): Float {
                val t = tokens[i]
                if (t[0].isLetter()) throw NumberFormatException(t)
                i++
                return t.toFloat()
            }

            // large-arc / sweep are always a single char, and "01" must split as 0 1. After
            // consuming one the token may still begin with another digit.
            fun flag(): Boolean {
                val t = tokens[i]
                if (t[0] != '0' && t[0] != '1') throw NumberFormatException(t)
                // Example: the token "11" yields true and becomes "1", and the next flag()
                // consumes that "1".
                if (t.length > 1) tokens[i] = t.substring(1) else i++
                return t[0] == '1'
            }

            // Shared tail for C and S
            fun cubic(x1: Float, y1: Float, x2: Float, y2: Float, ex: Float, ey: Float) {
                path.cubicTo(x1, y1, x2, y2, ex, ey)
                cx = x2; cy = y2; x = ex; y = ey
            }

            try {
                while (i < tokens.size) {
                    val t = tokens[i]
                    // A number token keeps the previous command, which is how implicit repeats
                    // such as "L 1 2 3 4" work.
                    if (t[0].isLetter()) { cmd = t[0]; i++ }
                    else if (cmd == ' ') break   // leading number with no command

                    val rel = cmd.isLowerCase()
                    // Relative commands offset from the pen; arc radii and rotation are never
                    // offset.
                    val ox = if (rel) x else 0f
                    val oy = if (rel) y else 0f

                    when (cmd.uppercaseChar()) {
                        'M' -> {
                            // A relative m as the very first command is measured from the origin,
                            // because x and y start at zero.
                            x = ox + num(); y = oy + num(); sx = x; sy = y
                            path.moveTo(x, y)
                            // Implicit repeats after M are L per spec
                            cmd = if (rel) 'l' else 'L'
                        }
                        'Z' -> {
                            // Resetting cmd means a number right after Z ends parsing through the
                            // leading-number check.
                            path.close(); x = sx; y = sy; cmd = ' '
                        }
                        'L' -> {
                            val nx = ox + num(); val ny = oy + num()
                            path.lineTo(nx, ny); x = nx; y = ny
                        }
                        'H' -> {
                            x = ox + num(); path.lineTo(x, y)
                        }
                        'V' -> {
                            y = oy + num(); path.lineTo(x, y)
                        }
                        'C' -> cubic(ox + num(), oy + num(),
                                     ox + num(), oy + num(),
                                     ox + num(), oy + num())
                        'S' -> {
                            // Reflected cp1, only valid when previous was C or S
                            val inC = prev.uppercaseChar() == 'C' || prev.uppercaseChar() == 'S'
                            // Example: pen (10,10) and previous second control point (6,8) give a
                            // first control point of (14,12).
                            val x1 = if (inC) 2 * x - cx else x
                            val y1 = if (inC) 2 * y - cy else y
                            cubic(x1, y1, ox + num(), oy + num(), ox + num(), oy + num())
                        }
                        'Q', 'T' -> {
                            val q = cmd.uppercaseChar() == 'Q'
                            val reflect = prev.uppercaseChar() == 'Q' || prev.uppercaseChar() == 'T'
                            // For T, cx and cy hold the previous quadratic control point, because
                            // Q and T store qx, qy rather than the cubic's points.
                            val qx = if (q) ox + num() else if (reflect) 2 * x - cx else x
                            val qy = if (q) oy + num() else if (reflect) 2 * y - cy else y
                            val ex = ox + num(); val ey = oy + num()
                            // Degree-elevate the quadratic to a cubic
                            path.cubicTo(x + 2f / 3f * (qx - x), y + 2f / 3f * (qy - y),
                                         ex + 2f / 3f * (qx - ex), ey + 2f / 3f * (qy - ey),
                                         ex, ey)
                            cx = qx; cy = qy; x = ex; y = ey
                        }
                        'A' -> {
                            val rx = num(); val ry = num(); val rot = num()
                            val large = flag(); val sweep = flag()
                            val ex = ox + num(); val ey = oy + num()
                            path.arc(x, y, rx, ry, rot, large, sweep, ex, ey)
                            x = ex; y = ey; cx = x; cy = y
                        }
                        // Unknown command: stop rather than mis-parse
                        else -> break
                    }
                    // After any non-curve command the stored control point collapses onto the pen.
                    if (cmd.uppercaseChar() !in "CSQT") { cx = x; cy = y }
                    prev = cmd
                }
            } catch (_: NumberFormatException) {
                // Truncated or malformed input: keep what was parsed.
            } catch (_: IndexOutOfBoundsException) {
            }
            return path
        }
    }

    /** Endpoint-parameterised arc to centre-parameterised cubics. */
    private fun arc(x0: Float, y0: Float, rx0: Float, ry0: Float, rotation: Float, large: Boolean, sweep: Boolean, ex: Float, ey: Float) {
        // Identical endpoints draw nothing, and a zero radius degrades to a straight line.
        if (x0 == ex && y0 == ey) return
        var rx = abs(rx0.toDouble()); var ry = abs(ry0.toDouble())
        if (rx == 0.0 || ry == 0.0) { lineTo(ex, ey); return }

        val phi = Math.toRadians(rotation.toDouble())
        val cp = cos(phi); val sp = sin(phi)
        val dx = (x0 - ex) / 2.0; val dy = (y0 - ey) / 2.0
        // Half the chord, rotated into the ellipse's unrotated frame.
        val x1 = cp * dx + sp * dy; val y1 = -sp * dx + cp * dy
        // Scale radii up if they can't reach the endpoints
        val lambda = x1 * x1 / (rx * rx) + y1 * y1 / (ry * ry)
        // Example: lambda = 4 doubles both radii, so the ellipse just spans the chord.
        if (lambda > 1) { rx *= kotlin.math.sqrt(lambda); ry *= kotlin.math.sqrt(lambda) }

        val den = rx * rx * y1 * y1 + ry * ry * x1 * x1
        // den is zero only for a zero chord, which the early return excludes; the guard still
        // avoids dividing by zero. When large equals sweep the centre lies on the opposite side of
        // the chord.
        val coef = (if (den == 0.0) 0.0 else kotlin.math.sqrt(max(0.0, (rx * rx * ry * ry - den) / den))) *
            (if (large == sweep) -1 else 1)
        val ccx = coef * rx * y1 / ry; val ccy = -coef * ry * x1 / rx
        // Rotates the centre back and shifts it to the chord midpoint.
        val mx = cp * ccx - sp * ccy + (x0 + ex) / 2
        val my = sp * ccx + cp * ccy + (y0 + ey) / 2

        val t1 = atan2((y1 - ccy) / ry, (x1 - ccx) / rx)
        var dt = atan2((-y1 - ccy) / ry, (-x1 - ccx) / rx) - t1
        // Forces the sweep direction: positive angles for sweep true, negative for false.
        if (sweep && dt < 0) dt += 2 * Math.PI
        else if (!sweep && dt > 0) dt -= 2 * Math.PI

        // At most 90° per cubic segment
        val n = max(ceil(abs(dt) / (Math.PI / 2) - 1e-9).toInt(), 1)
        val step = dt / n
        // For a 90° step, k ≈ 0.5523, matching KAPPA.
        val k = 4.0 / 3.0 * tan(step / 4)
        var a = t1
        // Maps a unit-circle point onto the scaled, rotated and translated ellipse.
        fun px(ux: Double, uy: Double) = (mx + cp * rx * ux - sp * ry * uy).toFloat()
        fun py(ux: Double, uy: Double) = (my + sp * rx * ux + cp * ry * uy).toFloat()
        for (s in 0 until n) {
            val b = a + step
            val ca = cos(a); val sa = sin(a); val cb = cos(b); val sb = sin(b)
            // Control points lie along the unit-circle tangents at each segment end, scaled by k.
            val ax1 = ca - k * sa; val ay1 = sa + k * ca
            val bx2 = cb + k * sb; val by2 = sb - k * cb
            // Snap the final endpoint to (ex, ey) so segments can't drift apart
            val last = s == n - 1
            cubicTo(px(ax1, ay1), py(ax1, ay1), px(bx2, by2), py(bx2, by2),
                    if (last) ex else px(cb, sb), if (last) ey else py(cb, sb))
            a = b
        }
    }

    // Convenience emitters for basic shapes.
    fun ellipse(cx: Float, cy: Float, rx: Float, ry: Float) {
        // Draws four quarter arcs counterclockwise in y-down coordinates, starting and ending at
        // the rightmost point.
        val kx = rx * KAPPA; val ky = ry * KAPPA
        moveTo(cx + rx, cy)
        cubicTo(cx + rx, cy + ky, cx + kx, cy + ry, cx, cy + ry)
        cubicTo(cx - kx, cy + ry, cx - rx, cy + ky, cx - rx, cy)
        cubicTo(cx - rx, cy - ky, cx - kx, cy - ry, cx, cy - ry)
        cubicTo(cx + kx, cy - ry, cx + rx, cy - ky, cx + rx, cy)
        close()
    }

    fun roundRect(x: Float, y: Float, w: Float, h: Float, rx: Float, ry: Float) {
        // A non-positive corner radius falls back to a plain four-sided rectangle.
        if (rx <= 0 || ry <= 0) { moveTo(x, y); lineTo(x + w, y); lineTo(x + w, y + h); lineTo(x, y + h); close(); return }
        val kx = rx * KAPPA; val ky = ry * KAPPA
        // Starts just after the top-left corner and runs clockwise (y down), each straight edge
        // followed by its corner's quarter arc.
        moveTo(x + rx, y)
        lineTo(x + w - rx, y)
        cubicTo(x + w - rx + kx, y, x + w, y + ry - ky, x + w, y + ry)
        lineTo(x + w, y + h - ry)
        cubicTo(x + w, y + h - ry + ky, x + w - rx + kx, y + h, x + w - rx, y + h)
        lineTo(x + rx, y + h)
        cubicTo(x + rx - kx, y + h, x, y + h - ry + ky, x, y + h - ry)
        lineTo(x, y + ry)
        cubicTo(x, y + ry - ky, x + rx - kx, y, x + rx, y)
        close()
    }
}
