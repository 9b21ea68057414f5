package org.melmevik.compose.minecraft.canvas

import org.lwjgl.opengl.GL11
import net.minecraft.unmapped.C_06196994
import net.minecraft.unmapped.C_37925375
import org.melmevik.compose.minecraft.preview.McFrameHooks
import org.melmevik.compose.minecraft.render.FramePresentHooks
import org.melmevik.compose.minecraft.render.OffscreenTarget
import org.melmevik.compose.minecraft.render.RenderTargetFbo
import org.melmevik.compose.minecraft.render.TextureRenderer
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.compose.render.RenderContext
import java.util.concurrent.CompletableFuture

/**
 * A Poly Compose scene rendered into its own offscreen render target, so it can be
 * **composited as a texture** rather than drawn immediately into the current frame.
 *
 * ```
 * val offscreen = PolyOffscreen(256, 128)
 *
 * // anywhere an OpenGL context is current:
 * offscreen.render {
 *     PolyBox(
 *         modifier = Modifier.fillMaxSize().background(Color(0x40000000)).padding(8.dp),
 *         contentAlignment = Alignment.Center,
 *     ) { PolyText("hello", modifier = Modifier.padding(8.dp)) }
 * }
 *
 * // inside a RenderContext scope:
 * offscreen.run { blit(10f, 10f, 256f, 128f) }
 * ```
 *
 * Lifecycle: size it with [resize] and draw with [render]; the underlying target is resolved to the
 * current size via [OffscreenTarget] on each render. [render] issues GL calls, so it must run with an
 * OpenGL context current (or from a render-thread frame hook). Call [close] when done.
 *
 * @param width  scene width in pixels.
 * @param height scene height in pixels.
 */
public class PolyOffscreen(width: Int, height: Int) : AutoCloseable {

    /**
     * Zero or negative sizes are clamped to 1, and resize() applies the same clamp, so its
     * equality check compares clamped values.
     */
    public var width: Int = width.coerceAtLeast(1)
      private set
    public var height: Int = height.coerceAtLeast(1)
      private set

    /**
     * Whether the last [render] produced content that [blit] can sample. `false` before the first
     * render, after a [resize] that changed the size, and once [close]d.
     */
    public var hasContent: Boolean = false
        private set

    /** The render target backing the scene, or `null` once [close]d. */
    public val renderTarget: C_06196994?
        get() = if (isClosed) null else offscreen.target

    /**
     * Disposed two frames after close(), not in close() itself, so renderTarget reports null
     * before the target is actually released.
     */
    private val offscreen = OffscreenTarget()

    private var pending: (() -> Unit)? = null
    /**
     * Registered once and kept across frames until close(); runPending() does nothing on frames
     * with no block queued.
     */
    private var presentHook: AutoCloseable? = null

    private var pendingBeforeUi: (() -> Unit)? = null
    private var beforeUiHook: AutoCloseable? = null

    public var isClosed: Boolean = false
        private set

    /**
     * Resizes the scene. The underlying FBO is recreated lazily on the next [render]; content is
     * invalidated until then.
     */
    public fun resize(width: Int, height: Int) {
        val w = width.coerceAtLeast(1)
        val h = height.coerceAtLeast(1)
        // A resize to the current size keeps the existing content valid.
        if (w == this.width && h == this.height) return
        this.width = w
        this.height = h
        hasContent = false
    }

    /**
     * Renders [draw] into the offscreen target right now, replacing any previous content. Does
     * nothing after [close].
     */
    public fun render(draw: () -> Unit) {
        if (isClosed) return
        // Cleared first, so a failed resolve, a missing target or a throwing draw block all leave
        // the scene marked empty.
        hasContent = false
        if (!offscreen.resolve(width, height)) return
        val rt = offscreen.target ?: return
        hasContent = drawInto(rt, draw)
    }

    /**
     * Renders [draw] into this scene from the next frame-present hook. Only the most recently
     * passed block is rendered; the hook is removed on [close].
     */
    public fun renderBeforePresent(draw: () -> Unit) {
        if (isClosed) return
        // Replaces any block not yet run, so only the latest one is drawn.
        pending = draw
        if (presentHook == null) {
            presentHook = FramePresentHooks.add { runPending() }
        }
    }

    internal fun runPending() {
        val block = pending ?: return
        // Cleared before rendering, so a block that queues another render is kept for the next
        // frame, and a throwing block is not retried every frame.
        pending = null
        render(block)
    }

    /**
     * Renders [draw] into this scene once, just before Minecraft draws its UI on the next frame.
     * Only the most recently passed block is rendered; the hook is released after it fires.
     */
    public fun renderBeforeUi(draw: () -> Unit) {
        if (isClosed) return
        pendingBeforeUi = draw
        if (beforeUiHook == null) {
            beforeUiHook = McFrameHooks.beforeUi { runPendingBeforeUi() }
        }
    }

