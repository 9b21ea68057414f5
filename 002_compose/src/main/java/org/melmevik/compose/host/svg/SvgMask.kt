package org.melmevik.compose.host.svg

import org.melmevik.compose.render.PolyBitmap

/**
 * Any exception thrown while rasterising is caught, so callers only see null.
 */
object SvgMask {
    /** Rasterises [svg] at [size]; returns null if rasterising fails. */
    fun rasterize(svg: String, size: Int, tint: Int? = null): PolyBitmap? =
        runCatching { SvgCanvas.rasterize(svg, size, tint) }.getOrNull()
}
