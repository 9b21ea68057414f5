package org.melmevik.compose.render

/**
 * Access-ordered map: once it holds more than 32 entries, the least recently used one is evicted.
 */
internal class RRectShapeCache :
    LinkedHashMap<PolyTessellator.RRectKey, PolyTessellator.RRectShape>(16, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<PolyTessellator.RRectKey, PolyTessellator.RRectShape>?) =
        size > 32
}
