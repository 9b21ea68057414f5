package org.melmevik.compose.minecraft.hud

import net.minecraft.class_310
import net.minecraft.class_332
import org.melmevik.compose.host.HostErrors
import org.melmevik.compose.minecraft.platform.McWindow
import org.melmevik.compose.minecraft.render.RenderTargetFbo
import org.melmevik.compose.minecraft.render.gl.GlBlur
import org.melmevik.compose.minecraft.render.gl.GlHost
import org.melmevik.compose.minecraft.render.gl.StoredGLState

/**
 * Blurs the main render target in place for frosted-glass backgrounds.
 *
 * Only runs on legacy GL outside the vanilla pipeline; otherwise it is a no-op. The main render
 * target's framebuffer id is resolved through [RenderTargetFbo] on every call, and the GL state is
 * captured before the blur and restored afterwards.
 */
object ScreenBlur {
    private val gl = StoredGLState(true)

    @JvmStatic
    @JvmOverloads
    fun draw(graphics: class_332, alpha: Float = 1f) {
        // Alpha is clamped to 0..1, and a clamped value of zero draws nothing.
        val strength = alpha.coerceIn(0f, 1f)
        if (strength <= 0f) return
        if (GlHost.legacyGl && !GlHost.vanillaPipeline) {
            val w = McWindow.viewportWidth()
            val h = McWindow.viewportHeight()
            // An empty viewport has nothing to blur, so it returns before any GL state is
            // captured.
            if (w <= 0 || h <= 0) return
            val client = class_310.method_1551()
            // The state is captured before the FBO lookup, so the finally block undoes GL changes
            // even when the lookup or the blur throws.
            gl.capture()
            try {
                val fbo = RenderTargetFbo.getFboId(client.method_1522())
                GlBlur.draw(fbo, w, h, strength, client.method_1493())
            } catch (t: Throwable) {
                // A failed blur is only logged, and the frame continues without it.
                HostErrors.warn("ScreenBlur.draw() error", t)
            } finally { gl.restore() }
        }
    }
}
