package org.melmevik.compose.render

import com.twelvemonkeys.imageio.plugins.bmp.ICOImageReaderSpi
import com.twelvemonkeys.imageio.plugins.webp.WebPImageReaderSpi
import org.jetbrains.annotations.ApiStatus
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import javax.imageio.spi.IIORegistry
import javax.imageio.stream.MemoryCacheImageInputStream

/** Decoded pixels in RGBA byte order, four bytes per pixel, row by row. */
class PolyBitmap(val width: Int, val height: Int, val pixels: ByteArray) {
    init {
        // The size product is computed in Long so large sizes can't wrap. For example, 40000 x
        // 40000 x 4 = 6.4e9 would overflow Int. Zero or negative sizes are rejected too.
        require(width > 0 && height > 0 && pixels.size.toLong() == width.toLong() * height * 4) {
            "bad bitmap ${width}x${height}, ${pixels.size} bytes"
        }
    }

    /** Opaque owner object attached to this bitmap by the renderer. */
    @get:ApiStatus.Internal
    var lineage: Any? = null
        internal set

    /** Pluggable raw-image decoder; returns null when the bytes can't be decoded. */
    fun interface Decoder {
        fun decode(bytes: ByteArray): PolyBitmap?
    }

    companion object {
        /**
         * ImageIO-based decoder, kept reachable even after a replacement [decoder] is
         * assigned so [decode] can fall back to it.
         */
        private val awtDecoder = Decoder { bytes -> runCatching { ImageIO.read(MemoryCacheImageInputStream(ByteArrayInputStream(bytes)))?.let { fromAwt(it) } }.getOrNull() }

        /** Pluggable raw-image decoder used by [decode]; defaults to the ImageIO one. */
        @JvmStatic
        var decoder: Decoder = awtDecoder

        /**
         * Runs through [decoder], then [awtDecoder] as a fallback for any format the
         * replacement doesn't handle, so a custom decoder never narrows what the default
         * could read. The fallback is skipped when [decoder] IS it.
         */
        @JvmStatic
        fun decode(bytes: ByteArray): PolyBitmap? = decoder.decode(bytes) ?: if (decoder !== awtDecoder) awtDecoder.decode(bytes) else null

        /** Registers the bundled twelvemonkeys WebP and ICO image readers with the default IIORegistry. */
        @JvmStatic
        fun registerImageReaders() {
            // ImageIO only sees readers in this registry, so call this before decoding WebP or ICO
            // bytes.
            val registry = IIORegistry.getDefaultInstance()
            registry.registerServiceProvider(WebPImageReaderSpi())
            registry.registerServiceProvider(ICOImageReaderSpi())
        }

        /** Loads a decoded bitmap from a classpath resource, or null if missing/undecodable. */
        @JvmStatic
        fun fromResource(path: String, loader: ClassLoader? = null): PolyBitmap? {
            val cl = loader ?: PolyBitmap::class.java.classLoader
            // Used when there is no loader or it finds nothing. Class.getResourceAsStream resolves
            // a path without a leading slash relative to this class's package.
            val stream = cl?.getResourceAsStream(path) ?: PolyBitmap::class.java.getResourceAsStream(path)
            // use closes the stream even if decoding throws.
            return stream?.use { decode(it.readBytes()) }
        }

        /** Converts an already-decoded AWT image into RGBA-ordered pixels (for custom decoders). */
        @JvmStatic
        fun fromAwt(img: BufferedImage): PolyBitmap {
            val w = img.width
            val h = img.height
            // One sRGB ARGB int per pixel, row-major, with scansize w.
            val argb = img.getRGB(0, 0, w, h, null, 0, w)
            val px = ByteArray(w * h * 4)
            for (i in argb.indices) {
                val c = argb[i]
                // Reorders ARGB to RGBA. For example, 0x80FF4020 becomes bytes FF 40 20 80. toByte
                // keeps only the low 8 bits.
                px[i * 4] = (c shr 16).toByte()
                px[i * 4 + 1] = (c shr 8).toByte()
                px[i * 4 + 2] = c.toByte()
                px[i * 4 + 3] = (c ushr 24).toByte()
            }
            return PolyBitmap(w, h, px)
        }
    }
}
