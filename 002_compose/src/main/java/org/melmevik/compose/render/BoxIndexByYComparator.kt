package org.melmevik.compose.render

import kotlin.jvm.internal.Ref.ObjectRef

internal class BoxIndexByYComparator(val boxes: ObjectRef<FloatArray>) : Comparator<Int> {
    /**
     * Compares the float after the index, while the X comparator uses the index itself.
     */
    override fun compare(a: Int, b: Int) = compareValues(boxes.element[a + 1], boxes.element[b + 1])
}
