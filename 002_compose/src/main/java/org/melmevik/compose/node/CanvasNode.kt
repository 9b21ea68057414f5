package org.melmevik.compose.node

import org.melmevik.compose.render.RenderContext

/** A custom-drawing surface. Its [onDraw] hook issues whatever commands the renderer offers. */
public class CanvasNode : PolyNode() {

    /** The draw hook: bounds `(x, y, w, h)` are already inset by padding. */
    public var onDraw: ((RenderContext, x: Float, y: Float, w: Float, h: Float) -> Unit)? = null

    /** When true, [onDraw] runs inside the renderer's live hand-off instead of the direct pass. */
    public var live: Boolean = false

    override val tracksChanges: Boolean get() = true

    override fun renderContent(ctx: RenderContext) {
        // Without a hook nothing is drawn.
        val draw = onDraw ?: return
        val p = style.padding
        val x = x + p.left
        val y = y + p.top
        // Padding larger than the node clamps to zero size instead of going negative: width 10
        // with horizontal padding 16 gives w = 0.
        val w = (width - p.horizontal).coerceAtLeast(0f)
        val h = (height - p.vertical).coerceAtLeast(0f)
        if (!live) {
            draw(ctx, x, y, w, h)
        } else {
            // Draw against a context wrapping the renderer handed to the live callback.
            ctx.renderer.live { liveRenderer -> draw(liveContext(liveRenderer), x, y, w, h) }
        }
    }
}
