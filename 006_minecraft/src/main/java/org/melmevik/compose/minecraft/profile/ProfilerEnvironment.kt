package org.melmevik.compose.minecraft.profile

import com.mojang.blaze3d.systems.RenderSystem

import net.fabricmc.loader.api.FabricLoader

import org.melmevik.compose.minecraft.platform.McWindow
import org.melmevik.compose.profile.ProfileEnvironment

/**
 * Fills the profile environment header with game, loader, renderer, GPU and window details.
 */
object ProfilerEnvironment {

    fun install() {
        val loader = FabricLoader.getInstance()
        loader.getModContainer("minecraft").ifPresent {
            ProfileEnvironment.put("minecraft", it.metadata.version.friendlyString)
        }
        ProfileEnvironment.put(
            "loader",
            "fabric " + loader.getModContainer("fabricloader")
                .map { it.metadata.version.friendlyString }.orElse("unknown"),
        )
        ProfileEnvironment.put("renderer", "blaze3d")
    }

    private var gpuFilled = false

    /** Fills the GPU keys once from [RenderSystem.getDevice]; a failure is swallowed and not
     * retried. */
    fun fillGpu() {
        if (gpuFilled) return
        // Set before the attempt, so a throwing device query is never retried.
        gpuFilled = true
        // runCatching also absorbs failures from getDevice itself, for example when no device is
        // available.
        runCatching {
            val device = RenderSystem.getDevice()
            put("gpuVendor", device.vendor)
            put("gpu", device.renderer)
            put("graphicsBackend", device.backendName)
        }
    }

    private var lastWidth = -1
    private var lastHeight = -1
    private var lastScale = -1

    /**
     * Records the framebuffer size and GUI scale; entries are written only when they change.
     */
    fun fillFrame() {
        val (w, h, scale) = Triple(McWindow.viewportWidth(), McWindow.viewportHeight(), McWindow.guiScale())
        // The -1 initial values make the first call always write both entries.
        if (w == lastWidth && h == lastHeight && scale == lastScale) return
        lastWidth = w
        lastHeight = h
        lastScale = scale
        ProfileEnvironment.put("framebuffer", "${w}x$h")
        ProfileEnvironment.put("guiScale", scale.toString())
    }

    private fun put(key: String, value: String?) {
        // Null or blank values are skipped, leaving any earlier entry under that key.
        if (!value.isNullOrBlank()) ProfileEnvironment.put(key, value)
    }
}
