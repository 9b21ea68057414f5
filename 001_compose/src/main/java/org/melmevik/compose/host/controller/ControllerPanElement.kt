/*
 * Modifier element for controllerPan that builds a ControllerPanNode and, on recomposition,
 * carries the new enabled flag and pan callback into the existing node.
 */
package org.melmevik.compose.host.controller

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.invalidateSemantics
import androidx.compose.ui.platform.InspectorInfo

internal class ControllerPanElement(
    private val enabled: Boolean,
    private val onPan: (delta: Offset) -> Unit,
) : ModifierNodeElement<ControllerPanNode>() {
    override fun create(): ControllerPanNode = ControllerPanNode(enabled, onPan)

    override fun update(node: ControllerPanNode) {
        // Semantics are invalidated only when enabled flips, because the node publishes
        // ControllerPanKey only while enabled.
        if (node.enabled != enabled) {
            node.enabled = enabled
            node.invalidateSemantics()
        }
        node.onPan = onPan
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "controllerPan"
        properties["enabled"] = enabled
    }

    /**
     * onPan is compared by identity, so a new lambda instance makes elements unequal and leads to
     * update.
     */
    override fun equals(other: Any?): Boolean =
        other is ControllerPanElement && enabled == other.enabled && onPan === other.onPan

    override fun hashCode(): Int = 31 * enabled.hashCode() + onPan.hashCode()
}
