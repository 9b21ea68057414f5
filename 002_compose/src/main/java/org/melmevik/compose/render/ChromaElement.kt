package org.melmevik.compose.render

import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.unit.Dp

/**
 * The modifier element behind a [ChromaNode].
 *
 * Equal elements leave the existing node as it is; otherwise [update] hands it the new values.
 */
internal data class ChromaElement(
    val argb: Int,
    val chroma: Boolean,
    val speed: Float,
    val shape: Shape,
    val stroke: Dp?,
) : ModifierNodeElement<ChromaNode>() {
    override fun create() = ChromaNode(PolyColor(argb, chroma, speed), shape, stroke)
    /**
     * Runs only when the new element differs from the old in any of the five fields, the shape
     * compared by its own equals.
     */
    override fun update(node: ChromaNode) {
        node.color = PolyColor(argb, chroma, speed)
        node.shape = shape
        node.stroke = stroke
    }
}
