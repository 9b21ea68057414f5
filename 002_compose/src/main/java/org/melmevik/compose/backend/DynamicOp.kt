package org.melmevik.compose.backend

import org.melmevik.compose.render.RenderContext

/** Runs [block] against the render context of the canvas it is invoked with. */
internal class DynamicOp(val block: (RenderContext) -> Unit) : (PolyCanvas) -> Unit {
    /**
     * The context is read from the canvas each time the op runs.
     */
    override fun invoke(c: PolyCanvas) = block(c.context)
}
