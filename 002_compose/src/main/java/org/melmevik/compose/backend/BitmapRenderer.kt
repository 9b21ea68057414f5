package org.melmevik.compose.backend

import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyGlyphPage
import org.melmevik.compose.render.PolyRenderer
import org.melmevik.compose.render.PolyTessellator
import org.melmevik.compose.render.zeroSourceKeepsDst
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The renderer behind a Compose `Canvas(ImageBitmap)`: the tessellator's textured, coloured
 * triangles are rasterized on the CPU into [target]'s pixels.
 *
 * Drawing goes to a premultiplied float copy of the bitmap, loaded on the first draw; [sync] writes
 * it back into the bitmap's straight-alpha bytes, and [PolyImageBitmap] calls it before its pixels
 * are read. Each open layer draws into a surface of its own, composited onto the one below when the
 * layer closes. Triangles are sampled at pixel centres, with shared edges drawn once; the
 * tessellator's half-pixel fringes already carry the anti-aliasing in their vertex alpha.
 */
internal class BitmapRenderer(private val target: PolyImageBitmap) : PolyTessellator() {

    /** Premultiplied r, g, b, a floats per pixel, and the box of pixels drawn since it was cleared. */
    private class Surface(size: Int) {
        val px = FloatArray(size * 4)
        var l = Int.MAX_VALUE
        var t = Int.MAX_VALUE
        var r = Int.MIN_VALUE
        var b = Int.MIN_VALUE

        fun touch(x0: Int, y0: Int, x1: Int, y1: Int) {
            if (x0 < l) l = x0
            if (y0 < t) t = y0
            if (x1 > r) r = x1
            if (y1 > b) b = y1
        }

        /** Clears the drawn box back to transparent. */
        fun clear(w: Int) {
            if (l > r || t > b) return
            for (y in t..b) px.fill(0f, (y * w + l) * 4, (y * w + r + 1) * 4)
            l = Int.MAX_VALUE; t = Int.MAX_VALUE; r = Int.MIN_VALUE; b = Int.MIN_VALUE
        }
    }

    private val w = target.width
    private val h = target.height

    /** The bitmap's surface first, then one per open layer, innermost last. */
    private val surfaces = ArrayList<Surface>()

    /** Cleared layer surfaces kept for the next layer. */
    private val spare = ArrayList<Surface>()

    /** Whether the bitmap's surface holds draws not yet written back. */
    private var dirty = false

    // Texture being sampled: straight RGBA bytes of a bitmap or ARGB ints of a glyph page; neither means white.
    private var texW = 1
    private var texH = 1
    private var texBytes: ByteArray? = null
    private var texInts: IntArray? = null

    // Pixels of the last shared glyph page read, kept while its version holds.
    private var pageSeen: PolyGlyphPage.Page? = null
    private var pageVersion = -1
    private var pagePixels: IntArray? = null

    private val texel = FloatArray(4)

    /** Glyphs and bitmaps are sampled from CPU pages and the bitmaps themselves, not from the GPU's shared atlas. */
    override val sharedAtlas: Boolean get() = false

    override val layered: Boolean get() = true

    override fun blendSupported(mode: Int): Boolean = mode in PolyRenderer.BLEND_SRC_OVER..PolyRenderer.BLEND_SCREEN

    override fun layerBlendSupported(mode: Int): Boolean = blendSupported(mode)

    override fun bitmapTexture(bitmap: PolyBitmap): Any = bitmap

    /** Live content has nothing to replay later here, so it is drawn now. */
    override fun live(draw: (PolyRenderer) -> Unit) {
        draw(this)
    }

    override fun submit(
        texture: Any, premultiplied: Boolean, nearest: Boolean, verts: FloatArray, colors: IntArray, bounds: FloatArray,
    ) {
        draw(texture, premultiplied, nearest, verts, colors, colors.size)
    }

