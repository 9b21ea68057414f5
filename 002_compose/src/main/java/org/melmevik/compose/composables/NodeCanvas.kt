package org.melmevik.compose.composables

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeNode
import org.melmevik.compose.node.CanvasNode
import org.melmevik.compose.render.RenderContext
import org.melmevik.compose.runtime.PolyApplier

/**
 * Emits a [CanvasNode] into a tree built by [PolyApplier]. [onDraw] runs with the render context as
 * receiver and gets the node's content box `(x, y, w, h)`, inset by padding. A new [onDraw] or an
 * unequal [modifier] is pushed to the node on recomposition.
 */
@Composable
fun NodeCanvas(
    modifier: PolyModifier = PolyModifier,
    onDraw: RenderContext.(x: Float, y: Float, w: Float, h: Float) -> Unit,
) = ComposeNode<CanvasNode, PolyApplier>(
    { CanvasNode() },
    update = {
        set(onDraw) { this.onDraw = it }
        set(modifier) { modifier.applyTo(style) }
    },
)
