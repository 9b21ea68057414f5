package org.melmevik.compose.backend

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageBitmapConfig
import androidx.compose.ui.graphics.colorspace.ColorSpace
import androidx.compose.ui.graphics.colorspace.ColorSpaces
import org.melmevik.compose.render.PolyBitmap

/**
 * A Compose [ImageBitmap] backed by a [PolyBitmap].
 *
 * Once the backing bitmap has been handed out, the next draw works on a private copy of its pixels.
 */
class PolyImageBitmap internal constructor(
    private var current: PolyBitmap,
    override val config: ImageBitmapConfig,
    override val hasAlpha: Boolean,
) : ImageBitmap {
    internal var renderer: BitmapRenderer? = null

    // set while callers may hold a reference to current
    private var handedOut = false

    // tag set on the bitmaps this wrapper owns
    private val lineage = Any()

    /**
     * The caller still holds the bitmap passed in, so the first draw works on a copy.
     */
    constructor(bitmap: PolyBitmap) : this(bitmap, ImageBitmapConfig.Argb8888, true) {
        handedOut = true
    }

    /**
     * Tags the bitmap without clearing handedOut.
     */
    internal fun owned(): PolyImageBitmap = apply {
        current.lineage = lineage
    }

    val bitmap: PolyBitmap
        get() {
            // flush pending renderer work before exposing the bitmap
            renderer?.sync()
            handedOut = true
            return current
        }

    /**
     * handedOut stays unset, so the block must not keep the bitmap; later draws write into it in
     * place.
     */
    fun <T> borrowBitmap(block: (PolyBitmap) -> T): T {
        // flush pending renderer work before the block reads the bitmap
        renderer?.sync()
        return block(current)
    }

    override val width: Int get() = current.width

    override val height: Int get() = current.height

    override val colorSpace: ColorSpace get() = ColorSpaces.Srgb

    internal fun pixelsForDrawing(): ByteArray {
        // draw into a private copy when the current bitmap may still be held elsewhere
        if (handedOut) {
            // The copy carries the same lineage tag as the bitmaps this wrapper owns.
            current = PolyBitmap(current.width, current.height, current.pixels.copyOf()).also { it.lineage = lineage }
            handedOut = false
        }
        return current.pixels
    }

    override fun readPixels(
        buffer: IntArray,
        startX: Int,
        startY: Int,
        width: Int,
        height: Int,
        bufferOffset: Int,
        stride: Int,
    ) {
        require(startX >= 0 && startY >= 0 && width >= 0 && height >= 0 &&
            startX + width <= current.width && startY + height <= current.height) {
            "region $startX,$startY ${width}x$height is outside the ${current.width}x${current.height} image"
        }
        // A stride below width would make rows overlap in the buffer.
        require(bufferOffset >= 0 && stride >= width) {
            "bufferOffset $bufferOffset and stride $stride cannot hold rows of $width pixels"
        }
        // the region has to fit in the given buffer
        require(width == 0 || height == 0 ||
            bufferOffset + (height - 1).toLong() * stride + width <= buffer.size) {
            "a ${width}x$height region with stride $stride at offset $bufferOffset does not fit in a buffer of ${buffer.size}"
        }
        // flush pending renderer work before reading the pixels
        renderer?.sync()
        val px = current.pixels
        val alphaOnly = config == ImageBitmapConfig.Alpha8
        for (y in 0 until height) for (x in 0 until width) {
            // Pixels are 4 bytes each in R, G, B, A order and are packed into an ARGB int; Alpha8
            // leaves the colour bits zero.
            val o = ((startY + y) * current.width + (startX + x)) * 4
            buffer[bufferOffset + y * stride + x] = if (alphaOnly) {
                // Alpha8 keeps only the alpha channel
                (px[o + 3].toInt() and 0xFF) shl 24
            } else {
                ((px[o + 3].toInt() and 0xFF) shl 24) or
                    ((px[o].toInt() and 0xFF) shl 16) or
                    ((px[o + 1].toInt() and 0xFF) shl 8) or
                    (px[o + 2].toInt() and 0xFF)
            }
        }
    }

    // nothing to prepare
    override fun prepareToDraw() {}
}
