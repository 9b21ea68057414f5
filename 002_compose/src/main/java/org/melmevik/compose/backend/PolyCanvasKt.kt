package org.melmevik.compose.backend

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.isSimple
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StampedPathEffectStyle
import androidx.compose.ui.graphics.VertexMode
import androidx.compose.ui.graphics.Vertices
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import java.util.WeakHashMap
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.PolyFade
import org.melmevik.compose.render.PolyGradient
import org.melmevik.compose.render.PolyRenderer
import org.melmevik.compose.render.RenderContext

private const val RECOLORS_KEPT = 8

/** Recolored copies of each bitmap, keyed by the color matrix values and bounded per bitmap so
 *  distinct matrices cannot accumulate. */
private val recolorCache = WeakHashMap<PolyBitmap, LinkedHashMap<MatrixKey, PolyBitmap>>()
/** Whether each bitmap is white wherever it is visible, memoized so [isWhite] scans a bitmap once. */
private val whiteCache = WeakHashMap<PolyBitmap, Boolean>()
/** Whether each bitmap is fully opaque, memoized so [isOpaque] scans a bitmap once. */
private val opaqueCache = WeakHashMap<PolyBitmap, Boolean>()

/** Whether every pixel of [bitmap] with non-zero alpha is pure white. Memoized per bitmap so the
 *  scan runs once. */
internal fun isWhite(bitmap: PolyBitmap): Boolean {
    // The scan runs outside the lock, so two threads may both scan one bitmap; both store the same
    // answer.
    synchronized(whiteCache) { whiteCache[bitmap] }?.let { return it }
    val px = bitmap.pixels
    val made = px.indices.step(4).all { o ->
        px[o + 3] == 0.toByte() ||
            (px[o] == 0xFF.toByte() && px[o + 1] == 0xFF.toByte() && px[o + 2] == 0xFF.toByte())
    }
    synchronized(whiteCache) { whiteCache[bitmap] = made }
    return made
}

/** Whether every pixel of [bitmap] is fully opaque (alpha 255). Memoized per bitmap so the scan
 *  runs once. */
internal fun isOpaque(bitmap: PolyBitmap): Boolean {
    synchronized(opaqueCache) { opaqueCache[bitmap] }?.let { return it }
    val px = bitmap.pixels
    val made = px.indices.step(4).all { o -> px[o + 3] == 0xFF.toByte() }
    synchronized(opaqueCache) { opaqueCache[bitmap] = made }
    return made
}

private val tintCache = WeakHashMap<PolyBitmap, LinkedHashMap<Long, PolyBitmap>>()

/** [bitmap] with [color] blended into each pixel by [mode], cached per bitmap, color and mode. */
internal fun tinted(bitmap: PolyBitmap, color: Int, mode: BlendMode): PolyBitmap {
    // Color fills the high 32 bits and the mode's hash the low 32. The sign-extended bits of
    // color.toLong() are shifted out, so a negative ARGB color keys cleanly.
    val key = (color.toLong() shl 32) or (mode.hashCode().toLong() and 0xFFFF_FFFFL)
    synchronized(tintCache) { tintCache[bitmap]?.get(key) }?.let { return it }
    val src = bitmap.pixels
    val out = ByteArray(src.size)
    for (o in src.indices step 4) {
        // Pixels are stored as R, G, B, A bytes; they are repacked as ARGB for blendArgb and
        // unpacked back to RGBA below.
        val d = (src[o + 3].toInt() and 0xFF shl 24) or
            (src[o].toInt() and 0xFF shl 16) or
            (src[o + 1].toInt() and 0xFF shl 8) or
            (src[o + 2].toInt() and 0xFF)
        val c = blendArgb(color, d, mode)
        out[o] = (c shr 16).toByte()
        out[o + 1] = (c shr 8).toByte()
        out[o + 2] = c.toByte()
        out[o + 3] = (c ushr 24).toByte()
    }
    val made = PolyBitmap(bitmap.width, bitmap.height, out)
    return synchronized(tintCache) {
        // Access-ordered map with removeEldestEntry makes a per-bitmap LRU: the ninth distinct
        // tint evicts the least recently used.
        tintCache.getOrPut(bitmap) { object : LinkedHashMap<Long, PolyBitmap>(9, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, PolyBitmap>) =
                size > RECOLORS_KEPT
        } }.getOrPut(key) { made }
    }
}

