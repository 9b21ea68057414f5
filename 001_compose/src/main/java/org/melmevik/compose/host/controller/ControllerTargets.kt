package org.melmevik.compose.host.controller

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.node.traverseAncestors
import org.jetbrains.annotations.ApiStatus
import org.melmevik.compose.host.HostCallbacks

/**
 * Per-host registry of live [Modifier.controllerAction] nodes. Dispatch and hint queries resolve
 * to at most one action per button:
 *  - a focused action outranks every unfocused one; among several focused actions, one that is an
 *    ancestor of another with the same button is shadowed (the inner one wins), and of the rest the
 *    most recently focused wins;
 *  - without a focused action, the last registered unfocused action with `requireFocus = false`
 *    is used.
 *
 * [activeLayers], when set, restricts candidates to actions within those layers.
 */
@ApiStatus.Internal
public class ControllerTargets {
    /**
     * Registration order matters, because the unfocused fallback is the last matching node in this
     * list.
     */
    private val nodes = ArrayList<ControllerActionNode>()

    // Counter behind nextFocusTick.
    private var focusClock = 0L

    public var focusInside: ((Any) -> Boolean)? = null

    /**
     * Layers whose actions take part in dispatch and hints. Their roots are resolved once per
     * dispatch or hint computation; a null property, a null return or a failure disables the filter.
     */
    public var activeLayers: (() -> List<LayoutCoordinates>?)? = null

    internal fun add(node: ControllerActionNode) {
        nodes += node
    }

    internal fun remove(node: ControllerActionNode) {
        nodes -= node
    }

    /**
     * The clock is pre-incremented, so the first tick is 1 and every later tick is larger.
     * maxByOrNull on focusedAt therefore picks the latest focus.
     */
    internal fun nextFocusTick(): Long = ++focusClock

    public fun handles(button: ControllerButton): Boolean =
        pick(button, activeRoots()) != null

    /**
     * Run the handler for [button], if an action resolves for it, and return whether one did. The
     * handler runs inside [Controllers.enterDispatch]; a throw is routed through
     * [HostCallbacks.failed] and never propagates.
     */
    public fun dispatch(button: ControllerButton): Boolean {
        val node = pick(button, activeRoots()) ?: return false
        val press = node.onPress
        // exitDispatch sits in finally, so the dispatch state is restored even if
        // HostCallbacks.failed throws.
        Controllers.enterDispatch()
        try {
            // A disabled handler is skipped, but the button still counts as handled and true is
            // returned.
            if (!HostCallbacks.isDisabled(press)) {
                try {
                    press()
                } catch (failure: Throwable) {
                    HostCallbacks.failed(press, "Modifier.controllerAction", failure)
                }
            }
        } finally {
            Controllers.exitDispatch()
        }
        return true
    }

    /**
     * The hint set for the guide: the resolved action per button, labelled buttons only (NONE and
     * unlabelled bindings are omitted).
     */
    public fun hints(): List<ControllerHint> {
        // This returns early so activeLayers is not called when nothing is registered.
        if (nodes.isEmpty()) return emptyList()
        // Roots are resolved once and shared by every button's pick.
        val roots = activeRoots()
        return buildList {
            for (button in ControllerButton.entries) {
                if (button == ControllerButton.NONE) continue
                pick(button, roots)?.label?.let { label -> add(ControllerHint(button, label)) }
            }
        }
    }

    // Root coordinates of the active layers; null when no layers are supplied or resolving them
    // fails, which disables layer filtering.
    private fun activeRoots(): List<LayoutCoordinates>? =
        activeLayers?.let { runCatching { it()?.map(LayoutCoordinates::findRootCoordinates) }.getOrNull() }

    // Focused matches win, inner over their same-button ancestors, then the most recently focused;
    // otherwise the last unfocused match that does not require focus.
    private fun pick(button: ControllerButton, roots: List<LayoutCoordinates>?): ControllerActionNode? {
        if (nodes.isEmpty()) return null
        var focused: ArrayList<ControllerActionNode>? = null
        var fallback: ControllerActionNode? = null
        for (node in nodes) {
            if (node.button != button || !node.enabled || !node.isAttached) continue
            if (roots != null && !node.isInLayers(roots)) continue
            if (node.focused) {
                (focused ?: ArrayList<ControllerActionNode>().also { focused = it }).add(node)
            } else if (!node.requireFocus) {
                fallback = node
            }
        }
        val candidates = focused ?: return fallback
        // A single focused candidate needs no ancestor walk.
        if (candidates.size == 1) return candidates[0]
        val shadowed = HashSet<ControllerActionNode>()
        for (node in candidates) {
            // Returning true keeps walking to the root, so every same-button ancestor is shadowed,
            // not just the nearest. Unfocused ancestors are collected too, but only candidates are
            // filtered.
            node.traverseAncestors { ancestor ->
                if (ancestor.button == button) shadowed += ancestor
                true
            }
        }
        return candidates.filter { it !in shadowed }.maxByOrNull { it.focusedAt }
    }
}
