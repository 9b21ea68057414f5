/*
 * Carries the settings of a controller action into a ControllerActionNode. Compose calls create to
 * build the node once and update to copy these five values onto the node that is already attached.
 * The inspector lists every field except onPress.
 */
package org.melmevik.compose.host.controller

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

internal class ControllerActionElement(
    private val button: ControllerButton,
    private val label: String?,
    private val enabled: Boolean,
    private val requireFocus: Boolean,
    private val onPress: () -> Unit,
) : ModifierNodeElement<ControllerActionNode>() {

    override fun create(): ControllerActionNode =
        ControllerActionNode(button, label, enabled, requireFocus, onPress)

    override fun update(node: ControllerActionNode) {
        node.button = this.button
        node.label = this.label
        node.enabled = this.enabled
        node.requireFocus = this.requireFocus
        node.onPress = this.onPress
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "controllerAction"
        properties["button"] = this@ControllerActionElement.button
        properties["label"] = this@ControllerActionElement.label
        properties["enabled"] = this@ControllerActionElement.enabled
        properties["requireFocus"] = this@ControllerActionElement.requireFocus
    }

    /**
     * Compose compares elements to decide whether update runs. onPress is compared by reference,
     * so a lambda recreated on each recomposition counts as a change even when its body is the
     * same.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ControllerActionElement) return false
        return this.button == other.button &&
            this.label == other.label &&
            this.enabled == other.enabled &&
            this.requireFocus == other.requireFocus &&
            this.onPress === other.onPress
    }

    /**
     * Mixes the same five fields that equals compares, with a null label counting as 0, so equal
     * elements hash alike.
     */
    override fun hashCode(): Int {
        var result = this.button.hashCode()
        result = 31 * result + (this.label?.hashCode() ?: 0)
        result = 31 * result + this.enabled.hashCode()
        result = 31 * result + this.requireFocus.hashCode()
        result = 31 * result + this.onPress.hashCode()
        return result
    }
}