/** Color matrix that turns every pixel white while keeping its alpha. */
internal val WHITEN = ColorMatrix(floatArrayOf(
    0f, 0f, 0f, 0f, 255f,
    0f, 0f, 0f, 0f, 255f,
    0f, 0f, 0f, 0f, 255f,
    0f, 0f, 0f, 1f, 0f,
))

/** Image blur amount, kept separately for each thread. */
var imageBlur: Float
    get() = imageBlurs.get()[0]
    set(value) { imageBlurs.get()[0] = value }

private val imageBlurs = ThreadLocal.withInitial { FloatArray(1) }

private const val BLURS_KEPT = 4
// Largest blur key per axis, in quarter pixels.
private const val MAX_BLUR_KEY = 2048
private const val MAX_BLUR_PIXELS = 4_000_000L

private val blurCache = WeakHashMap<PolyBitmap, LinkedHashMap<Long, Blurred>>()

private const val BLEND_IMAGE = 0
private const val BLEND_STROKE = 1
private const val BLEND_FILL = 2
private const val ELLIPTICAL_EPSILON = 0.01f
private const val MIN_RASTER_SCALE = 0.25f
private const val MAX_RASTER_SCALE = 8f
private const val MAX_STAMPS = 1000

/** The Gaussian blur of [bitmap] with per-axis sigmas, or null when both round to zero. The source
 *  is box-averaged down, padded with a transparent apron and box-blurred three times per axis; the
 *  result is memoized in a small per-bitmap LRU keyed by the sigma pair. */
internal fun PolyBitmap.blurred(sigmaX: Float, sigmaY: Float): Blurred? {
    val bitmap = this
    // Sigmas are keyed in quarter-pixel steps (x in the high bits, y in the low ones).
    val keyX = (sigmaX * 4f).toInt().coerceIn(0, MAX_BLUR_KEY)
    val keyY = (sigmaY * 4f).toInt().coerceIn(0, MAX_BLUR_KEY)
    if (keyX <= 0 && keyY <= 0) return null
    // keyY is never negative, so OR-ing it into the low half cannot disturb keyX in the high half.
    val key = (keyX.toLong() shl 32) or keyY.toLong()
    synchronized(blurCache) { blurCache[bitmap]?.get(key) }?.let { return it }
    // Apron width, in downsampled cells, for a sigma at a stride.
    fun padFor(full: Float, sc: Int): Int = ceil(full / sc * 3f).toInt()
    // Cell count of the padded tile at the given strides.
    fun pixelsFor(fullX: Float, fullY: Float, sx: Int, sy: Int): Long =
        ((bitmap.width + sx - 1) / sx + 2L * padFor(fullX, sx)) *
            ((bitmap.height + sy - 1) / sy + 2L * padFor(fullY, sy))
    // Sigmas are quantized to quarter pixels before use. For example, 1.1 and 1.2 both key to 4
    // and both blur at sigma 1.0, which is why they can share a cache entry.
    val fullX = keyX / 4f
    val fullY = keyY / 4f
    // Grow the downsampling strides until the padded tile fits MAX_BLUR_PIXELS.
    var downX = (fullX / 3f).toInt().coerceIn(1, 64)
    var downY = (fullY / 3f).toInt().coerceIn(1, 64)
    while (
        pixelsFor(fullX, fullY, downX, downY) > MAX_BLUR_PIXELS &&
            max(downX, downY) < Int.MAX_VALUE / 4
    ) {
        // Both strides grow by about half each round, even when only one axis is large; for
        // example, 10 becomes 16 and then 25.
        downX = downX * 3 / 2 + 1
        downY = downY * 3 / 2 + 1
    }
    val padX = padFor(fullX, downX)
    val padY = padFor(fullY, downY)
    // Ceiling division, so a partial last block still gets a cell.
    val sw = (bitmap.width + downX - 1) / downX
    val sh = (bitmap.height + downY - 1) / downY
    val w = sw + 2 * padX
    val h = sh + 2 * padY
    val src = bitmap.pixels
    // Premultiplied float grid the blur runs on: each cell averages its box of source pixels, so
    // transparent pixels do not darken the colored ones next to them.
    val buf = FloatArray(w * h * 4)
    for (y in 0 until sh) for (x in 0 until sw) {
        var r = 0f
        var g = 0f
        var b = 0f
        var a = 0f
        // n is at least 1 for every cell, because the ceiling division keeps x * downX below the
        // width. The divisions below therefore never see zero.
        var n = 0
        for (yy in y * downY until min((y + 1) * downY, bitmap.height)) {
            for (xx in x * downX until min((x + 1) * downX, bitmap.width)) {
                val o = (yy * bitmap.width + xx) * 4
                // Color is weighted by alpha before averaging. Averaging a transparent black pixel
                // with an opaque white one therefore gives half-alpha white, not grey.
                val pa = (src[o + 3].toInt() and 0xFF) / 255f
                r += (src[o].toInt() and 0xFF) * pa
                g += (src[o + 1].toInt() and 0xFF) * pa
                b += (src[o + 2].toInt() and 0xFF) * pa
                a += pa * 255f
                n++
            }
        }
        val o = ((y + padY) * w + (x + padX)) * 4
        buf[o] = r / n
        buf[o + 1] = g / n
        buf[o + 2] = b / n
        buf[o + 3] = a / n
    }
    val tmp = FloatArray(buf.size)
    // Sigmas measured in downsampled cells.
    val sx = fullX / downX
    val sy = fullY / downY
    // Three box passes of radius r together have the variance sigma^2 of the requested gaussian.
    val radiusX = (sqrt(4f * sx * sx + 1f) - 1f) / 2f
    val radiusY = (sqrt(4f * sy * sy + 1f) - 1f) / 2f
    for (pass in 0 until 3) {
        // The horizontal pass writes tmp and the vertical pass writes back into buf, so buf holds
        // the result after every round. The vertical pass swaps len/lines and step/lineStep to
        // walk columns.
        boxBlur(buf, tmp, w, h, radiusX, 4, w * 4) // horizontal
        boxBlur(tmp, buf, h, w, radiusY, w * 4, 4) // vertical
    }
    // Unpremultiply; cells without alpha stay transparent.
    val out = ByteArray(w * h * 4)
    for (i in 0 until w * h) {
        val a = buf[i * 4 + 3]
        // Zero-alpha cells keep the zeroed bytes of the new array.
        if (a <= 0f) continue
        for (c in 0 until 3) {
            out[i * 4 + c] = (buf[i * 4 + c] / (a / 255f)).toInt().coerceIn(0, 255).toByte()
        }
        out[i * 4 + 3] = a.toInt().coerceIn(0, 255).toByte()
    }
    // The returned tile is larger than the source by pad cells on each side, in cells of downX by
    // downY source pixels.
    val made = Blurred(PolyBitmap(w, h, out), downX, downY, padX, padY)
    // If another thread stored this key first, getOrPut keeps its entry and returns that one.
    return synchronized(blurCache) {
        blurCache.getOrPut(bitmap) { object : LinkedHashMap<Long, Blurred>(5, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, Blurred>) =
                size > BLURS_KEPT
        } }.getOrPut(key) { made }
    }
}

