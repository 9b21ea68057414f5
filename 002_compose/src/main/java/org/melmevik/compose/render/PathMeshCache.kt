package org.melmevik.compose.render

/**
 * Access-ordered map: once it holds more than 64 entries, the least recently used one is evicted.
 */
internal class PathMeshCache :
    LinkedHashMap<PolyTessellator.PathKey, PolyTessellator.PathMesh>(16, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<PolyTessellator.PathKey, PolyTessellator.PathMesh>?) =
        size > 64
}