    /** The pending vertices are rasterized straight from the tessellator's buffers, with no copy. */
    override fun submitBuffer(
        texture: Any, premultiplied: Boolean, nearest: Boolean, verts: FloatArray, colors: IntArray, count: Int,
        bounds: FloatArray,
    ) {
        draw(texture, premultiplied, nearest, verts, colors, count)
    }

    /** Opens a transparent surface that the layer's draws go to until [layer] or [fade] composites it. */
    override fun layerMark(): Any {
        base()
        val s = spare.removeLastOrNull() ?: Surface(w * h)
        surfaces.add(s)
        return surfaces.size - 1
    }

    override fun layer(mark: Any, alpha: Float) {
        composite(mark as Int, alpha)
    }

    /** The layer's draws are on their own surface, so fading them is compositing it at [alpha]. */
    override fun fade(mark: Any, alpha: Float): Boolean {
        composite(mark as Int, alpha)
        return true
    }

    /**
     * Submits pending draws and writes the drawn pixels back into the bitmap. With no layer open the
     * float copy is dropped, so the next draw starts again from the bitmap's pixels.
     */
    fun sync() {
        flush()
        val s = surfaces.firstOrNull() ?: return
        if (dirty) {
            val out = target.pixelsForDrawing()
            val p = s.px
            for (i in 0 until w * h) {
                val o = i * 4
                val a = p[o + 3]
                if (a <= 0f) {
                    out[o] = 0; out[o + 1] = 0; out[o + 2] = 0; out[o + 3] = 0
                    continue
                }
                // Straight alpha: the colour is divided back out of the premultiplied value.
                out[o] = unit(p[o] / a)
                out[o + 1] = unit(p[o + 1] / a)
                out[o + 2] = unit(p[o + 2] / a)
                out[o + 3] = unit(a)
            }
            dirty = false
        }
        if (surfaces.size == 1) surfaces.clear()
    }

    private fun unit(v: Float): Byte = (v.coerceIn(0f, 1f) * 255f).roundToInt().toByte()

    /** The bitmap's surface, loaded from its pixels on first use. */
    private fun base(): Surface {
        surfaces.firstOrNull()?.let { return it }
        val s = Surface(w * h)
        val src = target.pixelsForDrawing()
        val p = s.px
        for (i in 0 until w * h) {
            val o = i * 4
            val a = (src[o + 3].toInt() and 0xFF) / 255f
            p[o] = (src[o].toInt() and 0xFF) / 255f * a
            p[o + 1] = (src[o + 1].toInt() and 0xFF) / 255f * a
            p[o + 2] = (src[o + 2].toInt() and 0xFF) / 255f * a
            p[o + 3] = a
        }
        surfaces.add(s)
        return s
    }

    /**
     * Composites the layer surface at [mark], the innermost, onto the one below at [alpha] through
     * the current blend mode, then returns it to the pool. Modes that change the destination where
     * the source is transparent apply over the whole surface, the others only over what was drawn.
     */
    private fun composite(mark: Int, alpha: Float) {
        if (mark != surfaces.size - 1 || mark < 1) return
        val src = surfaces.removeAt(mark)
        val dst = surfaces[mark - 1]
        val mode = blendMode
        val k = alpha.coerceIn(0f, 1f)
        val whole = !zeroSourceKeepsDst(mode)
        val l = if (whole) 0 else max(src.l, 0)
        val t = if (whole) 0 else max(src.t, 0)
        val r = if (whole) w - 1 else min(src.r, w - 1)
        val b = if (whole) h - 1 else min(src.b, h - 1)
        if (l <= r && t <= b) {
            val s = src.px
            val d = dst.px
            for (y in t..b) for (x in l..r) {
                val o = (y * w + x) * 4
                blend(d, o, s[o] * k, s[o + 1] * k, s[o + 2] * k, s[o + 3] * k, mode)
            }
            dst.touch(l, t, r, b)
            if (mark - 1 == 0) dirty = true
        }
        src.clear(w)
        spare.add(src)
    }