/** One box pass on premultiplied floats: [lines] lines of [len] cells spaced [step] indices apart,
 *  the lines starting [lineStep] apart, each cell averaged over [-r, r] with fractional end weights. */
private fun boxBlur(src: FloatArray, dst: FloatArray, len: Int, lines: Int, r: Float, step: Int, lineStep: Int) {
    // The window spans 2 * whole + 1 full cells plus two end cells weighted frac, so its total
    // weight is 2r + 1, matching norm. For r = 1.5 the weights are 0.5, 1, 1, 1, 0.5, summing to
    // 4.
    val whole = r.toInt()
    val frac = r - whole
    val norm = 1f / (2f * r + 1f)
    for (line in 0 until lines) {
        val base = line * lineStep
        for (c in 0 until 4) {
            // Cells outside the line read as zero, which is transparent in premultiplied form, so
            // edges fade out instead of smearing.
            fun at(i: Int) = if (i in 0 until len) src[base + i * step + c] else 0f
            var sum = 0f
            for (i in -whole..whole) sum += at(i)
            for (i in 0 until len) {
                dst[base + i * step + c] = (sum + frac * (at(i - whole - 1) + at(i + whole + 1))) * norm
                // Slide the full-weight window one cell: add the cell entering on the right and
                // drop the one leaving on the left.
                sum += at(i + whole + 1) - at(i - whole)
            }
        }
    }
}

/** Each pixel of [bitmap] through the 4x5 color matrix (rows R, G, B, A; last column the offset),
 *  cached per bitmap and matrix. */
