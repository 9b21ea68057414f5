@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package org.melmevik.compose.minecraft.hud

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.node.HitTestResult
import androidx.compose.ui.node.LayoutModifierNode
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.requireGraphicsContext
import androidx.compose.ui.node.requireLayoutNode
import androidx.compose.ui.node.requireOwner
import androidx.compose.ui.unit.Constraints

/**
 * Per-slot gate for a hud: [modifier] places the slot's content on its own graphics layer,
 * raised above its siblings while [raised] is set, and visible only while [painting] is set.
 */
class HudSlotGate {
    /** Raises the slot's z-index above its siblings. */
    var raised by mutableStateOf(false)

    /** Whether this slot's layer is drawn (alpha 1) or hidden (alpha 0). */
    var painting = false
        set(value) {
            field = value
            // Painting is not snapshot state. Alpha goes straight to the layer, so toggling it
            // redraws without recomposing or relayout. Before attach the node is null, and
            // onAttach picks up the current value.
            node?.layer?.alpha = alphaFor(value)
        }

    private var node: Node? = null

    private val result = HitTestResult()

    val modifier: Modifier = Element(this)

    /**
     * Whether [position], given in root coordinates, hits this slot's placed subtree.
     * `false` while the slot is detached or unplaced.
     */
    fun hits(position: Offset): Boolean {
        val node = node ?: return false
        if (!node.isAttached) return false
        val layoutNode = node.requireLayoutNode()
        if (!layoutNode.isPlaced) return false
        val parent = layoutNode.parent ?: return false
        // Hit-testing expects the position in the parent's inner coordinates.
        val local = parent.innerCoordinator.localPositionOf(
            node.requireOwner().root.outerCoordinator,
            position,
        )
        // The result is reused across calls and cleared before and after, so no hit nodes are kept
        // between calls.
        result.clear()
        return try {
            layoutNode.hitTest(local, result, PointerType.Mouse)
            result.hasHit()
        } finally {
            result.clear()
        }
    }

    private class Element(private val gate: HudSlotGate) : ModifierNodeElement<Node>() {
        override fun create() = Node(gate)

        override fun update(node: Node) {
            node.gate = gate
        }

        /**
         * Elements holding the same gate compare equal, so Compose updates the existing node and
         * keeps its layer instead of recreating it.
         */
        override fun equals(other: Any?) = other is Element && other.gate === gate

        override fun hashCode() = System.identityHashCode(gate)
    }

    private class Node(var gate: HudSlotGate) : Modifier.Node(), LayoutModifierNode {
        var layer: GraphicsLayer? = null

        override fun onAttach() {
            layer = requireGraphicsContext().createGraphicsLayer().apply {
                alpha = alphaFor(gate.painting)
            }
            gate.node = this
        }

        override fun onDetach() {
            // A newer node for the same gate may attach before this one detaches, so the
            // back-reference is cleared only if it still points here.
            if (gate.node === this) gate.node = null
            layer?.let { requireGraphicsContext().releaseGraphicsLayer(it) }
            layer = null
        }

        override fun MeasureScope.measure(measurable: Measurable, constraints: Constraints): MeasureResult {
            val placeable = measurable.measure(constraints)
            return layout(placeable.width, placeable.height) {
                // Reading raised during placement means a change re-places the slot without
                // remeasuring it.
                val z = if (gate.raised) 1f else 0f
                val l = layer
                if (l != null) {
                    placeable.placeWithLayer(0, 0, l, z)
                } else {
                    placeable.place(0, 0, z)
                }
            }
        }
    }

    private companion object {
        fun alphaFor(painting: Boolean) = if (painting) 1f else 0f
    }
}
