package org.melmevik.compose.minecraft.compat.controlify

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt
import org.melmevik.compose.host.controller.focusEntryKey
import org.melmevik.compose.host.controller.focusScopeKey

/**
 * Spatial focus navigation over the live semantics tree: picks which focusable node a directional
 * move should reach, steps Next/Previous within a focus scope, and scrolls the nearest scrollable
 * container when nothing further lies in the requested direction.
 */
object SpatialNavigation {

    /** Outcome of [move]. */
    const val NONE = 0
    const val MOVED = 1
    const val SCROLLED = 2
    /**
     * BLOCKED is returned only when the focused node has a scope. Outside a scope the same
     * failures yield NONE.
     */
    const val BLOCKED = 3

    // Fraction of the smaller extent along the move axis by which a candidate may overlap the
    // origin and still count as lying ahead of it.
    private const val OVERLAP_TOLERANCE: Float = 0.3f

    // Multiplier on the perpendicular distance of a candidate outside the beam; vertical moves
    // weigh it less than sideways ones.
    private const val ORTHOGONAL_WEIGHT_SIDEWAYS: Float = 30f
    private const val ORTHOGONAL_WEIGHT_VERTICAL: Float = 4f

    // Multiplier on max(from.width, from.height), added for candidates with no perpendicular
    // overlap with the origin.
    private const val OUT_OF_BEAM_PENALTY: Float = 2f

    // Fraction of the scroller's viewport travelled per scroll step.
    private const val SCROLL_FRACTION: Float = 0.5f

    // Number of ranked candidates tried per move before giving up.
    private const val MAX_ATTEMPTS: Int = 8

    /**
     * Move focus from [from] (window bounds, never mutated) in [direction].
     *
     * Next/Previous inside a focus scope step through the scope in semantics order. Other
     * directions score every focusable node (restricted to the focused node's scope, and to the
     * scroller that still has content in that direction, if any) and focus the best-scoring one
     * that accepts. When nothing scores, focusable nodes inside [focused] are tried as entry
     * targets, and after that the scroller is scrolled one step.
     */
    /**
     * @param allowScroll whether a scroller may be scrolled when no candidate is found.
     * @param enter whether focusable nodes inside [focused] may be entered when nothing scores.
     * @param from Window-space rect the move starts from; used to score candidates.
     * @param focused Currently focused node, or null when nothing is focused.
     * @param direction Direction of the move.
     */
    fun move(
        owner: SemanticsOwner,
        from: Rect,
        focused: SemanticsNode?,
        direction: FocusDirection,
        allowScroll: Boolean = true,
        enter: Boolean = true,
    ): Int {
        val scroller = focused?.let { scrollerFor(it, direction) }
        val scope = focused?.let { scopeOf(it) }

        // Next/Previous outside any scope fall through to scoring, where score, entryKey and
        // scrollerFor all reject them, so they always end in NONE.
        if (focused != null && scope != null && (direction == FocusDirection.Next || direction == FocusDirection.Previous)) {
            return step(scope, focused, forward = direction == FocusDirection.Next)
        }

        // Unmerged, so nodes inside merged descendants are candidates too.
        val all = owner.getAllSemanticsNodes(mergingEnabled = false)
        val candidates = mutableListOf<Pair<Float, SemanticsNode>>()
        // Focusable nodes inside the focused one that don't lie ahead of it; tried as entry targets
        // when nothing scores, ordered by the edge facing the move, then by perpendicular offset.
        val furthest = mutableListOf<Triple<Float, Float, SemanticsNode>>()
        for (node in all) {
            if (focused != null && node.id == focused.id) continue
            if (scope != null && !contains(scope, node)) continue
            // While a scroller still has content this way, only its descendants are candidates.
            if (scroller != null && !contains(scroller, node)) continue
            if (!node.config.contains(SemanticsActions.RequestFocus)) continue
            val bounds = node.boundsInWindow
            // Zero-size nodes can't be scored meaningfully and are skipped.
            if (bounds.width <= 0f || bounds.height <= 0f) continue
            val score = score(from, bounds, direction)
            if (score != null) {
                candidates += score to node
            } else if (enter && focused != null && contains(focused, node)) {
                // entryKey is null only for non-directional moves, which add no entry target.
                furthest += entryKey(from, node, direction)?.let { Triple(it.first, it.second, node) }
                    ?: continue
            }
        }

        if (candidates.isEmpty()) {
            furthest.sortWith(compareBy({ it.first }, { it.second }))
            // Entering the focused node is preferred over scrolling.
            if (focusFirst(furthest.map { it.third }, focused)) return MOVED
            if (scroller != null) {
                // A scroll failure only reports BLOCKED when a scope exists. Outside one it
                // reports NONE.
                return if (allowScroll && scroll(scroller, direction)) SCROLLED
                else if (scope != null) BLOCKED else NONE
            }
            if (scope != null) return BLOCKED
        }

        // sortWith is stable, so equal scores keep semantics order.
        if (candidates.size > 1) candidates.sortWith { a, b -> a.first.compareTo(b.first) }
        if (focusFirst(candidates.map { it.second }, focused)) return MOVED
        return if (scope != null) BLOCKED else NONE
    }

