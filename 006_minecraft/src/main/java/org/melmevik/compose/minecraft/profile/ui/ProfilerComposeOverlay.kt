package org.melmevik.compose.minecraft.profile.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.scene.ComposeScene
import androidx.compose.ui.scene.SingleComposeSceneRenderingScope
import net.minecraft.class_310
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.compose.backend.PolyCanvas
import org.melmevik.compose.host.ComposeOptions
import org.melmevik.compose.host.GameInputLayer
import org.melmevik.compose.host.HostErrors
import org.melmevik.compose.host.OverlayRenderer
import org.melmevik.compose.minecraft.hud.HudInput
import org.melmevik.compose.minecraft.platform.McScreens
import org.melmevik.compose.minecraft.platform.McWindow
import org.melmevik.compose.minecraft.screen.ComposeSceneContextImpl
import org.melmevik.compose.minecraft.screen.ComposeSupport
import org.melmevik.compose.minecraft.screen.SceneHandle
import org.melmevik.compose.minecraft.screen.ScenePlatformContext
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfileHost
import org.melmevik.compose.render.RenderContext

/**
 * Draws [ProfilerOverlayContent] over the whole game window in its own Compose scene.
 *
 * Mouse buttons are taken only while a screen is open and the cursor is inside the panel
 * bounds; everything else falls through to the game.
 */
class ProfilerComposeOverlay(private val sampler: LiveSampler) : OverlayRenderer, GameInputLayer {
    override val order: Int = 100

    @JvmField
    var shown: Boolean = false

    override val visible: Boolean get() = shown

    // Stays drawn while the GUI is hidden.
    override val showWhenGuiHidden: Boolean get() = true

    // Panel bounds in scene coordinates; buttons are only taken inside them.
    @JvmField
    var panelLeft: Float = 0f

    @JvmField
    var panelTop: Float = 0f

    @JvmField
    var panelRight: Float = 0f

    @JvmField
    var panelBottom: Float = 0f

    private val platform = ScenePlatformContext()
    private var handle: SceneHandle? = null
    private var scope: SingleComposeSceneRenderingScope? = null
    private var profile: ProfileHost? = null

    @Volatile
    private var dirty = true

    // Failure count and backoff deadline for rebuilding the scene.
    private var failures = 0
    private var retryAt = 0L

    // Timestamp of the last performed frame, reused when rendering.
    private var frameNanos = 0L

    // Last cursor position sent to the scene, and the buttons pressed through it (bitmask).
    private var lastPointer = Offset.Zero
    private var hasPointer = false
    private var buttons = 0

    /**
     * Advances the scene to this frame at window resolution, under the overlay's profile host
     * if there is one. Returns whether the content changed and should be redrawn.
     */
    override fun prepare(guiWidth: Float, guiHeight: Float): Boolean {
        val bufferW = McWindow.windowWidth()
        val bufferH = McWindow.windowHeight()
        // A zero-sized window, for example a minimized one, skips the frame without building the
        // scene.
        if (bufferW <= 0 || bufferH <= 0) return false
        val scene = ensureScene() ?: return false
        return try {
            val host = host()
            if (host == null) {
                step(scene, bufferW, bufferH)
            } else {
                // enter returns the previous host, and the finally block restores it, so nested
                // profiling scopes unwind correctly.
                val previous = FrameProfiler.enter(host)
                try {
                    step(scene, bufferW, bufferH)
                } finally {
                    FrameProfiler.exit(previous)
                }
            }
        } catch (error: Throwable) {
            fail(error)
            false
        }
    }

