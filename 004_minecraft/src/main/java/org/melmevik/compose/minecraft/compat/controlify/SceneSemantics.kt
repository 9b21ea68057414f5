package org.melmevik.compose.minecraft.compat.controlify

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.melmevik.compose.host.controller.ControllerAxes
import org.melmevik.compose.host.controller.controllerArrowsKey
import org.melmevik.compose.host.controller.controllerPanKey
import org.melmevik.compose.host.controller.focusEntryKey
import org.melmevik.compose.host.controller.hidesFocusRingKey
import org.melmevik.compose.host.controller.shownGroupKey
import kotlin.math.max
import kotlin.math.min

class SceneSemantics {

    /** The composition's semantics owners, in attach order, kept up to date by
     *  [listener]. */
    private val owners = ArrayList<SemanticsOwner>()

    private val listener = object : PlatformContext.SemanticsOwnerListener {
        override fun onSemanticsOwnerAppended(semanticsOwner: SemanticsOwner) {
            // Appended owners go to the end, which keeps the list in attach order that the
            // reversed scans rely on.
            owners.add(semanticsOwner)
        }

        override fun onSemanticsOwnerRemoved(semanticsOwner: SemanticsOwner) {
            owners.remove(semanticsOwner)
        }

        override fun onSemanticsChange(semanticsOwner: SemanticsOwner) {}

        override fun onLayoutChange(semanticsOwner: SemanticsOwner, semanticsNodeId: Int) {}
    }

    /** Delegates everything to [context] except the semantics-owner listener,
     *  which feeds [owners]. */
    fun wrap(context: PlatformContext): PlatformContext = object : PlatformContext by context {
        // The wrapped context's own listener is not exposed through the wrapper; owner changes
        // reach only this listener.
        override val semanticsOwnerListener: PlatformContext.SemanticsOwnerListener
            get() = listener
    }

    /** The focused node's owner and window-space box, or `null` when nothing is
     *  focused or the box is empty. */
    fun focusedMark(): FocusMark? {
        // activeOwner gives at most one owner, so this loop runs zero or one time.
        for (owner in listOfNotNull(activeOwner())) {
            for (node in owner.getAllSemanticsNodes(mergingEnabled = false)) {
                // Nodes without the Focused property count as not focused.
                if (!node.config.getOrElse(SemanticsProperties.Focused) { false }) continue
                val rect = node.boundsInWindow
                // A zero-area focused node is skipped and the scan moves on to the next focused
                // node.
                if (rect.width <= 0f || rect.height <= 0f) continue
                return FocusMark(owner, rect)
            }
        }
        return null
    }

    /** Whether [owner] is still one of the composition's live owners. */
    fun isAlive(owner: SemanticsOwner): Boolean = owner in owners

    /**
     * The root layout coordinates of the topmost focus-holding owner plus every
     * owner attached after it, ordered bottom-up. Falls back to the last owner
     * when none holds focus; `null` when there is no owner.
     */
    fun activeLayers(): List<LayoutCoordinates>? {
        // Snapshot so that an owner appended or removed by the listener while the layers are
        // mapped cannot disturb the iteration.
        val stamped = owners.toList()
        val holder = activeOwner() ?: stamped.lastOrNull() ?: return null
        val from = stamped.indexOf(holder)
        // The holder comes from a separate snapshot inside activeOwner, so it may be absent from
        // this one; that case yields null rather than a wrong slice.
        if (from < 0) return null
        // Owners are in attach order, so the slice runs bottom-up from the holder, and every owner
        // attached after it is included even if it holds no focus.
        return stamped.subList(from, stamped.size).map { owner ->
            owner.unmergedRootSemanticsNode.layoutInfo.coordinates
        }
    }