internal fun recolored(bitmap: PolyBitmap, matrix: ColorMatrix): PolyBitmap {
    val m = matrix.values
    // Looked up by the matrix values, not by array identity.
    synchronized(recolorCache) { recolorCache[bitmap]?.get(MatrixKey(m)) }?.let { return it }
    val src = bitmap.pixels
    val out = ByteArray(src.size)
    for (o in src.indices step 4) {
        val r = (src[o].toInt() and 0xFF).toFloat()
        val g = (src[o + 1].toInt() and 0xFF).toFloat()
        val b = (src[o + 2].toInt() and 0xFF).toFloat()
        val a = (src[o + 3].toInt() and 0xFF).toFloat()
        for (c in 0 until 4) {
            val i = c * 5
            // Each output channel is clamped to 0..255, so offsets such as WHITEN's 255 saturate
            // instead of wrapping.
            out[o + c] = (m[i] * r + m[i + 1] * g + m[i + 2] * b + m[i + 3] * a + m[i + 4])
                .toInt().coerceIn(0, 255).toByte()
        }
    }
    val made = PolyBitmap(bitmap.width, bitmap.height, out)
    // Key copies the matrix so a caller mutating its array afterward cannot corrupt a cached key.
    return synchronized(recolorCache) {
        recolorCache.getOrPut(bitmap) { object : LinkedHashMap<MatrixKey, PolyBitmap>(9, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<MatrixKey, PolyBitmap>) =
                size > RECOLORS_KEPT
        } }.getOrPut(MatrixKey(m.copyOf())) { made }
    }
}

/** The fade of a gradient-shaded paint at the paint's alpha, modulating when the blend mode is
 *  [BlendMode.Modulate]; null when the shader is not a gradient. */
internal fun Paint.fadeMask(): PolyFade? {
    val shader = shader?.platformShader
    return if (shader is GradientShader) shader.fade(alpha, blendMode == BlendMode.Modulate) else null
}

/** Whether the paint's blend mode applies it as a mask (DstIn or Modulate). */
internal fun Paint.masks(): Boolean =
    blendMode == BlendMode.DstIn || blendMode == BlendMode.Modulate

/** The renderer's blend code for a Compose [BlendMode], or -1 for a mode without one. */
fun blendOf(mode: BlendMode): Int = when (mode) {
    BlendMode.SrcOver -> 0
    BlendMode.Src -> 1
    BlendMode.DstOut -> 2
    BlendMode.DstIn -> 3
    BlendMode.Plus -> 4
    BlendMode.SrcIn -> 5
    BlendMode.SrcOut -> 6
    BlendMode.SrcAtop -> 7
    BlendMode.DstOver -> 8
    BlendMode.DstAtop -> 9
    BlendMode.Xor -> 10
    BlendMode.Modulate -> 11
    BlendMode.Screen -> 12
    else -> -1
}

/** Blend code for a saveLayer's restore composite: [BlendMode.Clear] uses the Src code, and modes
 *  without a code fall back to source-over. */
fun layerBlendOf(mode: BlendMode): Int =
    if (mode == BlendMode.Clear) 1 else blendOf(mode).coerceAtLeast(0)

/** Layer alpha for a saveLayer restore composite: [BlendMode.Clear] and [BlendMode.Dst] composite
 *  at zero alpha; other modes keep the caller's alpha. */
fun layerAlphaOf(mode: BlendMode, alpha: Float): Float =
    if (mode == BlendMode.Clear || mode == BlendMode.Dst) 0f else alpha

/** Whether [mode] is one of the blend modes every backend supports. */
fun isPortableBlend(mode: BlendMode): Boolean = mode == BlendMode.SrcOver ||
    mode == BlendMode.Clear || mode == BlendMode.Dst || mode == BlendMode.Src ||
    mode == BlendMode.DstOut || mode == BlendMode.DstIn || mode == BlendMode.Plus

/** A copy of the paint drawing plain black at [alpha], without shader or color filter. */
internal fun PolyPaint.solid(alpha: Float): PolyPaint = copy().also {
    // Alpha outside 0..1 is clamped rather than rejected.
    it.color = Color.Black.copy(alpha = alpha.coerceIn(0f, 1f))
    it.shader = null
    it.colorFilter = null
}

/** Runs [block] with the render context when this scope draws onto a [PolyDrawCanvas]; other
 *  canvases skip it. */
fun DrawScope.drawPoly(block: RenderContext.() -> Unit) {
    // Canvases other than PolyDrawCanvas drop the block silently.
    drawIntoCanvas { c ->
        (c as? PolyDrawCanvas)?.polyOp(DynamicOp(block))
    }
}

/** Clips to [path], or out of it when [difference]. Plain rects and simple round rects take their
 *  direct clips; anything else goes through [PolyRenderer.clipPath]. */
