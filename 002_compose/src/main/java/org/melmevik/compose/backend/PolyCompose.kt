package org.melmevik.compose.backend

import androidx.compose.ui.graphics.platform.PlatformGraphicsRegistry
import androidx.compose.ui.text.platform.PlatformTextRegistry

/**
 * Plugs the backend into Compose: [PolyGraphics] makes Compose's paints, paths, bitmaps, shaders
 * and filters, [PolyText] its paragraphs and fonts.
 */
object PolyCompose {
    @Volatile
    private var installed = false

    /** Registers the backend with Compose, once; later calls return at once. */
    fun install() {
        if (installed) return
        synchronized(this) {
            if (installed) return
            PlatformGraphicsRegistry.register(PolyGraphics)
            PlatformTextRegistry.register(PolyText)
            installed = true
        }
    }
}
