package org.melmevik.compose.render

import java.awt.Shape
import java.awt.geom.PathIterator
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

// shape drawing helpers for arbitrary AWT shapes. Contours are flattened to
// line segments and filled via `PolyPath`, which switches to even-odd filling
// when the shape asks for it.

// Flattening tolerance passed to the AWT path iterator.
private const val SHAPE_FLATNESS = 0.02

/**
 * snaps an axis-aligned rectangle ( `(x, y, w, h)` in local logical coords )
 * to whole device pixels under the current device transform, so crisp 1px UI
 * outlines and dividers don't smear across two rows/columns of pixels.
 *
 * a logical coordinate maps to device pixels as `scale * c + translate`.
 * each edge is rounded to the nearest integer device line; the far edge is
 * rounded independently and measured from the snapped leading edge so
 * adjacent cells stay seamless. a non-zero extent that would round to zero
 * device pixels is kept at one pixel. a missing transform or a zero scale
 * falls back to the raw rectangle.
 */
fun RenderContext.snappedRect(
    x: Float,
    y: Float,
    w: Float,
    h: Float
): FloatArray {
    val m = deviceTransform()
    val sx = if (m != null) m[0] else 0f
    val sy = if (m != null) m[1] else 0f
    // a zero scale would divide by zero when mapping device pixels back, so the rectangle is
    // returned unsnapped.
    if (m == null || sx == 0f || sy == 0f) return floatArrayOf(x, y, w, h)

    val tx = m[2]
    val ty = m[3]

    val x1 = snapEdge(x, sx, tx)
    val y1 = snapEdge(y, sy, ty)
    val x2 = snapFarEdge(x, w, x1, sx, tx)
    val y2 = snapFarEdge(y, h, y1, sy, ty)

    return floatArrayOf(x1, y1, x2 - x1, y2 - y1)
}

private fun snapEdge(start: Float, scale: Float, translate: Float): Float {
    val device = (start * scale + translate).roundToInt()
    // e.g. scale 2, translate 0.5, start 1.3: device 3.1 rounds to 3, giving (3 - 0.5) / 2 = 1.25.
    return (device - translate) / scale
}

private fun snapFarEdge(
    start: Float,
    size: Float,
    snappedStart: Float,
    scale: Float,
    translate: Float
): Float {
    val deviceStart = (snappedStart * scale + translate).roundToInt()
    val deviceEnd = ((start + size) * scale + translate).roundToInt()
    // e.g. scale 2, translate 0, start 0, size 0.2: both edges round to device 0, so the end moves
    // to device 1 and the width becomes 0.5. negative sizes step the other way.
    val device = if (deviceEnd == deviceStart && size != 0f) {
        if (size > 0f) deviceStart + 1 else deviceStart - 1
    } else {
        deviceEnd
    }
    return (device - translate) / scale
}

/** appends every contour of `shape` to this path, propagating the shape's winding rule. */
fun PolyPath.addShape(shape: Shape) {
    val iterator = shape.getPathIterator(null, SHAPE_FLATNESS.toDouble())
    // this only ever switches even-odd on; a path already set to even-odd stays so.
    if (iterator.windingRule == PathIterator.WIND_EVEN_ODD) evenOdd = true

    val coords = FloatArray(6)
    while (!iterator.isDone) {
        // the flattening iterator yields no curve segments, so these three cases cover every
        // segment.
        when (iterator.currentSegment(coords)) {
            PathIterator.SEG_MOVETO -> moveTo(coords[0], coords[1])
            PathIterator.SEG_LINETO -> lineTo(coords[0], coords[1])
            PathIterator.SEG_CLOSE -> close()
        }
        iterator.next()
    }
}