    /**
     * Requests focus on the first of [candidates] (at most [MAX_ATTEMPTS]) that accepts: through
     * its focus entry when one applies, else through its RequestFocus action. A throwing entry
     * request counts as declined.
     */
    private fun focusFirst(candidates: List<SemanticsNode>, focused: SemanticsNode?): Boolean {
        // Caps the requests per move when many candidates decline.
        for (node in candidates.take(MAX_ATTEMPTS)) {
            val entry = focusEntryOf(node, focused)
            // The entry requester takes precedence. A throw or false falls back to the node's own
            // RequestFocus action.
            if (entry != null
                && runCatching { entry.requestFocus() }.getOrDefault(false)
            ) return true
            val action = node.config.getOrNull(SemanticsActions.RequestFocus)?.action ?: continue
            if (action()) return true
        }
        return false
    }

    /** Next/Previous in semantics order within [scope], wrapping at its end. */
    private fun step(scope: SemanticsNode, focused: SemanticsNode, forward: Boolean): Int {
        val nodes = mutableListOf<SemanticsNode>()
        collectFocusable(scope, focused.id, nodes)
        val ordered = if (forward) nodes else nodes.asReversed()
        val index = ordered.indexOfFirst { it.id == focused.id }
        // Nodes after the focused one, then wrap around to those before it.
        for (node in (ordered.drop(index + 1) + ordered.take(maxOf(index, 0))).take(MAX_ATTEMPTS)) {
            val entry = focusEntryOf(node, focused)
            if (entry != null && runCatching { entry.requestFocus() }.getOrDefault(false)) return MOVED
            val action = node.config.getOrNull(SemanticsActions.RequestFocus)?.action ?: continue
            // Here a throwing action counts as declined.
            if (runCatching { action() }.getOrDefault(false)) return MOVED
        }
        return BLOCKED
    }

    // Depth-first. The focused node is always included so [step] can locate it; other nodes only
    // when focusable and of non-empty size.
    private fun collectFocusable(node: SemanticsNode, focusedId: Int, out: MutableList<SemanticsNode>) {
        val b = node.boundsInWindow
        // The focused node is kept even when not focusable, so indexOfFirst in [step] finds it
        // whenever it lies under the scope.
        if (node.id == focusedId) out += node
        else if (node.config.contains(SemanticsActions.RequestFocus) && b.width > 0f && b.height > 0f) out += node
        for (child in node.children) collectFocusable(child, focusedId, out)
    }

    // Scrolls [scroller] through ScrollBy by SCROLL_FRACTION of its viewport toward [intent];
    // the axis range's reverseScrolling flips the sign.
    private fun scroll(scroller: SemanticsNode, intent: FocusDirection): Boolean {
        val action = scroller.config.getOrNull(SemanticsActions.ScrollBy)?.action ?: return false
        val b = scroller.boundsInWindow
        val vertical = intent == FocusDirection.Down || intent == FocusDirection.Up
        val axis = scroller.config.getOrNull(
            if (vertical) SemanticsProperties.VerticalScrollAxisRange
            else SemanticsProperties.HorizontalScrollAxisRange,
        )
        val wantsForward = intent == FocusDirection.Down || intent == FocusDirection.Right
        // Positive ScrollBy moves toward maxValue; reverseScrolling flips that, so the sign is +1
        // only when wantsForward differs from reverseScrolling.
        val invert = wantsForward == (axis?.reverseScrolling ?: false)
        val sign = if (invert) -1f else 1f
        // Example: a 400-high viewport scrolls 200 per step.
        val step = (if (vertical) b.height else b.width) * SCROLL_FRACTION * sign
        // A throwing ScrollBy counts as not scrolled.
        return runCatching { if (vertical) action(0f, step) else action(step, 0f) }.getOrDefault(false)
    }

    /**
     * The nearest node, starting at [node] itself, that scrolls along [intent]'s axis and still has
     * content left in that direction; null when there is none.
     */
    private fun scrollerFor(node: SemanticsNode, intent: FocusDirection): SemanticsNode? {
        // Non-directional moves never have a scroller.
        val axis = when (intent) {
            FocusDirection.Down, FocusDirection.Up -> SemanticsProperties.VerticalScrollAxisRange
            FocusDirection.Left, FocusDirection.Right -> SemanticsProperties.HorizontalScrollAxisRange
            else -> return null
        }
        val wantsForward = intent == FocusDirection.Down || intent == FocusDirection.Right
        var current: SemanticsNode? = node
        while (current != null) {
            val range = current.config.getOrNull(axis)
            if (range != null && current.config.contains(SemanticsActions.ScrollBy)) {
                val value = range.value()
                // The same 0.5 serves as slack here, so a scroll value within 0.5 of either end
                // counts as having no more content that way.
                val more = if (wantsForward != range.reverseScrolling) {
                    value < range.maxValue() - SCROLL_FRACTION
                } else {
                    value > SCROLL_FRACTION
                }
                if (more) return current
            }
            current = current.parent
        }
        return null
    }

