package org.melmevik.compose.node

import androidx.compose.runtime.internal.StabilityInferred
import org.melmevik.compose.render.RenderContext

/**
 * Compose `Canvas`.
 */
@StabilityInferred(parameters = 0)
class CanvasNode : PolyNode() {
    var onDraw: (RenderContext.(Float, Float, Float, Float) -> Unit)? = null

    var live: Boolean = false

    override val tracksChanges get() = true

    override fun renderContent(ctx: RenderContext) {
        val draw = onDraw ?: return
        val pad = style.padding
        val x = x + pad.left
        val y = y + pad.top
        // Content size excludes padding and is clamped at zero. For example, width 100 and padding
        // 10 per side give w = 80.
        val w = (width - pad.horizontal).coerceAtLeast(0f)
        val h = (height - pad.vertical).coerceAtLeast(0f)
        // Live canvases draw through renderer.live instead of straight into ctx.
        if (!live) {
            ctx.draw(x, y, w, h)
        } else {
            ctx.renderer.live { draw(liveContext(it), x, y, w, h) }
        }
    }
}
