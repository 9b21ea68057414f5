package org.melmevik.compose.render

internal class BoxIndexByYComparator(val boxes: FloatArray) : Comparator<Int> {
    /**
     * Compares the float after the index, while the X comparator uses the index itself.
     */
    override fun compare(a: Int, b: Int) = compareValues(boxes[a + 1], boxes[b + 1])
}
