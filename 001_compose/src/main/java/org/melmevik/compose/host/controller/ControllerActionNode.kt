package org.melmevik.compose.host.controller

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusEventModifierNode
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.TraversableNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.node.requireLayoutCoordinates

/**
 * Modifier node that registers a controller action with the current [ControllerTargets].
 */
internal class ControllerActionNode(
    var button: ControllerButton,
    var label: String?,
    var enabled: Boolean,
    var requireFocus: Boolean,
    var onPress: () -> Unit,
) : Modifier.Node(),
    FocusEventModifierNode,
    CompositionLocalConsumerModifierNode,
    TraversableNode {

    private var targets: ControllerTargets? = null

    // Whether this node or one of its children currently has focus.
    var focused: Boolean = false
        private set

    // Focus tick from the targets at the last focus entry, or 0 if there was none.
    var focusedAt: Long = 0L
        private set

    /**
     * All action nodes share one key, so a traversal finds every one of them.
     */
    override val traverseKey: Any
        get() = TraverseKey

    private object TraverseKey

    override fun onAttach() {
        this.targets = currentValueOf(LocalControllerTargets)
        // The instance is kept so that detach removes the node from the same targets it was added
        // to.
        this.targets?.add(this)
    }

    override fun onDetach() {
        this.targets?.remove(this)
        this.targets = null
        // focusedAt is left as is. It is only read while focused, and the next focus entry
        // overwrites it.
        this.focused = false
    }

    override fun onFocusEvent(focusState: FocusState) {
        val now = focusState.hasFocus
        // A tick is taken only on entry. Moving focus between children keeps hasFocus true and
        // leaves focusedAt unchanged.
        if (now && !this.focused) {
            this.focusedAt = this.targets?.nextFocusTick() ?: 0L
        }
        this.focused = now
    }

    /**
     * True when this node's root coordinates are one of [roots]; false when they cannot be read.
     */
    fun isInLayers(roots: List<LayoutCoordinates>): Boolean = runCatching {
        // Throws when the node has no coordinates. runCatching turns that into false.
        val root = requireLayoutCoordinates().findRootCoordinates()
        roots.any { it === root }
    }.getOrDefault(false)
}
