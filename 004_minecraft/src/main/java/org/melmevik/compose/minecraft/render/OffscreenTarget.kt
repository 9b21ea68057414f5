package org.melmevik.compose.minecraft.render

import net.minecraft.unmapped.C_06196994
import org.slf4j.LoggerFactory

/**
 * A small wrapper over an off-screen render target that is recreated when its size changes.
 *
 * Every operation saves the currently bound target via [RenderTargetFbo.saveBoundTarget] and restores it afterwards
 * via [RenderTargetFbo.restoreBoundTarget].
 */
internal class OffscreenTarget(
    /** Whether the target carries a depth buffer. */
    val depth: Boolean = true,
) {
    private var target: C_06196994? = null
    private var lastW = -1
    private var lastH = -1

    /** The live off-screen target, or null if not resolved. */
    fun getTarget(): C_06196994? = target

    /**
     * Create (or recreate) the target at `w x h` if needed. Returns false if a valid framebuffer could not be
     * produced; the caller should short-circuit in that case.
     */
    fun resolve(w: Int, h: Int): Boolean {
        // The target is reused only when one exists at the same size.
        if (target != null && lastW == w && lastH == h) return true
        destroy()
        val bound = RenderTargetFbo.saveBoundTarget()
        return try {
            val rt = C_06196994(w, h, depth)
            // Stored before validation so the failure paths' destroy() frees it.
            target = rt
            rt.m_69154025(0f, 0f, 0f, 0f)
            // Vulkan has no GL framebuffer (getFboId==0 is correct): skip the GL-only validity check.
            if (!GpuBackend.isVulkan && RenderTargetFbo.getFboId(rt) <= 0) {
                destroy()
                false
            } else {
                // Size is recorded only on success, so a failed resolve is retried in full on the
                // next call.
                lastW = w
                lastH = h
                true
            }
        } catch (t: Throwable) {
            LOG.warn("Failed to create offscreen target", t)
            destroy()
            false
        } finally {
            // Runs on success, failure and exception alike, so the caller's binding is always
            // restored.
            RenderTargetFbo.restoreBoundTarget(bound)
        }
    }

    /** Clear the off-screen target (counterpart to [destroy], which frees it). */
    fun clear() {
        val rt = target ?: return
        val bound = RenderTargetFbo.saveBoundTarget()
        rt.m_28431709()
        RenderTargetFbo.restoreBoundTarget(bound)
    }

    /** Free the target, restoring whatever was bound. */
    fun destroy() {
        val bound = RenderTargetFbo.saveBoundTarget()
        target?.m_31065883()
        target = null
        RenderTargetFbo.restoreBoundTarget(bound)
        // -1 never equals a requested size, so the next resolve() recreates.
        lastW = -1
        lastH = -1
    }

    fun dispose() = destroy()

    companion object {
        private val LOG = LoggerFactory.getLogger("PolyCompose/OffscreenTarget")
    }
}
