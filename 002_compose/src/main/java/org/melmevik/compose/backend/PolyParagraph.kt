/*
 * Lays out a paragraph of styled runs into lines and paints them through the PolyRenderer stack,
 * answering every geometry query from the same per-char advances the painter uses. The init block
 * breaks the text greedily, sizes each line from run metrics, line-height style, placeholders and
 * baseline shifts, then aligns, justifies or ellipsizes it and, when bidi is needed, turns it into
 * visual runs. The finished Line list is the only state that caret, offset, box, range and path
 * queries read. Painting flows paint → draw → drawStyled → paintLines → drawLines → drawRange or
 * drawRun → runText, and passes split backgrounds and shadows from glyph ink so fades, raster
 * fills and strokes touch only the ink. Shaders, fades, brush rasters, substrings and blurred
 * shadow bakes are cached in mutable fields keyed on width, height and the brush; span fills and
 * shadow bakes are guarded by synchronized blocks.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmapConfig
import androidx.compose.ui.graphics.LinearGradient
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RadialGradient
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.SweepGradient
import androidx.compose.ui.graphics.colorspace.ColorSpaces
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.platform.PlatformShader
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.PlatformParagraph
import androidx.compose.ui.text.TextGranularity
import androidx.compose.ui.text.TextInclusionStrategy
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.ResolvedTextDirection
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import com.ibm.icu.lang.UCharacter
import com.ibm.icu.lang.UProperty
import java.text.Bidi
import java.text.BreakIterator
import java.util.BitSet
import java.util.function.IntSupplier
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.roundToInt
import kotlin.math.sqrt
import org.melmevik.compose.mc.McGlyphs
import org.melmevik.compose.render.BlurPlacement
import org.melmevik.compose.render.ChromaBrush
import org.melmevik.compose.render.FilterQuality
import org.melmevik.compose.render.FontManager
import org.melmevik.compose.render.PolyFade
import org.melmevik.compose.render.PolyGlyphPage
import org.melmevik.compose.render.PolyImageFill
import org.melmevik.compose.render.PolyRenderer
import org.melmevik.compose.render.PolyTessellator
import org.melmevik.compose.render.placeBlur
import org.melmevik.compose.text.McFonts

/**
 * The [PlatformParagraph] of this backend: lines are chosen greedily via a line
 * [BreakIterator], measured with the same per-char advances the painter draws from.
 */
