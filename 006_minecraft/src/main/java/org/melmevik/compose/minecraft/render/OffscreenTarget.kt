package org.melmevik.compose.minecraft.render

import androidx.compose.runtime.internal.StabilityInferred
import com.mojang.blaze3d.systems.RenderSystem
import net.minecraft.class_276
import net.minecraft.class_6367
import org.slf4j.LoggerFactory

/**
 * A reusable offscreen render target, reallocated whenever the requested size changes.
 */
@StabilityInferred(parameters = 0)
internal class OffscreenTarget(val depth: Boolean = true) {

    var target: class_276? = null
        private set

    /**
     * A size of -1 never matches a real request, so after destroy the next resolve always
     * reallocates.
     */
    private var lastW = -1
    private var lastH = -1

    /** (Re)allocates at [w] x [h]; a no-op while the current allocation already matches. */
    fun resolve(w: Int, h: Int): Boolean {
        if (target != null && lastW == w && lastH == h) return true
        // Free the old target before allocating, so a resize never holds two at once.
        destroy()
        try {
            val rt = class_6367(null, w, h, depth)
            target = rt
            // On GL the target must have a framebuffer id; Vulkan has none to check.
            if (!GpuBackend.isVulkan && RenderTargetFbo.getFboId(rt) <= 0) { destroy(); return false }
            // The size is recorded only on success, so a failed attempt retries on the next call.
            lastW = w; lastH = h
            return true
        } catch (t: Throwable) {
            LOG.warn("Failed to create offscreen target", t); destroy(); return false
        }
    }

    /** Clears the color to transparent. */
    fun clear() {
        val tex = target?.method_30277() ?: return
        RenderSystem.getDevice().createCommandEncoder().clearColorTexture(tex, 0)
    }

    fun destroy() {
        target?.method_1238()
        target = null
        lastW = -1; lastH = -1
    }

    fun dispose() = destroy()

    companion object {
        private val LOG = LoggerFactory.getLogger("PolyCompose/OffscreenTarget")
    }
}