fun PolyRenderer.clipTo(path: Path, difference: Boolean = false) {
    // Any Path not made as a PolyComposePath throws ClassCastException here.
    val p = path as PolyComposePath
    val axis = p.plainRect
    // Clipping out only has a rect shortcut; round rects take the general path clip.
    if (difference) {
        if (axis != null) clipOutRect(axis.left, axis.top, axis.width, axis.height)
        else clipPath(p.polyPath(), true)
        return
    }
    val rr = p.roundRect
    // isSimple means all four corners share one radius with equal x and y, so the top-left x
    // stands for every corner.
    if (rr != null && rr.isSimple) {
        clipRRect(rr.left, rr.top, rr.width, rr.height, rr.topLeftCornerRadius.x)
        return
    }
    if (axis != null) clipRect(axis.left, axis.top, axis.width, axis.height)
    else clipPath(p.polyPath(), false)
}

/** A rect path at ([x], [y]) sized [w] x [h], with corners rounded by [radius] when it is positive. */
internal fun outline(x: Float, y: Float, w: Float, h: Float, radius: Float): PolyComposePath {
    val p = PolyComposePath()
    // A zero or negative radius gives a sharp rect.
    if (radius > 0f) {
        val rr = RoundRect(Rect(x, y, x + w, y + h), CornerRadius(radius))
        p.addRoundRect(rr, Path.Direction.Clockwise)
    } else {
        p.addRect(Rect(x, y, x + w, y + h), Path.Direction.Clockwise)
    }
    return p
}

/** Whether the path effect changes the contours; a dash only reshapes strokes. */
internal fun PathEffect?.reshapes(stroke: Boolean): Boolean = when (this) {
    null, NoPathEffect -> false
    is DashEffect -> stroke
    else -> true
}

internal val OPEN = listOf(false)
internal val CLOSED = listOf(true)

/** The contours [cs] (with their [closed] flags) after the path effect [e]. Dashes apply to strokes
 *  only; stamped contours come back marked as filled. */
internal fun effected(e: PathEffect?, cs: List<FloatArray>, closed: List<Boolean>, stroke: Boolean): Effected =
    when (e) {
        is DashEffect -> {
            if (!stroke) {
                Effected(cs, closed, false)
            } else {
                val out = ArrayList<FloatArray>()
                val oc = ArrayList<Boolean>()
                for (i in cs.indices) {
                    for (d in dashes(cs[i], closed[i], e)) {
                        out.add(d)
                        // Only an undashed contour keeps its closure.
                        oc.add(d === cs[i] && closed[i])
                    }
                }
                Effected(out, oc, false)
            }
        }
        is CornerEffect -> Effected(List(cs.size) { rounded(cs[it], closed[it], e.radius) }, closed, false)
        is StampEffect -> {
            val out = ArrayList<FloatArray>()
            val oc = ArrayList<Boolean>()
            for (i in cs.indices) stamp(cs[i], closed[i], e, out, oc)
            Effected(out, oc, true)
        }
        is ChainPathEffect -> {
            val a = effected(e.inner, cs, closed, stroke)
            // Once the inner effect has stamped filled shapes, the outer one is told it is not
            // stroking, so an outer dash leaves them undashed.
            val b = effected(e.outer, a.contours, a.closed, stroke && !a.filled)
            Effected(b.contours, b.closed, a.filled || b.filled)
        }
        else -> Effected(cs, closed, false)
    }

/** Rounds each corner of the contour with a quadratic curve cut up to [radius] along both edges.
 *  Repeated points are dropped first; contours under three points pass through. */
