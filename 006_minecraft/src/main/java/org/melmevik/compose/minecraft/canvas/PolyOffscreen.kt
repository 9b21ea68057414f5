package org.melmevik.compose.minecraft.canvas

import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.textures.GpuTexture
import com.mojang.blaze3d.textures.GpuTextureView
import java.util.concurrent.CompletableFuture
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import net.minecraft.class_10366
import net.minecraft.class_11219
import net.minecraft.class_11278
import net.minecraft.class_276
import org.melmevik.compose.minecraft.preview.McFrameHooks
import org.melmevik.compose.minecraft.render.FramePresentHooks
import org.melmevik.compose.minecraft.render.OffscreenTarget
import org.melmevik.compose.minecraft.render.TextureRenderer
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.RenderContext

/**
 * A primitive for rendering PolyCompose content (or any custom draw) into an offscreen texture
 * owned by the library, and compositing it into a destination rectangle with [blit].
 *
 * Two scheduling modes share [render]:
 *  - [renderBeforePresent]: the pending draw runs before the swapchain present, and the last
 *    result is kept so a frame without a new draw still composites the previous content.
 *  - [renderBeforeUi]: the pending draw runs once, before the Minecraft UI is drawn.
 *
 * @param width Initial target width in framebuffer pixels.
 * @param height Initial target height in framebuffer pixels.
 */
class PolyOffscreen(width: Int, height: Int) : AutoCloseable {

    /**
     * The current target width in framebuffer pixels.
     * @see resize
     */
    var width: Int = width.coerceAtLeast(1)
        private set

    /**
     * The current target height in framebuffer pixels.
     * @see resize
     */
    var height: Int = height.coerceAtLeast(1)
        private set

    /** Whether the target holds a completed draw ready to read back or composite. */
    var hasContent: Boolean = false
        private set

    /** Whether this primitive has been closed and can no longer render. */
    var isClosed: Boolean = false
        private set

    private val offscreen = OffscreenTarget()
    private var pending: (() -> Unit)? = null
    private var presentHook: AutoCloseable? = null
    private var pendingBeforeUi: (() -> Unit)? = null
    private var beforeUiHook: AutoCloseable? = null
    private var projection: class_11278? = null

    /**
     * The underlying render target, or `null` once [close]d.
     */
    val renderTarget: class_276?
        get() = if (isClosed) null else offscreen.target

    /**
     * Resizes the target to fit [width] by [height].
     *
     * Resizing clears [hasContent]. Does nothing when the requested size equals the current one.
     *
     * @param width New width in framebuffer pixels, clamped to at least 1.
     * @param height New height in framebuffer pixels, clamped to at least 1.
     *
     * @see hasContent
     */
    fun resize(width: Int, height: Int) {
        val newW = width.coerceAtLeast(1)
        val newH = height.coerceAtLeast(1)
        // Equal sizes return early and keep hasContent; any change, such as resize(0, -5) becoming
        // 1 by 1, clears it until the next render.
        if (newW == this.width && newH == this.height) return
        this.width = newW
        this.height = newH
        hasContent = false
    }

    /**
     * Requests an offscreen draw for [draw] before the next swapchain present.
     *
     * Subsequent calls before the draw runs replace the pending callback and collapse into a
     * single draw. Does nothing once closed.
     *
     * @param draw Draw callback to run inside the offscreen target.
     *
     * @see render
     */
    fun renderBeforePresent(draw: () -> Unit) {
        if (isClosed) return
        pending = draw
        // Only one present hook is ever registered; later calls just swap the pending callback.
        if (presentHook == null) presentHook = FramePresentHooks.add(::runPending)
    }

    /**
     * Requests an offscreen draw for [draw] on the next Minecraft UI frame phase.
     *
     * Subsequent calls before the draw runs replace the pending callback. Does nothing once closed.
     *
     * @param draw Draw callback to run inside the offscreen target.
     *
     * @see blit
     */
    fun renderBeforeUi(draw: () -> Unit) {
        if (isClosed) return
        pendingBeforeUi = draw
        if (beforeUiHook == null) beforeUiHook = McFrameHooks.beforeUi { runPendingBeforeUi() }
    }

