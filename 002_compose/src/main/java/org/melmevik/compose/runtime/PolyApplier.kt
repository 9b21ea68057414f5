/*
 * Applies Compose tree edits to a PolyNode tree: inserts, removals, moves and clears fix parent
 * links, attach or detach nodes from one shared ChangeTracker, and bump its layout counter so the
 * runtime sees that layout is needed.
 */
package org.melmevik.compose.runtime

import androidx.compose.runtime.AbstractApplier
import org.melmevik.compose.node.ChangeTracker
import org.melmevik.compose.node.PolyNode

class PolyApplier(root: PolyNode) : AbstractApplier<PolyNode>(root) {

    var changes = 0L
        private set

    internal val tracker = ChangeTracker()

    init {
        root.attach(tracker)
    }

    override fun onEndChanges() {
        // Counts finished change batches. PolyComposeRuntime compares this count with the last one
        // it saw.
        changes++
        if (tracker.untracked > 0) tracker.layout++
    }

    override fun insertTopDown(index: Int, instance: PolyNode) {
        instance.parent = current
        current.children.add(index, instance)
        instance.attach(tracker)
        tracker.layout++
    }

    /**
     * Nodes are linked top-down only, so the bottom-up pass does nothing.
     */
    override fun insertBottomUp(index: Int, instance: PolyNode) {}

    override fun remove(index: Int, count: Int) {
        repeat(count) {
            val removed = current.children.removeAt(index)
            removed.parent = null
            removed.detach()
        }
        tracker.layout++
    }

    override fun move(from: Int, to: Int, count: Int) {
        val children = current.children
        // Removing the items first shifts later indices left. For example, from 0, to 3 and count
        // 1 insert at index 2.
        val target = if (to > from) to - count else to
        val moved = ArrayList(children.subList(from, from + count))
        repeat(count) { children.removeAt(from) }
        children.addAll(target, moved)
        tracker.layout++
    }

    override fun onClear() {
        root.children.forEach {
            it.parent = null
            it.detach()
        }
        root.children.clear()
        tracker.layout++
    }
}
