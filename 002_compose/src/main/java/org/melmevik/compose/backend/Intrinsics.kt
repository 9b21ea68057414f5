/*
 * Caches PolyIntrinsics per text, style, annotations, placeholders, density, font resolver, font
 * revision and locales, so repeated measurements of identical text reuse one built instance. A
 * bounded least-recently-used map holds the entries.
 */
package org.melmevik.compose.backend

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.unit.Density
import org.melmevik.compose.render.FontManager

internal object Intrinsics {

    private class Key(
        val text: String,
        val style: TextStyle,
        val annotations: List<AnnotatedString.Range<out AnnotatedString.Annotation>>,
        val placeholders: List<AnnotatedString.Range<Placeholder>>,
        val density: Density,
        val resolver: FontFamily.Resolver,
        val fonts: Int,
        val locales: LocaleList,
    ) {
        /**
         * The hash leaves out density, resolver, fonts and locales. Keys that differ only in those share a
         * bucket, and equals still tells them apart.
         */
        private val hash = ((text.hashCode() * 31 + style.hashCode()) * 31 + annotations.hashCode()) * 31 + placeholders.hashCode()
        override fun hashCode() = hash
        /**
         * The stored hash is compared first as a quick reject. The resolver is compared by
         * identity, so an equal but distinct resolver misses the cache.
         */
        override fun equals(other: Any?): Boolean = other is Key && hash == other.hash && fonts == other.fonts && placeholders == other.placeholders && resolver === other.resolver && text == other.text && style == other.style && density == other.density && annotations == other.annotations && locales == other.locales
    }

    private const val MAX_CACHED = 256
    /**
     * The map uses access order, so each lookup marks an entry as recently used. Inserting the
     * 257th entry evicts the least recently used one.
     */
    private val cache = object : LinkedHashMap<Key, PolyIntrinsics>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Key, PolyIntrinsics>) = size > MAX_CACHED
    }

    fun of(text: String, style: TextStyle, annotations: List<AnnotatedString.Range<out AnnotatedString.Annotation>>, placeholders: List<AnnotatedString.Range<Placeholder>>, density: Density, resolver: FontFamily.Resolver, defaultLocaleList: LocaleList): PolyIntrinsics {
        // Copy into a plain Density so keys compare by scale values
        val density = Density(density.density, density.fontScale)
        // FontManager.revision is part of the key, so entries built before a font change never
        // match after it.
        val key = Key(text, style, annotations, placeholders, density, resolver, FontManager.revision, defaultLocaleList)
        // The lock covers only map access. Two threads missing at once may both build, and the
        // later put replaces the earlier.
        synchronized(cache) { cache[key] }?.let { return it }
        val built = PolyIntrinsics(text, style, annotations, placeholders, density, resolver, defaultLocaleList)
        synchronized(cache) { cache[key] = built }
        return built
    }
}
