package org.melmevik.compose.render

/**
 * Orders region pieces by ascending t.
 */
internal class RegionPieceByTComparator : Comparator<PolyTessellator.RegionPiece> {
    override fun compare(a: PolyTessellator.RegionPiece, b: PolyTessellator.RegionPiece) =
        compareValues(a.t, b.t)
}
