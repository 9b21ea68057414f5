package org.melmevik.compose.render

import kotlin.jvm.internal.Ref
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import java.util.HashMap
import java.util.WeakHashMap

abstract class PolyTessellator : PolyRenderer {
    private val qx: FloatArray
    private val qy: FloatArray

    private class PathKey {
        var path: PolyPath? = null
        var sx = 0f
        var sy = 0f
        var aa = true
        var hash = 0
        fun set(p: PolyPath?, sx: Float, sy: Float, aa: Boolean = true) {
            this.path = p
            this.sx = sx
            this.sy = sy
            this.aa = aa
            // Content hash; collisions are disambiguated by equals.
            this.hash = if (p == null) 0 else p.contentHash().let { (it * 31 + sx.toRawBits()) * 31 + sy.toRawBits() } * 2 +
                if (aa) 1 else 0
        }

        override fun hashCode() = hash
        override fun equals(other: Any?): Boolean {
            // Raw bits are compared so that NaN matches itself and 0f differs from -0f, in line
            // with the hash.
            if (other !is PathKey || other.hash != hash || other.aa != aa ||
                other.sx.toRawBits() != sx.toRawBits() ||
                other.sy.toRawBits() != sy.toRawBits()) return false
            // A key with a null path never equals anything, not even another null-path key, so
            // such keys never hit in a map.
            return path?.contentEquals(other.path ?: return false) == true
        }
    }

    private class PathMesh(val xy: FloatArray, val solid: BooleanArray, val convex: Boolean) {
        var l = 0f
        var t = 0f
        var r = 0f
        var b = 0f

        init {
            // With empty xy the bounds stay inverted, l > r and t > b.
            l = Float.MAX_VALUE; t = Float.MAX_VALUE
            r = -Float.MAX_VALUE; b = -Float.MAX_VALUE
            for (i in 0 until xy.size / 2) {
                l = min(l, xy[i * 2]); r = max(r, xy[i * 2])
                t = min(t, xy[i * 2 + 1]); b = max(b, xy[i * 2 + 1])
            }
        }
    }

    /**
     * A white bitmap whose alpha is the Gaussian-blurred coverage of a
     * rounded rect, with the sizes needed to place it.
     */
    private class ShadowMask(
        val bitmap: PolyBitmap,
        val slice: Float,
        val extent: Float,
        val width: Float,
    )