    /** Rasterizes [n] vertices, four per quad, each quad as the triangles 0, 1, 2 and 0, 2, 3. */
    private fun draw(texture: Any, premultiplied: Boolean, nearest: Boolean, v: FloatArray, c: IntArray, n: Int) {
        if (n < 3) return
        base()
        val s = surfaces.last()
        bind(texture)
        val mode = blendMode
        var i = 0
        while (i + 3 < n) {
            triangle(s, v, c, i, i + 1, i + 2, premultiplied, nearest, mode)
            triangle(s, v, c, i, i + 2, i + 3, premultiplied, nearest, mode)
            i += 4
        }
        if (surfaces.size == 1) dirty = true
    }

    /** Selects what [sample] reads: a bitmap's bytes, a glyph page's pixels, or plain white for anything else. */
    private fun bind(texture: Any) {
        texBytes = null
        texInts = null
        texW = 1
        texH = 1
        when (texture) {
            is PolyBitmap -> {
                texBytes = texture.pixels
                texW = texture.width
                texH = texture.height
            }
            is PolyGlyphPage.Page -> {
                // A CPU page hands out its own array; a shared page builds a copy, so that copy is
                // kept until the page changes.
                val px = if (texture === pageSeen && texture.version == pageVersion) pagePixels!! else texture.pixels.also {
                    pageSeen = texture
                    pageVersion = texture.version
                    pagePixels = it
                }
                texInts = px
                texW = PolyGlyphPage.SIZE
                texH = px.size / PolyGlyphPage.SIZE
            }
        }
    }

    /** Writes the straight r, g, b, a (0..1) of the bound texture at ([u], [v]) into [texel], clamped to its edges. */
    private fun sample(u: Float, v: Float, nearest: Boolean) {
        if (texBytes == null && texInts == null) {
            texel[0] = 1f; texel[1] = 1f; texel[2] = 1f; texel[3] = 1f
            return
        }
        if (nearest) {
            val x = floor(u * texW).toInt().coerceIn(0, texW - 1)
            val y = floor(v * texH).toInt().coerceIn(0, texH - 1)
            texelAt(x, y, 1f, 0)
            return
        }
        // Texel centres sit at half coordinates, so the four nearest are blended by distance.
        val fx = u * texW - 0.5f
        val fy = v * texH - 0.5f
        val ix = floor(fx).toInt()
        val iy = floor(fy).toInt()
        val ax = fx - ix
        val ay = fy - iy
        val x0 = ix.coerceIn(0, texW - 1)
        val x1 = (ix + 1).coerceIn(0, texW - 1)
        val y0 = iy.coerceIn(0, texH - 1)
        val y1 = (iy + 1).coerceIn(0, texH - 1)
        texelAt(x0, y0, (1f - ax) * (1f - ay), 0)
        texelAt(x1, y0, ax * (1f - ay), 1)
        texelAt(x0, y1, (1f - ax) * ay, 1)
        texelAt(x1, y1, ax * ay, 1)
    }

    /** Adds texel ([x], [y]) weighted by [k] into [texel], or sets it when [add] is 0. */
    private fun texelAt(x: Int, y: Int, k: Float, add: Int) {
        val r: Float
        val g: Float
        val b: Float
        val a: Float
        val bytes = texBytes
        if (bytes != null) {
            val o = (y * texW + x) * 4
            r = (bytes[o].toInt() and 0xFF) / 255f
            g = (bytes[o + 1].toInt() and 0xFF) / 255f
            b = (bytes[o + 2].toInt() and 0xFF) / 255f
            a = (bytes[o + 3].toInt() and 0xFF) / 255f
        } else {
            val c = texInts!![y * texW + x]
            r = ((c shr 16) and 0xFF) / 255f
            g = ((c shr 8) and 0xFF) / 255f
            b = (c and 0xFF) / 255f
            a = (c ushr 24) / 255f
        }
        if (add == 0) {
            texel[0] = r * k; texel[1] = g * k; texel[2] = b * k; texel[3] = a * k
        } else {
            texel[0] += r * k; texel[1] += g * k; texel[2] += b * k; texel[3] += a * k
        }
    }

