package org.melmevik.compose.render

import androidx.compose.runtime.internal.StabilityInferred
import kotlin.jvm.JvmField
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

@StabilityInferred(parameters = 0)
public abstract class PolyTessellator : PolyRenderer {

    private var state: State = State(1f, 1f, 0f, 0f, 1f, null, null)
    private var count = 0

    private val qx = FloatArray(16)
    private val qy = FloatArray(16)

    protected class RClip(
        val edge: FloatArray,
        val inner: FloatArray,
        val outer: FloatArray,
        val parent: RClip?,
        val safe: FloatArray,
        val box: FloatArray,
        val rrect: Boolean = true,
    ) {
        // reciprocal length of each edge of the closed polygon
        val invLen = FloatArray(edge.size / 2) {
            val ex = edge[((it + 1) % (edge.size / 2)) * 2] - edge[it * 2]
            val ey = edge[((it + 1) % (edge.size / 2)) * 2 + 1] - edge[it * 2 + 1]
            // Zero-length edges are clamped to 1e-4 so their reciprocal is 1e4 rather than
            // infinity.
            1f / length(ex, ey).coerceAtLeast(1e-4f)
        }
    }

    @StabilityInferred(parameters = 0)
    public class RegionPiece(
        public val cover: Array<FloatArray>,
        public val invLen: FloatArray,
        public val inner: Array<FloatArray>,
        public val outer: Array<FloatArray>,
        public val l: Float,
        public val t: Float,
        public val r: Float,
        public val b: Float,
    )

    @StabilityInferred(parameters = 0)
    public class Region(
        public val pieces: Array<RegionPiece>,
        public val box: FloatArray?,
        public val bounds: FloatArray,
        public val bottoms: FloatArray,
        public val src: FloatArray,
        public val sizes: IntArray,
        public val evenOdd: Boolean,
        public val parent: Region?,
    )

    // edges stored top to bottom with their original winding direction
    private class RegionEdges(size: Int) {
        val ax = FloatArray(size)
        val ay = FloatArray(size)
        val bx = FloatArray(size)
        val by = FloatArray(size)
        val dir = IntArray(size)
        val path = BooleanArray(size)
        var count = 0
        fun add(x0: Float, y0: Float, x1: Float, y1: Float, onPath: Boolean) {
            // Horizontal edges are dropped because they add nothing to a scanline and would make
            // xAt divide by zero.
            if (y0 == y1) return
            val e = count++
            if (y0 < y1) {
                ax[e] = x0; ay[e] = y0; bx[e] = x1; by[e] = y1; dir[e] = 1
            } else {
                ax[e] = x1; ay[e] = y1; bx[e] = x0; by[e] = y0; dir[e] = -1
            }
            path[e] = onPath
        }
        /**
         * A y outside the edge's span clamps to the nearer endpoint's x instead of extrapolating.
         */
        fun xAt(e: Int, y: Float): Float = when {
            y <= ay[e] -> ax[e]
            y >= by[e] -> bx[e]
            else -> ax[e] + (bx[e] - ax[e]) * ((y - ay[e]) / (by[e] - ay[e]))
        }
        // y where two path edges cross strictly inside both; parallel edges and non-path edges give NaN
        fun crossing(i: Int, j: Int): Float {
            if (!path[i] || !path[j]) return Float.NaN
            // Edges whose y spans do not overlap, or only meet at an end, cannot cross strictly
            // inside both.
            if (by[i] <= ay[j] || by[j] <= ay[i]) return Float.NaN
            if (max(ax[i], bx[i]) < min(ax[j], bx[j]) ||
                max(ax[j], bx[j]) < min(ax[i], bx[i])
            ) return Float.NaN
            val rx = (bx[i] - ax[i]).toDouble(); val ry = (by[i] - ay[i]).toDouble()
            val sx = (bx[j] - ax[j]).toDouble(); val sy = (by[j] - ay[j]).toDouble()
            val den = rx * sy - ry * sx
            // Near-parallel edges would divide by almost zero. The maths runs in Double so long
            // edges keep precision here.
            if (abs(den) < 1e-12) return Float.NaN
            val qx = (ax[j] - ax[i]).toDouble(); val qy = (ay[j] - ay[i]).toDouble()
            val t = (qx * sy - qy * sx) / den
            val u = (qx * ry - qy * rx) / den
            // The bounds are exclusive, so edges that only touch at an endpoint, such as
            // neighbours sharing a vertex, report no crossing. For example, (0,0)-(2,2) and
            // (2,0)-(0,2) give den 8, t 0.5 and u 0.5, so they cross at y 1.
            if (t <= 0.0 || t >= 1.0 || u <= 0.0 || u >= 1.0) return Float.NaN
            return (ay[i] + t * ry).toFloat()
        }
    }

