/*
 * Reports whether Argentum is loaded and drawing directly to its main framebuffer, and calls its
 * API only after both checks pass.
 */
package org.melmevik.compose.minecraft.compat

import dev.rdh.argentum.api.render.framebuffer.MainFramebuffer
import org.melmevik.compose.minecraft.platform.LoadedMods

/** Checks whether Argentum is loaded and rendering directly to its main framebuffer. */
internal object ArgentumFramebuffer {
    /**
     * Computed once. Passing false to forName only checks that the class can be found, without
     * initializing it.
     */
    private val available: Boolean by lazy {
        LoadedMods.isLoaded("argentum") &&
            runCatching {
                Class.forName(
                    "dev.rdh.argentum.api.render.framebuffer.MainFramebuffer",
                    false,
                    ArgentumFramebuffer::class.java.classLoader,
                )
            }.isSuccess
    }

    /**
     * The short-circuit keeps MainFramebuffer from being called when Argentum is unavailable.
     */
    val isRenderingDirect: Boolean
        get() = available && MainFramebuffer.isRenderingDirect()
}
