package org.melmevik.compose.render

import androidx.compose.runtime.internal.StabilityInferred
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan
import org.melmevik.compose.render.PolyGlyphPage.Atlas
import org.melmevik.compose.render.PolyGlyphPage.Face
import org.melmevik.compose.render.PolyGlyphPage.Glyph

@StabilityInferred(parameters = 0)
public abstract class PolyTessellator public constructor() : PolyRenderer {

    private var state: State = State(1f, 1f, 0f, 0f, 1f, null, null)

    private var antiAliased: Boolean = true

    // Cached face handles; reset if the rasterizer instance or revision advances.
    private var faceSource: PolyGlyphPage.Rasterizer? = null

    private var faceRevision: Int = -1

    private val faceNames: Array<String?> = arrayOfNulls<String>(4)

    private val faceValues: Array<Face?> = arrayOfNulls<Face>(4)

    private var faceNext: Int = 0

    // State for the run that is currently being drawn; reused by fallback glyphs.
    private var runFace: Face? = null

    private var runAtlas: Atlas? = null

    private var runFallback: Face? = null

    private var runFallbackAtlas: Atlas? = null

    private var runBucket: Int = 0

    private var runOutline: Float = 0f

    private var runRound: Boolean = false

    private var runLum: Int = -1

    private var runRing: Boolean = false

    // Horizontal shear applied to one text run.
    private var shearX: Float = 0f

    private var shearBase: Float = 0f