    /**
     * The focused node's owner and semantics id. `null` when nothing is focused
     * or the node's box is empty, mirroring [focusedMark].
     */
    fun focusedNode(): FocusedNode? {
        val owner = activeOwner() ?: return null
        // Same filter as focusedMark, so both report the same node.
        val node = owner.getAllSemanticsNodes(mergingEnabled = false).firstOrNull { n ->
            n.config.getOrElse(SemanticsProperties.Focused) { false }
                && n.boundsInWindow.width > 0f
                && n.boundsInWindow.height > 0f
        } ?: return null
        return FocusedNode(owner, node.id)
    }

    /** The topmost owner whose unmerged tree holds a focused node (owners are
     *  scanned from last attached to first), or `null` when none does. */
    private fun activeOwner(): SemanticsOwner? = owners.toList().asReversed().firstOrNull { owner ->
        owner.getAllSemanticsNodes(mergingEnabled = false).any { node ->
            node.config.getOrElse(SemanticsProperties.Focused) { false }
        }
    }

    /**
     * Moves Compose focus spatially from the focused node of the topmost
     * focus-holding owner via [SpatialNavigation]. Returns its result, or 0 when
     * nothing is focused or the focused box is empty.
     *
     * [scroll] is passed through to [SpatialNavigation].
     */
    fun moveSpatially(direction: FocusDirection, scroll: Boolean = true): Int {
        for (owner in listOfNotNull(activeOwner())) {
            for (node in owner.getAllSemanticsNodes(mergingEnabled = false)) {
                if (!node.config.getOrElse(SemanticsProperties.Focused) { false }) continue
                val rect = node.boundsInWindow
                if (rect.width <= 0f || rect.height <= 0f) continue
                // A focused layer that claims this arrow direction is consulted
                // before the move.
                val deferred = focusedArrows()?.covers(direction) == true
                return SpatialNavigation.move(
                    owner,
                    rect,
                    node,
                    direction,
                    scroll,
                    !deferred,
                )
            }
        }
        return 0
    }

    /** Moves focus to the request-focus node in [owner] nearest to [near],
     *  trying up to eight candidates, nearest first. */
    fun focusNearest(owner: SemanticsOwner, near: Rect): Boolean {
        val candidates = ArrayList<Pair<Float, SemanticsNode>>()
        for (node in owner.getAllSemanticsNodes(mergingEnabled = false)) {
            if (!node.config.contains(SemanticsActions.RequestFocus)) continue
            val rect = node.boundsInWindow
            if (rect.width <= 0f || rect.height <= 0f) continue
            // Example: bounds (0,0,10,10) and near (20,0,30,10) give gapX 10, gapY 0 and centre
            // distance 20, so 10*10*4 + 20 = 420. Overlapping boxes have no gap and rank by centre
            // distance alone.
            candidates.add(focusDistance(rect, near) to node)
        }
        candidates.sortBy { it.first }
        // At most eight actions are attempted, nearest first; a refused request moves on to the
        // next candidate.
        for ((_, node) in candidates.take(8)) {
            val action = node.config.getOrNull(SemanticsActions.RequestFocus)?.action ?: continue
            if (action()) return true
        }
        return false
    }

    /**
     * Focuses the first focusable node of the group marked [token] (the marker
     * itself or one of its descendants), ordered top-to-bottom then
     * left-to-right. Owners are scanned from last attached to first. Tries up to
     * eight candidates, preferring a focus entry between the candidate and the
     * marker over the candidate's own request-focus action. Returns `false` when
     * no request was accepted.
     */
    fun focusFirstIn(token: Any): Boolean {
        for (owner in owners.toList().asReversed()) {
            val nodes = owner.getAllSemanticsNodes(mergingEnabled = false)
            // Tokens are matched by identity, and only the first marker in an owner is used; later
            // owners are tried only when that marker yields no accepted request.
            val marker = nodes.firstOrNull { node ->
                node.config.getOrNull(shownGroupKey) === token
            } ?: continue
            val candidates = nodes
                .filter { node ->
                    node.config.contains(SemanticsActions.RequestFocus) &&
                        (node.id == marker.id || isInside(marker, node))
                }
                .filter { node ->
                    val rect = node.boundsInWindow
                    rect.width > 0f && rect.height > 0f
                }
                .sortedWith(compareBy({ it.boundsInWindow.top }, { it.boundsInWindow.left }))
            for (candidate in candidates.take(8)) {
                // An exception from requestFocus counts as not accepted, and the candidate's own
                // request-focus action is then tried.
                val entry = entryWithin(marker, candidate)?.runCatching { requestFocus() }
                if (entry?.getOrDefault(false) == true) return true
                val action = candidate.config.getOrNull(SemanticsActions.RequestFocus)?.action ?: continue
                if (action()) return true
            }
        }
        return false
    }