    private fun runPendingBeforeUi() {
        // The hook is released before rendering, so it fires once; a block that calls
        // renderBeforeUi again registers a fresh hook for the next frame.
        beforeUiHook?.close()
        beforeUiHook = null
        val block = pendingBeforeUi ?: return
        pendingBeforeUi = null
        render(block)
    }

    /**
     * Composites the last-rendered scene into the current framebuffer at ([x], [y]) with the given
     * [w]/[h], flipping it vertically into top-down orientation. Draws nothing if the scene is
     * closed or empty, or if [alpha] is not positive; [alpha] is capped at 1.
     */
    @JvmOverloads
    public fun RenderContext.blit(x: Float, y: Float, w: Float, h: Float, alpha: Float = 1f) {
        if (isClosed || !hasContent || alpha <= 0f) return
        val rt = offscreen.target ?: return
        // Only a TextureRenderer can composite the scene; otherwise draw nothing.
        (renderer as? TextureRenderer)?.texture(
            textureId = rt, x = x, y = y, width = w, height = h,
            u0 = 0f, v0 = 1f, u1 = 1f, v1 = 0f, alpha = alpha.coerceAtMost(1f),
        )
    }

    /**
     * Reads the last rendered scene back as a [PolyBitmap].
     *
     * The future completes exceptionally if the scene was never rendered, was invalidated by
     * [resize], or has been [close]d.
     */
    public fun readback(): CompletableFuture<PolyBitmap> {
        // Goes through renderTarget so a closed scene reads as null here.
        val rt = renderTarget
        if (rt == null || !hasContent) {
            return CompletableFuture.failedFuture(IllegalStateException("PolyOffscreen has no content to read back"))
        }
        return OffscreenReadback.read(rt)
    }

    /**
     * Drops pending deferred renders, removes their frame hooks, and schedules the offscreen
     * target for disposal two frames later rather than immediately.
     */
    override fun close() {
        if (isClosed) return
        // Set before the hooks are closed, so a hook that still fires finds render() returning
        // early.
        isClosed = true
        hasContent = false
        pending = null
        presentHook?.close()
        presentHook = null
        pendingBeforeUi = null
        beforeUiHook?.close()
        beforeUiHook = null
        FramePresentHooks.later(2) { offscreen.dispose() }
    }

    /**
     * Clears the scene's target and binds it (saving the caller's binding), sets up a fixed
     * orthographic projection, runs [block], then restores the matrices, depth state and the
     * caller's binding. Returns whether there is anything to show.
     */
    private fun drawInto(rt: C_06196994, block: () -> Unit): Boolean {
        // Taken before the target is cleared or bound, so the finally block can put the caller's
        // binding back.
        val bound = RenderTargetFbo.saveBoundTarget()
        offscreen.clear()

        // Queried before setup so the finally block touches depth state only when the caller had
        // depth testing off.
        val depthWasEnabled = GL11.glIsEnabled(GL11.GL_DEPTH_TEST)
        rt.m_33031986(true)
        // Replace the projection with a fixed ortho over the target; y=0 at the top.
        C_37925375.m_76931806(GL11.GL_PROJECTION)
        C_37925375.m_55305366()
        C_37925375.m_89802155()
        C_37925375.m_80062613(0.0, rt.f_30707394.toDouble(), rt.f_78498832.toDouble(), 0.0, 1000.0, 3000.0)
        C_37925375.m_76931806(GL11.GL_MODELVIEW)
        C_37925375.m_55305366()
        C_37925375.m_89802155()
        // The -2000 z offset sits midway between the 1000 and 3000 depth bounds passed above.
        C_37925375.m_36201038(0f, 0f, -2000f)
        C_37925375.m_64365553(1f, 1f, 1f, 1f)
        C_37925375.m_62426402()

        // The finally block restores matrices and the binding even when the block throws; the
        // exception still propagates.
        try {
            block()
        } finally {
            if (!depthWasEnabled) C_37925375.m_21251773()
            C_37925375.m_76931806(GL11.GL_PROJECTION)
            C_37925375.m_23590488()
            C_37925375.m_76931806(GL11.GL_MODELVIEW)
            C_37925375.m_23590488()
            RenderTargetFbo.restoreBoundTarget(bound)
        }
        // Always true once the block returns; a throwing block never reaches here.
        return true
    }

    /**
     * Hooks registered here belong to no instance, so close() never removes them; the caller must
     * close the result.
     */
    public companion object {

        /** Registers a frame-present hook; close the result to remove it. */
        @JvmStatic
        public fun onBeforePresent(callback: () -> Unit): AutoCloseable = FramePresentHooks.add(callback)

        /** Registers a hook that fires before Minecraft draws its UI; close the result to remove it. */
        @JvmStatic
        public fun onBeforeUi(callback: Runnable): AutoCloseable = McFrameHooks.beforeUi(callback)
    }
}