    public override fun strokePolyline(
        points: FloatArray,
        closed: Boolean,
        color: Int,
        strokeWidth: Float,
        cap: Int,
        join: Int,
        miterLimit: Float,
    ) {
        beginDraw()
        if (points.size < 4 || strokeWidth <= 0f) return
        if (state.clip != null) {
            var minX = Float.MAX_VALUE
            var minY = Float.MAX_VALUE
            var maxX = -Float.MAX_VALUE
            var maxY = -Float.MAX_VALUE
            for (i in 0 until (points.size / 2)) {
                // Each point is an x,y pair, so the loop runs over points.size / 2 vertices.
                minX = min(minX, points[i * 2])
                maxX = max(maxX, points[i * 2])
                minY = min(minY, points[i * 2 + 1])
                maxY = max(maxY, points[i * 2 + 1])
            }
            // The cull margin covers miter tips and square caps. For example, width 4 with
            // miterLimit 10 gives a reach of 2 * 10 = 20 on every side.
            val reach = strokeWidth / 2f * max(miterLimit, 2f)
            if (culled(minX - reach, minY - reach, maxX + reach, maxY + reach, 2f * max(miterLimit, 2f))) return
        }
        val p = dedupe(points)
        // One point remains after dedupe. Cap 0 draws nothing, cap 1 draws a disc of diameter
        // strokeWidth, and any other cap draws a square.
        if (p.size == 2) {
            if (cap == 0) return
            rect(p[0] - strokeWidth / 2f, p[1] - strokeWidth / 2f, strokeWidth, strokeWidth, color,
                if (cap == 1) strokeWidth / 2f else 0f)
            return
        }
        // A repeated first/last point closes the loop even when closed is false.
        val closed = (closed || length(points[0] - points[points.size - 2], points[1] - points[points.size - 1]) <= 0.001f) &&
            p.size >= 6
        transformInPlace(p)
        val n = p.size / 2
        if (n < 2) return
        val swPx = strokeWidth * scaleAvg()
        // Sub-pixel widths scale alpha by the width. A 0.4px antialiased stroke draws 1px wide at
        // 40% alpha.
        val c = mulAlpha(color, if (swPx < 1f && antiAliased) swPx else 1f)
        val half = max(swPx, 1f) / 2f // sub-pixel widths render at minimum thickness (alpha carries the rest)
        if (!closed && cap == 2) {
            // Square caps extend both endpoints.
            strokePolylineExtend(p, half, 0, 1)
            strokePolylineExtend(p, half, n - 1, n - 2)
        }
        // Arc steps grow with the square root of the half width.
        val arcSegs = max(4, min(32, ceil(3.2f * sqrt(half)).toInt()))
        val round = join == 1
        val per = if (round) arcSegs + 3 else 5 // max vertices per side one join can emit
        val left = FloatArray(n * per * 2)
        val right = FloatArray(n * per * 2)
        val lo = Ref.IntRef()
        val ro = Ref.IntRef()
        // A closed loop has n segments, because the last one runs from the final point back to
        // point 0.
        val segCount = if (closed) n else n - 1
        val dir = FloatArray(n * 2)
        val len = FloatArray(n)
        for (s in 0 until segCount) {
            val j = (s + 1) % n
            val dx = p[j * 2] - p[s * 2]
            val dy = p[j * 2 + 1] - p[s * 2 + 1]
            val l = length(dx, dy)
            dir[s * 2] = dx / l
            dir[s * 2 + 1] = dy / l
            len[s] = l
        }
        val turns = FloatArray(n)
        for (i in 0 until n) {
            if (closed || (i != 0 && i != n - 1)) {
                val a = (i + n - 1) % n
                // The turn at a vertex is the signed angle between its incoming and outgoing
                // directions. Turns under 0.001 rad count as straight. Open endpoints keep 0.
                val t =
                    atan2(
                        (dir[a * 2] * dir[i * 2 + 1] - dir[a * 2 + 1] * dir[i * 2]).toDouble(),
                        (dir[a * 2] * dir[i * 2] + dir[a * 2 + 1] * dir[i * 2 + 1]).toDouble(),
                    ).toFloat()
                if (abs(t) >= 0.001f) turns[i] = t
            }
        }
        for (i in 0 until n) {
            // Open endpoints have only one adjacent segment, so both of their normals come from
            // it.
            val a = if (!closed && i <= 0) 0 else (i + n - 1) % n
            val b = if (!closed && i >= n - 1) n - 2 else i
            val n0x = -dir[a * 2 + 1]
            val n0y = dir[a * 2]
            val n1x = -dir[b * 2 + 1]
            val n1y = dir[b * 2]
            val mx = (n0x + n1x) / 2f
            val my = (n0y + n1y) / 2f
            val d2 = mx * mx + my * my
            val px = p[i * 2]
            val py = p[i * 2 + 1]
            val turn = turns[i]
            if (turn == 0f) {
                // With no turn, the averaged normal has unit length (d2 = 1), so k is just half.
                val k = half / d2
                strokePolylinePut(left, lo, right, ro, false, px + mx * k, py + my * k, px - mx * k, py - my * k)
                continue
            }
            // A positive turn puts the outer side of the corner on the right array.
            val rightOuter = turn > 0f
            val side = if (rightOuter) -1f else 1f
            val hx = half * side
            val ox0 = px + n0x * hx
            val oy0 = py + n0y * hx
            val ox1 = px + n1x * hx
            val oy1 = py + n1y * hx
            // The inner offsets may only meet at the miter point if the inner corner, half *
            // tan(turn / 2) along each segment, fits in the room the neighbouring segments leave.
            // If they don't meet, the inner side pivots on the vertex itself and gets extra offset
            // points before and after.
            val meet = d2 > 1e-6f &&
                half * tan(abs(turn) / 2f) <=
                min(strokePolylineRoom(turns, len, a, a, turn), strokePolylineRoom(turns, len, b, (i + 1) % n, turn))
            val cx = if (meet) px - mx * hx / d2 else px
            val cy = if (meet) py - my * hx / d2 else py
            if (!meet) strokePolylinePut(left, lo, right, ro, rightOuter, ox0, oy0, px - n0x * hx, py - n0y * hx)
            if (round) {
                // Arc steps scale with the turn, at arcSegs steps per PI. With arcSegs 7 and turn
                // PI/2 this gives 4 steps, which is 5 points.
                val steps = max(1, ceil(arcSegs * abs(turn) / PI.toFloat()).toInt())
                val a0 = atan2((n0y * side).toDouble(), (n0x * side).toDouble()).toFloat()
                for (s in 0..steps) {
                    val ang = a0 + turn * s / steps
                    strokePolylinePut(
                        left,
                        lo,
                        right,
                        ro,
                        rightOuter,
                        px + cos(ang) * half,
                        py + sin(ang) * half,
                        cx,
                        cy,
                    )
                }
            } else if (join == 0 && d2 > 1e-6f && d2 * miterLimit * miterLimit >= 1f) {
                // A miter tip lies half / sqrt(d2) from the vertex. It is kept only when that
                // distance is at most miterLimit * half. Otherwise the bevel branch draws the
                // corner.
                if (!meet) strokePolylinePut(left, lo, right, ro, rightOuter, ox0, oy0, cx, cy)
                strokePolylinePut(
                    left,
                    lo,
                    right,
                    ro,
                    rightOuter,
                    px + mx * hx / d2,
                    py + my * hx / d2,
                    cx,
                    cy,
                )
                if (!meet) strokePolylinePut(left, lo, right, ro, rightOuter, ox1, oy1, cx, cy)
            } else {
                // Joins that are neither round nor an allowed miter are beveled with the two outer
                // offset points.
                strokePolylinePut(left, lo, right, ro, rightOuter, ox0, oy0, cx, cy)
                strokePolylinePut(left, lo, right, ro, rightOuter, ox1, oy1, cx, cy)
            }
            if (!meet) strokePolylinePut(left, lo, right, ro, rightOuter, ox1, oy1, px - n1x * hx, py - n1y * hx)
        }
        // The point count comes from the left side and is also used to index the right side.
        val m = lo.element / 2
        // Both arrays are trimmed to their filled length. The copy is skipped only when the array
        // is exactly full.
        val l = if (lo.element == left.size) left else left.copyOf(lo.element)
        val r = if (ro.element == right.size) right else right.copyOf(ro.element)
        if (closed) {
            // Non-convex or inconsistently wound loops may overlap themselves.
            val leftOuter = abs(signedArea(l, m)) >= abs(signedArea(r, m))
            val outerRing = if (leftOuter) l else r
            val innerRing = if (leftOuter) r else l
            if (
                !isConvexLoop(p, n) ||
                !isConvexLoop(innerRing, m) ||
                (signedArea(innerRing, m) > 0f) != (signedArea(outerRing, m) > 0f)
            ) {
                selfOverlapping()
            }
            strokeRing(outerRing, innerRing, m, c, null, half * 2f > 1.001f || !antiAliased)
            return
        }
        // Open polylines with more than two points may overlap themselves.
        if (n > 2) selfOverlapping()
        // Round caps add arcSegs - 1 interior points per end. Square caps were already applied by
        // extending the endpoints.
        val segs = if (cap == 1) arcSegs else 0
        val ce = (segs - 1).coerceAtLeast(0)
        // The outline runs along the left side, then the end cap, then the right side reversed,
        // then the start cap.
        val out = FloatArray((m * 2 + ce * 2) * 2)
        val o = Ref.IntRef()
        for (i in 0 until m) {
            out[o.element++] = l[i * 2]
            out[o.element++] = l[i * 2 + 1]
        }
        strokePolylineCap(p, segs, out, o, half, n - 1, l, m - 1)
        for (i in m - 1 downTo 0) {
            out[o.element++] = r[i * 2]
            out[o.element++] = r[i * 2 + 1]
        }
        strokePolylineCap(p, segs, out, o, half, 0, r, 0)
        val total = o.element / 2
        // This holds m - 1 body quads plus ce fan triangles per cap. Each triangle is stored as a
        // quad with its last index repeated.
        val quads = IntArray((m - 1 + ce * 2) * 4)
        val q = Ref.IntRef()
        for (k in 0 until m - 1) strokePolylineQuad(quads, q, k, k + 1, strokePolylineRi(m, ce, k + 1), strokePolylineRi(m, ce, k))
        for (j in 0 until ce) strokePolylineQuad(quads, q, m - 1, m + j, m + j + 1, m + j + 1)
        for (j in 0 until ce) {
            strokePolylineQuad(
                quads,
                q,
                strokePolylineRi(m, ce, 0),
                strokePolylineRi(m, ce, 0) + 1 + j,
                (strokePolylineRi(m, ce, 0) + 2 + j) % total,
                (strokePolylineRi(m, ce, 0) + 2 + j) % total,
            )
        }
        fillPolygonPx(out, total, c, false, null, false, quads)
    }

