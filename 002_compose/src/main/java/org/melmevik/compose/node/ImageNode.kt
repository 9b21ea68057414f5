/*
 * Draws a raster bitmap scaled into the node's padded bounds, and takes its intrinsic size from
 * the bitmap's pixel dimensions.
 */
package org.melmevik.compose.node

import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.RenderContext

/** A raster image node. */
public class ImageNode(image: PolyBitmap) : PolyNode() {

    override val tracksChanges: Boolean get() = true

    private var image: PolyBitmap = image

    internal fun setImage(value: PolyBitmap) {
        image = value
        notifyContentChanged()
        // The old size is captured before remeasuring so that swapping in a same-size image
        // reports only a content change.
        val w = intrinsicWidth
        val h = intrinsicHeight
        remeasure()
        // Only a real size change dirties layout.
        if (intrinsicWidth != w || intrinsicHeight != h) layoutChanged()
    }

    /**
     * For example, a 64x32 bitmap measures 64f by 32f.
     */
    public fun remeasure() {
        intrinsicWidth = image.width.toFloat()
        intrinsicHeight = image.height.toFloat()
    }

    override fun renderContent(ctx: RenderContext) {
        val p = style.padding
        // Padding larger than the node clamps the drawn size to zero.
        ctx.image(
            image,
            x + p.left,
            y + p.top,
            (width - p.horizontal).coerceAtLeast(0f),
            (height - p.vertical).coerceAtLeast(0f),
        )
    }
}