    /**
     * Draws this primitive's texture at [x], [y] with [w] by [h] size through this context's
     * renderer, fully opaque. Use this to place the texture as a layer inside a Compose `Canvas`.
     * No-ops until a prior [render] has produced content or once closed.
     *
     * @param x Left edge of the destination rectangle.
     * @param y Top edge of the destination rectangle.
     * @param w Width of the destination rectangle.
     * @param h Height of the destination rectangle.
     */
    fun RenderContext.blit(x: Float, y: Float, w: Float, h: Float) =
        blit(x, y, w, h, 1f)

    /**
     * Draws this primitive's texture at [x], [y] with [w] by [h] size through this context's
     * renderer, blended with [alpha]. Use this to place the texture as a layer inside a Compose
     * `Canvas`. No-ops until a prior [render] has produced content, once closed, or when the
     * renderer can't draw textures.
     *
     * @param x Left edge of the destination rectangle.
     * @param y Top edge of the destination rectangle.
     * @param w Width of the destination rectangle.
     * @param h Height of the destination rectangle.
     * @param alpha Opacity of the texture, clamped to at most `1`. `0` or less skips the blit entirely.
     */
    fun RenderContext.blit(x: Float, y: Float, w: Float, h: Float, alpha: Float) {
        // Alpha at or below zero skips the draw entirely, while values above 1 are clamped below,
        // so alpha 2.5 draws at 1.
        if (isClosed || !hasContent || alpha <= 0f) return
        val target = offscreen.target ?: return
        // Renderers that are not a TextureRenderer silently get no blit.
        val blitR = renderer as? TextureRenderer ?: return
        blitR.texture(
            target,
            x, y, w, h,
            0f, 1f, 1f, 0f,
            alpha.coerceAtMost(1f),
        )
    }

    /**
     * Copies the current target pixels to a [PolyBitmap] for inspection.
     *
     * @return A future completing with the target contents, or failing if there is no content.
     */
    fun readback(): CompletableFuture<PolyBitmap> {
        val target = renderTarget
        // Goes through renderTarget, which is null after close, so a closed instance always yields
        // a failed future.
        return if (target != null && hasContent) OffscreenReadback.read(target)
        else CompletableFuture.failedFuture(IllegalStateException("PolyOffscreen has no content to read back"))
    }

    override fun close() {
        if (isClosed) return
        isClosed = true
        hasContent = false
        pending = null
        presentHook?.close()
        presentHook = null
        pendingBeforeUi = null
        beforeUiHook?.close()
        beforeUiHook = null
        // Captured into locals so the deferred disposal still reaches these resources after the
        // fields are cleared and the instance is dropped.
        val target = offscreen
        val proj = projection
        projection = null
        // Release GPU resources a couple of frames later, once nothing in flight still uses them.
        FramePresentHooks.later(2) {
            target.dispose()
            proj?.close()
        }
    }

    /**
     * The present hook stays registered until close and fires every present; with nothing pending
     * it returns at once, so the last content is kept.
     */
    private fun runPending() {
        val draw = pending ?: return
        // Cleared before rendering so a renderBeforePresent call made from inside the draw queues
        // for the next present instead of being lost.
        pending = null
        render(draw)
    }

    private fun runPendingBeforeUi() {
        // The before-UI hook is one-shot: it is closed before drawing, so a renderBeforeUi call
        // made from inside the draw registers a fresh hook for the next UI phase.
        beforeUiHook?.close()
        beforeUiHook = null
        val draw = pendingBeforeUi ?: return
        pendingBeforeUi = null
        render(draw)
    }

    /**
     * Draws [draw] into the offscreen target through a projection buffer, restoring the previously
     * bound projection matrix and render targets afterwards.
     *
     * Clears [hasContent] first. A no-op once closed or when the target can't be resolved.
     *
     * @param draw Callback that emits the draw calls for the offscreen frame.
     */
    fun render(draw: () -> Unit) {
        if (isClosed) return
        // Cleared first so a failed resolve or missing texture never leaves the previous frame
        // marked as usable.
        hasContent = false
        // Allocation or reallocation to the current size happens here, which is why resize only
        // records the new dimensions.
        if (!offscreen.resolve(width, height)) return
        val rt = offscreen.target ?: return

        hasContent = drawInto(rt, draw)
    }

