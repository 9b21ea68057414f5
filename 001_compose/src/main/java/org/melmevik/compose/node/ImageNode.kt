/*
 * Draws a bitmap inside the node's padding, either at the bitmap's own pixel size when the style
 * asks to fit content or stretched to fill the padded box. setImage swaps the bitmap, signals a
 * content change, refreshes the intrinsic size through remeasure and asks for layout only when
 * that size moved.
 */
package org.melmevik.compose.node

import androidx.compose.runtime.internal.StabilityInferred
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.RenderContext

/**
 * Compose `Image`.
 */
@StabilityInferred(parameters = 0)
class ImageNode(private var image: PolyBitmap) : PolyNode() {
    override val tracksChanges get() = true

    internal fun setImage(value: PolyBitmap) {
        image = value
        notifyContentChanged()
        val w = intrinsicWidth
        val h = intrinsicHeight
        remeasure()
        // Layout is skipped when the new bitmap keeps the old size, e.g. a 32x32 image replacing
        // another 32x32 one.
        if (intrinsicWidth != w || intrinsicHeight != h) {
            layoutChanged()
        }
    }

    fun remeasure() {
        intrinsicWidth = image.width.toFloat()
        intrinsicHeight = image.height.toFloat()
    }

    override fun renderContent(ctx: RenderContext) {
        val pad = style.padding
        val natural = style.fitContent
        val w = if (natural) intrinsicWidth else (width - pad.horizontal).coerceAtLeast(0f)
        val h = if (natural) intrinsicHeight else (height - pad.vertical).coerceAtLeast(0f)
        ctx.image(image, x + pad.left, y + pad.top, w, h)
    }
}
