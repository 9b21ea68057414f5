package org.melmevik.compose.minecraft.mc

import kotlin.io.use
import kotlin.jvm.optionals.getOrNull
import net.minecraft.class_2960
import net.minecraft.class_310
import org.melmevik.compose.render.PolyBitmap

/**
 * Reads resources through Minecraft's resource manager and decodes them
 * into [PolyBitmap]s.
 */
object McResources {
    /** Namespace used when an id has none. */
    const val DEFAULT_NAMESPACE = "minecraft"

    /**
     * The namespace is the text before the first colon. The path is the text after it, or the
     * whole id when there is none.
     */
    fun namespace(id: String): String = if (':' in id) id.substringBefore(':') else DEFAULT_NAMESPACE
    fun path(id: String): String = id.substringAfter(':')

    /**
     * A missing resource or any thrown failure yields null. The stream is closed by use.
     */
    fun read(namespace: String, path: String): ByteArray? = runCatching {
        val manager = class_310.method_1551().method_1478()
        val resource = manager.method_14486(class_2960.method_60655(namespace, path)).getOrNull()
        resource?.method_14482()?.use { it.readAllBytes() }
    }.getOrNull()

    fun image(namespace: String, path: String): PolyBitmap? =
        read(namespace, path)?.let { PolyBitmap.decode(it) }

    /**
     * Copies the w×h region at (x, y) out of an RGBA source; null if the
     * region is empty or out of bounds, the source itself if it covers the
     * whole image.
     */
    fun crop(source: PolyBitmap, x: Int, y: Int, w: Int, h: Int): PolyBitmap? {
        if (w <= 0 || h <= 0 || x < 0 || y < 0 || x + w > source.width || y + h > source.height) return null
        // Returns the same instance, not a copy.
        if (x == 0 && y == 0 && w == source.width && h == source.height) return source
        // Four bytes per pixel, copied row by row at the source stride. For example, x=2, y=1 in a
        // 10-wide source starts at byte 48.
        val pixels = ByteArray(w * h * 4)
        for (row in 0 until h) {
            System.arraycopy(source.pixels, ((y + row) * source.width + x) * 4, pixels, row * w * 4, w * 4)
        }
        return PolyBitmap(w, h, pixels)
    }
}