    /**
     * Fills triangle [i0], [i1], [i2] at every pixel centre inside it. A centre exactly on an edge is
     * drawn only for top and left edges, so triangles sharing an edge never draw a pixel twice.
     * Position, uv and colour are interpolated linearly; the colour times the texture is the source,
     * premultiplied unless the batch already is, and is blended into [s] through [mode].
     */
    private fun triangle(
        s: Surface, v: FloatArray, c: IntArray, i0: Int, i1: Int, i2: Int,
        premultiplied: Boolean, nearest: Boolean, mode: Int,
    ) {
        var a = i0
        var b = i1
        var d = i2
        val ax = v[a * 4].toDouble(); val ay = v[a * 4 + 1].toDouble()
        var bx = v[b * 4].toDouble(); var by = v[b * 4 + 1].toDouble()
        var dx = v[d * 4].toDouble(); var dy = v[d * 4 + 1].toDouble()
        var area = (bx - ax) * (dy - ay) - (by - ay) * (dx - ax)
        if (area == 0.0 || area.isNaN()) return
        if (area < 0.0) {
            val tb = b; b = d; d = tb
            val tx = bx; bx = dx; dx = tx
            val ty = by; by = dy; dy = ty
            area = -area
        }
        // Pixels whose centre can fall inside the triangle, within the surface.
        val minX = max(ceil(min(ax, min(bx, dx)) - 0.5).toInt(), 0)
        val maxX = min(floor(max(ax, max(bx, dx)) - 0.5).toInt(), w - 1)
        val minY = max(ceil(min(ay, min(by, dy)) - 0.5).toInt(), 0)
        val maxY = min(floor(max(ay, max(by, dy)) - 0.5).toInt(), h - 1)
        if (minX > maxX || minY > maxY) return

        // Edge e runs from one corner to the next; its function is positive inside. A top edge
        // (horizontal, running right) or a left edge (running up) also owns its own line.
        val topLeft0 = topLeft(bx, by, dx, dy)
        val topLeft1 = topLeft(dx, dy, ax, ay)
        val topLeft2 = topLeft(ax, ay, bx, by)

        val u0 = v[a * 4 + 2]; val v0 = v[a * 4 + 3]
        val u1 = v[b * 4 + 2]; val v1 = v[b * 4 + 3]
        val u2 = v[d * 4 + 2]; val v2 = v[d * 4 + 3]
        val c0 = c[a]; val c1 = c[b]; val c2 = c[d]
        val flat = c0 == c1 && c1 == c2
        val inv = 1.0 / area
        val p = s.px
        var drawn = false
        var l = Int.MAX_VALUE; var r = Int.MIN_VALUE; var t = Int.MAX_VALUE; var bt = Int.MIN_VALUE
        for (py in minY..maxY) {
            val cy = py + 0.5
            for (px in minX..maxX) {
                val cx = px + 0.5
                val e0 = (dx - bx) * (cy - by) - (dy - by) * (cx - bx)
                val e1 = (ax - dx) * (cy - dy) - (ay - dy) * (cx - dx)
                val e2 = (bx - ax) * (cy - ay) - (by - ay) * (cx - ax)
                if (e0 < 0.0 || e1 < 0.0 || e2 < 0.0) continue
                if ((e0 == 0.0 && !topLeft0) || (e1 == 0.0 && !topLeft1) || (e2 == 0.0 && !topLeft2)) continue
                // e0 is the weight of corner a, being its distance from the opposite edge.
                val w0 = (e0 * inv).toFloat()
                val w1 = (e1 * inv).toFloat()
                val w2 = 1f - w0 - w1
                sample(u0 * w0 + u1 * w1 + u2 * w2, v0 * w0 + v1 * w1 + v2 * w2, nearest)
                // A flat colour is taken as it is, so solid fills come out exact.
                var sa = if (flat) channel(c0, 24) else channel(c0, 24) * w0 + channel(c1, 24) * w1 + channel(c2, 24) * w2
                var sr = if (flat) channel(c0, 16) else channel(c0, 16) * w0 + channel(c1, 16) * w1 + channel(c2, 16) * w2
                var sg = if (flat) channel(c0, 8) else channel(c0, 8) * w0 + channel(c1, 8) * w1 + channel(c2, 8) * w2
                var sb = if (flat) channel(c0, 0) else channel(c0, 0) * w0 + channel(c1, 0) * w1 + channel(c2, 0) * w2
                sa *= texel[3]; sr *= texel[0]; sg *= texel[1]; sb *= texel[2]
                if (!premultiplied) {
                    sr *= sa; sg *= sa; sb *= sa
                }
                blend(p, (py * w + px) * 4, sr, sg, sb, sa.coerceIn(0f, 1f), mode)
                drawn = true
                if (px < l) l = px
                if (px > r) r = px
                if (py < t) t = py
                if (py > bt) bt = py
            }
        }
        if (drawn) s.touch(l, t, r, bt)
    }

