/*
 * PolyText is the Compose PlatformText backend: it builds paragraphs and their intrinsics,
 * supplies font-family resolvers backed by its own typeface loader, and finds grapheme-cluster
 * boundaries. A paragraph built from raw text first goes through Intrinsics.of, then is wrapped in
 * a PolyParagraph whose width limit comes from the constraints. The typeface loader maps each font
 * to a registered key and resolves families through GenericFonts and FontManager. All break
 * lookups on one thread share a single BreakIterator, which is given new text only when the text
 * changes.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.FontHinting
import androidx.compose.ui.text.FontRasterizationSettings
import androidx.compose.ui.text.FontSmoothing
import androidx.compose.ui.text.ParagraphIntrinsics
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlatformParagraph
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.PlatformTypefacesLoader
import androidx.compose.ui.text.font.createPlatformFontFamilyResolver
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.text.platform.PlatformText
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import org.melmevik.compose.render.FontManager
import org.melmevik.compose.text.McFonts
import java.text.BreakIterator
import kotlin.coroutines.CoroutineContext

internal object PolyText : PlatformText {

    /**
     * The cache key follows [FontManager.familyRevision], so cached families are re-resolved
     * whenever the registered fonts change.
     */
    val typefaces: PlatformTypefacesLoader = object : PlatformTypefacesLoader {
        // A PolyFontSource yields its register() result, otherwise a McFonts.Source yields its
        // key, and any other Font type yields null.
        override fun loadBlocking(font: Font): Any? =
            (font as? PolyFontSource)?.register() ?: (font as? McFonts.Source)?.key

        // This uses the same lookup as loadBlocking without suspending, so blocking and async
        // loads give the same result.
        override suspend fun awaitLoad(font: Font): Any? =
            (font as? PolyFontSource)?.register() ?: (font as? McFonts.Source)?.key

        // GenericFonts.resolve first maps the family, then FontManager picks the face for the
        // numeric weight, for example 700 for Bold.
        override fun loadPlatformTypes(fontFamily: FontFamily, fontWeight: FontWeight, fontStyle: FontStyle): Any =
            FontManager.resolveWeight(GenericFonts.resolve(fontFamily), fontWeight.weight)

        override val cacheKey: Any get() = FontManager.familyRevision

        override val fontCollection: Any = Unit
    }

    override fun createParagraph(
        text: String, style: TextStyle, annotations: List<AnnotatedString.Range<out AnnotatedString.Annotation>>,
        placeholders: List<AnnotatedString.Range<Placeholder>>, maxLines: Int, overflow: TextOverflow,
        constraints: Constraints, density: Density, fontFamilyResolver: FontFamily.Resolver,
        defaultLocaleList: LocaleList,
    ): PlatformParagraph = createParagraph(
        paragraphIntrinsics = createParagraphIntrinsics(text, style, annotations, placeholders, density, fontFamilyResolver, defaultLocaleList),
        maxLines = maxLines,
        overflow = overflow,
        constraints = constraints,
    )

    /**
     * The cast means only intrinsics made by createParagraphIntrinsics here are accepted; any
     * other ParagraphIntrinsics throws ClassCastException.
     */
    override fun createParagraph(
        paragraphIntrinsics: ParagraphIntrinsics, maxLines: Int, overflow: TextOverflow, constraints: Constraints,
    ): PlatformParagraph = PolyParagraph(
        intr = paragraphIntrinsics as PolyIntrinsics,
        maxLines = maxLines,
        overflow = overflow,
        maxWidth = when {
            // Constraints with maxWidth 200 give 200f, while unbounded width gives PolyParagraph
            // no width limit.
            constraints.hasBoundedWidth -> constraints.maxWidth.toFloat()
            else -> Float.POSITIVE_INFINITY
        },
    )

    override fun createParagraphIntrinsics(
        text: String, style: TextStyle, annotations: List<AnnotatedString.Range<out AnnotatedString.Annotation>>,
        placeholders: List<AnnotatedString.Range<Placeholder>>, density: Density,
        fontFamilyResolver: FontFamily.Resolver, defaultLocaleList: LocaleList,
    ): ParagraphIntrinsics = Intrinsics.of(text, style, annotations, placeholders, density, fontFamilyResolver, defaultLocaleList)

    override fun createFontFamilyResolver(): FontFamily.Resolver =
        createPlatformFontFamilyResolver(backend = typefaces)

    /**
     * Same loader as above, but asynchronous loads run in the given coroutine context.
     */
    override fun createFontFamilyResolver(coroutineContext: CoroutineContext): FontFamily.Resolver =
        createPlatformFontFamilyResolver(backend = typefaces, coroutineContext = coroutineContext)

    // BreakIterators are not thread-safe — one cached instance per thread.
    private class Breaks {
        // A character instance breaks on grapheme clusters, so a surrogate pair or a base letter
        // plus a combining mark counts as one unit.
        val iterator: BreakIterator = BreakIterator.getCharacterInstance()
        // This holds the last text given to setText, so calls with the same text can skip
        // resetting the iterator.
        var text: String? = null
    }

    /**
     * withInitial creates a thread's Breaks on that thread's first get.
     */
    private val charBreaks = ThreadLocal.withInitial { Breaks() }

    private fun breaks(text: String): BreakIterator = charBreaks.get().iterator.apply {
        // The identity check is cheap, and the equality check catches an equal string held by
        // another instance, so calling twice with "abc" reuses the iterator state.
        if (charBreaks.get().text !== text && charBreaks.get().text != text) {
            setText(text)
            charBreaks.get().text = text
        }
    }

    /**
     * The index is clamped because preceding rejects out-of-range offsets; when there is no
     * earlier boundary, DONE becomes 0, for example "ab" at index 0 gives 0.
     */
    override fun findPrecedingBreak(text: String, index: Int): Int =
        breaks(text).preceding(index.coerceIn(0, text.length)).takeIf { it != BreakIterator.DONE } ?: 0

    /**
     * following at the end returns DONE, which becomes text.length; for example "ab" at index 5 is
     * clamped to 2 and gives 2.
     */
    override fun findFollowingBreak(text: String, index: Int): Int =
        breaks(text).following(index.coerceIn(0, text.length)).takeIf { it != BreakIterator.DONE } ?: text.length

    /**
     * These fixed settings use anti-aliased smoothing and slight hinting.
     */
    override val defaultFontRasterizationSettings: FontRasterizationSettings =
        FontRasterizationSettings(
            FontSmoothing.AntiAlias,
            FontHinting.Slight,
            true,
            false,
        )
}
