/*
 * Node that reports its own changes and paints nothing, not even decoration or children.
 */
package org.melmevik.compose.node

import org.melmevik.compose.render.RenderContext

public class SpacerNode : PolyNode() {
    override val tracksChanges: Boolean get() = true

    override fun render(ctx: RenderContext) {
    }
}
