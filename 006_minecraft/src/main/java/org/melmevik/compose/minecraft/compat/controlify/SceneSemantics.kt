package org.melmevik.compose.minecraft.compat.controlify

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull

/**
 * Exposes a Compose scene's semantic tree so a controller can navigate it.
 *
 * [wrap] lifts each `SemanticsOwner` a scene creates into [owners], from which [forEachTarget]
 * reads the on-screen bounds of interactive nodes and [focusedTextField] reports where a text field
 * sits.
 */
class SceneSemantics {
    /**
     * Kept in registration order; the focused-field lookups return the first match across owners.
     */
    private val owners = ArrayList<SemanticsOwner>()
    private val listener = object : PlatformContext.SemanticsOwnerListener {
        override fun onSemanticsOwnerAppended(semanticsOwner: SemanticsOwner) {
            owners.add(semanticsOwner)
        }

        override fun onSemanticsOwnerRemoved(semanticsOwner: SemanticsOwner) {
            // Removal is by equality; removing an owner that was never added does nothing.
            owners.remove(semanticsOwner)
        }

        override fun onSemanticsChange(semanticsOwner: SemanticsOwner) {
        }

        override fun onLayoutChange(semanticsOwner: SemanticsOwner, semanticsNodeId: Int) {
        }
    }

    /** Wraps the scene's platform context so its semantics-owner registrations reach [owners]. */
    fun wrap(context: PlatformContext): PlatformContext = object : PlatformContext by context {
        // Only the listener is replaced; every other member delegates to context.
        override val semanticsOwnerListener: PlatformContext.SemanticsOwnerListener
            get() = listener
    }

    /** Calls [action] with the GUI-px bounds of every currently-interactive semantics node. */
    fun forEachTarget(action: (Rect) -> Unit) {
        // Iterating a copy means owners appended or removed during the loop don't disturb it.
        for (owner in owners.toList()) {
            for (node in owner.getAllSemanticsNodes(mergingEnabled = true)) {
                val config = node.config
                // A node that merely carries the Focused property counts, even while unfocused.
                val interactive = config.contains(SemanticsActions.OnClick) ||
                    config.contains(SemanticsActions.SetText) ||
                    config.contains(SemanticsProperties.Focused)
                if (interactive) {
                    val bounds = node.boundsInWindow
                    // Zero-width or zero-height nodes are skipped as unreachable targets.
                    if (bounds.width > 0f && bounds.height > 0f) action(bounds)
                }
            }
        }
    }

    /** GUI-px bounds of the focused text field in the active scene, or null when none has focus. */
    fun focusedTextField(): Rect? {
        for (owner in owners.toList()) {
            for (node in owner.getAllSemanticsNodes(mergingEnabled = true)) {
                val config = node.config
                // A missing Focused property counts as unfocused.
                if (config.contains(SemanticsActions.SetText) && config.getOrElse(SemanticsProperties.Focused) { false }) {
                    return node.boundsInWindow
                }
            }
        }
        return null
    }

    /** A snapshot of the focused text field's state, or null when no text field has focus. */
    fun focusedField(): FieldPreview? {
        for (owner in owners.toList()) {
            for (node in owner.getAllSemanticsNodes(mergingEnabled = true)) {
                val config = node.config
                if (config.contains(SemanticsActions.SetText) && config.getOrElse(SemanticsProperties.Focused) { false }) {
                    return preview(config)
                }
            }
        }
        return null
    }

    private fun preview(config: SemanticsConfiguration): FieldPreview = FieldPreview(
        text = (config.getOrNull(SemanticsProperties.InputText)
            ?: config.getOrNull(SemanticsProperties.EditableText))?.text.orEmpty(),
        selection = config.getOrNull(SemanticsProperties.TextSelectionRange),
        password = config.contains(SemanticsProperties.Password),
        // The hint comes from the node's text, falling back to its content description.
        hint = config.getOrNull(SemanticsProperties.Text)
            ?.joinToString(" ") { it.text }?.takeIf { it.isNotBlank() }
            ?: config.getOrNull(SemanticsProperties.ContentDescription)
                ?.joinToString(" ")?.takeIf { it.isNotBlank() },
    )
}