    /** The nearest node at or above [node] that carries [focusScopeKey]. */
    private fun scopeOf(node: SemanticsNode): SemanticsNode? {
        var current: SemanticsNode? = node
        while (current != null) {
            // The node itself can be its own scope.
            if (current.config.contains(focusScopeKey)) return current
            current = current.parent
        }
        return null
    }

    /**
     * The [focusEntryKey] requester of the nearest ancestor of [node] that has one; null when that
     * ancestor already contains [focused], or when no ancestor has one.
     */
    private fun focusEntryOf(node: SemanticsNode, focused: SemanticsNode?): FocusRequester? {
        // Starts at the parent, so a node's own entry key is not used for itself.
        var parent = node.parent
        while (parent != null) {
            parent.config.getOrNull(focusEntryKey)?.let { requester ->
                return if (focused != null && contains(parent, focused)) null else requester
            }
            parent = parent.parent
        }
        return null
    }

    /**
     * True also when node is ancestor itself.
     */
    private fun contains(ancestor: SemanticsNode, node: SemanticsNode): Boolean {
        var current: SemanticsNode? = node
        while (current != null) {
            if (current.id == ancestor.id) return true
            current = current.parent
        }
        return false
    }

    // Lower sorts earlier: position of the candidate's edge facing the move, then how far off-centre
    // it sits on the perpendicular axis.
    private fun entryKey(
        origin: Rect, node: SemanticsNode, intent: FocusDirection,
    ): Pair<Float, Float>? {
        val to = node.boundsInWindow
        val edge = when (intent) {
            FocusDirection.Down -> to.top
            // Negated so that, as for Down and Right, lower sorts first. Moving Up, the largest
            // bottom comes first.
            FocusDirection.Up -> -to.bottom
            FocusDirection.Right -> to.left
            FocusDirection.Left -> -to.right
            else -> return null
        }
        val vertical = intent == FocusDirection.Up || intent == FocusDirection.Down
        val offset = if (vertical) abs(to.center.x - origin.center.x) else abs(to.center.y - origin.center.y)
        return edge to offset
    }

    /**
     * Beam-search score of [to] relative to [from] when moving in [intent]; lower is better. Null
     * when [to] doesn't lie ahead in [intent].
     */
    private fun score(from: Rect, to: Rect, intent: FocusDirection): Float? {
        val vertical = intent == FocusDirection.Up || intent == FocusDirection.Down
        val fromAlong = if (vertical) from.height else from.width
        val toAlong = if (vertical) to.height else to.width
        // Example moving Down with from height 40 and to height 20: the tolerance is 6, so a
        // candidate whose top sits up to 6 above from.bottom still counts.
        val overlapTolerance = OVERLAP_TOLERANCE * minOf(fromAlong, toAlong)

        val d: Float = when (intent) {
            FocusDirection.Down -> to.top - from.bottom; FocusDirection.Up -> from.top - to.bottom
            FocusDirection.Right -> to.left - from.right; FocusDirection.Left -> from.left - to.right
            else -> return null
        }
        if (d < -overlapTolerance) return null
        val directionOk = when (intent) {
            FocusDirection.Down -> to.center.y > from.center.y; FocusDirection.Up -> to.center.y < from.center.y
            FocusDirection.Right -> to.center.x > from.center.x; else -> to.center.x < from.center.x
        }
        // Rejects candidates that pass the edge test but whose centre isn't ahead, such as one
        // that encloses the origin.
        if (!directionOk) return null

        // Overlap within the tolerance counts as zero distance rather than a bonus.
        val clampedD = max(d, 0f)
        val parallelOverlap = if (vertical) {
            minOf(from.right, to.right) - maxOf(from.left, to.left)
        } else {
            minOf(from.bottom, to.bottom) - maxOf(from.top, to.top)
        }
        // A positive overlap on the perpendicular axis means the candidate is in the beam.
        // Otherwise the gap between them becomes the distance.
        val parallelDist = if (parallelOverlap > 0f) 0f else -parallelOverlap
        val perpFolded = if (vertical) abs(to.center.x - from.center.x) else abs(to.center.y - from.center.y)

        val orthogonalWeight = if (vertical) ORTHOGONAL_WEIGHT_VERTICAL else ORTHOGONAL_WEIGHT_SIDEWAYS
        val euclid = sqrt(clampedD * clampedD + parallelDist * parallelDist)
        val outOfBeam = if (parallelOverlap > 0f) 0f
        else OUT_OF_BEAM_PENALTY * maxOf(from.width, from.height)
        // Example moving Down from (0,0,100,40) to (20,60,120,100): d 20, overlap 80, perpFolded
        // 20, so 20 + 20 + 0 + 1 - 8.94 + 0 ≈ 32.06. A candidate at (150,50,200,90) has overlap
        // -50 and scores about 50.99 + 10 + 200 + 6.25 + 200 ≈ 467.
        return euclid + clampedD + parallelDist * orthogonalWeight + perpFolded * 0.05f -
            sqrt(parallelOverlap.coerceAtLeast(0f)) + outOfBeam
    }
}