/** appends a rounded rectangle to this path as a contour of tangent arcs, each radius clamped to half the shorter side. */
fun PolyPath.addRoundedRect(
    x: Float,
    y: Float,
    w: Float,
    h: Float,
    topLeft: Float,
    topRight: Float,
    bottomRight: Float,
    bottomLeft: Float
) {
    // w and h must not be negative, since a negative limit makes coerceIn throw. negative radii
    // clamp to 0.
    val limit = min(w, h) / 2f
    val tl = topLeft.coerceIn(0f, limit)
    val tr = topRight.coerceIn(0f, limit)
    val br = bottomRight.coerceIn(0f, limit)
    val bl = bottomLeft.coerceIn(0f, limit)

    val right = x + w
    val bottom = y + h
    // starts just past the top-left corner so the last arc ends where the contour began.
    moveTo(x + tl, y)
    tangentArcTo(right, y, right, bottom, tr)
    tangentArcTo(right, bottom, x, bottom, br)
    tangentArcTo(x, bottom, x, y, bl)
    tangentArcTo(x, y, right, y, tl)
    close()
}

/** fills an arbitrary AWT shape (local coords) with a flat color */
fun RenderContext.fillShape(shape: Shape, color: PolyColor) {
    if (color.alpha == 0) return
    val path = PolyPath()
    path.addShape(shape)
    fillPath(path, color)
}

/**
 * strokes an arbitrary AWT shape's edges (local coords). the flattened
 * contours are emitted as polylines: each move starts a new run, each line
 * appends a point, and each close flushes the run as a closed polyline.
 */
fun RenderContext.strokeShape(
    shape: Shape,
    color: PolyColor,
    strokeWidth: Float = 1f,
    cap: Int = 0,
    join: Int = 0
) {
    if (color.alpha == 0 || strokeWidth <= 0f) return
    val argb = color.argb

    val iterator = shape.getPathIterator(null, SHAPE_FLATNESS.toDouble())
    val coords = FloatArray(6)
    var points = FloatArray(32)
    var count = 0

    // a contour's closing duplicate point is trimmed so closed runs do not
    // get a zero-length wrap segment
    fun flush(closed: Boolean) {
        var n = count
        // e.g. a square traced back to its start holds 5 points; the repeated start is dropped,
        // leaving 4 for the closed run.
        if (closed && n >= 4 && points[n - 2] == points[0] && points[n - 1] == points[1]) {
            n -= 2
        }
        // a run under two points, such as a lone move, draws nothing. the copy is exact-length
        // because the buffer is reused by the next run.
        if (n >= 4) renderer.strokePolyline(points.copyOf(n), closed, argb, strokeWidth, cap, join)
        count = 0
    }

    fun add(px: Float, py: Float) {
        if (count + 2 > points.size) {
            points = points.copyOf(points.size * 2)
        }
        points[count++] = px
        points[count++] = py
    }

    while (!iterator.isDone) {
        when (iterator.currentSegment(coords)) {
            PathIterator.SEG_MOVETO -> {
                // a move without a prior close ends the previous run as an open polyline.
                flush(closed = false)
                add(coords[0], coords[1])
            }

            PathIterator.SEG_LINETO -> {
                add(coords[0], coords[1])
            }

            PathIterator.SEG_CLOSE -> {
                flush(closed = true)
            }
        }
        iterator.next()
    }

    flush(closed = false)
}

/**
 * fills a rounded rectangle. uniform corners route to [rect];
 * varying corners fill a rounded-rect path.
 */
fun RenderContext.roundedRect(
    x: Float,
    y: Float,
    w: Float,
    h: Float,
    color: PolyColor,
    topLeft: Float,
    topRight: Float,
    bottomRight: Float,
    bottomLeft: Float
) {
    // an empty or negative size draws nothing, which also keeps the radius clamp range valid.
    if (color.alpha == 0 || w <= 0f || h <= 0f) return
    if (topLeft == topRight && topRight == bottomRight && bottomRight == bottomLeft) {
        rect(x, y, w, h, color, topLeft.coerceIn(0f, min(w, h) / 2f))
        return
    }

    val path = PolyPath()
    path.addRoundedRect(x, y, w, h, topLeft, topRight, bottomRight, bottomLeft)
    fillPath(path, color)
}
