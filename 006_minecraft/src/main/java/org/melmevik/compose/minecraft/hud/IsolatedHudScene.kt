package org.melmevik.compose.minecraft.hud

import androidx.compose.runtime.CompositionLocalProvider
import org.melmevik.compose.backend.PolyCanvas
import org.melmevik.compose.host.HostErrors
import org.melmevik.compose.minecraft.canvas.InlineCanvasSurface
import org.melmevik.compose.minecraft.platform.McWindow
import org.melmevik.compose.minecraft.screen.ComposeSupport
import org.melmevik.compose.minecraft.screen.SceneHandle
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfilePhase
import org.melmevik.compose.state.LocalTickActivity
import org.melmevik.compose.state.TickActivity
import net.minecraft.class_332

/**
 * One registered layer owning its own [SceneHandle] so a failure is contained to this layer,
 * with [MAX_RETRY_DELAY_NANOS]-capped backoff before a fresh composition is rebuilt.
 */
internal class IsolatedHudScene(
    private val layer: HudLayer,
) : HudSceneBase("hud/${layer.id}", layer.options), AutoCloseable {

    private val surface = InlineCanvasSurface("hud/${layer.id}")

    // active while the layer is visible and was drawn within the last 250 ms
    private val tickActivity = TickActivity { layer.visible && System.nanoTime() - lastDrawn < 250_000_000L }

    // consecutive failures; while > 0 no new scene is opened until [retryAt] elapses,
    // capping the error-storm of a persistently failing layer's recomposition.
    val failing: Boolean get() = failures > 0
    private var retryAt = 0L

    override val routesInput: Boolean get() = layer.acceptsInput
    override val acceptsPointer: Boolean get() = layer.visible && layer.acceptsInput

    override fun collectLayers(into: MutableList<HudLayer>) {
        into.add(layer)
    }

    override fun close() {
        releaseScene()
        surface.close()
    }

    fun stopInput() {
        pointer.stop(handle?.scene)
    }

    fun draw(graphics: class_332): Boolean = drawLayer { dirty, paint -> surface.draw(graphics, dirty, paint) }

    private inline fun drawLayer(paint: (Boolean, (PolyCanvas) -> Unit) -> Boolean): Boolean {
        val width = McWindow.windowWidth()
        val height = McWindow.windowHeight()
        // A minimized or zero-size window draws nothing and opens no scene.
        if (width <= 0 || height <= 0) return false
        val handle = ensureScene() ?: return false
        try {
            val scene = handle.scene
            val density = layer.density

            // A changed size or density forces a repaint.
            if (handle.resize(width, height, density)) dirty = true

            val now = System.nanoTime()
            tickActivity.resume()
            text.updateContainerSize(containerWidth = width, containerHeight = height, density = density)
            lastDrawn = now

            val routing = routesInput && HudPointer.inputAllowedThisFrame()
            // Keys pressed while input was routed here are released once routing stops, so none
            // stay held.
            if (wasRouting && !routing) HudInput.releaseHeldKeys(this)
            wasRouting = routing

            pointer.route(scene, routing, density)
            // Without routing, an open text session gives up focus instead of keeping the
            // keyboard.
            if (!routing && text.sessions > 0) scene.focusManager.releaseFocus()
            text.density = density
            text.sync(routing)

            // (re-)apply the GUI-scale projection when the framebuffer <-> GUI mapping shifts,
            // at unchanged window bounds (a side effect, kept out of the [hasWork] predicate)
            val uiScale = (McWindow.viewportWidth().toFloat() / width).coerceAtLeast(0.01f)
            if (uiScale != appliedRatio) {
                appliedRatio = uiScale
                dirty = true
            }

            if (dirty || frames.hasWork(handle.recomposer, scene)) {
                frames.advance(handle.recomposer, scene, now, profile())
            }
            // Errors captured inside the handle surface here, so they reach fail like direct
            // throws.
            handle.rethrow()
        } catch (t: Throwable) {
            fail(t)
            return false
        }
        return try {
            // The flag is read and cleared before painting, so a mark set during painting survives
            // to the next frame.
            val paintNeeded = dirty
            dirty = false
            val profiler = profile()
            val content = if (profiler == null) {
                paint(paintNeeded, paintScene)
            } else {
                val previous = FrameProfiler.enter(profiler)
                profiler.begin(ProfilePhase.Record)
                try {
                    paint(paintNeeded, paintScene)
                } finally {
                    profiler.end()
                    FrameProfiler.exit(previous)
                }
            }
            // Content not drawn this frame leaves the layer dirty, so the next frame paints again.
            if (!content) dirty = true
            handle.rethrow()
            afterFrame(lastDrawn)
            content
        } catch (t: Throwable) {
            fail(t)
            false
        }
    }

    override fun ensureScene(): SceneHandle? {
        handle?.let { return it }
        // Subtracting before comparing keeps the backoff check correct across nanoTime wraparound;
        // with zero failures there is no wait.
        if (failures > 0 && System.nanoTime() - retryAt < 0) return null
        if (!ComposeSupport.isAvailable()) return null
        return openScene {
            CompositionLocalProvider(*pointer.wheel.provided(), LocalTickActivity provides tickActivity) { layer.layerContent() }
        }
    }

    override fun fail(cause: Throwable) {
        failures++
        retryAt = System.nanoTime() + retryDelayNanos(failures)
        HostErrors.error("Compose HUD layer '${layer.id}' (${layer.ownerName}) failed; it will be rebuilt after a delay", cause, LOGGER)
        // dropping the broken scene; the next call to [ensureScene] after the backoff elapses
        // opens a fresh scene, so one bad composition does not kill the whole layer
        releaseScene()
    }

    private companion object {
        /**
         * Delay doubles per consecutive failure: 1 failure gives 1 s, 3 give 4 s, 7 or more give
         * 64 s clamped to 60 s; bounding the shift at 6 prevents overflow.
         */
        fun retryDelayNanos(failures: Int): Long =
            (1_000_000_000L shl (failures - 1).coerceIn(0, 6)).coerceAtMost(MAX_RETRY_DELAY_NANOS)

        const val MAX_RETRY_DELAY_NANOS = 60_000_000_000L
    }
}