private fun rounded(c: FloatArray, closed: Boolean, radius: Float): FloatArray {
    val pts = FloatArrayList()
    for (k in c.indices step 2) {
        val x = c[k]; val y = c[k + 1]
        // Consecutive repeated points are dropped, so the neighbouring edges below never have zero
        // length and the divisions by hypot are safe.
        if (pts.size < 2 || pts[pts.size - 2] != x || pts[pts.size - 1] != y) pts.add(x, y)
    }
    // The trailing copy of the first point is dropped once. The point before it differs from it,
    // so no new duplicate appears.
    if (closed && pts.size >= 4 && pts[0] == pts[pts.size - 2] && pts[1] == pts[pts.size - 1]) {
        pts.dropPoint()  // the input's closure is implicit, not a real vertex
    }
    val p = pts.toArray()
    val n = p.size / 2
    // Under three points, the de-duplicated points come back, not the input array.
    if (n < 3) return p
    val out = FloatArrayList()
    for (i in 0 until n) {
        val bx = p[i * 2]; val by = p[i * 2 + 1]
        // An open contour keeps its endpoints (nothing to round against).
        if (!closed && (i == 0 || i == n - 1)) { out.add(bx, by); continue }
        val a = (i + n - 1) % n; val d = (i + 1) % n
        val ax = p[a * 2]; val ay = p[a * 2 + 1]; val dx = p[d * 2]; val dy = p[d * 2 + 1]
        // Capping at half an edge keeps the cuts of two adjacent corners from crossing.
        val ta = min(radius / hypot(ax - bx, ay - by), 0.5f)  // caps at the edge midpoint
        val td = min(radius / hypot(dx - bx, dy - by), 0.5f)
        val sx = bx + (ax - bx) * ta; val sy = by + (ay - by) * ta
        val ex = bx + (dx - bx) * td; val ey = by + (dy - by) * td
        // Segment count grows with the square root of the rounded corner's length.
        val segs = ceil(sqrt(max(hypot(sx - bx, sy - by) + hypot(ex - bx, ey - by), 1f)) * 1.5f)
            .toInt().coerceIn(1, 16)
        out.add(sx, sy)
        // Points of a quadratic Bezier from cut to cut, with the original corner as control point.
        for (k in 1 until segs) {
            val t = k.toFloat() / segs; val u = 1f - t
            out.add(u * u * sx + 2f * u * t * bx + t * t * ex, u * u * sy + 2f * u * t * by + t * t * ey)
        }
        out.add(ex, ey)
    }
    return out.toArray()
}

/** Places copies of the stamp's contours every advance along [c], appending them to [out] and their
 *  closed flags to [oc]. */
private fun stamp(
    c: FloatArray, closed: Boolean, e: StampEffect,
    out: MutableList<FloatArray>, oc: MutableList<Boolean>,
) {
    val n = c.size / 2
    if (n < 2) return
    val segs = if (closed) n else n - 1  // a closed contour stamps its closing edge too
    val cum = FloatArray(segs + 1)
    for (i in 0 until segs) {
        val j = (i + 1) % n
        cum[i + 1] = cum[i] + hypot(c[j * 2] - c[i * 2], c[j * 2 + 1] - c[i * 2 + 1])
    }
    val length = cum[segs]
    if (length <= 0f) return
    val adv = e.advance
    // The first stamp sits at advance minus phase. With advance 10, phase 3 gives 7 and phase -3
    // gives 3.
    var dist = if (e.phase < 0f) -e.phase % adv else adv - (e.phase % adv)
    // A phase that is a whole multiple of the advance starts at 0 rather than one advance in.
    if (dist >= adv) dist = 0f
    val at = FloatArray(4)
    var count = 0
    // At most MAX_STAMPS stamps are placed per contour, however short the advance.
    while (dist < length && count++ < MAX_STAMPS) {
        // Morph looks up a position for every stamp point, so it skips this shared lookup.
        if (e.style != StampedPathEffectStyle.Morph) posTan(c, n, cum, segs, dist, at)
        for (k in e.contours.indices) {
            val s = e.contours[k]
            val placed = FloatArray(s.size)
            var q = 0
            while (q < s.size) {
                val sx = s[q]; val sy = s[q + 1]
                when (e.style) {
                    StampedPathEffectStyle.Morph -> {
                        posTan(c, n, cum, segs, dist + sx, at)
                        // Morph offsets each point by sy along the normal (-ty, tx) at distance
                        // dist + sx, bending the stamp along the contour.
                        placed[q] = at[0] - at[3] * sy; placed[q + 1] = at[1] + at[2] * sy
                    }
                    StampedPathEffectStyle.Rotate -> {
                        // Rotate turns the stamp by the tangent's angle about the stamp position.
                        placed[q] = at[0] + sx * at[2] - sy * at[3]
                        placed[q + 1] = at[1] + sx * at[3] + sy * at[2]
                    }
                    else -> { placed[q] = at[0] + sx; placed[q + 1] = at[1] + sy }
                }
                q += 2
            }
            out.add(placed)
            oc.add(e.closed[k])
        }
        dist += adv
    }
}

/** Point and unit tangent at arc length [d] along the contour, clamped to its ends; [cum] is the
 *  cumulative length of the [segs] edges. Writes into [out] x, y, tx, ty. */