    /** Returns the projection buffer, creating it on first use. */
    private fun projectionBuffer(): class_11278 =
        projection ?: class_11278(
            "polycompose_poly_offscreen",
            -1000f, 1000f, true
        ).also { projection = it }

    /**
     * Renders [draw] into [rt] with the target cleared to transparent and an orthographic projection
     * sized to the target. Saves and restores the output texture overrides, lights, fog, projection,
     * and scissor so the surrounding frame is undisturbed.
     *
     * @param rt Render target to draw into.
     * @param draw Callback that emits the draw calls.
     * @return `true` if the draw ran, `false` if the target's textures were unavailable.
     */
    private fun drawInto(rt: class_276, draw: () -> Unit): Boolean {
        val color: GpuTexture = rt.method_30277() ?: return false
        val depth: GpuTexture = rt.method_30278() ?: return false
        val colorView: GpuTextureView = rt.method_71639() ?: return false
        val depthView: GpuTextureView = rt.method_71640() ?: return false

        // Lights and fog are captured before the callback can replace them; they are restored in
        // finally only when there was a value to restore.
        val lightsBuffer = RenderSystem.getShaderLights()
        val fogBuffer = RenderSystem.getShaderFog()

        val encoder = RenderSystem.getDevice().createCommandEncoder()
        // Color is cleared to zero (transparent) and depth to 1.0, the far end, so every draw in
        // the callback passes the depth test on a fresh frame.
        encoder.clearColorAndDepthTextures(color, 0, depth, 1.0)

        val w = rt.field_1482.toFloat()
        val h = rt.field_1481.toFloat()
        RenderSystem.backupProjectionMatrix()
        // The projection is sized from the resolved target rather than from width and height, so
        // it matches the texture actually being drawn into.
        RenderSystem.setProjectionMatrix(projectionBuffer().method_71092(w, h), class_10366.field_54954)
        val savedColorOverride = RenderSystem.outputColorTextureOverride
        val savedDepthOverride = RenderSystem.outputDepthTextureOverride
        RenderSystem.outputColorTextureOverride = colorView
        RenderSystem.outputDepthTextureOverride = depthView
        // The scissor rectangle is copied out before disabling, so finally can re-enable it with
        // the caller's exact bounds.
        val savedScissor: class_11219 = RenderSystem.getScissorStateForRenderTypeDraws()
        val hadScissor = savedScissor.method_72091()
        val sx = savedScissor.method_72092();
        val sy = savedScissor.method_72093()
        val sw = savedScissor.method_72094();
        val sh = savedScissor.method_72095()
        // With scissor off, clipping set up by the surrounding UI cannot cut into the offscreen
        // frame.
        RenderSystem.disableScissorForRenderTypeDraws()

        // The finally block restores overrides, projection, lights, fog and scissor even if the
        // callback throws; hasContent then stays false.
        try {
            draw()
        } finally {
            RenderSystem.outputColorTextureOverride = savedColorOverride
            RenderSystem.outputDepthTextureOverride = savedDepthOverride
            RenderSystem.restoreProjectionMatrix()
            lightsBuffer?.let(RenderSystem::setShaderLights)
            fogBuffer?.let(RenderSystem::setShaderFog)
            if (hadScissor) RenderSystem.enableScissorForRenderTypeDraws(sx, sy, sw, sh)
        }
        return true
    }

    companion object {
        /**
         * Runs [callback] before each swapchain present. Returns a handle to unregister the callback.
         *
         * @param callback Callback to invoke before each present.
         * @return Handle that unregisters [callback] when closed.
         */
        @JvmStatic
        fun onBeforePresent(callback: () -> Unit): AutoCloseable =
            FramePresentHooks.add(callback)

        /**
         * Runs [callback] before the Minecraft UI is drawn. Returns a handle to unregister the
         * callback.
         *
         * @param callback Callback to invoke before the UI draw.
         * @return Handle that unregisters [callback] when closed.
         */
        @JvmStatic
        fun onBeforeUi(callback: Runnable): AutoCloseable =
            McFrameHooks.beforeUi(callback)
    }
}
