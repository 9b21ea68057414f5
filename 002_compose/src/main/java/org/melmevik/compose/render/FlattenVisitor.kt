package org.melmevik.compose.render

import kotlin.jvm.internal.Ref.FloatRef
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.tan

/**
 * Flattens path commands into point loops and replaces each tangent arc with line segments.
 */
internal class FlattenVisitor(
    val size: IntRef, val out: java.util.ArrayList<FloatArray>,
    val tess: PolyTessellator, val cur: ObjectRef<FloatArray>,
    val lastX: FloatRef, val lastY: FloatRef,
) : PolyPath.Visitor {
    override fun moveTo(x: Float, y: Float) {
        flattenEndLoop(size, out, tess, cur); flattenAdd(size, cur, lastX, lastY, x, y)
    }

    override fun lineTo(x: Float, y: Float) {
        flattenAdd(size, cur, lastX, lastY, x, y)
    }

    override fun tangentArcTo(x1: Float, y1: Float, x2: Float, y2: Float, radius: Float) {
        val ax = lastX.element - x1; val ay = lastY.element - y1
        val bx = x2 - x1; val by = y2 - y1
        val la = hypot(ax, ay); val lb = hypot(bx, by)
        // A zero-length leg or a non-positive radius leaves no arc, so only the corner is kept.
        if (la < 1e-4f || lb < 1e-4f || radius <= 0f) {
            flattenAdd(size, cur, lastX, lastY, x1, y1); return
        }
        val ux = ax / la; val uy = ay / la
        val vx = bx / lb; val vy = by / lb
        val cosT = (ux * vx + uy * vy).coerceIn(-1f, 1f)
        val theta = acos(cosT)
        // Straight or fully reversed legs have no arc that touches both.
        if (theta < 1e-4f || theta > PI.toFloat() - 1e-4f) {
            flattenAdd(size, cur, lastX, lastY, x1, y1); return
        }
        // Each tangent point sits radius/tan(theta/2) from the corner; a right angle with radius 4
        // gives 4.
        val dist = radius / tan(theta / 2f)
        val t0x = x1 + ux * dist; val t0y = y1 + uy * dist
        val t1x = x1 + vx * dist; val t1y = y1 + vy * dist
        val bisx = ux + vx; val bisy = uy + vy
        val bl = hypot(bisx, bisy)
        // The centre lies on the bisector, radius/sin(theta/2) from the corner.
        val cd = radius / sin(theta / 2f)
        val ccx = x1 + (bisx / bl) * cd; val ccy = y1 + (bisy / bl) * cd
        val a0 = atan2(t0y - ccy, t0x - ccx)
        var a1 = atan2(t1y - ccy, t1x - ccx)
        var sweep = a1 - a0
        // Wraps the sweep into [-PI, PI] so the arc takes the short way round.
        while (sweep > PI) sweep -= 2f * PI.toFloat()
        while (sweep < -PI) sweep += 2f * PI.toFloat()
        a1 = a0 + sweep
        flattenAdd(size, cur, lastX, lastY, t0x, t0y)
        val segs = max(2, tess.cornerSegments(radius))
        for (i in 1..segs) {
            val a = a0 + (a1 - a0) * i / segs
            flattenAdd(size, cur, lastX, lastY, ccx + cos(a) * radius, ccy + sin(a) * radius)
        }
    }

    override fun close() {
        flattenEndLoop(size, out, tess, cur)
    }
}

/** Appends the point ([x], [y]) to the loop being built in [cur] and makes it the last point. */
private fun flattenAdd(size: IntRef, cur: ObjectRef<FloatArray>, lastX: FloatRef, lastY: FloatRef, x: Float, y: Float) {
    var buf = cur.element
    // The buffer doubles when full; points are packed as x, y pairs.
    if (size.element + 2 > buf.size) {
        buf = buf.copyOf(max(16, buf.size * 2))
        cur.element = buf
    }
    buf[size.element++] = x
    buf[size.element++] = y
    lastX.element = x
    lastY.element = y
}

/**
 * Ends the loop being built in [cur]: a loop of three or more points is copied out to [out] at its
 * exact length, a shorter one encloses no area and is dropped. The buffer is kept for the next loop.
 */
@Suppress("UNUSED_PARAMETER")
private fun flattenEndLoop(size: IntRef, out: java.util.ArrayList<FloatArray>, tess: PolyTessellator, cur: ObjectRef<FloatArray>) {
    if (size.element >= 6) out.add(cur.element.copyOf(size.element))
    size.element = 0
}