    private fun topLeft(x0: Double, y0: Double, x1: Double, y1: Double): Boolean =
        (y1 == y0 && x1 > x0) || y1 < y0

    private fun channel(c: Int, shift: Int): Float = ((c ushr shift) and 0xFF) / 255f

    /**
     * Blends the premultiplied source [sr], [sg], [sb], [sa] into the premultiplied pixel at [o] of
     * [d] through the Porter-Duff or separable [mode] (the [PolyRenderer] BLEND_* values).
     */
    private fun blend(d: FloatArray, o: Int, sr: Float, sg: Float, sb: Float, sa: Float, mode: Int) {
        val dr = d[o]; val dg = d[o + 1]; val db = d[o + 2]; val da = d[o + 3]
        // Weights of source and destination for the Porter-Duff modes.
        val fs: Float
        val fd: Float
        when (mode) {
            PolyRenderer.BLEND_SRC -> { fs = 1f; fd = 0f }
            PolyRenderer.BLEND_DST_OUT -> { fs = 0f; fd = 1f - sa }
            PolyRenderer.BLEND_DST_IN -> { fs = 0f; fd = sa }
            PolyRenderer.BLEND_SRC_IN -> { fs = da; fd = 0f }
            PolyRenderer.BLEND_SRC_OUT -> { fs = 1f - da; fd = 0f }
            PolyRenderer.BLEND_SRC_ATOP -> { fs = da; fd = 1f - sa }
            PolyRenderer.BLEND_DST_OVER -> { fs = 1f - da; fd = 1f }
            PolyRenderer.BLEND_DST_ATOP -> { fs = 1f - da; fd = sa }
            PolyRenderer.BLEND_XOR -> { fs = 1f - da; fd = 1f - sa }
            PolyRenderer.BLEND_PLUS -> {
                d[o] = min(1f, sr + dr); d[o + 1] = min(1f, sg + dg); d[o + 2] = min(1f, sb + db); d[o + 3] = min(1f, sa + da)
                return
            }
            PolyRenderer.BLEND_MODULATE -> {
                d[o] = sr * dr; d[o + 1] = sg * dg; d[o + 2] = sb * db; d[o + 3] = sa * da
                return
            }
            PolyRenderer.BLEND_SCREEN -> {
                d[o] = sr + dr - sr * dr; d[o + 1] = sg + dg - sg * dg; d[o + 2] = sb + db - sb * db; d[o + 3] = sa + da - sa * da
                return
            }
            else -> { fs = 1f; fd = 1f - sa }
        }
        d[o] = sr * fs + dr * fd
        d[o + 1] = sg * fs + dg * fd
        d[o + 2] = sb * fs + db * fd
        d[o + 3] = sa * fs + da * fd
    }
}
