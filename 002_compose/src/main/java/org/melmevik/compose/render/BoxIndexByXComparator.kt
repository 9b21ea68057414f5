package org.melmevik.compose.render

import kotlin.jvm.internal.Ref.ObjectRef

internal class BoxIndexByXComparator(val boxes: ObjectRef<FloatArray>) : Comparator<Int> {
    /**
     * Compares the float at the index itself, while the Y comparator uses the one after it.
     */
    override fun compare(a: Int, b: Int) = compareValues(boxes.element[a], boxes.element[b])
}