    // region text

    public override fun text(text: String, x: Float, y: Float, color: Int, font: PolyFont) {
        glyphs(text, x, y, color, font, 0f, false, true)
    }

    public override fun text(
        text: String,
        x: Float,
        y: Float,
        color: Int,
        font: PolyFont,
        letterSpacing: Float,
    ) {
        glyphs(text, x, y, color, font, 0f, false, true, letterSpacing)
    }

    public override fun text(
        text: String,
        x: Float,
        y: Float,
        color: Int,
        font: PolyFont,
        letterSpacing: Float,
        skewX: Float,
    ) {
        // When sy is 0 the shear is skipped, which avoids dividing by zero.
        if (skewX == 0f || state.sy == 0f) {
            text(text, x, y, color, font, letterSpacing)
        } else {
            // The skew is converted to device space. shearBase is the device y of the baseline.
            shearX = skewX * state.sx / state.sy
            shearBase = y * state.sy + state.ty
            glyphs(text, x, y, color, font, 0f, false, true, letterSpacing)
            // Shear is reset so later runs draw unsheared.
            shearX = 0f
        }
    }

    public override fun textOutline(text: String, x: Float, y: Float, color: Int, font: PolyFont, width: Float) {
        glyphs(text, x, y, color, font, width * scaleAvg(), true, true)
    }

