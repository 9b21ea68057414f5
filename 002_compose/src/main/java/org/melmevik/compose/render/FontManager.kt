package org.melmevik.compose.render

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import java.util.concurrent.ConcurrentHashMap
import org.apache.logging.log4j.LogManager
import org.melmevik.compose.host.HostErrors

/**
 * The fonts text renders with, by name: the bytes of each registered font, the weight ladder of
 * each family (weight -> the registered font drawn for it) and the font behind `__default__`.
 *
 * [revision] moves on every change, metrics invalidations included, so caches keyed on it
 * (measurements, metrics, faces) refresh. [familyRevision] moves only when names, bytes, weights
 * or the default change, so resolved families are re-resolved. [observedRevision] mirrors
 * [revision] as Compose state, so drawing that reads it is redrawn after a change.
 */
object FontManager {
    private val LOGGER = LogManager.getLogger("PolyCompose/Fonts")

    private const val DEFAULT = "__default__"
    private const val NORMAL = 400

    private val fonts = ConcurrentHashMap<String, ByteArray>()

    /** family -> weight -> font name; each map is replaced whole, never changed in place. */
    private val ladders = ConcurrentHashMap<String, Map<Int, String>>()

    /** Weight each font name was registered for by [registerWeight]. */
    private val weights = ConcurrentHashMap<String, Int>()

    @Volatile
    private var defaultFamily: String? = null

    @Volatile
    var revision: Int = 0
        private set

    @Volatile
    var familyRevision: Int = 0
        private set

    val observedRevision: MutableIntState = mutableIntStateOf(0)

    /**
     * The bytes registered under [name], the same array on every call until it is replaced; null
     * when none is. `__default__` gives the default family's bytes.
     */
    @JvmStatic
    fun fontData(name: String): ByteArray? =
        if (name == DEFAULT) defaultFamily?.let { fonts[it] } ?: fonts[DEFAULT] else fonts[name]

    /**
     * Registers [bytes] under [name], replacing what was there. Bytes that are not a readable
     * TrueType/OpenType font are refused (false), so the rasterizer never parses them.
     */
    @JvmStatic
    fun register(name: String, bytes: ByteArray): Boolean {
        if (!isReadableFont(bytes)) {
            LOGGER.warn("Not a readable font, not registered: {}", name)
            return false
        }
        synchronized(this) {
            fonts[name] = bytes
            familiesChanged()
        }
        return true
    }

    /** Reads the class path resource [path] through [loader] and registers it as [family]. */
    @JvmStatic
    fun loadFromResource(path: String, family: String, loader: ClassLoader?): Boolean {
        val bytes = try {
            (loader ?: FontManager::class.java.classLoader).getResourceAsStream(path)?.use { it.readBytes() }
        } catch (e: Exception) {
            HostErrors.warn("Failed to read font $path", e, LOGGER)
            return false
        }
        if (bytes == null) {
            LOGGER.warn("Font resource not found: {}", path)
            return false
        }
        return register(family, bytes)
    }

    /**
     * Draws [family] at [weight] with the font registered as [target]. The target must be
     * registered first; an unknown target is refused (false), so no weight resolves to a font
     * without bytes.
     */
    @JvmStatic
    fun registerWeight(family: String, weight: Int, target: String): Boolean {
        if (fontData(target) == null) {
            LOGGER.warn("Font {} is not registered; weight {} of {} not set", target, weight, family)
            return false
        }
        synchronized(this) {
            ladders[family] = (ladders[family] ?: emptyMap()) + (weight to target)
            weights[target] = weight
            familiesChanged()
        }
        return true
    }

    /**
     * The font name [family] draws with at [weight], by the CSS weight-matching rules over its
     * ladder; the family's own font stands at 400 unless a font is registered for 400. [family]
     * itself when it has no ladder or its own font is the closest. `__default__` follows the
     * default family's ladder.
     */
    @JvmStatic
    fun resolveWeight(family: String, weight: Int): String {
        val base = if (family == DEFAULT) defaultFamily ?: return family else family
        val ladder = ladders[base] ?: return family
        val available = if (NORMAL in ladder || fonts[base] == null) ladder else ladder + (NORMAL to base)
        val chosen = available.getValue(closest(available.keys, weight))
        return if (chosen == base) family else chosen
    }

    /**
     * CSS font matching: an exact weight wins; from 400 to 500 heavier weights up to 500 come
     * next, then lighter ones, then heavier; below 400 lighter first; above 500 heavier first.
     */
    private fun closest(available: Set<Int>, weight: Int): Int {
        if (weight in available) return weight
        val lighter = available.filter { it < weight }.maxOrNull()
        val heavier = available.filter { it > weight }.minOrNull()
        return when {
            weight in NORMAL..500 -> available.filter { it in weight..500 }.minOrNull() ?: lighter ?: heavier!!
            weight < NORMAL -> lighter ?: heavier!!
            else -> heavier ?: lighter!!
        }
    }

    /** The weight [name] was registered for in a ladder; 400 for any other font. */
    @JvmStatic
    fun weightOf(name: String): Int = weights[if (name == DEFAULT) defaultFamily ?: name else name] ?: NORMAL

    /** Makes `__default__` draw with [family] and follow its weight ladder. */
    @JvmStatic
    fun setDefault(family: String) {
        synchronized(this) {
            defaultFamily = family
            familiesChanged()
        }
    }

    /**
     * Drops every cached measurement and metric: glyphs or fonts behind the registered names
     * changed (a resource reload, emoji decoded, custom emoji registered).
     */
    @JvmStatic
    fun invalidateMetrics() {
        synchronized(this) { bump() }
    }

    private fun familiesChanged() {
        familyRevision++
        bump()
    }

    private fun bump() {
        revision++
        observedRevision.intValue = revision
    }
}
