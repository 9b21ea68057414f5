/*
 * Runs one Compose composition over a RootNode and decides, per call, whether to run a full
 * layout, only re-measure node content, or do nothing. layout records the applier change count,
 * the tracker counters, the parent size and the font revision. layoutIfChanged compares these with
 * current values to pick the cheapest path. revision grows on every pass that produced different
 * output, so callers can tell when to redraw.
 */
package org.melmevik.compose.runtime

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition
import org.melmevik.compose.layout.PolyLayoutEngine
import org.melmevik.compose.node.ChangeTracker
import org.melmevik.compose.node.PolyNode
import org.melmevik.compose.node.RootNode
import org.melmevik.compose.render.FontManager

class PolyComposeRuntime(
    private val host: PolyComposeClock = PolyComposeHost.huds,
) {
    val root = RootNode()
    private val applier = PolyApplier(root)
    private val composition = Composition(applier, host.recomposer)

    /**
     * A value of -1 forces the next layoutIfChanged to run a full layout. setContent and
     * invalidateLayout set it.
     */
    @Volatile
    private var laidOutChanges = -1L
    private var laidOutLayout = -1L
    private var laidOutPaint = 0L
    /**
     * NaN never equals any size, so the first check always runs a full layout.
     */
    private var laidOutW = Float.NaN
    private var laidOutH = Float.NaN
    private var laidOutFonts = -1

    private val changes: Long get() = applier.changes
    private val tracker: ChangeTracker get() = applier.tracker
    @Volatile
    private var contentStale = false

    var revision = 0L
        private set

    fun setContent(content: @Composable () -> Unit) {
        laidOutChanges = -1L
        composition.setContent(content)
    }

    /** Advances the host clock, then lays out the tree. */
    fun frame(parentWidth: Float, parentHeight: Float, nanos: Long = System.nanoTime()) {
        host.frame(nanos)
        layout(parentWidth, parentHeight)
    }

    fun layout(parentWidth: Float, parentHeight: Float) {
        revision++
        contentStale = false
        laidOutChanges = changes
        laidOutW = parentWidth
        laidOutH = parentHeight
        laidOutFonts = FontManager.revision
        PolyLayoutEngine.layout(root, parentWidth, parentHeight)
        // The counters are read only after the engine and clearStyles run, so any bumps they cause
        // count as already laid out.
        tracker.clearStyles()
        laidOutLayout = tracker.layout
        laidOutPaint = tracker.paint
    }

    fun layoutIfChanged(parentWidth: Float, parentHeight: Float): Boolean {
        val seen = laidOutChanges
        val t = tracker
        // A full layout runs when none has happened yet, when the tracker's layout counter moved,
        // when the parent size changed or when fonts changed.
        if (seen == -1L || t.settle() != laidOutLayout || laidOutW != parentWidth ||
            laidOutH != parentHeight || laidOutFonts != FontManager.revision
        ) {
            layout(parentWidth, parentHeight)
            return true
        }
        val current = changes
        val paint = t.paint
        // A paint-only change is treated as seen right away. It still raises revision further
        // down.
        val painted = seen != current || paint != laidOutPaint
        if (painted) {
            laidOutChanges = current
            laidOutPaint = paint
        }
        // An explicit contentChanged request re-measures the whole tree. A size change escalates
        // to a full layout, and anything else still raises revision.
        if (contentStale) {
            contentStale = false
            val result = remeasureContent(root)
            if (result == 2) {
                layout(parentWidth, parentHeight)
            } else {
                revision++
            }
            return true
        }
        // Without a request, only the tracker's live nodes are re-measured. The whole tree is used
        // when untracked is above zero, and no work is done when live is empty.
        val result =
            if (t.live.isEmpty()) 0
            else if (t.untracked > 0) remeasureContent(root)
            else remeasureLive(t.live)
        if (result == 2) {
            layout(parentWidth, parentHeight)
            return true
        }
        if (result == 1 || painted) {
            revision++
            return true
        }
        return false
    }

    fun contentChanged() {
        contentStale = true
    }

    /**
     * Re-measures the content of [node] and its whole subtree. Returns [SIZE_CHANGED] when a size or intrinsic size
     * changed, [CONTENT_CHANGED] when only the content revision changed, or [NONE] when everything is unchanged.
     */
    private fun remeasureContent(node: PolyNode): Int {
        var result = remeasureNode(node)
        val children = node.children
        // The maximum keeps the strongest result, so one child whose size changed makes the whole
        // call return SIZE_CHANGED.
        for (i in children.indices) result = maxOf(result, remeasureContent(children[i]))
        return result
    }

    private fun remeasureLive(live: List<PolyNode>): Int {
        var result = 0
        for (i in live.indices) {
            result = maxOf(result, remeasureNode(live[i]))
        }
        return result
    }

    /**
     * Snapshots the style size, intrinsic size and content revision, runs measureContent, then
     * compares. For example, intrinsicWidth going from 40 to 48 returns SIZE_CHANGED.
     */
    private fun remeasureNode(node: PolyNode): Int {
        val s = node.style
        val width = s.width
        val height = s.height
        val intrinsicW = node.intrinsicWidth
        val intrinsicH = node.intrinsicHeight
        val contentRevision = node.contentRevision
        node.measureContent()
        return when {
            s.width != width || s.height != height ||
                node.intrinsicWidth != intrinsicW ||
                node.intrinsicHeight != intrinsicH -> SIZE_CHANGED
            node.contentRevision != contentRevision -> CONTENT_CHANGED
            else -> NONE
        }
    }

    fun invalidateLayout() {
        laidOutChanges = -1L
    }

    fun dispose() {
        composition.dispose()
    }

    /**
     * The codes are ordered so that maxOf picks the most severe one.
     */
    private companion object {
        const val NONE = 0
        const val CONTENT_CHANGED = 1
        const val SIZE_CHANGED = 2
    }
}