private fun posTan(c: FloatArray, n: Int, cum: FloatArray, segs: Int, d: Float, out: FloatArray) {
    val dd = d.coerceIn(0f, cum[segs])
    var lo = 0; var hi = segs - 1
    // Binary search for the last edge whose start length is at most dd, capped at the final edge.
    while (lo < hi) { val mid = (lo + hi + 1) ushr 1; if (cum[mid] <= dd) lo = mid else hi = mid - 1 }
    val j = (lo + 1) % n
    val ax = c[lo * 2]; val ay = c[lo * 2 + 1]
    val len = cum[lo + 1] - cum[lo]
    // A zero-length edge gets tangent (1, 0).
    val tx = if (len > 0f) (c[j * 2] - ax) / len else 1f
    val ty = if (len > 0f) (c[j * 2 + 1] - ay) / len else 0f
    val t = dd - cum[lo]
    out[0] = ax + tx * t; out[1] = ay + ty * t; out[2] = tx; out[3] = ty
}

/** Clips each triangle to the unit UV square along the decal axes ([decalU], [decalV]) with
 *  Sutherland-Hodgman and fans the clipped polygons back into triangles; polygons left with fewer
 *  than three corners drop out. Clip corners interpolate position, UV and color. */
internal fun decalClipped(
    positions: FloatArray, colors: IntArray, uvs: FloatArray, order: IntArray,
    decalU: Boolean, decalV: Boolean,
): VertexMesh {
    val xy = FloatArrayList()
    val st = FloatArrayList()
    val argb = ArrayList<Int>()
    val out = ArrayList<Int>()
    for (t in 0 until order.size / 3) {
        var poly: List<Corner> = List(3) { i ->
            val idx = order[t * 3 + i]
            Corner(positions[idx * 2], positions[idx * 2 + 1], uvs[idx * 2], uvs[idx * 2 + 1], colors[idx])
        }
        if (decalU) poly = clipCorners(poly, 0f, true) { it.u }.let { clipCorners(it, 1f, false) { p -> p.u } }
        if (decalV) poly = clipCorners(poly, 0f, true) { it.v }.let { clipCorners(it, 1f, false) { p -> p.v } }
        if (poly.size < 3) continue
        // Clipped corners are appended fresh for each triangle, never shared between triangles.
        val base = argb.size
        for (p in poly) { xy.add(p.x, p.y); st.add(p.u, p.v); argb.add(p.color) }
        // Fan from the polygon's first corner.
        for (k in 1 until poly.size - 1) {
            out.add(base); out.add(base + k); out.add(base + k + 1)
        }
    }
    return VertexMesh(xy.toArray(), argb.toIntArray(), st.toArray(), out.toIntArray())
}

/** One half-plane pass of Sutherland-Hodgman. Crossing corners interpolate linearly across position,
 *  UV, and color. */
private inline fun clipCorners(
    poly: List<Corner>, bound: Float, keepAbove: Boolean, value: (Corner) -> Float,
): List<Corner> {
    if (poly.size < 3) return poly
    val sign = if (keepAbove) 1f else -1f
    // Clipping a convex polygon by one half-plane adds at most one corner.
    val out = ArrayList<Corner>(poly.size + 1)
    for (i in poly.indices) {
        val a = poly[i]; val b = poly[(i + 1) % poly.size]
        val da = (value(a) - bound) * sign
        val db = (value(b) - bound) * sign
        // Corners exactly on the bound are kept.
        if (da >= 0f) out.add(a)
        // The strict comparisons skip edges that only touch the bound, so a corner on the bound is
        // not emitted twice.
        if (da > 0f && db < 0f || da < 0f && db > 0f) {
            val f = da / (da - db)  // edge crossing the bound
            out.add(Corner(
                a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f,
                a.u + (b.u - a.u) * f, a.v + (b.v - a.v) * f,
                PolyGradient.lerpArgb(a.color, b.color, f),
            ))
        }
    }
    return out
}

/** The vertex order a renderer draws: list-order triangles pass through, strips and fans decompose
 *  into triangles, with the index indirection already applied. */
internal fun triangleOrder(v: Vertices): IntArray {
    val seq = if (v.indices.isEmpty()) IntArray(v.positions.size / 2) { it }
    else IntArray(v.indices.size) { v.indices[it].toInt() and 0xFFFF }
    val n = seq.size
    if (n < 3) return IntArray(0)
    return when (v.vertexMode) {
        // Strip triangle k is seq[k], seq[k + 1], seq[k + 2].
        VertexMode.TriangleStrip -> IntArray((n - 2) * 3) { seq[it / 3 + it % 3] }
        // Fan triangle k is seq[0], seq[k + 1], seq[k + 2].
        VertexMode.TriangleFan -> IntArray((n - 2) * 3) { if (it % 3 == 0) seq[0] else seq[it / 3 + it % 3] }
        else -> IntArray(n / 3 * 3) { seq[it] }  // Triangles: a trailing partial triangle drops
    }
}