    companion object {
        private class McCpuCache(val revision: Int) {
            val outlines = arrayOf(lru<String, FloatArray>(256), lru<String, FloatArray>(256))
            val rasters = java.util.Collections.synchronizedMap(HashMap<Pair<PolyGlyphPage.Face, Int>, PolyGlyphPage.Raster>())
            val inks = Array(2) { java.util.Collections.synchronizedMap(WeakHashMap<Any, McInk>()) }
        }

        private fun shadowMask(r: Int, sigmaHalf: Int, scale: Int): ShadowMask {
            val s = sigmaHalf / 2f
            val e = kotlin.math.ceil(s * 3f).toInt()
            // The rounded rect is padded by e on each side so the blur tail fits inside the
            // bitmap.
            val core = 2 * (r + e) + 1
            val m = core + 2 * e
            val cov = FloatArray(m * m)
            val c0 = e.toFloat(); val c1 = (e + core).toFloat(); val rr = r.toFloat()
            for (y in 0 until m) for (x in 0 until m) {
                val px = x + 0.5f; val py = y + 0.5f
                val qx = max(max(c0 + rr - px, px - (c1 - rr)), 0f)
                val qy = max(max(c0 + rr - py, py - (c1 - rr)), 0f)
                // Inside a corner square, distance is to the corner arc; elsewhere it is the
                // signed distance to the nearest edge, negative inside.
                val d = if (qx > 0f && qy > 0f) {
                    hypot(qx.toDouble(), qy.toDouble()).toFloat() - rr
                } else -min(min(px - c0, c1 - px), min(py - c0, c1 - py))
                // Pixels within half a pixel of the edge get partial coverage; d = 0 gives 0.5.
                cov[y * m + x] = (0.5f - d).coerceIn(0f, 1f)
            }
            // Separable Gaussian: horizontal pass here, vertical pass in the bitmap callback.
            val k = FloatArray(2 * e + 1) { i -> kotlin.math.exp(-(i - e) * (i - e) / (2f * s * s)) }
            // Normalizing keeps a flat fully covered interior at alpha 1 after blurring.
            val sum = k.sum(); for (i in k.indices) k[i] /= sum
            val tmp = FloatArray(m * m)
            for (y in 0 until m) for (x in 0 until m) {
                var a = 0f
                // Samples beyond the mask count as zero coverage.
                for (i in k.indices) { val sx = x + i - e; if (sx in 0 until m) a += cov[y * m + sx] * k[i] }
                tmp[y * m + x] = a
            }
            val bmp = bitmapOf(m, m) { x, y ->
                var a = 0f
                for (i in k.indices) { val sy = y + i - e; if (sy in 0 until m) a += tmp[sy * m + x] * k[i] }
                ((a * 255f).roundToInt().coerceIn(0, 255) shl 24) or 0xFFFFFF
            }
            // For r = 4, sigmaHalf = 4: s = 2, e = 6, core = 21, m = 33, so width is 33 * scale.
            return ShadowMask(bmp, (r + 2 * e + 0.5f) * scale, (e * scale).toFloat(), (m * scale).toFloat())
        }

        private class McInk(val left: Int, val top: Int, val rows: Array<IntArray>)

        private fun placeInk(inks: ArrayList<McInk>, at: ArrayList<Int>, baseline: Int, g: McInk?, x: Float) {
            if (g == null) return
            /**
             * Positions are stored doubled to keep half-pixel precision, e.g. x = 3.3 becomes 7.
             */
            inks.add(g); at.add((x * 2).roundToInt()); at.add(baseline)
        }

        private fun addEffect(effects: ArrayList<Int>, start: Float, lineTop: Int, pen: Ref.FloatRef, top: Float) {
            // One pixel tall, from one pixel before start to the pen, in doubled units.
            effects.add(((start - 1f) * 2).roundToInt())
            effects.add(((lineTop + top) * 2).roundToInt())
            effects.add((pen.element * 2).roundToInt())
            effects.add(((lineTop + top + 1f) * 2).roundToInt())
        }

        /**
         * Each field is 21 bits wide; offsets must lie in 0 until 2^21, or a field spills into its
         * neighbour.
         */
        private fun addRun(runs: LongArray, m: Ref.IntRef, y0: Ref.IntRef, x0: Ref.IntRef, y: Int, s: Int, e: Int) {
            // Packs scanline coordinates, relative to the bounds origin, into 21-bit fields.
            runs[m.element++] = ((y - y0.element).toLong() shl 42) or
                ((s - x0.element).toLong() shl 21) or (e - x0.element).toLong()
        }

        private fun emitPoint(o: Ref.IntRef, out: Ref.ObjectRef<FloatArray>, x0: Ref.IntRef, y0: Ref.IntRef, s: Int, e: Int, top: Int, bottom: Int) {
            // Each call writes four floats; one doubling is enough while the array holds at least
            // four.
            if (o.element + 4 > out.element.size) {
                out.element = out.element.copyOf(out.element.size * 2)
            }
            // Values come in doubled units, so halving restores pixels.
            out.element[o.element++] = (s + x0.element).toFloat() / 2f
            out.element[o.element++] = (top + y0.element).toFloat() / 2f
            out.element[o.element++] = (e + x0.element).toFloat() / 2f
            out.element[o.element++] = (bottom + y0.element).toFloat() / 2f
        }

        private fun rampSample(gradient: PolyGradient, x: Int, index: Int): Int =
            gradient.sample(x / 255f)

        private fun boxRasterColor(gradient: PolyGradient, width: Int, alpha: Float, height: Int, x: Int, y: Int): Int =
            gradient.colorAt((x + 0.5f) / width * alpha, (y + 0.5f) / height, 0f, 0f, alpha, 1f)

        private data class BoxKey(val gradient: PolyGradient, val aspect: Int, val w: Int, val h: Int)
    }

    private class Layer(
        val depth: Int, val alpha: Float, var start: Int,
        val box: Int, val effect: EffectBox? = null,
        val isolated: Boolean = false, val composite: Int = 0,
        val resume: Int = -1,
    ) {
        var mark: Any? = null
        var blended: Boolean = false
    }

    private class EffectBox(
        val chain: PolyEffectChain,
        val x0: Float, val y0: Float, val x1: Float, val y1: Float,
        val radius: Float, val scale: Float,
    )

    /** A fade, chained to the mask it is nested in. */
    protected class Mask(
        val fade: PolyFade,
        val parent: Mask?,
    )

    private class MovableKey(
        val values: FloatArray,
        val tags: ByteArray,
        val tx: Float,
        val ty: Float,
    )

    private class Poly {
        var x = FloatArray(8)
        var y = FloatArray(8)
        var u = FloatArray(8)
        var v = FloatArray(8)
        var c = IntArray(8)
        var size = 0

        fun add(px: Float, py: Float, pu: Float, pv: Float, pc: Int) {
            // Capacity doubles from 8 when full; all five arrays grow together to keep indices
            // aligned.
            if (size == c.size) {
                val n = size * 2
                x = x.copyOf(n)
                y = y.copyOf(n)
                u = u.copyOf(n)
                v = v.copyOf(n)
                c = c.copyOf(n)
            }
            x[size] = px
            y[size] = py
            u[size] = pu
            v[size] = pv
            c[size] = pc
            size++
        }

        fun addFrom(p: Poly, i: Int) {
            add(p.x[i], p.y[i], p.u[i], p.v[i], p.c[i])
        }
    }
}
