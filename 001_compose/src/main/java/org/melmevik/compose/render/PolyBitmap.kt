package org.melmevik.compose.render

import com.twelvemonkeys.imageio.plugins.bmp.ICOImageReaderSpi
import com.twelvemonkeys.imageio.plugins.webp.WebPImageReaderSpi
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import javax.imageio.spi.IIORegistry
import javax.imageio.stream.MemoryCacheImageInputStream
import org.jetbrains.annotations.ApiStatus
import kotlin.jvm.JvmStatic

/**
 * A decoded image as 8-bit RGBA pixels, row by row, 4 bytes per pixel.
 */
public class PolyBitmap(
    public val width: Int,
    public val height: Int,
    public val pixels: ByteArray,
) {
    /**
     * Opaque object this bitmap was built from, if any. Only set from inside this module.
     */
    @get:ApiStatus.Internal
    public var lineage: Any? = null
        internal set

    init {
        // Product is computed in Long so a huge width and height can't overflow Int and falsely
        // match the array size; 50000x50000x4 is 10 billion.
        require(width > 0 && height > 0 && pixels.size.toLong() == width.toLong() * height * 4) {
            "bad bitmap ${width}x${height}, ${pixels.size} bytes"
        }
    }

    /** Turns encoded image bytes into a [PolyBitmap], or returns null if it can't. */
    public fun interface Decoder {
        public fun decode(bytes: ByteArray): PolyBitmap?
    }

    public companion object {
        /** Default decoder through ImageIO; any failure yields null. */
        private val awtDecoder: Decoder = Decoder { bytes ->
            runCatching {
                ImageIO.read(MemoryCacheImageInputStream(ByteArrayInputStream(bytes)))?.let { fromAwt(it) }
            }.getOrNull()
        }

        /** Decoder used by [decode]; [awtDecoder] serves as fallback when it returns null. */
        @JvmStatic
        public var decoder: Decoder = awtDecoder

        /**
         * Fallback runs only when a custom decoder is installed, so the ImageIO path is never
         * tried twice for the same bytes.
         */
        @JvmStatic
        public fun decode(bytes: ByteArray): PolyBitmap? =
            decoder.decode(bytes) ?: if (decoder !== awtDecoder) awtDecoder.decode(bytes) else null

        /**
         * Register the twelvemonkeys ImageIO readers (`webp`, `ico`) with the process-global
         * ImageIO registry.
         */
        @JvmStatic
        public fun registerImageReaders() {
            // Registration affects every ImageIO user in the process.
            val registry = IIORegistry.getDefaultInstance()
            registry.registerServiceProvider(WebPImageReaderSpi())
            registry.registerServiceProvider(ICOImageReaderSpi())
        }

        /** Load and decode a resource from a ClassLoader. */
        @JvmStatic
        public fun fromResource(path: String, loader: ClassLoader? = null): PolyBitmap? {
            // Falls back to the class's own lookup when no loader is available or the loader
            // misses the path.
            val stream = (loader ?: PolyBitmap::class.java.classLoader)?.getResourceAsStream(path)
                ?: PolyBitmap::class.java.getResourceAsStream(path)
            return stream?.use { decode(it.readBytes()) }
        }

        @JvmStatic
        public fun fromAwt(img: BufferedImage): PolyBitmap {
            val w = img.width
            val h = img.height
            // getRGB converts any image type to packed ARGB ints, with a row stride of w.
            val argb = img.getRGB(0, 0, w, h, null, 0, w)
            val px = ByteArray(w * h * 4)
            // Repacks ARGB into RGBA bytes; 0x80FF0000 becomes FF 00 00 80.
            for (i in argb.indices) {
                val c = argb[i]
                px[i * 4] = (c shr 16).toByte() // R
                px[i * 4 + 1] = (c shr 8).toByte() // G
                px[i * 4 + 2] = c.toByte() // B
                px[i * 4 + 3] = (c ushr 24).toByte() // A
            }
            return PolyBitmap(w, h, px)
        }
    }
}