class PolyParagraph(
    private val intr: PolyIntrinsics,
    maxLines: Int,
    overflow: TextOverflow,
    private val maxWidth: Float,
) : PlatformParagraph {
    /**
     * All offsets in this class are UTF-16 indices into this string; intr.advances and intr.glyphs
     * are indexed by the same offsets.
     */
    private val text = intr.text
    private val lineStyle = intr.style.lineHeightStyle ?: LineHeightStyle.Default

    /**
     * Built once in init in text order; lineFor and getLineForVerticalPosition binary-search it,
     * relying on end and bottom rising with the index.
     */
    private val lines: List<Line>

    /** Bidi level per UTF-16 unit; null when the text needs no bidi reordering. */
    private val levels: ByteArray?

    override val didExceedMaxLines: Boolean

    /**
     * Equals maxWidth when that is finite; otherwise the widest laid-out line plus its indent.
     */
    override val width: Float

    /**
     * Bottom of the last line, or one intrinsic line height when there are no lines.
     */
    override val height: Float

    /**
     * Order matters here: breaks come first, then each kept line gets its vertical extents, bidi
     * paragraph, alignment and justification, and only then are levels, width and height assigned.
     */
    init {
        val breaks = layout()
        // A non-positive maxLines means no limit; with maxLines 2 and five breaks,
        // didExceedMaxLines is true and only the first two breaks are kept.
        val limit = if (maxLines <= 0) Int.MAX_VALUE else maxLines
        didExceedMaxLines = breaks.size > limit
        val kept = breaks.take(limit)
        // Unbounded maxWidth: the widest kept line sets the box instead.
        val boxW: Float = if (maxWidth.absoluteValue <= Float.MAX_VALUE) maxWidth else kept
            .maxOfOrNull { intr.inkWidth(it.first, it.third) + intr.indentAt(it.first) }
            ?: 0f
        // Content and unspecified directions map to DIRECTION_DEFAULT_LEFT_TO_RIGHT, so
        // java.text.Bidi takes the base direction from the first strong character and falls back
        // to LTR.
        val flags = when (intr.style.textDirection) {
            TextDirection.Ltr -> Bidi.DIRECTION_LEFT_TO_RIGHT
            TextDirection.Rtl -> Bidi.DIRECTION_RIGHT_TO_LEFT
            TextDirection.ContentOrRtl -> Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT
            else -> Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT
        }
        // An RTL or ContentOrRtl direction forces the bidi path even for text with no RTL
        // characters, so the paragraph base level can still be right-to-left.
        val forcedRtl = flags == Bidi.DIRECTION_RIGHT_TO_LEFT || flags == Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT
        // A null level array switches off every bidi step below; lines then keep runs == null and
        // use the plain lineX path.
        val lv = if (!forcedRtl && !needsBidi(text)) null else ByteArray(text.length)
        // One Bidi object is reused for all lines of the same hard paragraph; para, paraStart and
        // paraEnd are replaced only when a line starts past paraEnd.
        var para: Bidi? = null
        var paraStart = 0
        var paraEnd = 0
        val sideEllipsis = overflow == TextOverflow.StartEllipsis || overflow == TextOverflow.MiddleEllipsis
        var nextTop = 0f
        // Each kept triple is (start, break end, visible end) from layout, and lines are built in
        // order because nextTop carries each line's bottom into the next line's top.
        lines = kept.mapIndexed { i, (s, kEnd, ve) ->
            val last = didExceedMaxLines && i == kept.lastIndex
            // Start and middle ellipsis are supported only for a single-line limit without bidi;
            // gap holds [gapStart, gapEnd, lineEnd, visibleEnd], or null when the text already
            // fits.
            val gap = if (last && sideEllipsis && limit == 1 && lv == null) {
                sideGap(s, overflow == TextOverflow.StartEllipsis)
            } else {
                null
            }
            // With a gap, the line end runs to the hard break or text end, because the hidden
            // middle still belongs to this line.
            val e = if (gap != null) gap[2] else kEnd
            val ellipsize = last && (overflow == TextOverflow.Ellipsis || sideEllipsis)
            // Plain end ellipsis trims the visible end back until the ink plus an ellipsis fits
            // the available width.
            val vEnd = if (gap != null) gap[3] else if (ellipsize) ellipsisEnd(s, ve) else ve
            // The ellipsis is measured in the font of the character before the gap, or after it
            // when the gap opens the line, as gapRunOffset chooses.
            val ew = if (gap != null) ellipsisWidth(gapRunOffset(s, gap[0], gap[1]))
            else if (ellipsize) ellipsisWidth(vEnd) else 0f
            // A gapped line measures as prefix width + ellipsis + tail ink; for example 40 + 8 +
            // 30 gives 78.
            val w = if (gap != null) intr.width(s, gap[0]) + ew + intr.inkWidth(gap[1], vEnd)
            else intr.inkWidth(s, vEnd) + ew
            val top = nextTop
            // Metrics come from runs up to the break end, not the visible end, so trailing
            // whitespace runs can still set the line height.
            val metrics = lineExtents(s, kEnd, i == 0, i == kept.lastIndex)
            // Placeholders and shifted runs can grow the line box.
            val extents = placeholderExtents(s, vEnd, gap, metrics)
            var above = extents?.get(0) ?: metrics[0]
            // Line height is the sum of the extents above and below the baseline, taken from
            // placeholders when any are visible on the line.
            var lineH = if (extents == null) metrics[0] + metrics[1] else extents[0] + extents[1]
            // shiftExtents receives the current extents and only ever grows them, so a
            // baseline-shifted run can push the line taller but never shorter.
            shiftExtents(s, vEnd, above, lineH - above)?.let {
                above = it[0]
                lineH = it[0] + it[1]
            }
            nextTop = top + lineH
            // For text "ab\ncd", the line at offset 3 has s > paraEnd 2, so paraStart becomes 3
            // and paraEnd becomes 5, and a new Bidi is built for "cd".
            if (lv != null && (para == null || s > paraEnd)) {
                paraStart = text.lastIndexOf('\n', s - 1) + 1
                paraEnd = text.indexOf('\n', s).let { if (it < 0) text.length else it }
                // The Bidi is built on the paragraph without its newline; the level fill covers
                // the newline too, so the break character reports the paragraph direction.
                para = Bidi(text.substring(paraStart, paraEnd), flags).also {
                    lv.fill(it.baseLevel.toByte(), paraStart, min(paraEnd + 1, text.length))
                }
            }
            val b = para
            // The line direction is the paragraph base level; with no Bidi every line is LTR.
            val rtl = b != null && !b.baseIsLeftToRight()
            val indent = intr.indentAt(s)
            val room = boxW - indent
            // An RTL line starts at 0 and its room stops at boxW - indent, so the indent ends up
            // on the right side.
            val start = if (rtl) 0f else indent
            // Justification needs Justify alignment, no bidi, no ellipsis, and a line that is
            // neither the text's last line nor ended by a hard break.
            val justify = intr.align == TextAlign.Justify && lv == null && gap == null && !ellipsize &&
                kEnd < text.length && text[kEnd - 1] != '\n'
            // Leading whitespace is left out of the stretch so that indentation spaces do not
            // widen.
            val from = if (justify) firstInk(s, vEnd) else s
            val spaces = if (justify) justifiable(from, vEnd) else 0
            // With room 100, width 80 and 4 stretchable spaces, each space gains 5; if there are
            // no spaces or no spare room, extra is 0.
            val extra = if (spaces > 0 && room > w) (room - w) / spaces else 0f
            // Start, Justify and unspecified alignment fall through to the else branch and follow
            // the line direction.
            val left = when (intr.align) {
                TextAlign.Center -> start + (room - w) / 2f
                TextAlign.Right -> start + room - w
                // End alignment places LTR lines on the right and RTL lines at start.
                TextAlign.End -> if (rtl) start else start + room - w
                TextAlign.Left -> start
                else -> if (rtl) start + room - w else start
            }
            val baseline = top + above
            // The left edge is clamped to start so an overwide line (w > room) spills toward the
            // end side rather than past the indent; justified lines report the full room as their
            // width.
            val line = if (gap != null) {
                Line(
                    s, e, vEnd, top, top + lineH, baseline, max(start, left), w, true, rtl,
                    gapStart = gap[0], gapEnd = gap[1], gapW = ew,
                    ascent = metrics[2], descent = metrics[3],
                )
            } else {
                Line(
                    s, e, vEnd, top, top + lineH, baseline, max(start, left), if (extra > 0f) room else w,
                    ellipsize, rtl,
                    extra = extra, justifyFrom = from,
                    ascent = metrics[2], descent = metrics[3],
                )
            }
            // The bidi limit is the visible end for ellipsized lines, or the line end capped at
            // paraEnd so createLineBidi never reaches past the paragraph's newline.
            if (b != null && lv != null) {
                bidiLine(line, b, paraStart, if (ellipsize) vEnd else min(e, paraEnd), ew, lv)
            } else {
                line
            }
        }
        levels = lv
        // The same unbounded-width rule as boxW, now measured on the finished lines.
        width = if (maxWidth.absoluteValue <= Float.MAX_VALUE) maxWidth
        else lines.maxOfOrNull { it.width + intr.indentAt(it.start) } ?: 0f
        height = lines.lastOrNull()?.bottom ?: intr.lineHeightPx
    }

    /**
     * This initializer runs after init but before every property declared below it, so any code it
     * reaches through getBoundingBox must not read those later fields.
     */
    override val placeholderRects: List<Rect?> = placeholderRects()

    /**
     * Lazy, shared iterators that hold state; callers wrap their use in synchronized(iterator)
     * because BreakIterator is not thread-safe.
     */
    private val charBreaks by lazy {
        BreakIterator.getCharacterInstance(intr.locale).also { it.setText(text) }
    }

    private val wordBreaks by lazy {
        BreakIterator.getWordInstance(intr.locale).also { it.setText(text) }
    }

    /**
     * Single-slot cache for gradient shaders, matched by brush identity and paragraph size in
     * shaderOf.
     */
    private var shaderBrush: ShaderBrush? = null

    private var shaderSize = Size.Zero

    private var shaderCached: PlatformShader? = null

    /**
     * Single-slot cache for the gradient alpha fade, matched by shader identity and the exact raw
     * bits of alpha in fadeOf.
     */
    private var fadeShader: GradientShader? = null

    private var fadeAlpha = 0f

    private var fadeCached: PolyFade? = null

    /** Brush shading rasterised to a [PolyImageFill], cached per brush and size. */
    private var fillBrush: Brush? = null

    /**
     * Size and result for fillBrush; the cached result may be null, and a cached null is returned
     * as well.
     */
    private var fillSize = Size.Zero

    private var fillCached: PolyImageFill? = null

    /** Glyph substrings cached per (line slot, run). */
    private var rangeTexts: Array<Array<String?>?>? = null

    /** Per-line segments stretched by [Line.extra]; null for lines that are not justified. */
    private val justifiedSegs by lazy {
        // Built on first paint only, and only for lines with a non-zero extra; every other entry
        // stays null.
        Array(lines.size) { i ->
            lines[i].takeIf { it.extra != 0f }?.let { justifiedSegs(it) }
        }
    }

    /** Span brush fills memoized per brush; cleared when the paragraph size changes. */
    private val spanFills = HashMap<Brush, PolyImageFill>()

    /**
     * Size that spanFills was built for; a different paragraph size clears the map.
     */
    private var spanFillSize = Size.Zero

    /**
     * Recent blurred-shadow bakes for this paragraph, capped at MAX_SHADOW_BAKES with the oldest
     * evicted first.
     */
    private val shadowBakes = ArrayList<ShadowBake>()

    /**
     * The constructor's maxLines and overflow, kept only so they can be part of the shared
     * shadow-bake key.
     */
    private val bakeMaxLines = maxLines

    private val bakeOverflow = overflow

    /**
     * A scan for any char at or above the threshold avoids building a char array when it finds
     * none; otherwise java.text.Bidi.requiresBidi decides.
     */
    private fun needsBidi(text: String): Boolean =
        text.any { it >= '\u0590' } && Bidi.requiresBidi(text.toCharArray(), 0, text.length)

    /**
     * Calls block for each non-placeholder run that overlaps [start, visibleEnd), starting from
     * runIndexAt(start) because runs are ordered by start.
     */
    private inline fun forLineRuns(start: Int, visibleEnd: Int, block: (TextRun) -> Unit) {
        val runs = intr.runs
        var i = intr.runIndexAt(start)
        var any = false
        while (i < runs.size && runs[i].start < visibleEnd) {
            val r = runs[i++]
            if (r.placeholder != null || r.end <= start) continue
            any = true
            block(r)
        }
        // If nothing matched, as on an empty line or one holding only placeholders, the run at
        // start is used so metrics always come from at least one run.
        if (!any) block(intr.runAt(start))
    }

    /** Returns [above, below, fontAscent, fontDescent] for the line [s, e). */
    private fun lineExtents(s: Int, e: Int, first: Boolean, last: Boolean): FloatArray {
        // Without a line-height spec the result is the natural font extents; with one, each run is
        // fitted to the spec and the trim and mode rules below adjust the first and last lines.
        var above = 0f
        var below = 0f
        var fontAscent = 0f
        var fontDescent = 0f
        var fitAbove = Float.NEGATIVE_INFINITY
        var fitBelow = Float.NEGATIVE_INFINITY
        val spec = intr.lineHeightSpec
        val ratio = lineStyle.alignment.topRatio
        forLineRuns(s, e) { run ->
            val m = run.metrics
            // Ascent is negative in the metrics, and half the leading goes above and half below.
            val a = -m.ascent + m.leading / 2f
            val d = m.descent + m.leading / 2f
            above = max(above, a)
            below = max(below, d)
            fontAscent = max(fontAscent, -m.ascent)
            fontDescent = max(fontDescent, m.descent)
            val h = a + d
            // Example with a=12, d=4, spec 24: topRatio 0.5 gives 16 above and 8 below; a ratio
            // outside 0..1 scales proportionally to 18 above and 6 below.
            if (!spec.isNaN() && h > 0f) {
                fitAbove = max(fitAbove, if (ratio in 0f..1f) a + (spec - h) * ratio else a * spec / h)
                fitBelow = max(fitBelow, if (ratio in 0f..1f) d + (spec - h) * (1f - ratio) else d * spec / h)
            }
        }
        if (!spec.isNaN() && fitAbove != Float.NEGATIVE_INFINITY) {
            val mode = lineStyle.mode
            // A spec taller than the base size follows the style's trim flags; otherwise any mode
            // but Tight restores the natural top of the first line and natural bottom of the last.
            val tall = spec > intr.baseSize
            val padded = mode != LineHeightStyle.Mode.Tight
            var top = fitAbove
            var bottom = fitBelow
            if (first && (if (tall) lineStyle.trim.trimsFirstLineTop else padded)) top = above
            if (last && (if (tall) lineStyle.trim.trimsLastLineBottom else padded)) bottom = below
            // Minimum and PerLine modes never let the fitted line be shorter than its natural
            // height.
            if ((mode == LineHeightStyle.Mode.Minimum || mode == LineHeightStyle.Mode.PerLine) &&
                top + bottom < above + below
            ) {
                top = above
                bottom = below
            }
            return floatArrayOf(top, bottom, fontAscent, fontDescent)
        }
        // Natural height rounded to whole pixels, split evenly above and below.
        val natural = above + below
        // Example: above 11.3 and below 3.9 sum to 15.2, which rounds to 15, so each side loses
        // 0.1 and the result is 11.2 and 3.8.
        val half = (round(natural) - natural) / 2f
        return floatArrayOf(above + half, below + half, fontAscent, fontDescent)
    }

    /** Start/middle ellipsis window as [gapStart, gapEnd, lineEnd, visibleEnd], or null when the line fits. */
    private fun sideGap(s: Int, start: Boolean): IntArray? {
        // With an unbounded width nothing overflows, so no gap is made.
        if (!(maxWidth.absoluteValue <= Float.MAX_VALUE)) return null
        // end includes the newline; visible excludes it and then drops trailing whitespace.
        val newline = text.indexOf('\n', s)
        val end = if (newline < 0) text.length else newline + 1
        var visible = if (newline < 0) text.length else newline
        while (visible > s && text[visible - 1].isWhitespace()) visible--
        if (intr.width(s, visible) <= avail(s)) return null
        // a becomes gapStart; for a start ellipsis it stays at s so the gap opens the line.
        var a = s
        if (!start) {
            val runFont = intr.runAt(s)
            // Middle ellipsis: the prefix may use half of the width left after one ellipsis, and a
            // advances one cluster at a time while the prefix fits that half.
            val half = (avail(s) - runFont.font.measureTextWidth(ELLIPSIS) * runFont.scaleX) / 2f
            while (a < visible) {
                val next = nextBoundary(a)
                if (intr.width(s, next) > half) break
                a = next
            }
        }
        // Width left for the tail once the prefix and an ellipsis in the gap's font are taken out.
        val available = avail(s) - ellipsisWidth(gapRunOffset(s, a, a)) - intr.width(s, a)
        var b = a
        // b advances by clusters until the text from b to the visible end fits, so the tail is as
        // long as possible; b may reach visible, leaving no tail.
        while (b < visible && intr.width(b, visible) > available) b = nextBoundary(b)
        return intArrayOf(a, b, end, visible)
    }

    /** Next offset after [i], skipping zero-advance units that join the same cluster. */
    private fun nextBoundary(i: Int): Int {
        // Steps over one code point, then over any following zero-advance units that are neither
        // newline nor whitespace, so a gap never splits a cluster.
        var n = i + Character.charCount(text.codePointAt(i))
        while (n < text.length && intr.advances[n] == 0f && text[n] != '\n' && !Character.isWhitespace(text[n])) n++
        return n
    }

    /**
     * The returned offset is passed to ellipsisWidth, which reads the run at offset - 1: that is
     * the char after the gap when the gap opens the line, else the char before gapStart.
     */
    private fun gapRunOffset(s: Int, gapStart: Int, gapEnd: Int): Int =
        if (gapStart <= s) gapEnd + 1 else gapStart

    private fun placeholderExtents(s: Int, vEnd: Int, gap: IntArray?, metrics: FloatArray): FloatArray? {
        // Returns null when no placeholder is visible on the line, so the caller keeps its font
        // metrics.
        if (intr.placeholders.isEmpty()) return null
        var above = metrics[0]
        var below = metrics[1]
        var boxed = 0f
        var boxAlign: PlaceholderVerticalAlign? = null
        val ascent = metrics[2]
        val descent = metrics[3]
        var any = false
        for (p in intr.placeholders) {
            if (!placeholderVisible(p.start, s, vEnd, gap)) continue
            any = true
            // Placeholder height is resolved against the run at the placeholder's offset.
            val h = intr.placeholderSize(p.item.height, intr.runAt(p.start))
            when (p.item.placeholderVerticalAlign) {
                // Ascent and descent are positive here; TextTop hangs h - ascent below the
                // baseline and TextBottom rises h - descent above it.
                PlaceholderVerticalAlign.AboveBaseline -> above = max(above, h)
                PlaceholderVerticalAlign.TextTop -> below = max(below, h - ascent)
                PlaceholderVerticalAlign.TextBottom -> above = max(above, h - descent)
                PlaceholderVerticalAlign.TextCenter -> {
                    // center is how far the text's middle sits below the baseline; the placeholder
                    // spans h/2 on each side of it.
                    val center = (descent - ascent) / 2f
                    above = max(above, h / 2f - center)
                    below = max(below, h / 2f + center)
                }
                else -> if (h > boxed) {
                    boxed = h
                    boxAlign = p.item.placeholderVerticalAlign
                }
            }
        }
        if (!any) return null
        // f is how much the tallest box-aligned placeholder exceeds the current line; Top grows
        // the line downward, Bottom upward, and Center splits f evenly.
        val f = boxed - (above + below)
        if (f > 0f) {
            when (boxAlign) {
                PlaceholderVerticalAlign.Top -> below += f
                PlaceholderVerticalAlign.Bottom -> above += f
                else -> {
                    above += f / 2f
                    below += f / 2f
                }
            }
        }
        return floatArrayOf(above, below)
    }

    private fun shiftExtents(s: Int, vEnd: Int, above: Float, below: Float): FloatArray? {
        // Returns null unless intr marks some run as shifted, or no shifted run lies on this line.
        if (!intr.shifted) return null
        var a = above
        var b = below
        var any = false
        val runs = intr.runs
        var k = intr.runIndexAt(s)
        while (k < runs.size && runs[k].start < vEnd) {
            val run = runs[k++]
            if (run.shift != 0f && run.placeholder == null && run.end > s) {
                any = true
                // A positive shift lowers the run's baseline, so it needs ascent - shift above and
                // descent + shift below; ascent 10 with shift 3 needs 7 above and descent 3 + 3 =
                // 6 below.
                a = max(a, -run.metrics.ascent - run.shift)
                b = max(b, run.metrics.descent + run.shift)
            }
        }
        return if (any) floatArrayOf(a, b) else null
    }

    private fun firstInk(s: Int, vEnd: Int): Int {
        var i = s
        while (i < vEnd && Character.isWhitespace(text[i])) i++
        return i
    }

    /**
     * Number of stretchable positions in [from, to) as counted by intr.spaces; span multiplies it
     * by Line.extra.
     */
    private fun justifiable(from: Int, to: Int): Int = intr.spaces(from, to)

    /**
     * A char gains the extra width only on a justified line, only when it is whitespace, and only
     * from justifyFrom up to the visible end.
     */
    private fun stretched(l: Line, i: Int): Boolean =
        l.extra != 0f && i >= l.justifyFrom && i < l.visibleEnd && Character.isWhitespace(text[i])

    /**
     * Natural width of [a, b) plus the justification extra for its stretchable chars; this keeps
     * caret, hit-test and painted positions in step.
     */
    private fun span(l: Line, a: Int, b: Int): Float =
        intr.width(a, b) + if (l.extra != 0f && b > a) {
            l.extra * justifiable(max(a, l.justifyFrom), min(b, l.visibleEnd))
        } else {
            0f
        }

    /**
     * Offsets inside the hidden ellipsis gap count as not visible.
     */
    private fun placeholderVisible(at: Int, s: Int, vEnd: Int, gap: IntArray?): Boolean =
        at in s until vEnd && (gap == null || at < gap[0] || at >= gap[1])

    /**
     * Gives one entry per placeholder, null when it lies on no kept line or inside a gap; x comes
     * from getBoundingBox and y from the same alignments that sized the line.
     */
    private fun placeholderRects(): List<Rect?> {
        val placeholders = intr.placeholders
        if (placeholders.isEmpty()) return emptyList()
        return placeholders.map { p ->
            lines.firstOrNull { p.start >= it.start && p.start < it.end }?.let { l ->
                val gap = if (l.gapStart >= 0) intArrayOf(l.gapStart, l.gapEnd) else null
                if (!placeholderVisible(p.start, l.start, l.visibleEnd, gap)) {
                    null
                } else {
                    val run = intr.runAt(p.start)
                    val h = intr.placeholderSize(p.item.height, run)
                    val box = getBoundingBox(p.start)
                    val top = when (p.item.placeholderVerticalAlign) {
                        PlaceholderVerticalAlign.AboveBaseline -> l.baseline - h
                        PlaceholderVerticalAlign.Top -> l.top
                        PlaceholderVerticalAlign.Bottom -> l.bottom - h
                        PlaceholderVerticalAlign.Center -> (l.top + l.bottom - h) / 2f
                        PlaceholderVerticalAlign.TextTop -> l.baseline - l.ascent
                        PlaceholderVerticalAlign.TextBottom -> l.baseline + l.descent - h
                        else -> l.baseline + (l.descent - l.ascent) / 2f - h / 2f
                    }
                    Rect(box.left, top, box.right, top + h)
                }
            }
        }
    }

    /** Caret x on a line without bidi runs; offsets inside an ellipsis gap sit at its start. */
    private fun lineX(l: Line, offset: Int): Float =
        if (l.gapStart >= 0 && offset > l.gapStart) {
            // Offsets inside the gap share the gap's left edge; offsets after it skip the text
            // hidden under the gap and add the ellipsis width.
            if (offset < l.gapEnd) {
                l.left + intr.width(l.start, l.gapStart)
            } else {
                l.left + intr.width(l.start, l.gapStart) + l.gapW + intr.width(l.gapEnd, offset)
            }
        } else {
            l.left + span(l, l.start, offset)
        }

    /** Reorders [l] into visual runs; [Line.runs] holds (start, end, level) triples in visual order. */
    private fun bidiLine(l: Line, para: Bidi, paraStart: Int, limit: Int, ellipsisW: Float, levels: ByteArray): Line {
        // Returns l unchanged when the line is LTR in an LTR paragraph; otherwise returns a copy
        // with runs, runX and segs filled, and overwrites levels for the line's range.
        val s = l.start
        // createLineBidi takes offsets relative to the paragraph start; an empty range gets no
        // line Bidi.
        val line = if (limit > s) para.createLineBidi(s - paraStart, limit - paraStart) else null
        if (!l.rtl && (line == null || line.isLeftToRight)) return l
        // An empty line in an RTL paragraph still gets empty run arrays, so bidiX puts its caret
        // at the right edge.
        if (line == null) {
            return Line(
                s, l.end, l.visibleEnd, l.top, l.bottom, l.baseline, l.left, l.width, l.ellipsis, true,
                IntArray(0), FloatArray(0), emptyArray(),
                ascent = l.ascent, descent = l.descent,
            )
        }
        val n = line.runCount
        // reorderVisually permutes the logical run indices into left-to-right display order using
        // the run levels.
        val order = Array<Any>(n) { it }
        val bs = ByteArray(n) { line.getRunLevel(it).toByte() }
        Bidi.reorderVisually(bs, 0, order, 0, n)
        val runs = IntArray(n * 3)
        val runX = FloatArray(n)
        val segs = ArrayList<Seg>()
        // In an RTL line the visual row starts after the ellipsis width, moved left by the text
        // between the visible end and limit so that text falls outside the visible row.
        var x = if (l.rtl) l.left + ellipsisW - intr.width(l.visibleEnd, limit) else l.left
        for (v in 0 until n) {
            val k = order[v] as Int
            val rs = s + line.getRunStart(k)
            val re = s + line.getRunLimit(k)
            val level = line.getRunLevel(k)
            // Replaces the paragraph base level with each run's resolved level, which
            // getBidiRunDirection then reads.
            levels.fill(level.toByte(), rs, re)
            runs[v * 3] = rs
            runs[v * 3 + 1] = re
            runs[v * 3 + 2] = level
            runX[v] = x
            // Every style run overlapping this visual run becomes one Seg, clipped to the visible
            // end, so each font keeps its own glyph drawing.
            for (run in intr.runs) {
                val a = max(run.start, rs)
                val e = min(min(run.end, re), l.visibleEnd)
                if (a < e) {
                    val glyphs = intr.glyphs.substring(a, e)
                    // Odd level (RTL): clusters reversed into visual order.
                    segs += if ((level and 1) == 0) {
                        Seg(glyphs, x + intr.width(rs, a), intr.width(a, e), run)
                    } else {
                        // Odd levels read right to left, so the segment's x is measured from the
                        // run end; if the text from e to re is 10 wide, the segment starts at x +
                        // 10.
                        Seg(reversedClusters(glyphs), x + intr.width(e, re), intr.width(a, e), run)
                    }
                }
            }
            // x advances by the whole logical run, including any part past the visible end.
            x += intr.width(rs, re)
        }
        return Line(
            s, l.end, l.visibleEnd, l.top, l.bottom, l.baseline, l.left, l.width, l.ellipsis, l.rtl,
            runs, runX, segs.toTypedArray(),
            ascent = l.ascent, descent = l.descent,
        )
    }

    /** Greedy line breaking; each triple is (start, end, visibleEnd). */
    private fun layout(): List<Triple<Int, Int, Int>> {
        // End after dropping trailing whitespace; it sets visible ends and how much of a segment
        // counts when testing the fit.
        fun trimmedEnd(s: Int, e: Int): Int {
            var v = e
            while (v > s && text[v - 1].isWhitespace()) v--
            return v
        }

        val out = ArrayList<Triple<Int, Int, Int>>()
        // Break opportunities come from a locale line iterator; each segment runs from one
        // opportunity to the next.
        val breaks = BreakIterator.getLineInstance(intr.locale).also { it.setText(text) }
        var lineStart = 0
        var lineW = 0f
        var pos = breaks.first()
        var next = breaks.next()
        while (next != BreakIterator.DONE) {
            // Trailing whitespace may hang past the edge, so the fit test uses segW while the
            // running width adds segFull.
            val segW = intr.width(pos, trimmedEnd(pos, next))
            val segFull = intr.width(pos, next)
            // The 0.01 allowance absorbs float rounding, and pos > lineStart stops an empty line
            // being emitted before an overlong first segment.
            if (lineW + segW > avail(lineStart) + 0.01f && pos > lineStart) {
                out += Triple(lineStart, pos, trimmedEnd(lineStart, pos))
                lineStart = pos
                lineW = 0f
            }
            // A segment that cannot fit even alone on a fresh line is cut per code point instead.
            if (segW > avail(lineStart) && pos == lineStart) {
                // A single segment wider than the line: break it per code point.
                var w = 0f
                var e = pos
                while (e < next) {
                    val step = min(next, e + Character.charCount(text.codePointAt(e)))
                    var advance = 0f
                    for (i in e until step) advance += intr.advances[i]
                    // e > lineStart ensures each forced line takes at least one code point, even
                    // when that one is wider than the room.
                    if (w + advance > avail(lineStart) && e > lineStart) {
                        out += Triple(lineStart, e, e)
                        lineStart = e
                        w = 0f
                    }
                    w += advance
                    e = step
                }
                lineW = w
            } else {
                lineW += segFull
            }
            // A hard break ends the line; its visible end drops the newline and a preceding
            // carriage return, so "ab\r\n" at next 4 gives visible end 2.
            if (next > 0 && text[next - 1] == '\n') {
                out += Triple(
                    lineStart,
                    next,
                    if (next - 1 > lineStart && text[next - 2] == '\r') next - 2 else next - 1,
                )
                lineStart = next
                lineW = 0f
            }
            pos = next
            next = breaks.next()
        }
        // The remainder becomes a last line, and empty text or text ending in a newline still gets
        // a line for the caret.
        if (lineStart < text.length || out.isEmpty() || text.endsWith('\n')) {
            out += Triple(lineStart, text.length, trimmedEnd(lineStart, text.length))
        }
        return out
    }

    /**
     * Width the line may use after the indent that applies at its start offset.
     */
    private fun avail(lineStart: Int): Float = maxWidth - intr.indentAt(lineStart)

    /**
     * Ellipsis width in the font and horizontal scale of the char before at, clamped to offset 0.
     */
    private fun ellipsisWidth(at: Int): Float =
        intr.runAt(max(0, at - 1)).let { it.font.measureTextWidth(ELLIPSIS) * it.scaleX }

    /** Largest end at which the line plus an ellipsis still fits. */
    private fun ellipsisEnd(start: Int, end: Int): Int {
        // Unbounded width never ellipsizes; otherwise one UTF-16 unit is dropped at a time,
        // remeasuring the ellipsis only when the run changes.
        if (!(maxWidth.absoluteValue <= Float.MAX_VALUE)) return end
        var e = end
        var run: TextRun? = null
        var ellipsis = 0f
        while (e > start) {
            val r = intr.runAt(max(0, e - 1))
            if (r !== run) {
                run = r
                ellipsis = r.font.measureTextWidth(ELLIPSIS) * r.scaleX
            }
            if (intr.inkWidth(start, e) + ellipsis <= avail(start)) break
            e--
        }
        return e
    }

    /**
     * Furthest caret offset on a line: the visible end when ellipsized, before the newline on a
     * hard-broken line, else the line end.
     */
    private fun editEnd(l: Line): Int = when {
        l.ellipsis -> l.visibleEnd
        l.end > l.start && text[l.end - 1] == '\n' -> l.end - 1
        else -> l.end
    }

    private fun lineFor(offset: Int): Int {
        var lo = 0
        var hi = lines.lastIndex
        if (hi < 0) return 0
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            if (offset < lines[mid].end) hi = mid else lo = mid + 1
        }
        return lo
    }

    override val minIntrinsicWidth: Float
        get() = intr.minIntrinsicWidth

    override val maxIntrinsicWidth: Float
        get() = intr.maxIntrinsicWidth

    override val firstBaseline: Float
        get() = lines.firstOrNull()?.baseline ?: 0f

    override val lastBaseline: Float
        get() = lines.lastOrNull()?.baseline ?: 0f

    override val lineCount: Int
        get() = lines.size

    override fun getLineTop(lineIndex: Int): Float = lines[lineIndex].top

    override fun getLineBottom(lineIndex: Int): Float = lines[lineIndex].bottom

    override fun getLineHeight(lineIndex: Int): Float = lines[lineIndex].let { it.bottom - it.top }

    override fun getLineWidth(lineIndex: Int): Float = lines[lineIndex].width

    override fun getLineLeft(lineIndex: Int): Float = lines[lineIndex].left

    override fun getLineRight(lineIndex: Int): Float = lines[lineIndex].let { it.left + it.width }

    override fun getLineStart(lineIndex: Int): Int = lines[lineIndex].start

    override fun getLineEnd(lineIndex: Int, visibleEnd: Boolean): Int =
        lines[lineIndex].let { if (visibleEnd) it.visibleEnd else it.end }

    override fun isLineEllipsized(lineIndex: Int): Boolean = lines[lineIndex].ellipsis

    override fun getLineAscent(lineIndex: Int): Float = lines[lineIndex].let { it.top - it.baseline }

    override fun getLineDescent(lineIndex: Int): Float = lines[lineIndex].let { it.bottom - it.baseline }

    override fun getLineBaseline(lineIndex: Int): Float = lines[lineIndex].baseline

    override fun getLineForOffset(offset: Int): Int = lineFor(offset)

    override fun fillBoundingBoxes(range: TextRange, array: FloatArray, arrayStart: Int) {
        // Writes four floats per character from range.min up to range.max exclusive, so the array
        // needs 4 × length slots after arrayStart.
        var i = range.min
        val maxIndex = range.max
        var index = arrayStart
        // stride [left, top, right, bottom]
        while (i < maxIndex) {
            val rect = getBoundingBox(i)
            array[index++] = rect.left
            array[index++] = rect.top
            array[index++] = rect.right
            array[index++] = rect.bottom
            i++
        }
    }

    /**
     * Union of the non-empty char boxes in [from, to) at full line height; when every box is empty
     * it is a zero-width rect at line.left.
     */
    private fun segmentBounds(line: Line, from: Int, to: Int): Rect {
        var left = Float.POSITIVE_INFINITY
        var right = Float.NEGATIVE_INFINITY
        for (i in from until to) {
            val r = getBoundingBox(i)
            if (r.right <= r.left) continue
            left = min(left, r.left)
            right = max(right, r.right)
        }
        return if (left > right) Rect(line.left, line.top, line.left, line.bottom)
        else Rect(left, line.top, right, line.bottom)
    }

    private fun isWord(a: Int, b: Int): Boolean {
        for (i in a until b) {
            if (Character.isLetterOrDigit(text[i])) return true
        }
        return false
    }

    /** First and last included segment of [line], packed as (first shl 32) or last; -1 when none. */
    private fun includedSegments(
        line: Line,
        rect: Rect,
        granularity: TextGranularity,
        inclusion: TextInclusionStrategy,
    ): Long {
        // Walks the line's segments from start to editEnd; word granularity skips segments with no
        // letter or digit.
        val iterator = if (granularity == TextGranularity.Word) wordBreaks else charBreaks
        val end = editEnd(line)
        var first = -1
        var lastExclusive = -1
        synchronized(iterator) {
            var start = line.start
            while (start < end) {
                val next = iterator.following(start)
                val segmentEnd = if (next == BreakIterator.DONE) end else min(next, end)
                if (granularity == TextGranularity.Word && !isWord(start, segmentEnd)) {
                    start = segmentEnd
                    continue
                }
                if (inclusion.isIncluded(segmentBounds(line, start, segmentEnd), rect)) {
                    if (first < 0) first = start
                    lastExclusive = segmentEnd
                }
                start = segmentEnd
            }
        }
        // Packs the first start and last exclusive end into one Long; first 3 and end 9 give (3
        // shl 32) or 9, and -1 means nothing was included.
        return if (first < 0) -1L else (first.toLong() shl 32) or lastExclusive.toLong()
    }

    override fun getRangeForRect(
        rect: Rect,
        granularity: TextGranularity,
        inclusionStrategy: TextInclusionStrategy,
    ): TextRange {
        // Scans the lines that rect.top and rect.bottom fall on, taking the start from the first
        // line with a hit and the end from the last.
        if (lines.isEmpty()) return TextRange.Zero
        val first = getLineForVerticalPosition(rect.top)
        val last = getLineForVerticalPosition(rect.bottom)
        var start = -1
        var end = -1
        for (i in first..last) {
            val r = includedSegments(lines[i], rect, granularity, inclusionStrategy)
            if (r >= 0) {
                if (start < 0) start = (r ushr 32).toInt()
                end = r.toInt()
            }
        }
        return if (start >= 0 && end > start) TextRange(start, end) else TextRange.Zero
    }

    override fun getHorizontalPosition(offset: Int, usePrimaryDirection: Boolean): Float {
        if (lines.isEmpty()) return 0f
        val line = lines[lineFor(offset)]
        // The offset is clamped into [line start, editEnd] first, so the caret cannot land past a
        // newline or in ellipsized text.
        if (line.runs != null) return bidiX(line, offset.coerceIn(line.start, editEnd(line)), usePrimaryDirection)
        return lineX(line, offset.coerceIn(line.start, editEnd(line)))
    }

    /** Index into the flat (start, end, level) triples of the run containing [x], or -1. */
    private fun runIndex(runs: IntArray, x: Int): Int {
        // Linear scan with a stride of 3 over the flat triples; it returns the triple's base
        // index.
        var k = 0
        while (k < runs.size) {
            if (x >= runs[k] && x < runs[k + 1]) return k
            k += 3
        }
        return -1
    }

    /** Caret x of [offset] within the visual run at [k]; odd (RTL) runs measure from their end. */
    private fun edge(l: Line, k: Int, offset: Int): Float {
        // Even-level runs measure from their start; odd-level runs measure from the offset to the
        // run end, so the x grows toward the left.
        val runs = l.runs!!
        val x = l.runX!![k / 3]
        return if ((runs[k + 2] and 1) == 0) x + intr.width(runs[k], offset) else x + intr.width(offset, runs[k + 1])
    }

    /**
     * Chooses the run whose edge holds the caret by comparing the levels before and at offset with
     * the paragraph level; primary picks the opposite edge from the secondary caret.
     */
    private fun bidiX(l: Line, offset: Int, primary: Boolean): Float {
        val runs = l.runs!!
        val runX = l.runX!!
        // An empty bidi line puts the caret on the paragraph's starting side.
        if (runs.isEmpty()) return if (l.rtl) l.left + l.width else l.left
        val visLeft = runX[0]
        // visRight is the last visual run's x plus its width.
        val visRight = runX[runX.size - 1] + intr.width(runs[runs.size - 3], runs[runs.size - 2])
        val paraLevel = if (l.rtl) 1 else 0
        val before = if (offset > l.start) runIndex(runs, offset - 1) else -1
        val at = runIndex(runs, offset)
        val levelBefore = if (before < 0) paraLevel else runs[before + 2]
        val levelAt = if (at < 0) paraLevel else runs[at + 2]
        // Going from level 0 into level 1 with primary true gives trailing true, so the caret
        // takes the edge of the run that ends at this offset.
        val trailing = (levelBefore < levelAt) == primary
        return when {
            trailing && before >= 0 -> edge(l, before, offset)
            !trailing && at >= 0 -> edge(l, at, offset)
            trailing -> if (l.rtl) visRight else visLeft
            else -> if (l.rtl) visLeft else visRight
        }
    }

    override fun getCursorRect(offset: Int): Rect {
        val x = getHorizontalPosition(offset, true)
        // The caret spans its line's full height, or the whole paragraph if no line is found.
        val l = lines.getOrNull(lineFor(offset)) ?: return Rect(x, 0f, x, height)
        return Rect(x, l.top, x, l.bottom)
    }

    override fun getParagraphDirection(offset: Int): ResolvedTextDirection =
        if (lines.isNotEmpty() && lines[lineFor(offset)].rtl) ResolvedTextDirection.Rtl
        else ResolvedTextDirection.Ltr

    override fun getBidiRunDirection(offset: Int): ResolvedTextDirection {
        // Without a level array every offset is LTR; otherwise the offset is clamped into range
        // and an odd level means RTL.
        val lv = levels ?: return ResolvedTextDirection.Ltr
        if (lv.isEmpty()) return getParagraphDirection(offset)
        return if ((lv[offset.coerceIn(0, lv.size - 1)].toInt() and 1) == 0) ResolvedTextDirection.Ltr
        else ResolvedTextDirection.Rtl
    }

    /**
     * First line whose bottom lies below vertical; points above the first line give 0 and points
     * below the last give the last index.
     */
    override fun getLineForVerticalPosition(vertical: Float): Int {
        var lo = 0
        var hi = lines.lastIndex
        if (hi < 0) return 0
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            if (vertical < lines[mid].bottom) hi = mid else lo = mid + 1
        }
        return lo
    }

    override fun getOffsetForPosition(position: Offset): Int {
        // A position maps to the line under its y; on bidi lines every caret offset is tried and
        // the nearest x wins, otherwise advances are walked left to right.
        if (lines.isEmpty()) return 0
        val l = lines[getLineForVerticalPosition(position.y)]
        var x = l.left
        val end = editEnd(l)
        if (l.runs != null) {
            // Bidi lines: nearest caret position, skipping the inside of surrogate pairs.
            val hi = if (l !== lines.last() && end >= l.end) max(l.start, end - 1) else end
            var best = l.start
            var bestD = Float.POSITIVE_INFINITY
            for (o in l.start..hi) {
                if (o > l.start && o < text.length && Character.isLowSurrogate(text[o]) &&
                    Character.isHighSurrogate(text[o - 1])
                ) {
                    continue
                }
                val d = abs(bidiX(l, o, true) - position.x)
                if (d < bestD) {
                    bestD = d
                    best = o
                }
            }
            return best
        }
        // Returns the first char whose midpoint lies right of x, so clicking the right half of a
        // char places the caret after it.
        var i = l.start
        while (i < end) {
            // Inside the ellipsis gap, the left half of the ellipsis maps to gapStart and the
            // right half skips past the hidden text.
            if (i == l.gapStart) {
                if (position.x < x + l.gapW / 2f) return i
                x += l.gapW
                i = max(l.gapEnd, i + 1)
                continue
            }
            val a = intr.advances[i] + if (stretched(l, i)) l.extra else 0f
            // Zero-advance units are skipped, so the caret never lands between a base char and its
            // combining marks.
            if (a != 0f) {
                if (position.x < x + a / 2f) return i
                x += a
            }
            i++
        }
        // Past the last char the result is editEnd, with the same soft-wrap rule as the bidi
        // branch.
        return if (l !== lines.last() && end >= l.end) max(l.start, end - 1) else end
    }

    override fun getBoundingBox(offset: Int): Rect {
        // On bidi lines the box spans the run edges at offset and offset + 1, ordered so RTL chars
        // still give left < right.
        val l = lines.getOrNull(lineFor(offset)) ?: return Rect.Zero
        val runs = l.runs
        val k = if (runs != null) runIndex(runs, offset) else -1
        if (k >= 0) {
            val a = edge(l, k, offset)
            val b = edge(l, k, offset + 1)
            return Rect(min(a, b), l.top, max(a, b), l.bottom)
        }
        val x = getHorizontalPosition(offset, true)
        // Chars hidden under the ellipsis gap get zero-width boxes at the gap's left edge.
        val hidden = l.gapStart >= 0 && offset >= l.gapStart && offset < l.gapEnd
        val advance = (intr.advances.getOrNull(offset) ?: 0f) + if (stretched(l, offset)) l.extra else 0f
        return Rect(x, l.top, x + if (hidden) 0f else advance, l.bottom)
    }

    override fun getWordBoundary(offset: Int): TextRange {
        val breaks = wordBreaks
        // At a boundary inside the text, the word after o is returned; otherwise the next boundary
        // is found and the previous one becomes the start, so "hi there" at 8 gives (3, 8).
        val o = offset.coerceIn(0, text.length)
        return synchronized(breaks) {
            val end = if (breaks.isBoundary(o) && o < text.length) {
                breaks.following(o)
            } else {
                breaks.following(o.coerceAtMost(max(0, text.length - 1)))
            }
            val start = breaks.preceding(if (end == BreakIterator.DONE) text.length else end)
            TextRange(
                if (start == BreakIterator.DONE) 0 else start,
                if (end == BreakIterator.DONE) text.length else end,
            )
        }
    }

    override fun getPathForRange(start: Int, end: Int): Path {
        // Bidi lines add one rect per visual run that overlaps the range; other lines add one rect
        // from the start x to the end x.
        val p = PolyComposePath()
        for (l in lines) {
            val runs = l.runs
            if (runs != null) {
                var k = 0
                while (k < runs.size) {
                    val a = max(start, runs[k])
                    val b = min(end, runs[k + 1])
                    if (a < b) {
                        val x0 = edge(l, k, a)
                        val x1 = edge(l, k, b)
                        p.addRect(Rect(min(x0, x1), l.top, max(x0, x1), l.bottom), Path.Direction.CounterClockwise)
                    }
                    k += 3
                }
                continue
            }
            val s = max(start, l.start)
            val e = min(end, l.visibleEnd)
            // Skips lines the range does not touch, while still letting a range that starts at the
            // visible end cover the break character.
            if (s >= e && (start >= l.end || end <= l.visibleEnd || s > l.visibleEnd)) continue
            val x0 = lineX(l, s)
            // A range running past the visible end also covers the trailing break character.
            val x1 = if (end > l.visibleEnd && l.end > l.visibleEnd) {
                lineX(l, l.visibleEnd) + intr.advances.getOrElse(l.visibleEnd) { 0f }
            } else {
                lineX(l, e)
            }
            p.addRect(Rect(x0, l.top, max(x1, x0), l.bottom), Path.Direction.CounterClockwise)
        }
        return p
    }

    override fun paint(canvas: Canvas, color: Color, shadow: Shadow?, textDecoration: TextDecoration?) {
        // An unspecified colour is passed as null so runColor can fall back to span and style
        // colours.
        draw(canvas, if (color.isSpecified) color else null, 1f, shadow, textDecoration)
    }

    override fun paint(
        canvas: Canvas,
        color: Color,
        shadow: Shadow?,
        textDecoration: TextDecoration?,
        drawStyle: DrawStyle?,
        blendMode: BlendMode,
    ) {
        val c = if (color.isSpecified) color else null
        draw(
            canvas, c, 1f, shadow, textDecoration,
            style = textPaint(drawStyle as? Stroke, blendMode, c?.alpha ?: 1f),
        )
    }

    override fun paint(
        canvas: Canvas,
        brush: Brush,
        alpha: Float,
        shadow: Shadow?,
        textDecoration: TextDecoration?,
        drawStyle: DrawStyle?,
        blendMode: BlendMode,
    ) {
        // A NaN alpha is treated as opaque; ChromaBrush goes through its own path, and gradient
        // brushes try an alpha fade, then a raster fill, then the middle colour.
        val a = if (alpha.isNaN()) 1f else alpha
        val stroke = drawStyle as? Stroke
        if (brush is ChromaBrush) {
            drawChroma(canvas, brush, a, shadow, textDecoration, TextPaint(stroke, blendMode, a))
            return
        }
        if (brush !is SolidColor && brush is ShaderBrush) {
            val shader = shaderOf(brush)
            val fade = (shader as? GradientShader)?.let { fadeOf(it, a) }
            if (fade != null) {
                draw(canvas, Color.White, 1f, shadow, textDecoration, fade, style = textPaint(stroke, blendMode, a))
                return
            }
            val fill = brushFill(brush, shader)
            if (fill == null) {
                // No raster fill: paint in the gradient's middle colour.
                val c = (shader as? GradientShader)?.let { Color(it.brush.sample(0.5f)) }
                draw(
                    canvas, c, a, shadow, textDecoration,
                    style = textPaint(stroke, blendMode, (c?.alpha ?: 1f) * a),
                )
                return
            }
            draw(canvas, Color.White, a, shadow, textDecoration, fill = fill, style = textPaint(stroke, blendMode, a))
            return
        }
        val c = (brush as? SolidColor)?.value
        draw(canvas, c, a, shadow, textDecoration, style = textPaint(stroke, blendMode, (c?.alpha ?: 1f) * a))
    }

    /**
     * Returns null for an unstroked SrcOver paint so draw takes its direct path without a blend
     * layer.
     */
    private fun textPaint(stroke: Stroke?, blend: BlendMode, alpha: Float): TextPaint? =
        if (stroke == null && blend == BlendMode.SrcOver) null else TextPaint(stroke, blend, alpha)

    /**
     * Only Linear, Radial and Sweep gradients are cached; other shader brushes make a new shader
     * on every call.
     */
    private fun shaderOf(brush: ShaderBrush): PlatformShader {
        val size = Size(width, height)
        if (brush !is LinearGradient && brush !is RadialGradient && brush !is SweepGradient) {
            return brush.createShader(size).platformShader
        }
        val cached = shaderCached
        if (cached != null && brush === shaderBrush && size == shaderSize) return cached
        val made = brush.createShader(size).platformShader
        shaderBrush = brush
        shaderSize = size
        shaderCached = made
        return made
    }

    private fun fadeOf(shader: GradientShader, alpha: Float): PolyFade? {
        // Only a fade for the currently cached shader is memoized, matched by identity and exact
        // alpha bits.
        if (shader !== shaderCached) return shader.fade(alpha, true)
        if (shader === fadeShader && alpha.toRawBits() == fadeAlpha.toRawBits()) return fadeCached
        val made = shader.fade(alpha, true)
        fadeShader = shader
        fadeAlpha = alpha
        fadeCached = made
        return made
    }

    private fun brushFill(brush: Brush, shader: PlatformShader): PolyImageFill? {
        val size = Size(width, height)
        // The brush is matched with equals rather than identity, and a cached null fill is
        // returned without rasterizing again.
        if (brush == fillBrush && size == fillSize) return fillCached
        val fill = ShaderRaster.fill(shader, 0f, 0f, width, height, 1f, 1f)
        fillBrush = brush
        fillSize = size
        fillCached = fill
        return fill
    }

    private fun draw(
        canvas: Canvas,
        color: Color?,
        alpha: Float,
        shadow: Shadow?,
        decoration: TextDecoration?,
        fade: PolyFade? = null,
        fill: PolyImageFill? = null,
        style: TextPaint? = null,
    ) {
        // Read so that font revision changes are observed.
        FontManager.observedRevision.intValue
        (canvas as? PolyDrawCanvas)?.polyOp { pc ->
            val stroke = style?.stroke
            // For non-SrcOver blends the renderer decides: a null forced value keeps the styled
            // path, while a non-null one paints a single plain pass through TextPass without fades
            // or fills.
            if (style != null && style.blend != BlendMode.SrcOver) {
                pc.blendedText(style.blend, style.alpha) { forced ->
                    if (forced == null) {
                        drawStyled(pc.renderer, color, alpha, shadow, decoration, fade, fill, stroke)
                    } else {
                        paintLines(pc.renderer, color, alpha, shadow, decoration, PASS_ALL, stroke, forced)
                    }
                }
                return@polyOp
            }
            drawStyled(pc.renderer, color, alpha, shadow, decoration, fade, fill, stroke)
        }
    }

    private fun drawStyled(
        r: PolyRenderer,
        color: Color?,
        alpha: Float,
        shadow: Shadow?,
        decoration: TextDecoration?,
        fade: PolyFade?,
        fill: PolyImageFill?,
        stroke: Stroke?,
    ) {
        // Raster fills need a PolyTessellator; any other renderer paints with the fill's first
        // colour.
        if (fill != null) {
            val t = r as? PolyTessellator
            if (t == null) {
                paintLines(r, Color(fill.colors[0].argb), alpha, shadow, decoration, PASS_ALL, stroke)
                return
            }
            // Backgrounds and shadows are painted unfilled, then the ink pass runs with the text
            // fill set; finally always clears it, even if painting throws.
            paintLines(r, color, alpha, shadow, decoration, PASS_UNDER, stroke)
            t.textFill(fill)
            try {
                paintLines(r, color, alpha, shadow, decoration, PASS_OVER, stroke, outer = fill)
            } finally {
                t.textFill(null)
            }
            return
        }
        if (fade == null) {
            paintLines(r, color, alpha, shadow, decoration, PASS_ALL, stroke)
            return
        }
        // Under-layer content stays outside the fade layer so that only the glyph ink is faded.
        paintLines(r, color, alpha, shadow, decoration, PASS_UNDER, stroke)
        r.saveLayerFade(fade)
        paintLines(r, color, alpha, shadow, decoration, PASS_OVER, stroke)
        r.restore()
    }

    private fun paintLines(
        r: PolyRenderer,
        color: Color?,
        alpha: Float,
        shadow: Shadow?,
        decoration: TextDecoration?,
        pass: Int,
        stroke: Stroke?,
        forced: Int? = null,
        outer: PolyImageFill? = null,
    ) {
        // A forced value wraps the renderer in a TextPass; with a stroke, the under pass stays
        // plain while the over pass goes through a stroking TextPass.
        val plain: PolyRenderer = if (forced == null) r else TextPass(r, null, forced)
        if (stroke == null) {
            drawLines(plain, color, alpha, shadow, decoration, pass, outer)
            return
        }
        if (pass != PASS_OVER) drawLines(plain, color, alpha, shadow, decoration, PASS_UNDER, outer)
        if (pass != PASS_UNDER) {
            drawLines(TextPass(r, stroke, forced), color, alpha, shadow, decoration, PASS_OVER, outer)
        }
    }

    private fun drawChroma(
        canvas: Canvas,
        brush: ChromaBrush,
        alpha: Float,
        shadow: Shadow?,
        decoration: TextDecoration?,
        style: TextPaint,
    ) {
        // The live region is padded by one line height on each side, and the renderer is given a
        // supplier of the brush's current colour.
        val pad = intr.lineHeightPx
        // Read so that font revision changes are observed.
        FontManager.observedRevision.intValue
        (canvas as? PolyDrawCanvas)?.polyOp { pc ->
            pc.blendedText(style.blend, style.alpha) { forced ->
                if (forced != null) {
                    paintLines(
                        pc.renderer, Color(brush.argb()), alpha, shadow, decoration, PASS_ALL, style.stroke, forced,
                    )
                } else {
                    pc.renderer.live(
                        -pad, -pad, width + pad * 2f, height + pad * 2f,
                        IntSupplier { brush.argb() },
                    ) { r ->
                        paintLines(r, Color(brush.argb()), alpha, shadow, decoration, PASS_ALL, style.stroke)
                    }
                }
            }
        }
    }

    private fun drawLines(
        r: PolyRenderer,
        color: Color?,
        alpha: Float,
        shadow: Shadow?,
        decoration: TextDecoration?,
        pass: Int,
        outer: PolyImageFill? = null,
        bake: Shadow? = null,
    ) {
        // Blurred shadows are drawn once before any glyph, but not in the over-only pass and not
        // while baking, which would make the bake recurse.
        if (pass != PASS_OVER && bake == null) drawBlurredShadows(r, shadow)
        for (index in lines.indices) {
            val l = lines[index]
            var x = l.left
            // Lines with bidi or justified segments draw from those segments; the rest draw by
            // text range.
            val segs = l.segs ?: if (l.extra != 0f) justifiedSegs[index] else null
            if (segs != null) {
                for (sg in segs) {
                    drawRun(r, l, sg.run, sg.str, sg.x, sg.w, color, alpha, shadow, decoration, pass, outer, bake)
                    x = max(x, sg.x + sg.w)
                }
                // In RTL lines the end ellipsis is drawn at the left edge.
                if (l.rtl) x = l.left
            } else if (l.gapStart >= 0) {
                // Slot index*2 caches the substrings before the gap and index*2+1 those after it,
                // matching the rangeTexts layout.
                x = drawRange(
                    r, l, index * 2, l.start, l.gapStart, x, color, alpha, shadow, decoration, pass, outer, bake,
                )
                when (pass) {
                    PASS_ALL, PASS_OVER -> drawEllipsis(
                        r, l, intr.runAt(max(0, gapRunOffset(l.start, l.gapStart, l.gapEnd) - 1)), x, color, alpha,
                    )
                }
                x = drawRange(
                    r, l, index * 2 + 1, l.gapEnd, l.visibleEnd, x + l.gapW, color, alpha, shadow, decoration,
                    pass, outer, bake,
                )
            } else {
                x = drawRange(
                    r, l, index * 2, l.start, l.visibleEnd, x, color, alpha, shadow, decoration, pass, outer, bake,
                )
            }
            // The end ellipsis is drawn after the last visible glyph, pulled back by that glyph's
            // trailing kern.
            if (l.ellipsis && l.gapStart < 0 && (pass == PASS_ALL || pass == PASS_OVER)) {
                drawEllipsis(
                    r, l, intr.runAt(max(0, l.visibleEnd - 1)), x - intr.kernAfter(l.visibleEnd - 1), color, alpha,
                )
            }
        }
    }

    private fun drawRange(
        r: PolyRenderer,
        l: Line,
        slot: Int,
        from: Int,
        to: Int,
        x0: Float,
        color: Color?,
        alpha: Float,
        shadow: Shadow?,
        decoration: TextDecoration?,
        pass: Int,
        outer: PolyImageFill?,
        bake: Shadow?,
    ): Float {
        var x = x0
        val runs = intr.runs
        // Walks every run and draws the part inside [from, to), advancing x by its width; it
        // returns the x where the range ends.
        for (k in runs.indices) {
            val run = runs[k]
            val s = max(run.start, from)
            val e = min(run.end, to)
            if (s < e) {
                val w = intr.width(s, e)
                drawRun(r, l, run, rangeText(slot, k, s, e), x, w, color, alpha, shadow, decoration, pass, outer, bake)
                x += w
            }
        }
        return x
    }

    private fun rangeText(slot: Int, k: Int, s: Int, e: Int): String {
        // Arrays are made on first use; a cached substring is reused by slot and run index, which
        // holds because the lines never change.
        val all = rangeTexts ?: arrayOfNulls<Array<String?>>(lines.size * 2).also { rangeTexts = it }
        val row = all[slot] ?: arrayOfNulls<String>(intr.runs.size).also { all[slot] = it }
        return row[k] ?: intr.glyphs.substring(s, e).also { row[k] = it }
    }

    /** Splits a justified line into segments that each end just after a stretched space. */
    private fun justifiedSegs(l: Line): Array<Seg> {
        // For "a b c" with extra 5, the segments are "a " and "b " (each 5 wider) and "c", each
        // drawn at its stretched x.
        val segs = ArrayList<Seg>()
        var x = l.left
        for (run in intr.runs) {
            val s = max(run.start, l.start)
            val e = min(run.end, l.visibleEnd)
            if (s < e) {
                var a = s
                while (a < e) {
                    var b = a
                    while (b < e && !stretched(l, b)) b++
                    if (b < e) b++
                    val w = span(l, a, b)
                    segs += Seg(intr.glyphs.substring(a, b), x, w, run)
                    x += w
                    a = b
                }
            }
        }
        return segs.toTypedArray()
    }

    private fun drawEllipsis(r: PolyRenderer, l: Line, run: TextRun, x: Float, color: Color?, alpha: Float) {
        // The ellipsis uses the run's colour, alpha and baseline shift, and no shadow of its own.
        val base = runColor(run, color)
        runText(r, run, ELLIPSIS, x, l.baseline + run.shift, base.copy(alpha = base.alpha * alpha).toArgb(), false)
    }

    /** Solid colour of a run: span brush fallback, span colour, the paint colour, then the style colour. */
    private fun runColor(run: TextRun, color: Color?): Color {
        // Order: span brush fallback colour (scaled by brushAlpha, NaN counting as 1), span
        // colour, paint colour, style colour, and Black as the last resort.
        val brush = run.spanBrush
        if (brush != null) {
            val fallback = when (brush) {
                is ChromaBrush -> Color(brush.argb())
                is ShaderBrush -> spanFill(brush)?.let { Color(it.colors[0].argb) }
                else -> null
            }
            if (fallback != null) {
                return fallback.copy(
                    alpha = fallback.alpha *
                        (if (run.brushAlpha.isNaN()) 1f else run.brushAlpha.coerceIn(0f, 1f)),
                )
            }
        }
        val span = run.spanColor
        if (span.isSpecified) return span
        if (color != null) return color
        val own = run.style.color
        return if (own.isSpecified) own else Color.Black
    }

    private fun spanFill(brush: ShaderBrush): PolyImageFill? {
        // The raster runs outside the lock, so concurrent misses may each rasterize; the result is
        // stored only if the size did not change meanwhile.
        if (brush is ChromaBrush) return null
        val size = Size(width, height)
        synchronized(spanFills) {
            if (size != spanFillSize) {
                spanFills.clear()
                spanFillSize = size
            }
            spanFills[brush]?.let { return it }
        }
        val fill = ShaderRaster.fill(brush.createShader(size).platformShader, 0f, 0f, width, height, 1f, 1f)
            ?: return null
        synchronized(spanFills) {
            if (size == spanFillSize) spanFills[brush] = fill
        }
        return fill
    }

    /** The run's shadow when it needs a blurred bake, else null. */
    private fun blurredShadow(run: TextRun, shadow: Shadow?): Shadow? {
        // Shadow precedence is span, then paint, then style; only blurred, visible shadows that
        // are not the McFonts shadow style are baked.
        if (run.placeholder != null) return null
        val sh = run.spanShadow ?: shadow ?: run.style.shadow ?: return null
        if (McFonts.isMinecraft(run.font.name) && !McGlyphs.available()) return null
        return sh.takeIf { it.blurRadius > 0f && it.color.alpha > 0f && !McFonts.isShadow(it) }
    }

    private fun drawBlurredShadows(r: PolyRenderer, shadow: Shadow?) {
        // One bake per distinct shadow, drawn at its placement plus the shadow offset, with source
        // coordinates normalized to the bitmap size.
        var done: ArrayList<Shadow>? = null
        val runs = intr.runs
        for (k in runs.indices) {
            val sh = blurredShadow(runs[k], shadow) ?: continue
            if (done?.contains(sh) == true) continue
            done = (done ?: ArrayList()).also { it += sh }
            val p = shadowBake(r, sh, shadow) ?: continue
            val pw = p.bitmap.width.toFloat()
            val ph = p.bitmap.height.toFloat()
            r.image(
                p.bitmap, p.x + sh.offset.x, p.y + sh.offset.y, p.w, p.h,
                p.srcX / pw, p.srcY / ph, (p.srcX + p.srcW) / pw, (p.srcY + p.srcH) / ph,
                -1, FilterQuality.Low,
            )
        }
    }

    /** True when [runs] marks exactly the runs whose blurred shadow is [sh]. */
    private fun selects(runs: BitSet, sh: Shadow, shadow: Shadow?): Boolean {
        // Checks that a cached bake's run set still matches the runs that would carry sh now.
        val all = intr.runs
        for (i in all.indices) {
            if ((blurredShadow(all[i], shadow) == sh) != runs[i]) return false
        }
        return true
    }

    private fun selection(sh: Shadow, shadow: Shadow?): BitSet {
        val all = intr.runs
        val runs = BitSet(all.size)
        for (i in all.indices) {
            if (blurredShadow(all[i], shadow) == sh) runs.set(i)
        }
        return runs
    }

    /** Blurred bitmap of the runs carrying [sh], from the local cache, the shared cache or a fresh bake. */
    private fun shadowBake(r: PolyRenderer, sh: Shadow, shadow: Shadow?): BlurPlacement? {
        // A non-finite or non-positive device scale counts as 1.
        val device = r.deviceScale().takeIf { it.absoluteValue <= Float.MAX_VALUE && it > 0f } ?: 1f
        // Scale is snapped to BAKE_STEPS steps and clamped; device 1.3 gives round(5.2) = 5, so
        // the scale is 1.25.
        val scale = (device * BAKE_STEPS).roundToInt().coerceIn(1, MAX_BAKE_SCALE * BAKE_STEPS) / BAKE_STEPS.toFloat()
        val revision = FontManager.revision
        synchronized(shadowBakes) {
            shadowBakes.firstOrNull {
                it.color == sh.color && it.blur == sh.blurRadius && it.scale == scale &&
                    it.revision == revision && selects(it.runs, sh, shadow)
            }?.let { return it.placed }
        }
        val runs = selection(sh, shadow)
        val key = SharedShadowBakes.Key(
            intr, bakeMaxLines, bakeOverflow, maxWidth, sh.color, sh.blurRadius, runs, scale, revision,
        )
        SharedShadowBakes.get(key)?.let { shared ->
            remember(sh, scale, revision, runs, shared)
            return shared
        }
        // Padding is the larger of one line height and three blur radii, so the blur is not
        // clipped at the bitmap edge.
        val pad = max(intr.lineHeightPx, sh.blurRadius * 3f)
        val w = width + pad * 2f
        val h = height + pad * 2f
        if (w > 0f && h > 0f && !w.isInfinite() && !h.isInfinite()) {
            // Bake scale capped so the bitmap stays within MAX_BAKE_PIXELS.
            val k = min(scale, sqrt(MAX_BAKE_PIXELS / (w * h)))
            val bw = ceil(w * k).toInt().coerceAtLeast(1)
            val bh = ceil(h * k).toInt().coerceAtLeast(1)
            val image = PolyGraphics.createImageBitmap(
                bw, bh, ImageBitmapConfig.Argb8888, true, ColorSpaces.Srgb,
            ) as PolyImageBitmap
            val baker = (PolyGraphics.createCanvas(image) as PolyCanvas).renderer
            baker.scale(k, k)
            baker.translate(pad, pad)
            // The shadow pass draws only runs whose blurred shadow equals sh, in the shadow
            // colour, at unshifted positions.
            drawLines(baker, null, 1f, shadow, null, PASS_SHADOW, bake = sh)
            // When placeBlur returns null, the unblurred bitmap is placed over the same area.
            val placed = placeBlur(
                image.bitmap, sh.blurRadius, 0f, 0f, bw.toFloat(), bh.toFloat(), -pad, -pad, bw / k, bh / k,
            ) ?: BlurPlacement(image.bitmap, 0f, 0f, bw.toFloat(), bh.toFloat(), -pad, -pad, bw / k, bh / k)
            SharedShadowBakes.put(key, placed)
            remember(sh, scale, revision, runs, placed)
            return placed
        }
        return null
    }

    private fun remember(sh: Shadow, scale: Float, revision: Int, runs: BitSet, placed: BlurPlacement) {
        // Appends the newest bake and evicts the oldest once the list exceeds MAX_SHADOW_BAKES.
        synchronized(shadowBakes) {
            shadowBakes += ShadowBake(sh.color, sh.blurRadius, scale, revision, runs, placed)
            if (shadowBakes.size > MAX_SHADOW_BAKES) shadowBakes.removeAt(0)
        }
    }

    private fun runText(
        r: PolyRenderer,
        run: TextRun,
        str: String,
        x: Float,
        baseline: Float,
        color: Int,
        mcShadow: Boolean,
    ) {
        // Horizontal scale is applied as a transform around x, so tracking is divided by sx to
        // keep the spacing at run.tracking after scaling.
        val sx = run.scaleX
        val scaled = sx != 1f
        if (scaled) {
            r.save()
            r.translate(x, 0f)
            r.scale(sx, 1f)
        }
        val at = if (scaled) 0f else x
        val tracking = run.tracking / sx
        if (McFonts.isMinecraft(run.font.name)) {
            mcRun(r, run, str, at, baseline, color, tracking, mcShadow)
        } else if (run.bold <= 0f) {
            r.text(str, at, baseline, color, run.font, tracking, run.skew / sx)
        } else {
            // Synthetic bold: draw twice, opaque inside an alpha layer so the overlap doesn't darken.
            val translucent = color ushr 24 < 255
            if (translucent) r.saveLayerAlpha((color ushr 24) / 255f)
            val c = if (translucent) color or OPAQUE else color
            r.text(str, at, baseline, c, run.font, tracking, run.skew / sx)
            emboldenPass(r, run, str, at + run.bold / sx, baseline, c, tracking, run.skew / sx)
            if (translucent) r.restore()
        }
        if (scaled) r.restore()
    }

    /** End of the emoji cluster starting at [i], or -1 when it is not an emoji. */
    private fun emojiEnd(str: String, i: Int, face: PolyGlyphPage.Face?): Int {
        // Emoji end is found by the glyph page's sequence match first, then an emoji char followed
        // by a variation selector, then emoji presentation alone.
        val cp = str.codePointAt(i)
        val after = i + Character.charCount(cp)
        if (face != null && !PolyGlyphPage.isIgnorable(cp)) {
            val sequence = PolyGlyphPage.sequence(face, str, i, str.length)
            if (sequence != 0L) return sequence.toInt()
        }
        val next = if (after < str.length) str.codePointAt(after) else 0
        if (next == 0xFE0F && UCharacter.hasBinaryProperty(cp, UProperty.EMOJI)) return after + Character.charCount(next)
        return if (UCharacter.hasBinaryProperty(cp, UProperty.EMOJI_PRESENTATION)) after else -1
    }

    /** Second, offset draw for synthetic bold; emoji clusters are skipped. */
    private fun emboldenPass(
        r: PolyRenderer,
        run: TextRun,
        str: String,
        x: Float,
        baseline: Float,
        color: Int,
        tracking: Float,
        skew: Float,
    ) {
        // Without emoji the whole string is drawn once; otherwise only non-emoji stretches get the
        // offset copy, and the pen advances over emoji by their measured width.
        val face = PolyGlyphPage.rasterizer?.emoji()
        var i = 0
        var hasEmoji = false
        while (i < str.length) {
            if (emojiEnd(str, i, face) >= 0) {
                hasEmoji = true
                break
            }
            i += Character.charCount(str.codePointAt(i))
        }
        if (!hasEmoji) {
            r.text(str, x, baseline, color, run.font, tracking, skew)
            return
        }
        var segStart = 0
        var segX = x
        var pen = x
        i = 0
        while (i < str.length) {
            val end = emojiEnd(str, i, face)
            if (end < 0) {
                val cp = str.codePointAt(i)
                if (!PolyGlyphPage.isIgnorable(cp)) pen += Advances.of(run.font, cp, false) + tracking
                i += Character.charCount(cp)
                continue
            }
            if (i > segStart) r.text(str.substring(segStart, i), segX, baseline, color, run.font, tracking, skew)
            pen += run.font.measureTextWidth(str.substring(i, end)) + tracking
            i = end
            segStart = end
            segX = pen
        }
        if (segStart < str.length) r.text(str.substring(segStart), segX, baseline, color, run.font, tracking, skew)
    }

    private fun drawRun(
        r: PolyRenderer,
        l: Line,
        run: TextRun,
        str: String,
        x: Float,
        w: Float,
        color: Color?,
        alpha: Float,
        shadow: Shadow?,
        decoration: TextDecoration?,
        pass: Int,
        outer: PolyImageFill? = null,
        bake: Shadow? = null,
    ) {
        // Placeholders draw nothing; the shadow pass draws only runs that match the bake.
        if (run.placeholder != null) return
        val baseline = l.baseline + run.shift
        if (pass == PASS_SHADOW) {
            if (bake != null && blurredShadow(run, shadow) == bake) {
                runText(r, run, str, x, baseline, bake.color.toArgb(), false)
            }
            return
        }
        val base = runColor(run, color)
        // A fully opaque sRGB colour is used as is; otherwise the paint alpha is folded into the
        // colour.
        val c = if (alpha == 1f && base.colorSpace.isSrgb) base.toArgb()
        else base.copy(alpha = base.alpha * alpha).toArgb()
        val sh = run.spanShadow ?: shadow ?: run.style.shadow
        val mcShadow = McFonts.isShadow(sh)
        val mc = McFonts.isMinecraft(run.font.name)
        // The under layer holds the background rect and non-blurred shadows; blurred shadows come
        // from the bake instead.
        if (pass != PASS_OVER) {
            val background = run.style.background
            if (background.isSpecified && background.alpha > 0f) {
                r.rect(x, l.top, w, l.bottom - l.top, background.toArgb(), 0f)
            }
            val o = McFonts.scale(run.font)
            // For McFonts fonts with their own shadow style, the shadow is drawn here only in
            // PASS_UNDER; in PASS_ALL runText asks the renderer to draw it.
            if (mcShadow && mc) {
                if (pass == PASS_UNDER) runText(r, run, str, x + o, baseline + o, McFonts.shadowArgb(c), false)
            } else if (mcShadow) {
                runText(r, run, str, x + o, baseline + o, McFonts.shadowArgb(c), false)
            } else if (sh != null && sh != Shadow.None && sh.color.alpha > 0f && blurredShadow(run, shadow) == null) {
                runText(r, run, str, x + sh.offset.x, baseline + sh.offset.y, sh.color.toArgb(), false)
            }
        }
        if (pass == PASS_UNDER) return
        val brush = run.spanBrush
        val t = r.tessellatorOf()
        // A span shader brush is drawn as white ink through the tessellator's text fill; the
        // finally block restores the outer fill.
        val fill = if (t != null && brush is ShaderBrush) spanFill(brush) else null
        val ink = if (fill == null) {
            c
        } else {
            Color.White.copy(
                alpha = alpha * (if (run.brushAlpha.isNaN()) 1f else run.brushAlpha.coerceIn(0f, 1f)),
            ).toArgb()
        }
        if (fill != null && t != null) t.textFill(fill)
        try {
            runText(r, run, str, x, baseline, ink, mc && mcShadow && pass == PASS_ALL)
            val deco = run.spanDecoration ?: decoration ?: run.style.textDecoration
            if (deco != null) {
                val m = run.metrics
                // Underline and strike-through use the run metrics and at least 1 px of thickness,
                // spanning the run width w.
                val th = max(1f, m.underlineThickness)
                if (deco.contains(TextDecoration.Underline)) {
                    r.rect(x, baseline + m.underlinePosition, w, th, ink, 0f)
                }
                if (deco.contains(TextDecoration.LineThrough)) {
                    r.rect(x, baseline + m.strikeoutPosition, w, max(1f, m.strikeoutThickness), ink, 0f)
                }
            }
        } finally {
            if (fill != null && t != null) t.textFill(outer)
        }
    }

    /** Draws a run through the Minecraft text renderer, using section-sign codes for bold and italic. */
    private fun mcRun(
        r: PolyRenderer,
        run: TextRun,
        str: String,
        x: Float,
        baseline: Float,
        color: Int,
        letter: Float,
        shadow: Boolean,
    ) {
        // The baseline is turned into the top y that mcText takes, scaled by the font's scale.
        val scale = McFonts.scale(run.font)
        val top = baseline - 7f * scale
        val bold = run.font.name == "polycompose:minecraft-bold"
        val prefix = if (run.skew != 0f) {
            if (bold) "\u00a7l\u00a7o" else "\u00a7o"
        } else {
            if (bold) "\u00a7l" else ""
        }
        // Prefix codes are added only when the text carries no section sign of its own.
        val formatted = prefix.isNotEmpty() && !str.contains('\u00a7')
        if (letter == 0f) {
            if (formatted) {
                r.mcText(prefix + str, x, top, color, shadow, scale, false, false)
            } else {
                r.mcText(str, x, top, color, shadow, scale, true, false)
            }
            return
        }
        // Letter spacing: draw one code point at a time.
        var cx = x
        var i = 0
        while (i < str.length) {
            val n = Character.charCount(str.codePointAt(i))
            val ch = str.substring(i, i + n)
            if (formatted) {
                r.mcText(prefix + ch, cx, top, color, shadow, scale, false, false)
            } else {
                r.mcText(ch, cx, top, color, shadow, scale, true, false)
            }
            cx += run.font.measureTextWidth(ch) + letter
            i += n
        }
    }

    /**
     * Pass codes shared by drawLines, drawRun and paintLines; PASS_UNDER and PASS_OVER split one
     * paint into two layers.
     */
    private companion object {
        /** Draw passes: everything, under-layer only, over-layer only, blurred-shadow bake. */
        const val PASS_ALL = 0
        const val PASS_UNDER = 1
        const val PASS_OVER = 2
        const val PASS_SHADOW = 3

        /** Shadow bake scale steps per device pixel. */
        const val BAKE_STEPS = 4
        const val MAX_BAKE_SCALE = 8
        const val MAX_BAKE_PIXELS = 1048576f
        const val MAX_SHADOW_BAKES = 4
        const val ELLIPSIS = "\u2026"
        const val OPAQUE = -16777216
    }

    /**
     * Local bake entry, matched on colour, blur, scale, font revision and the exact set of runs
     * carrying the shadow.
     */
    private class ShadowBake(
        val color: Color,
        val blur: Float,
        val scale: Float,
        val revision: Int,
        val runs: BitSet,
        val placed: BlurPlacement,
    )

    /**
     * Stroke, blend mode and alpha for one paint call; null in callers means a plain SrcOver fill.
     */
    private class TextPaint(val stroke: Stroke?, val blend: BlendMode, val alpha: Float)
}