    // Draws text as a stroked ring outline.
    internal fun textStroke(
        text: String,
        x: Float,
        y: Float,
        color: Int,
        font: PolyFont,
        letterSpacing: Float,
        skewX: Float,
        width: Float,
    ) {
        // A width of zero or less falls back to a 1px stroke, which is radius 0.5.
        val radius = (if (width > 0f) width * scaleAvg() else 1f) / 2f // half the stroke width in device pixels
        if (skewX != 0f && state.sy != 0f) {
            shearX = skewX * state.sx / state.sy
            shearBase = y * state.sy + state.ty
        }
        glyphs(text, x, y, color, font, radius, true, true, letterSpacing, ring = true)
        shearX = 0f
    }

    private fun glyphs(
        text: String,
        x: Float,
        y: Float,
        color: Int,
        font: PolyFont,
        outlinePx: Float,
        round: Boolean,
        subpixel: Boolean,
        letterSpacing: Float = 0f,
        ring: Boolean = false,
    ) {
        beginDraw()
        // Outlined glyphs overlap their neighbours.
        if (outlinePx > 0f) selfOverlapping()
        // Text is culled to a band from 3 font sizes above the baseline to 2 below it, widened by
        // the outline.
        if (lineCulled(y - font.size * 3f, y + font.size * 2f, outlinePx)) {
            return // entirely outside the clipped area
        }
        val r = PolyGlyphPage.rasterizer ?: return // not configured: quiet no-op
        val f = face(r, font.name) ?: return
        glyphRun(r, text, 0, text.length, x, y, color, f, font.size, outlinePx, round, subpixel, letterSpacing, ring)
    }

    // Small round-robin cache of faces by name; cleared when the rasterizer or the font revision changes.
    private fun face(r: PolyGlyphPage.Rasterizer, name: String): Face? {
        val revision = FontManager.revision
        if (r !== faceSource || revision != faceRevision) {
            faceSource = r
            faceRevision = revision
            faceNames.fill(null)
            faceValues.fill(null)
        }
        // A cached null face is returned as-is, with no new lookup, until its slot is reused.
        for (i in faceNames.indices) if (faceNames[i] == name) return faceValues[i]
        val f = r.face(name)
        faceNames[faceNext] = name
        faceValues[faceNext] = f
        // The cache holds four entries, and the oldest one is overwritten.
        faceNext = (faceNext + 1) % faceNames.size
        return f
    }