    // cache key comparing path content, transform and the difference flag
    private class RegionKey(val path: PolyPath, val transform: FloatArray, val difference: Boolean) {
        /**
         * The hash is computed once, so path and transform must not change while the key is in
         * use.
         */
        private val hash = ((path.contentHash() * 31 + transform.contentHashCode()) * 31 + difference.hashCode())
        override fun hashCode(): Int = hash
        override fun equals(other: Any?): Boolean = other is RegionKey && other.hash == hash &&
            other.difference == difference && other.transform.contentEquals(transform) && other.path.contentEquals(path)
    }
    private class RegionEntry(val region: Region?, val outline: FloatArray?, val bounds: FloatArray)

    private class ShadowMask(val bitmap: PolyBitmap, val slice: Float, val extent: Float, val width: Float)

    internal class State(
        @JvmField internal var sx: Float,
        @JvmField internal var sy: Float,
        @JvmField internal var tx: Float,
        @JvmField internal var ty: Float,
        @JvmField internal var alpha: Float,
        @JvmField internal var clip: FloatArray?,
        @JvmField internal var rclip: RClip?,
        @JvmField internal var mask: Mask? = null,
        @JvmField internal var glyphScale: Float = 1f,
        @JvmField internal var rot: FloatArray? = null,
        @JvmField internal var hole: RClip? = null,
    ) {
        @JvmField internal var proj: FloatArray? = null
        @JvmField internal var region: Region? = null
        @JvmField internal var pooled: Boolean = false

        /**
         * proj and region are not constructor arguments, so they are copied afterwards. The pooled
         * flag is not copied.
         */
        fun copy(): State = State(sx, sy, tx, ty, alpha, clip, rclip, mask, glyphScale, rot, hole).also {
            it.proj = proj
            it.region = region
        }

        internal fun setFrom(o: State): State {
            sx = o.sx; sy = o.sy; tx = o.tx; ty = o.ty; alpha = o.alpha
            clip = o.clip; rclip = o.rclip; mask = o.mask
            glyphScale = o.glyphScale; rot = o.rot; hole = o.hole
            proj = o.proj; region = o.region
            return this
        }

        internal fun release() {
            // Only references are cleared. The scale, translation, alpha and glyph scale keep
            // their values.
            clip = null; rclip = null; mask = null; rot = null; hole = null; proj = null; region = null
        }
    }

    private interface UvMap { fun map(x: Float, y: Float, out: FloatArray) }

    protected class Mask(public val fade: PolyFade, public val parent: Mask?)

    private interface Shader {
        fun color(x: Float, y: Float): Int
    }

    private class RRectKey {
        var sx = 0f; var sy = 0f; var w = 0f; var h = 0f; var radius = 0f; var aa = true; var hash = 0
        /**
         * The hash is only refreshed here, so fields must change through set, never directly.
         */
        fun set(x: Float, y: Float, ww: Float, hh: Float, r: Float, a: Boolean) {
            sx = x; sy = y; w = ww; h = hh; radius = r; aa = a
            // Raw bits make -0f and 0f distinct keys and let NaN equal NaN. The aa flag is the
            // lowest bit.
            hash = (((((x.toRawBits() * 31 + y.toRawBits()) * 31 + ww.toRawBits()) * 31 + hh.toRawBits()) * 31 + r.toRawBits()) * 2 + if (a) 1 else 0)
        }
        override fun hashCode(): Int = hash
        override fun equals(other: Any?): Boolean =
            other is RRectKey && other.hash == hash && other.aa == aa && other.sx.toRawBits() == sx.toRawBits() &&
                other.sy.toRawBits() == sy.toRawBits() && other.w.toRawBits() == w.toRawBits() &&
                other.h.toRawBits() == h.toRawBits() && other.radius.toRawBits() == radius.toRawBits()
    }

    private class RRectShape(val base: RClip, val baseX: Float, val baseY: Float) {
        var last = base
        var lastX = baseX
        var lastY = baseY
    }

    private class Spans {
        var xs = FloatArray(64)
        var sides = IntArray(32)
        var count = 0
        fun add(slabStart: Int, left: Int, right: Int, tl: Float, tr: Float, bl: Float, br: Float) {
            val last = count - 1
            // a span continuing the previous one in the same slab just extends it
            if (last >= slabStart && abs(xs[last * 4 + 1] - tl) < 1e-4f && abs(xs[last * 4 + 3] - bl) < 1e-4f) {
                xs[last * 4 + 1] = tr; xs[last * 4 + 3] = br; sides[last * 2 + 1] = right; return
            }
            // xs holds four floats per span and sides two ints, so both arrays fill up together
            // and grow together.
            if (count * 4 == xs.size) {
                xs = xs.copyOf(xs.size * 2)
                sides = sides.copyOf(sides.size * 2)
            }
            xs[count * 4] = tl; xs[count * 4 + 1] = tr; xs[count * 4 + 2] = bl; xs[count * 4 + 3] = br
            sides[count * 2] = left; sides[count * 2 + 1] = right
            count++
        }
    }

    private class StateKey(val values: FloatArray) {
        /**
         * Equality is by array content, so the array must not change after the key is stored.
         */
        override fun equals(other: Any?): Boolean = other is StateKey && values.contentEquals(other.values)
        override fun hashCode(): Int = values.contentHashCode()
    }
}
