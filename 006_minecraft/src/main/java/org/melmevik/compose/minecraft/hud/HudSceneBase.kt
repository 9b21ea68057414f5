package org.melmevik.compose.minecraft.hud

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.compose.backend.PolyCanvas
import org.melmevik.compose.host.ComposeOptions
import org.melmevik.compose.host.HostCallbacks
import org.melmevik.compose.host.LocalComposeOptions
import org.melmevik.compose.host.SceneKind
import org.melmevik.compose.minecraft.platform.HostUriHandler
import org.melmevik.compose.minecraft.platform.McWindow
import org.melmevik.compose.minecraft.platform.SystemClipboard
import org.melmevik.compose.minecraft.platform.SystemClipboardManager
import org.melmevik.compose.minecraft.screen.SceneFrames
import org.melmevik.compose.minecraft.screen.SceneHandle
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfileHost
import org.melmevik.compose.profile.ProfilePhase

/**
 * The lifecycle skeleton shared by HUD layer flavors: the compose scene, its clipboard and
 * uri context, render loop, pointer and keyboard routing, injection options and frame
 * profiler.
 */
internal abstract class HudSceneBase(
    private val key: String,
    protected val options: ComposeOptions,
) : HudInputTarget {
    protected val pointer = HudPointerRouter(options)
    internal val text = HudTextContext()

    /** True while a text input session is open in a live scene. */
    override val textFocused: Boolean get() = text.sessions > 0 && handle != null

    protected val frames = SceneFrames { dirty = true }
    private var profile: ProfileHost? = null

    /** The profiler host for this layer, created on first use; null while profiling is off. */
    fun profile(): ProfileHost? {
        if (!FrameProfiler.enabled) return null
        // The host is created once per key and cached for later frames.
        return profile ?: FrameProfiler.host(key).also { profile = it }
    }

    protected val paintScene: (PolyCanvas) -> Unit = { canvas -> paintInto(canvas) }

    protected var handle: SceneHandle? = null
    protected var dirty = true
    protected var failures = 0
    protected var builtAt = 0L

    /** When the current scene last advanced a frame. */
    protected var lastDrawn = 0L

    /** When the current scene last drew; the input half reads it to know the panel is alive. */
    val drawnAt: Long get() = lastDrawn

    /** Whether input is routed into the scene this frame. */
    protected abstract val routesInput: Boolean

    /** Whether the scene takes pointer input at all. */
    protected abstract val acceptsPointer: Boolean

    /** Whether input was routed last frame; held keys are released once routing stops. */
    protected var wasRouting = false
    protected var appliedRatio = 0f

    protected abstract fun ensureScene(): SceneHandle?

    protected abstract fun fail(cause: Throwable)

    /** Called at the end of a frame that reached the screen; [now] is the draw time. */
    // A scene that has lived longer than HEALTHY_NANOS clears its failure count.
    protected open fun afterFrame(now: Long) {
        // With HEALTHY_NANOS at 30 s, failures reset on the first drawn frame after the scene has
        // lived 30 s.
        if (failures > 0 && now - builtAt > HEALTHY_NANOS) failures = 0
    }

    /** Advances the scene and paints it; returns whether a frame was drawn. */
    protected fun renderFrame(
        density: () -> Float,
        prepare: (sceneDensity: Float, now: Long) -> Unit,
        paint: (redraw: Boolean, drawScene: (PolyCanvas) -> Unit) -> Boolean,
    ): Boolean {
        val w = McWindow.windowWidth()
        val h = McWindow.windowHeight()
        // A zero or negative window size skips the frame entirely, with no scene built or
        // advanced.
        if (w <= 0 || h <= 0) return false
        // Scene-update failures return false from the whole method before painting; the captured
        // handle is reused below for the paint phase.
        val handle = run {
            val handle = ensureScene() ?: return false
            try {
                val scene = handle.scene
                val sceneDensity = density()
                if (handle.resize(w, h, sceneDensity)) dirty = true
                val now = System.nanoTime()
                prepare(sceneDensity, now)
                text.updateContainerSize(w, h, sceneDensity)
                lastDrawn = now
                val routing = routesInput && HudPointer.inputAllowedThisFrame()
                // Keys pressed while input was routed are released once routing stops, so none
                // stay held down inside the scene.
                if (wasRouting && !routing) HudInput.releaseHeldKeys(this)
                wasRouting = routing
                pointer.route(scene, routing, sceneDensity)
                // Without routed input, focus is dropped so no text session stays open in a scene
                // that cannot receive keys.
                if (!routing && text.sessions > 0) scene.focusManager.releaseFocus()
                text.density = sceneDensity
                text.sync(routing)
                // scale from window to viewport pixels
                val ratio = (McWindow.viewportWidth().toFloat() / w).coerceAtLeast(MIN_RATIO)
                // A changed ratio marks the scene dirty so the next paint uses the new scale.
                if (ratio != appliedRatio) {
                    appliedRatio = ratio
                    dirty = true
                }
                // The scene advances only when something is pending, so idle frames skip
                // composition and layout.
                if (dirty || frames.hasWork(handle.recomposer, scene)) frames.advance(handle.recomposer, scene, now, profile())
                // Errors captured inside the scene surface here, so they reach fail like any
                // thrown error.
                handle.rethrow()
                handle
            } catch (t: Throwable) {
                fail(t)
                return false
            }
        }
        return try {
            // dirty is cleared before painting, so invalidations raised while painting set it
            // again for the next frame.
            val redraw = dirty
            dirty = false
            val profile = profile()
            val drawn = if (profile == null) paint(redraw, paintScene) else {
                // The previous profiler host is restored in finally, so a throwing paint cannot
                // leave this layer's host active.
                val previous = FrameProfiler.enter(profile)
                profile.begin(ProfilePhase.Record)
                try {
                    paint(redraw, paintScene)
                } finally {
                    profile.end()
                    FrameProfiler.exit(previous)
                }
            }
            // A paint that did not reach the screen keeps the scene dirty, so the next frame
            // repaints.
            if (!drawn) dirty = true
            handle.rethrow()
            // The failure reset is timed by when the frame was prepared, not when painting
            // finished.
            afterFrame(lastDrawn)
            drawn
        } catch (t: Throwable) {
            fail(t)
            false
        }
    }

    /** Advances the scene one frame without drawing it. */
    protected fun advanceFrame(
        density: () -> Float,
        prepare: (sceneDensity: Float, now: Long) -> Unit,
    ): SceneHandle? {
        val w = McWindow.windowWidth()
        val h = McWindow.windowHeight()
        if (w <= 0 || h <= 0) return null
        val handle = ensureScene() ?: return null
        return try {
            val scene = handle.scene
            val sceneDensity = density()
            if (handle.resize(w, h, sceneDensity)) dirty = true
            val now = System.nanoTime()
            prepare(sceneDensity, now)
            text.updateContainerSize(w, h, sceneDensity)
            lastDrawn = now
            val routing = routesInput && HudPointer.inputAllowedThisFrame()
            if (wasRouting && !routing) HudInput.releaseHeldKeys(this)
            wasRouting = routing
            pointer.route(scene, routing, sceneDensity)
            if (!routing && text.sessions > 0) scene.focusManager.releaseFocus()
            text.density = sceneDensity
            text.sync(routing)
            val ratio = (McWindow.viewportWidth().toFloat() / w).coerceAtLeast(MIN_RATIO)
            if (ratio != appliedRatio) {
                appliedRatio = ratio
                dirty = true
            }
            // dirty is not cleared here, so a later renderFrame still repaints what this advance
            // changed.
            if (dirty || frames.hasWork(handle.recomposer, scene)) frames.advance(handle.recomposer, scene, now, profile())
            handle.rethrow()
            handle
        } catch (t: Throwable) {
            fail(t)
            null
        }
    }

    /**
     * Opens the scene and mounts [content], with `LocalComposeOptions` and the platform
     * clipboard and uri handler installed. Null on failure.
     */
    protected fun openScene(content: @Composable () -> Unit): SceneHandle? {
        return try {
            if (!HostCallbacks.isDisabled(options)) {
                // A failing onSceneCreated callback is reported but does not stop the scene from
                // opening.
                runCatching { options.onSceneCreated(this, SceneKind.HudLayer) }
                    .onFailure { HostCallbacks.failed(options, "ComposeOptions.onSceneCreated", it) }
            }
            val handle = SceneHandle.create(text, options, frames.onInvalidation) { dirty = true }
            // The handle is stored and input registered before content is set, so callbacks during
            // first composition see a live scene.
            this.handle = handle
            // builtAt starts the HEALTHY_NANOS clock that afterFrame uses to clear the failure
            // count.
            builtAt = System.nanoTime()
            dirty = true
            HudInput.register(this)
            handle.scene.setContent {
                CompositionLocalProvider(
                    LocalComposeOptions provides options,
                    LocalClipboardManager provides SystemClipboardManager,
                    LocalClipboard provides SystemClipboard,
                    LocalUriHandler provides HostUriHandler,
                ) { content() }
            }
            handle
        } catch (t: Throwable) {
            fail(t)
            null
        }
    }

    /** Tears the scene down for a rebuild. */
    protected open fun releaseScene() {
        val old = handle
        pointer.stop(old?.scene)
        // ends text sessions while the scene still exists
        text.sync(false)
        handle = null
        dirty = true
        // Input is unregistered before the scene is closed, so no event reaches a closing scene.
        HudInput.unregister(this)
        old?.close()
    }

    private fun paintInto(canvas: PolyCanvas) {
        val scene = handle?.scene ?: return
        val ratio = appliedRatio
        canvas.save()
        // Scaling is skipped at ratio 1; restore in finally keeps canvas save and restore balanced
        // even if drawing throws.
        if (ratio != 1f) canvas.scale(ratio, ratio)
        try {
            frames.draw(scene, canvas)
        } finally {
            canvas.restore()
        }
    }

    // Pointer input is taken only while the scene is alive and advanced within the last 250 ms.
    override val takingInput: Boolean
        get() = pointer.active && acceptsPointer &&
            handle != null && System.nanoTime() - lastDrawn < HudPointer.INPUT_STALE_NANOS && HudPointer.inputAllowed()

    /**
     * This layer claims every position; whether it takes input is decided by takingInput.
     */
    override fun claims(layer: HudLayer, position: Offset): Boolean = true

    override fun press(button: PointerButton): Boolean = sendButton(PointerEventType.Press, button)

    /**
     * The result of a release is ignored, so a release is never reported as consumed.
     */
    override fun release(button: PointerButton) {
        sendButton(PointerEventType.Release, button)
    }

    override fun scroll(x: Double, y: Double): Boolean {
        if (!takingInput) return false
        val scene = handle?.scene ?: return false
        return try {
            pointer.scroll(scene, x, y)
        } catch (t: Throwable) {
            fail(t)
            false
        }
    }

    private fun sendButton(type: PointerEventType, button: PointerButton): Boolean {
        if (!takingInput) return false
        val scene = handle?.scene ?: return false
        return try {
            pointer.button(scene, type, button)
        } catch (t: Throwable) {
            fail(t)
            false
        }
    }

    override fun sendKey(event: KeyEvent): Boolean {
        val handle = handle ?: return false
        return try {
            // Errors raised while the scene handled the key are rethrown here and routed to fail.
            handle.scene.sendKeyEvent(event).also { handle.rethrow() }
        } catch (t: Throwable) {
            fail(t)
            false
        }
    }

    /** Drops the focus held inside the scene. */
    override fun releaseFocus() {
        val handle = handle ?: return
        try {
            handle.scene.focusManager.releaseFocus().also { handle.rethrow() }
        } catch (t: Throwable) {
            fail(t)
        }
    }

    companion object {
        val LOGGER: Logger = LogManager.getLogger("PolyCompose/HudLayer")

        /** Lower bound for the viewport-to-window scale ratio. */
        const val MIN_RATIO = 0.01f

        /** Age of a scene after which its failure count is cleared. */
        const val HEALTHY_NANOS = 30_000_000_000L
    }
}