    /** The nearest focus entry on an ancestor of [node], searching up to and
     *  including [marker]. `null` when [node] is the marker itself or no entry
     *  is found. */
    private fun entryWithin(marker: SemanticsNode, node: SemanticsNode): FocusRequester? {
        // A candidate that is the marker has no ancestor between it and the marker, so only its
        // own action applies.
        if (node.id == marker.id) return null
        var ancestor = node.parent
        while (ancestor != null) {
            ancestor.config.getOrNull(focusEntryKey)?.let { return it }
            // The marker's own entry is checked before stopping, so an entry on the marker itself
            // is used.
            if (ancestor.id == marker.id) return null
            ancestor = ancestor.parent
        }
        return null
    }

    /** True when [node] sits strictly below [marker] in the semantics tree. */
    private fun isInside(marker: SemanticsNode, node: SemanticsNode): Boolean {
        var ancestor = node.parent
        while (ancestor != null) {
            if (ancestor.id == marker.id) return true
            ancestor = ancestor.parent
        }
        return false
    }

    /**
     * Restores Compose focus by geometry: requests focus on a request-focus node
     * occupying [at]. Returns `false` when no such node accepted the request.
     */
    fun focusAt(owner: SemanticsOwner, at: Rect): Boolean {
        for (node in owner.getAllSemanticsNodes(mergingEnabled = false)) {
            if (!node.config.contains(SemanticsActions.RequestFocus)) continue
            if (!sameSpot(node.boundsInWindow, at)) continue
            val action = node.config.getOrNull(SemanticsActions.RequestFocus)?.action ?: continue
            if (action()) return true
        }
        return false
    }

    /** True when the overlap of [a] and [b] covers at least 60% of each
     *  rectangle's area. */
    private fun sameSpot(a: Rect, b: Rect): Boolean {
        // An empty a would make both thresholds zero, so it is rejected outright; an empty b fails
        // the overlap check.
        if (a.width <= 0f || a.height <= 0f) return false
        val overlap = a.intersect(b)
        if (overlap.width <= 0f || overlap.height <= 0f) return false
        // Example: two 10x10 boxes offset by 2 horizontally overlap 8x10 = 80, at least 60 for
        // both, so they match; offset by 5 they overlap 50 and do not.
        val intersection = overlap.width * overlap.height
        return intersection >= 0.6f * a.width * a.height &&
            intersection >= 0.6f * b.width * b.height
    }

    /** Squared gap between the boxes, weighted by four, plus the distance between
     *  their centres. */
    private fun focusDistance(bounds: Rect, near: Rect): Float {
        val gapX = (max(bounds.left, near.left) - min(bounds.right, near.right)).coerceAtLeast(0f)
        val gapY = (max(bounds.top, near.top) - min(bounds.bottom, near.bottom)).coerceAtLeast(0f)
        val centre = (bounds.center - near.center).getDistance()
        return (gapX * gapX + gapY * gapY) * 4f + centre
    }

    /** Visits the window-space box of every merged node that is clickable,
     *  editable or focusable, across all owners. */
    fun forEachTarget(action: (Rect) -> Unit) {
        for (owner in owners.toList()) {
            // The merged tree is used here, so descendants merged into a target are not visited
            // separately.
            for (node in owner.getAllSemanticsNodes(mergingEnabled = true)) {
                val config = node.config
                val isTarget = config.contains(SemanticsActions.OnClick)
                    || config.contains(SemanticsActions.SetText)
                    || config.contains(SemanticsProperties.Focused)
                if (!isTarget) continue
                val rect = node.boundsInWindow
                if (rect.width <= 0f || rect.height <= 0f) continue
                action(rect)
            }
        }
    }