    override fun draw(ctx: RenderContext) {
        val current = handle ?: return
        val frameScope = scope ?: return
        fun render() {
            // The scene is laid out in window pixels; scale it to the viewport, floored at MIN_RATIO.
            val ratio = (McWindow.viewportWidth().toFloat() / McWindow.windowWidth().coerceAtLeast(1))
                .coerceAtLeast(MIN_RATIO)
            // For example, a 1920-pixel viewport over a 960-pixel window gives a ratio of 2. The
            // window width is floored at 1 to avoid dividing by zero.
            val canvas = PolyCanvas(ctx.renderer)
            canvas.save()
            if (ratio != 1f) canvas.scale(ratio, ratio)
            try {
                with(frameScope) { current.scene.render(current.recomposer, canvas, frameNanos) }
            } finally {
                canvas.restore()
            }
            // Rethrows only after restore, so the canvas save stack stays balanced even when the
            // scene recorded an error.
            current.rethrow()
        }
        try {
            val host = host()
            if (host == null) {
                render()
            } else {
                val previous = FrameProfiler.enter(host)
                try {
                    render()
                } finally {
                    FrameProfiler.exit(previous)
                }
            }
        } catch (error: Throwable) {
            fail(error)
        }
    }

    /** The body of [prepare]; returns whether the scene was dirty, clearing the flag. */
    private fun step(scene: SceneHandle, bufferW: Int, bufferH: Int): Boolean {
        // The GUI scale is floored at 1 so the scene never gets a zero or negative density.
        val scale = McWindow.guiScale().coerceAtLeast(1).toFloat()
        if (scene.resize(bufferW, bufferH, scale)) {
            dirty = true
        }
        platform.updateContainerSize(bufferW, bufferH, scale)
        sampler.refreshIfDue(System.nanoTime())

        routePointer(scene.scene)

        // One timestamp drives this frame's recomposition and the following render.
        val frameTime = System.nanoTime()
        frameNanos = frameTime
        scene.recomposer.performFrame(frameTime)
        scene.scene.measureAndLayout()
        scene.rethrow()
        // Reports any invalidation raised during resize, recompose or layout, then clears the flag
        // for the next frame.
        val wasDirty = dirty
        dirty = false
        return wasDirty
    }

    /** The overlay's profile host, looked up once and cached when found. */
    private fun host(): ProfileHost? =
        profile ?: FrameProfiler.host(ProfilerUi.OVERLAY_KEY).also { profile = it }

    /** Lazy scene build; null while failed, backing off, or without Compose support. */
    private fun ensureScene(): SceneHandle? {
        handle?.let { return it }
        // Compares by subtraction so that a wrapped nanoTime value still orders correctly; a
        // negative result means the backoff deadline has not passed.
        if (failed || System.nanoTime() - retryAt < 0) return null
        if (!ComposeSupport.isAvailable()) return null
        return try {
            val frameScope = SingleComposeSceneRenderingScope { dirty = true }
            val created = SceneHandle.create(
                platformContext = platform,
                options = ComposeOptions.Default,
                invalidate = frameScope::onSceneInvalidation,
                onRecompose = { dirty = true },
            )
            // Fields are set before setContent so that if content setup throws, fail() runs
            // release() and the new scene is closed too.
            handle = created
            scope = frameScope
            dirty = true
            created.scene.setContent {
                ProfilerOverlayContent(this, sampler)
            }
            created
        } catch (error: Throwable) {
            fail(error)
            null
        }
    }

    fun release() {
        releaseInput()
        // Fields are cleared before close(), so a throwing close still leaves the overlay with no
        // scene.
        val old = handle
        handle = null
        scope = null
        old?.close()
    }

    private fun fail(cause: Throwable) {
        // Each failure doubles the delay from one second, with the shift capped at
        // MAX_BACKOFF_SHIFT: 1 s, 2 s, 4 s, 8 s. At MAX_FAILURES (4) the overlay stops rebuilding,
        // and nothing here resets the count.
        failures++
        retryAt = System.nanoTime() + (RETRY_NANOS shl (failures - 1).coerceIn(0, MAX_BACKOFF_SHIFT))
        HostErrors.error("PolyCompose profiler overlay failed; it will be rebuilt after a delay", cause, LOGGER)
        release()
    }

    val failed: Boolean get() = failures >= MAX_FAILURES

    // ----- input routing -----
    //
    // The cursor goes to the scene only while a screen is open and it is over the panel, or
    // while a button pressed there is still held, so the release lands in the scene too.

    private fun cursorFree(): Boolean = McWindow.isActive() && McScreens.current() != null

