package org.melmevik.compose.render

/**
 * Sorts edge indexes by their ay value.
 */
internal class RegionEdgesByStartYComparator(val edges: PolyTessellator.RegionEdges) : Comparator<Int> {
    override fun compare(a: Int, b: Int) = compareValues(edges.ay[a], edges.ay[b])
}
