package org.melmevik.compose.backend

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.ParagraphIntrinsics
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.isUnspecified
import org.melmevik.compose.render.FontManager
import org.melmevik.compose.render.PolyFont
import org.melmevik.compose.render.PolyGlyphPage
import org.melmevik.compose.text.McFonts
import java.text.BreakIterator
import java.util.Locale
import kotlin.math.max
import kotlin.math.round

/**
 * The shaped form of the styled text: one [TextRun] per constant-style segment, with a
 * prefix-sum of advances so line breaking measures any range in O(1).
 */
class PolyIntrinsics(
    val text: String,
    val style: TextStyle,
    annotations: List<AnnotatedString.Range<out AnnotatedString.Annotation>>,
    val placeholders: List<AnnotatedString.Range<Placeholder>>,
    val density: Density,
    resolver: FontFamily.Resolver,
    /** Locales used when [style] names none. */
    defaultLocaleList: LocaleList,
) : ParagraphIntrinsics {
    val baseSize: Float = style.fontSize.let {
        when {
            it.isUnspecified -> 14f
            // At paragraph level, em is taken against 14, so 1.5.em gives 21px.
            it.isEm -> it.value * 14f // em relative to a nominal parent
            else -> with(density) { it.toPx() }
        }
    }
    val locale: Locale = (style.localeList ?: defaultLocaleList).firstOrNull()?.let { Locale.forLanguageTag(it.toLanguageTag()) }
        ?: Locale.getDefault()

    /** [FontManager.revision] this set was resolved against; a newer revision means the fonts are stale. */
    private val builtRevision: Int = FontManager.revision

    val runs: List<TextRun>
    val glyphs: String
    /** Advance of the glyph starting at every char index; 0 on low surrogates and ignorables. */
    val advances = FloatArray(text.length)
    /**
     * Sums are kept in double so long texts don't drift; prefix[k] is the sum of advances[0, k).
     * With advances 5, 7, 3 this is 0, 5, 12, 15, so width(1, 3) is 10.
     */
    private val prefix = DoubleArray(text.length + 1)
    val lineHeightPx: Float
    /** The raw specified line height: NaN when unspecified, otherwise this value, unrounded. */
    val lineHeightSpec: Float
    /** Kern adjustments folded into [advances], kept apart so the ink width can give them back. */
    private var kerns: FloatArray? = null
    val align: TextAlign
    val firstIndent: Float
    val restIndent: Float
    val shifted: Boolean

    /** Whitespace count before each char. */
    private val spaceCounts: IntArray by lazy {
        val counts = IntArray(text.length + 1)
        // counts[k] is the whitespace before index k. For "a b c" this is 0, 0, 1, 1, 2, 2.
        for (k in text.indices) counts[k + 1] = counts[k] + if (Character.isWhitespace(text[k])) 1 else 0
        counts
    }

    /** Whitespace chars in [from, to). */
    fun spaces(from: Int, to: Int): Int = if (to <= from) 0 else spaceCounts[to] - spaceCounts[from]

    /** The first-line indent applies at paragraph starts (after a `\n`) only; other lines get the rest indent. */
    fun indentAt(lineStart: Int): Float = if (lineStart > 0 && text[lineStart - 1] != '\n') restIndent else firstIndent

    init {
        val base = style.toSpanStyle()
        val spans = annotations.mapNotNull { r ->
            (r.item as? SpanStyle)?.let { AnnotatedString.Range(it, r.start.coerceIn(0, text.length), r.end.coerceIn(0, text.length)) }
        }
        // Run boundaries: span edges plus placeholder edges.
        val b = if (spans.isEmpty() && placeholders.isEmpty()) {
            // For empty text the single boundary gives no segments, so the fallback run below is
            // used.
            if (text.isEmpty()) intArrayOf(0) else intArrayOf(0, text.length)
        } else {
            val sorted = sortedSetOf(0, text.length)
            for (s in spans) { sorted.add(s.start); sorted.add(s.end) }
            for (p in placeholders) { sorted.add(p.start.coerceIn(0, text.length)); sorted.add(p.end.coerceIn(0, text.length)) }
            sorted.toIntArray()
        }
        val lists = ArrayList<TextRun>()
        // Runs with the same face name and size share one PolyFont, which shift also reads back.
        val fonts = HashMap<Pair<String, Float>, PolyFont>()
        for (i in 0 until b.size - 1) {
            val s = b[i]; val e = b[i + 1]
            if (s >= e) continue
            // Every span covering the segment applies in order; a later brush replaces an
            // earlier colour and vice versa, while decoration and shadow inherit individually.
            var span = base
            var color: Color = Color.Unspecified
            var brush: Brush? = null
            var brushAlpha = Float.NaN
            var decoration: TextDecoration? = null
            var shadow: Shadow? = null
            for (sp in spans) {
                // Segments are cut at every span edge, so a span either covers the whole segment
                // or doesn't touch it.
                if (sp.start > s || sp.end < e) continue
                span = span.merge(sp.item)
                if (sp.item.brush != null) {
                    // An active brush keeps its alpha unless this span sets its own.
                    if (brush == null || !sp.item.alpha.isNaN()) brushAlpha = sp.item.alpha
                    brush = sp.item.brush
                    // A new brush replaces any preceding flat colour.
                    color = Color.Unspecified
                } else if (sp.item.color != Color.Unspecified) {
                    color = sp.item.color
                    brush = null
                    brushAlpha = Float.NaN
                }
                sp.item.textDecoration?.let { decoration = it }
                sp.item.shadow?.let { shadow = it }
            }
            // SpanStyle properties may be null: fall back to the defaults before resolving.
            val family = span.fontFamily
            val weight = span.fontWeight ?: FontWeight.Normal
            val italic = span.fontStyle ?: FontStyle.Normal
            val synthesis = span.fontSynthesis ?: FontSynthesis.All
            val loaded = resolver.resolve(family, weight, italic, synthesis).value
            val resolvedName = faceName(loaded)
            // A size equal to the paragraph's reuses baseSize. Otherwise em resolves against
            // baseSize, so 2.em on a 14px base gives 28px.
            val newSize = if (span.fontSize == style.fontSize) baseSize else px(span.fontSize, baseSize)
            // Faux italic only when italic is asked of a non-italic face and synthesis allows style.
            val faux = span.fontStyle == FontStyle.Italic &&
                (loaded as? LoadedFace)?.italic != true &&
                (synthesis == FontSynthesis.All || synthesis == FontSynthesis.Style)
            // Faux italic slant less the user's own skew.
            val skewX = (if (faux) 0.25f else 0f) - (span.textGeometricTransform?.skewX ?: 0f)
            // Non-positive or non-finite scales fall back to 1.
            val scaleX = span.textGeometricTransform?.scaleX
                ?.takeIf { it > 0f && it.isFinite() } ?: 1f
            // Faux bold only when a bold weight is asked of a lighter face, never for
            // Minecraft fonts, and only if synthesis allows weight.
            val bold = weight.weight >= 600 && faceWeight(loaded, resolvedName) < 600 &&
                !McFonts.isMinecraft(resolvedName) &&
                (synthesis == FontSynthesis.All || synthesis == FontSynthesis.Weight)
            val tracking = when {
                span.letterSpacing.isUnspecified -> 0f
                // Em letter spacing is relative to this run's size, not the base: 0.1.em at 20px
                // gives 2px per glyph.
                span.letterSpacing.isEm -> span.letterSpacing.value * newSize
                else -> with(density) { span.letterSpacing.toPx() }
            }
            lists.add(
                TextRun(
                    start = s,
                    end = e,
                    // Cached by (name, size) so runs over the same face share one PolyFont.
                    font = fonts.getOrPut(resolvedName to newSize) { PolyFont(resolvedName, newSize) },
                    style = span,
                    color = color,
                    decoration = decoration,
                    shadow = shadow,
                    skewX = skewX,
                    scaleX = scaleX,
                    tracking = tracking,
                    fauxBoldWidth = if (bold) fakeBoldWidth(newSize) else 0f,
                    placeholder = placeholders.firstOrNull { ph -> ph.start <= s && ph.end >= e }?.item,
                    brush = brush,
                    brushAlpha = brushAlpha,
                    // Em-relative baseline-shift, resolved against this run's own ascent.
                    shift = span.baselineShift?.multiplier?.takeIf { it.isFinite() && it != 0f }
                        ?.let { it * fonts.getValue(resolvedName to newSize).metrics.ascent }
                        ?: 0f,
                ),
            )
        }
        // Empty text yields no segments. This run keeps runs non-empty, which runs.first() and
        // runAt rely on.
        if (lists.isEmpty()) lists.add(
            TextRun(0, 0, PolyFont(faceName(
                resolver.resolve(base.fontFamily, base.fontWeight ?: FontWeight.Normal, base.fontStyle ?: FontStyle.Normal).value,
            ), baseSize), base),
        )
        runs = lists
        glyphs = Icu.shape(text)
        val rasterizer = PolyGlyphPage.rasterizer
        // The emoji face, looked up once for all runs.
        val emoji = rasterizer?.emoji()
        for (r in runs) {
            // Only the placeholder's first char gets an advance, so width() over the placeholder
            // returns its full width.
            if (r.placeholder != null) { advances[r.start] = placeholderSize(r.placeholder.width, r); continue }
            val tracking = r.tracking
            val scaleX = r.scaleX
            val minecraft = McFonts.isMinecraft(r.font.name)
            // The run's kerning face, resolved once per run; none for Minecraft fonts.
            val face = if (minecraft) null else PolyGlyphPage.rasterizer?.face(r.font.name)
            val advanceScale = r.font.size * scaleX
            // The previous kernable glyph and its index; -1 when the last glyph can't kern.
            var prevGlyph = 0
            var prevEnd = -1
            var i = r.start
            while (i < r.end) {
                val c = glyphs.codePointAt(i)
                val cLen = Character.charCount(c)
                val invisible = PolyGlyphPage.isIgnorable(c)
                // Emoji sequences are measured whole; the advance lands on the sequence's first char.
                val sequence = if (!minecraft && emoji != null && !invisible) PolyGlyphPage.sequence(emoji, glyphs, i, r.end) else 0L
                if (sequence != 0L) {
                    val end = sequence.toInt()
                    advances[i] = r.font.measureTextWidth(glyphs.substring(i, end)) * scaleX + tracking
                    // An emoji breaks the kerning chain.
                    prevEnd = -1; i = end; continue
                }
                // A following U+FE0F asks for emoji presentation.
                val vs16 = !minecraft && i + cLen < glyphs.length && glyphs.codePointAt(i + cLen) == 0xFE0F
                advances[i] = when {
                    // '\n' and U+FFFF take no horizontal space.
                    c == '\n'.code || c == 0xFFFF -> 0f
                    invisible -> 0f
                    else -> Advances.of(r.font, c, vs16) * scaleX + tracking
                }
                if (face != null && !invisible) {
                    val g = if (PolyGlyphPage.kernable(c)) face.glyph(c) else 0
                    // A kern is added to the previous glyph's advance, so it widens or narrows the
                    // gap before glyph g. It is scaled by size and scaleX: a kern of -0.05 at size
                    // 20 and scale 1 is -1px.
                    if (g != 0 && prevEnd >= 0) prevGlyph.let { kern(prevEnd, face.kern(it, g) * advanceScale) }
                    // A glyph that can't kern resets prevEnd, so the next glyph gets no kern
                    // against it.
                    prevGlyph = g; prevEnd = if (g != 0) i else -1
                }
                i += cLen
            }
        }
        // Built only after kerning, so widths include the kerns folded into the advances.
        for (idx in advances.indices) prefix[idx + 1] = prefix[idx] + advances[idx]
        // runs is never empty here, so first() is safe.
        val naturalHeight = runs.drop(1).fold(runs.first().metrics.spacing) { h, r -> max(h, r.metrics.spacing) }
        // A specified line height wins; otherwise the tallest run's spacing, rounded.
        lineHeightSpec = if (style.lineHeight.isSpecified) px(style.lineHeight, naturalHeight) else Float.NaN
        // A specified height stays unrounded; only the natural height is rounded, so 17.6 becomes
        // 18.
        lineHeightPx = if (style.lineHeight.isSpecified) lineHeightSpec else round(naturalHeight)
        align = style.textAlign
        // A non-finite indent counts as 0.
        firstIndent = style.textIndent?.let { px(it.firstLine, 0f) }?.takeIf { it.isFinite() } ?: 0f
        restIndent = style.textIndent?.let { px(it.restLine, 0f) }?.takeIf { it.isFinite() } ?: 0f
        // Only non-placeholder runs with a baseline shift set this flag.
        shifted = runs.any { it.shift != 0f && it.placeholder == null }
    }

    fun px(unit: TextUnit, fallback: Float): Float = when {
        unit.isUnspecified -> fallback
        unit.isEm -> unit.value * baseSize
        else -> with(density) { unit.toPx() }
    }

    /** A placeholder's width: unit-relative against its own run, not the paragraph base. */
    fun placeholderSize(unit: TextUnit, run: TextRun): Float = when {
        unit.isUnspecified -> 0f
        // A 2.em placeholder in a 10px run is 20px wide, whatever the base size.
        unit.isEm -> unit.value * run.font.size
        else -> with(density) { unit.toPx() }
    }

    /** Weight of the resolved face: its own when it is a loaded face, else what FontManager reports for the name. */
    private fun faceWeight(loaded: Any, name: String): Int =
        (loaded as? LoadedFace)?.weight ?: FontManager.weightOf(name)

    /** Folds a kern adjustment into a glyph's advance and records it apart so the ink width can give it back. */
    private fun kern(at: Int, amount: Float) {
        // Zero kerns are skipped, so kerns is allocated only when some kern applies.
        if (amount == 0f) return
        advances[at] += amount
        (kerns ?: FloatArray(text.length).also { kerns = it })[at] = amount
    }

    /** The kern a glyph folded into its advance, 0 where none applied. */
    fun kernAfter(at: Int): Float = kerns?.getOrNull(at) ?: 0f

    /** [s, e)'s ink width: the advance less the kern after its final glyph. */
    fun inkWidth(s: Int, e: Int): Float = if (e <= s) 0f else width(s, e) - kernAfter(e - 1)

    /** Index of the run containing [offset], by binary search over starts. */
    fun runIndexAt(offset: Int): Int {
        var lo = 0; var hi = runs.size - 1
        // Upper-mid rounding keeps the loop moving when hi is lo + 1, and the result is the last
        // run whose start is at most offset. With runs starting at 0, 5 and 9, offset 7 gives 1,
        // and offsets before 5 give 0.
        while (lo < hi) { val mid = (lo + hi + 1) ushr 1; if (runs[mid].start <= offset) lo = mid else hi = mid - 1 }
        return lo
    }

    fun runAt(offset: Int): TextRun = runs[runIndexAt(offset)]

    /** Advance in px of [start, end), O(1) via the prefix sums. */
    fun width(start: Int, end: Int): Float =
        if (end <= start) 0f else (prefix[end] - prefix[start]).toFloat()

    override val maxIntrinsicWidth: Float by lazy {
        // The widest hard line, each with the first-line indent.
        var best = 0f; var cur = 0f
        for (i in text.indices) {
            // A '\n' has zero advance, so each hard line's width ends at its break.
            if (text[i] == '\n') { best = max(best, cur + firstIndent); cur = 0f } else cur += advances[i]
        }
        max(best, cur + firstIndent)
    }

    override val minIntrinsicWidth: Float by lazy {
        // The widest unbreakable stretch, trailing whitespace excluded, plus its line's indent.
        val bi = BreakIterator.getLineInstance(locale).also { it.setText(text) }
        var best = firstIndent
        var from = bi.first()
        while (true) {
            val to = bi.next()
            if (to == BreakIterator.DONE) break
            var end = to
            while (end > from && text[end - 1].isWhitespace()) end--
            best = max(best, width(from, end) + indentAt(from))
            from = to
        }
        best
    }

    override val hasStaleResolvedFonts: Boolean
        get() = builtRevision != FontManager.revision
}
