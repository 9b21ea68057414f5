package org.melmevik.compose.effect

import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.node.ModifierNodeElement

/**
 * Identity by **value** ([Backdrop] and [Shape] compare structurally, alpha numerically), so a
 * new-but-equal element handed over on recomposition doesn't lead to an [update].
 */
internal class BackdropElement(
    val backdrop: Backdrop,
    val shape: Shape,
    val alpha: Float,
) : ModifierNodeElement<BackdropNode>() {

    override fun create(): BackdropNode = BackdropNode(backdrop, shape, alpha)

    override fun update(node: BackdropNode) {
        // The existing node is reused and given the new values, so it is not recreated.
        node.update(backdrop, shape, alpha)
    }

    override fun equals(other: Any?): Boolean =
        other is BackdropElement && backdrop == other.backdrop && shape == other.shape && alpha == other.alpha

    /**
     * Uses the same three fields as equals.
     */
    override fun hashCode(): Int = (backdrop.hashCode() * 31 + shape.hashCode()) * 31 + alpha.hashCode()
}
