package org.melmevik.compose.minecraft.mc

import kotlin.jvm.optionals.getOrNull
import net.ornithemc.osl.core.api.util.NamespacedIdentifiers
import net.ornithemc.osl.resource.loader.api.resource.manager.ResourceManager
import org.melmevik.compose.render.PolyBitmap

/**
 * Generic resource reads through OSL's [ResourceManager.client].
 */
public object McResources {
    public const val DEFAULT_NAMESPACE: String = "minecraft"

    /** "namespace:path" → "namespace"; a bare "path" defaults to [DEFAULT_NAMESPACE]. */
    public fun namespace(id: String): String =
        if (':' in id) id.substringBefore(':') else DEFAULT_NAMESPACE

    /** "namespace:path" → "path"; a bare "path" is returned unchanged. */
    public fun path(id: String): String = id.substringAfter(':')

    /**
     * Reads a resource; null when [path] is absent from [namespace] or the read fails.
     */
    public fun read(namespace: String, path: String): ByteArray? = runCatching {
        // runCatching turns any exception from the resource manager or the stream into null.
        val resource = ResourceManager.client().getResource(
            NamespacedIdentifiers.from(namespace, path),
        )
        // An empty Optional yields null, and use closes the stream even if readAllBytes throws.
        resource?.getOrNull()?.open()?.use { it.readAllBytes() }
    }.getOrNull()

    /** Reads and decodes an image resource; null when absent. */
    public fun image(namespace: String, path: String): PolyBitmap? =
        read(namespace, path)?.let(PolyBitmap::decode)

    /**
     * A (w, h) pixel region of [source] at (x, y), in the source's own pixel space; null when the
     * rectangle falls outside it.
     */
    public fun crop(source: PolyBitmap, x: Int, y: Int, w: Int, h: Int): PolyBitmap? {
        // Rejects empty, negative or out-of-bounds rects. On a 64-wide source, x 60 with w 8 fails
        // because 68 > 64.
        if (w <= 0 || h <= 0 || x < 0 || y < 0
            || x + w > source.width || y + h > source.height
        ) return null
        // A full-size crop returns the source itself, not a copy.
        if (x == 0 && y == 0 && w == source.width && h == source.height) return source
        val out = ByteArray(w * h * 4)
        for (row in 0 until h) {
            // Rows are copied one at a time because they are not contiguous when w is narrower
            // than the source. At 4 bytes per pixel, x 8 and y 8 on a 64-wide source start at (8 *
            // 64 + 8) * 4 = 2080.
            System.arraycopy(
                source.pixels, ((y + row) * source.width + x) * 4, out, row * w * 4, w * 4,
            )
        }
        return PolyBitmap(w, h, out)
    }
}
