package org.melmevik.compose.render

internal class BoxIndexByXComparator(val boxes: FloatArray) : Comparator<Int> {
    /**
     * Compares the float at the index itself, while the Y comparator uses the one after it.
     */
    override fun compare(a: Int, b: Int) = compareValues(boxes[a], boxes[b])
}
