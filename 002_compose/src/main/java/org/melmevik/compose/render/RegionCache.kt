package org.melmevik.compose.render

/**
 * Access-ordered map: once it holds more than 16 entries, the least recently used one is evicted.
 */
internal class RegionCache :
    LinkedHashMap<PolyTessellator.RegionKey, PolyTessellator.RegionEntry>(16, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<PolyTessellator.RegionKey, PolyTessellator.RegionEntry>?) =
        size > 16
}