    /** True when the focused node carries the hide-focus-ring marker. */
    fun focusedHidesRing(): Boolean {
        for (owner in listOfNotNull(activeOwner())) {
            for (node in owner.getAllSemanticsNodes(mergingEnabled = true)) {
                val config = node.config
                if (config.getOrElse(SemanticsProperties.Focused) { false }
                    && config.contains(hidesFocusRingKey)
                ) {
                    return true
                }
            }
        }
        return false
    }

    /** The controller arrow axes claimed around the focused node, searching the
     *  merged tree first, then the unmerged ancestry. */
    fun focusedArrows(): ControllerAxes? = focusedClaim(controllerArrowsKey, merged = true)

    /** The pan handler claimed around the focused node, searching only the
     *  unmerged ancestry. */
    fun focusedPan(): ((Offset) -> Unit)? = focusedClaim(controllerPanKey, merged = false)

    /** Looks up [key] around the focused node of the active owner. When [merged],
     *  focused nodes of the merged tree are checked first; then each focused
     *  unmerged node and its ancestors are checked, nearest first. */
    private fun <T : Any> focusedClaim(key: SemanticsPropertyKey<T>, merged: Boolean): T? {
        val focused = activeOwner() ?: return null
        if (merged) {
            for (node in focused.getAllSemanticsNodes(mergingEnabled = true)) {
                val config = node.config
                if (!config.getOrElse(SemanticsProperties.Focused) { false }) continue
                // The first focused merged node carrying the key wins, which includes values
                // merged up from its descendants.
                config.getOrNull(key)?.let { return it }
            }
        }
        for (node in focused.getAllSemanticsNodes(mergingEnabled = false)) {
            if (!node.config.getOrElse(SemanticsProperties.Focused) { false }) continue
            var current: SemanticsNode? = node
            while (current != null) {
                // Walks from the focused node up to the root; the nearest node carrying the key
                // wins.
                current.config.getOrNull(key)?.let { return it }
                current = current.parent
            }
        }
        return null
    }

    /** Window-space bounds of the focused text field (a merged node with SetText
     *  that is focused), or `null` when none is focused. */
    fun focusedTextField(): Rect? {
        for (owner in listOfNotNull(activeOwner())) {
            for (node in owner.getAllSemanticsNodes(mergingEnabled = true)) {
                val config = node.config
                if (config.contains(SemanticsActions.SetText) &&
                    config.getOrElse(SemanticsProperties.Focused) { false }
                ) {
                    return node.boundsInWindow
                }
            }
        }
        return null
    }

    /**
     * A snapshot of the focused text field (a merged node with SetText that is
     * focused), or `null` when none is focused.
     */
    fun focusedField(): FieldPreview? {
        for (owner in listOfNotNull(activeOwner())) {
            for (node in owner.getAllSemanticsNodes(mergingEnabled = true)) {
                val config = node.config
                if (!config.contains(SemanticsActions.SetText)) continue
                if (!config.getOrElse(SemanticsProperties.Focused) { false }) continue
                return config.preview()
            }
        }
        return null
    }

    /** Builds the field snapshot: InputText, else EditableText, as the text; the
     *  joined Text, else the joined ContentDescription, as the hint when not
     *  blank. */
    private fun SemanticsConfiguration.preview(): FieldPreview {
        val buffer = getOrNull(SemanticsProperties.InputText)
            ?: getOrNull(SemanticsProperties.EditableText)
        // Text parts are joined with spaces; a blank result falls back to the content description,
        // and if that is also blank the hint is null.
        val hint = getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }?.takeIf { it.isNotBlank() }
            ?: getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.takeIf { it.isNotBlank() }

        return FieldPreview(
            buffer?.text ?: "",
            getOrNull(SemanticsProperties.TextSelectionRange),
            contains(SemanticsProperties.Password),
            hint,
        )
    }
}