/** A path holding the oval inside the given bounds. */
internal fun ovalPath(
    left: Float, top: Float, right: Float, bottom: Float,
): PolyComposePath {
    val path = PolyComposePath()
    path.addOval(Rect(left, top, right, bottom), Path.Direction.Clockwise)
    return path
}

/** The arc's path: a closed wedge through the oval's center when [useCenter], else the open arc. */
internal fun arcPath(
    left: Float, top: Float, right: Float, bottom: Float,
    startAngle: Float, sweepAngle: Float, useCenter: Boolean,
): PolyComposePath {
    val p = PolyComposePath()
    val oval = Rect(left, top, right, bottom)
    if (useCenter) {
        val c = oval.center
        // arcTo with forceMoveTo false draws a line from the center to the arc start, forming the
        // wedge.
        p.moveTo(c.x, c.y); p.arcTo(oval, startAngle, sweepAngle, false); p.close()
    } else {
        p.arcTo(oval, startAngle, sweepAngle, true)
    }
    return p
}

/** Whether the two paints draw alike: equal fields, with shader, color filter and path effect
 *  compared by identity. */
internal fun PolyPaint.sameAs(o: PolyPaint): Boolean = isAntiAlias == o.isAntiAlias &&
    color == o.color && blendMode == o.blendMode && style == o.style &&
    strokeWidth == o.strokeWidth && strokeCap == o.strokeCap && strokeJoin == o.strokeJoin &&
    strokeMiterLimit == o.strokeMiterLimit && filterQuality == o.filterQuality &&
    shader === o.shader && colorFilter === o.colorFilter && pathEffect === o.pathEffect &&
    blur == o.blur

/** Splits the contour into the dash's on-intervals, starting at the dash phase; on a closed contour
 *  the dash across the seam joins the first one. Returns the contour itself when it cannot be
 *  dashed. */
private fun dashes(c: FloatArray, closed: Boolean, e: DashEffect): List<FloatArray> {
    val iv = e.intervals
    var total = 0f
    for (v in iv) total += v
    val n = c.size / 2
    // Returning the same array lets effected see d === cs[i] and keep the contour's closed flag.
    if (iv.size < 2 || total <= 0f || n < 2) return listOf(c)
    var k = 0
    // Phase is wrapped into [0, total), including negative phases. For intervals 10, 5 and phase
    // -3, pos is 12: 2 into the off interval, leaving rem 3.
    var pos = ((e.phase % total) + total) % total
    // Strict comparison: a phase landing exactly on an interval's end stays in it with rem 0.
    while (pos > iv[k]) { pos -= iv[k]; k = (k + 1) % iv.size }
    var rem = iv[k] - pos
    // Even-indexed intervals are on, odd ones off.
    var on = (k % 2 == 0)
    val startsOn = on
    val out = ArrayList<FloatArray>()
    var cur = FloatArrayList()
    if (on) cur.add(c[0], c[1])
    val span = if (closed) n else n - 1
    for (i in 0 until span) {
        val j = (i + 1) % n
        val ax = c[i * 2]; val ay = c[i * 2 + 1]
        val bx = c[j * 2]; val by = c[j * 2 + 1]
        val len = hypot(bx - ax, by - ay)
        var t = 0f
        while (len - t > rem) {
            t += rem
            val x = ax + (bx - ax) * t / len
            val y = ay + (by - ay) * t / len
            cur.add(x, y)
            // A dash that ends on its first point is dropped.
            if (on) { if (cur.size >= 4) out.add(cur.toArray()); cur = FloatArrayList() }
            on = !on; k = (k + 1) % iv.size; rem = iv[k]
        }
        rem -= len - t
        if (on) cur.add(bx, by)
    }
    if (on && cur.size >= 4) {
        if (closed && startsOn && out.isNotEmpty()) {  // the dash spanning the seam stays whole
            val head = out.removeAt(0)
            // The head's first point is c[0], which the closing edge already added to cur, so it
            // is skipped.
            for (i in 1 until head.size / 2) cur.add(head[i * 2], head[i * 2 + 1])
        }
        out.add(cur.toArray())
    }
    return out
}