    // Missing primary glyphs use Emoji for emoji presentation and unifont elsewhere.
    private fun fallbackFace(r: PolyGlyphPage.Rasterizer, cp: Int, next: Int): Face? {
        // U+FE0F after an emoji-capable code point requests emoji presentation.
        if (Character.isEmojiPresentation(cp) || (next == 0xFE0F && Character.isEmoji(cp))) {
            val f = r.emoji()
            if (f != null && f.glyph(cp) != 0) return f
        }
        return face(r, "unifont")
    }

    private fun runAtlasFor(f: Face): Atlas = if (runRing) PolyGlyphPage.ringAtlas(f, runBucket, runOutline)
    else PolyGlyphPage.glyphAtlas(f, runBucket, runOutline, runRound, runLum)

    // Route between the shared atlas and the no-atlas fallback.
    private fun runGlyph(f: Face, id: Int, phase: Int): Glyph? {
        // Without a shared atlas in cpuOnly mode, no glyph is drawn, but the pen still advances.
        if (!sharedAtlas) return if (cpuOnly) null else PolyGlyphPage.cpuGlyph(
            f,
            runBucket,
            id,
            runOutline,
            runRound,
            phase,
            runLum,
            runRing,
        )
        if (f !== runFace && f !== runFallback) {
            // Switched fallback faces: cache its atlas once for the run
            runFallback = f
            if (!cpuOnly) runFallbackAtlas = runAtlasFor(f)
        }
        val a = if (f === runFace) runAtlas else runFallbackAtlas
        if (a != null) return PolyGlyphPage.glyph(a, f, runBucket, id, runOutline, runRound, phase, runLum)
        // Without an atlas nothing is drawn now. Plain glyphs are queued for rasterization
        // instead.
        if (runOutline <= 0f) PolyGlyphPage.prerasterize(f, runBucket, id, phase)
        return null
    }