    private fun inside(p: Offset): Boolean {
        val x = p.x
        val y = p.y
        // The edges are half-open, so the all-zero default bounds contain no point and no button
        // is taken until the panel sets them.
        return x >= panelLeft && x < panelRight && y >= panelTop && y < panelBottom
    }

    private fun routePointer(scene: ComposeScene) {
        if (!cursorFree()) {
            // Losing focus or closing the screen mid-press cancels the press and ends hover.
            if (hasPointer || buttons != 0) releaseInput()
            return
        }
        val p = pointerPosition()
        // The pointer leaves only when nothing is held; a drag that started in the panel keeps
        // getting moves outside it.
        if (!inside(p) && buttons == 0) {
            if (hasPointer) {
                hasPointer = false
                // Move before Exit lets the scene see the final position before hover ends.
                scene.sendPointerEvent(PointerEventType.Move, p)
                scene.sendPointerEvent(PointerEventType.Exit, p)
            }
        } else if (!hasPointer || p != lastPointer) {
            lastPointer = p
            hasPointer = true
            scene.sendPointerEvent(PointerEventType.Move, p)
        }
    }

    // Cancels held buttons and takes the pointer out of the scene.
    private fun releaseInput() {
        val scene = handle?.scene
        if (buttons != 0) {
            buttons = 0
            // Buttons are cleared before the call, and a failure is swallowed, so a broken scene
            // cannot leave input held.
            runCatching { scene?.cancelPointerInput() }
        }
        // Leave the scene's hover state and restore the default cursor.
        if (hasPointer) {
            hasPointer = false
            runCatching { scene?.sendPointerEvent(PointerEventType.Exit, lastPointer) }
            ComposeSceneContextImpl.resetPointerIcon()
        }
    }

    override fun consumeButton(button: Int, pressed: Boolean): Boolean {
        if (!shown) return false
        val handle = handle ?: return false
        val ref = HudInput.pointerButtonOf(button) ?: return false
        val code = ref.index
        // One bit per button code, so codes must stay below 32.
        val bit = 1 shl code
        val p = pointerPosition()

        if (!pressed) {
            // A release for a button not pressed through the overlay goes to the game.
            if ((buttons and bit) == 0) return false
            buttons = buttons and bit.inv()
            deliver(handle.scene, PointerEventType.Release, p, code)
            return true
        }
        // A repeated press while held is swallowed, so the scene never sees two presses in a row.
        if ((buttons and bit) != 0) return true // Already held: swallow without pressing again
        // A press outside the panel, or with no screen open, goes to the game.
        if (!cursorFree() || !inside(p)) return false

        buttons = buttons or bit
        lastPointer = p
        hasPointer = true
        // Move first so the scene hit-tests at the cursor, then press.
        deliver(handle.scene, PointerEventType.Move, p, null)
        // A failed move releases the scene; the press is then not sent to it.
        if (this.handle !== handle) return true
        deliver(handle.scene, PointerEventType.Press, p, code)
        return true
    }

    private fun deliver(scene: ComposeScene, type: PointerEventType, p: Offset, button: Int?) {
        try {
            val state = host()
            val button = button?.let { PointerButton(it) }
            if (state == null) {
                scene.sendPointerEvent(type, p, button = button)
            } else {
                val previous = FrameProfiler.enter(state)
                try {
                    scene.sendPointerEvent(type, p, button = button)
                } finally {
                    FrameProfiler.exit(previous)
                }
            }
        } catch (error: Throwable) {
            fail(error)
        }
        // Marked dirty even when delivery failed, so the next prepare reports a redraw.
        dirty = true
    }

    private companion object {
        val LOGGER: Logger = LogManager.getLogger("PolyCompose/Profiler")

        const val MIN_RATIO = 0.01f
        const val MAX_FAILURES = 4
        const val RETRY_NANOS = 1_000_000_000L
        const val MAX_BACKOFF_SHIFT = 5

        /** The cursor position as the game's mouse handler reports it. */
        fun pointerPosition(): Offset {
            val mouse = class_310.method_1551().field_1729
            return Offset(mouse.method_1603().toFloat(), mouse.method_1604().toFloat())
        }
    }
}