    private fun glyphRun(
        r: PolyGlyphPage.Rasterizer,
        text: String,
        start: Int,
        end: Int,
        x: Float,
        y: Float,
        color: Int,
        face: Face,
        size: Float,
        outlinePx: Float,
        round: Boolean,
        subpixel: Boolean,
        letterSpacing: Float,
        ring: Boolean,
    ) {
        val c = mulAlpha(color, state.alpha)
        if (invisible(c)) return // do not open an atlas for invisible text
        var k = state.glyphScale
        val ax = abs(state.sx)
        val ay = abs(state.sy)
        val big = max(ax, ay)
        // For example, size 9 at scale 2 with glyphScale 1 gives raw = 72 and bucket 72.
        val raw = size * big / k * 4f
        // This also rejects NaN, zero and negative sizes.
        if (!(raw > 0f) || raw.isInfinite()) return
        val outline = outlinePx / k // device px -> glyph-local px
        var bucket = raw.roundToInt()
        // Outlines use no luminance bucket.
        val lum = if (outline > 0f) -1 else PolyMaskGamma.bucket(color)
        if (outline <= 0f && !cpuOnly && sharedAtlas) {
            // Snap to an animated bucket and fold the difference into the scale.
            val snapped = PolyGlyphPage.animatedBucket(face, bucket, lum)
            if (snapped != bucket) {
                // For example, bucket 72 snapped to 64 gives k *= 1.125, so the device size stays
                // the same.
                k *= bucket.toFloat() / snapped
                bucket = snapped
            }
        }
        // With ax 2, ay 1 and k 1, this gives kx = 1 and ky = 0.5.
        val kx = k * ax / big // per-axis device stretch relative to the isotropic bucket
        val ky = k * ay / big
        runFace = face
        runBucket = bucket
        runOutline = outline
        runRound = round
        runLum = lum
        runRing = ring && outline > 0f
        runAtlas = if (!cpuOnly && sharedAtlas) runAtlasFor(face) else null
        runFallback = null
        runFallbackAtlas = null
        val s = state
        val deviceY = y * s.sy + s.ty
        val emoji = r.emoji()
        var penX = x
        var kernGlyph = 0
        var i = start
        while (i < end) {
            val at = i
            val cp = text.codePointAt(i)
            i += Character.charCount(cp)
            if (PolyGlyphPage.isIgnorable(cp)) continue // ignorable code points draw nothing
            var f = face
            var id: Int
            // Sequences are only tried when another code point follows. A result of 0 means no
            // sequence matched.
            val sequence = if (emoji != null && i < end) PolyGlyphPage.sequence(emoji, text, at, end) else 0L
            if (sequence != 0L) {
                // The high 32 bits carry the glyph id, the low 32 bits the text index after the sequence.
                f = emoji!!
                id = (sequence ushr 32).toInt()
                i = sequence.toInt()
            } else {
                id = face.glyph(cp)
                // Whitespace never uses a fallback. If no fallback has the glyph, id stays 0 from
                // the primary face.
                if (id == 0 && !Character.isWhitespace(cp)) {
                    val n = if (i < end) text.codePointAt(i) else 0
                    val other = fallbackFace(r, cp, n)
                    val fid = other?.glyph(cp) ?: 0
                    if (fid != 0) {
                        f = other!!
                        id = fid
                    }
                }
            }
            // Only consecutive primary-face glyphs kern. Any other glyph resets the pair.
            val kernable = f === face && id != 0 && sequence == 0L && PolyGlyphPage.kernable(cp)
            if (kernable && kernGlyph != 0) penX += face.kern(kernGlyph, id) * size
            kernGlyph = if (kernable) id else 0
            val sx = penX * s.sx + s.tx

            // Fast path: unit stretch places glyphs at integer device pixels
            if (kx == 1f && ky == 1f) {
                // Phase is in quarter pixels. For sx = 10.9, base is 10 and phase rounds to 4,
                // which carries over to base 11 and phase 0.
                var base = if (subpixel) floor(sx).toInt() else sx.roundToInt()
                var phase = if (subpixel) ((sx - base) * 4f).roundToInt() else 0
                if (phase == 4) {
                    base++
                    phase = 0
                }
                val g = runGlyph(f, id, phase)
                if (g != null) {
                    val px = base + g.offX
                    // The baseline snaps to a whole device pixel on this path.
                    val py = deviceY.roundToInt() + g.offY
                    begin(g.page, false)
                    glyphQuad(
                        px.toFloat(),
                        py.toFloat(),
                        (px + g.w).toFloat(),
                        (py + g.h).toFloat(),
                        g.u0,
                        g.v0,
                        g.u1,
                        g.v1,
                        if (g.color) c or 0x00FFFFFF else c,
                    )
                }
                penX += f.advance(id) * size + letterSpacing
                continue
            }

            // The phase is truncated to 0..3 here. The glyph was rasterized shifted by phase / 4,
            // so the quad is moved back by that amount.
            val phase = if (subpixel) ((sx - floor(sx)) * 4f).toInt() else 0
            val g = runGlyph(f, id, phase)
            if (g != null) {
                val px = sx + (g.offX - phase / 4f) * kx
                val py = deviceY + g.offY * ky
                begin(g.page, false)
                glyphQuad(
                    px,
                    py,
                    px + g.w * kx,
                    py + g.h * ky,
                    g.u0,
                    g.v0,
                    g.u1,
                    g.v1,
                    if (g.color) c or 0x00FFFFFF else c,
                )
            }
            penX += f.advance(id) * size + letterSpacing
        }
        // Run state is cleared so a later run cannot reuse these atlases.
        runFace = null
        runAtlas = null
        runFallback = null
        runFallbackAtlas = null
        runRing = false
    }
}
