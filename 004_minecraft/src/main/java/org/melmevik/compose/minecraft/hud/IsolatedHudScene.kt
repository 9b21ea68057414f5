package org.melmevik.compose.minecraft.hud

import androidx.compose.runtime.CompositionLocalProvider
import net.minecraft.class_332
import org.melmevik.compose.backend.PolyCanvas
import org.melmevik.compose.host.HostErrors
import org.melmevik.compose.minecraft.canvas.InlineCanvasSurface
import org.melmevik.compose.minecraft.platform.McWindow
import org.melmevik.compose.minecraft.screen.ComposeSupport
import org.melmevik.compose.minecraft.screen.SceneHandle
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfilePhase
import org.melmevik.compose.state.TickActivity
import org.melmevik.compose.state.localTickActivity

/**
 * A single [HudLayer] composed in its own window-sized scene and drawn through an
 * [InlineCanvasSurface].
 */
class IsolatedHudScene internal constructor(
    private val layer: HudLayer,
) : HudSceneBase("hud/${layer.id}", layer.options), AutoCloseable {
    private val surface = InlineCanvasSurface("hud/${layer.id}")

    // Tick activity stays active while the layer is visible and was drawn within the last 250 ms.
    private val tickActivity = TickActivity { layer.visible && System.nanoTime() - lastDrawn < 250_000_000L }

    // Failure retry throttle: a failing layer is rebuilt again and again with exponential backoff,
    // and the error is logged every time.
    private var retryAt = 0L

    /** Whether the layer has recorded failures. */
    val failing get() = failures > 0

    override val routesInput get() = layer.acceptsInput
    override val acceptsPointer get() = layer.visible && layer.acceptsInput

    override fun collectLayers(into: MutableList<HudLayer>) {
        into.add(layer)
    }

    override fun close() {
        // The scene is released before the surface it draws into is closed.
        releaseScene()
        surface.close()
    }

    /** Stops the pointer routing for the current scene, if any. */
    fun stopInput() = pointer.stop(handle?.scene)

    /**
     * Mint/retry and paint into the shared overlay. Returns whether a frame was drawn — false with no
     * size, a failing scene, or while a failure is in retry backoff.
     */
    fun draw(graphics: class_332): Boolean =
        drawLayer { redraw, block -> surface.draw(graphics, redraw, block) }

    private inline fun drawLayer(paint: (Boolean, (PolyCanvas) -> Unit) -> Boolean): Boolean {
        // A zero window width or height skips the frame without opening or touching a scene.
        val w = McWindow.windowWidth()
        val h = McWindow.windowHeight()
        // Failures while advancing or painting the frame fail the layer; it is rebuilt after a backoff.
        val handle = if (w > 0 && h > 0) {
            val s = ensureScene()
            if (s == null) null else runCatching {
                val scene = s.scene
                val density = layer.density
                if (s.resize(w, h, density)) dirty = true
                val now = System.nanoTime()
                tickActivity.resume() // keep tick reporting active while the layer draws
                // Container size is updated before advancing so a size change lands in this frame.
                text.updateContainerSize(w, h, density)
                lastDrawn = now // feeds the tick activity check above
                val routing = routesInput && HudPointer.inputAllowedThisFrame()
                if (wasRouting && !routing) HudInput.releaseHeldKeys(this) // release keys held while input was routed
                wasRouting = routing
                pointer.route(scene, routing, density)
                // Drop focus from text fields while input isn't routed to this layer.
                if (!routing && text.sessions > 0) scene.focusManager.releaseFocus()
                text.density = density
                text.sync(routing) // open/close the OS text-input session with what the layer actually shows
                // A changed viewport/window ratio forces a redraw.
                val ratio = (McWindow.viewportWidth().toFloat() / w).coerceAtLeast(0.01f)
                // Example: a 2560-wide viewport over a 1280-wide window gives 2.0. The 0.01 floor
                // keeps a zero viewport width from producing a ratio of 0.
                if (ratio != appliedRatio) {
                    appliedRatio = ratio
                    dirty = true
                }
                if (dirty || frames.hasWork(s.recomposer, scene)) frames.advance(s.recomposer, scene, now, profile())
                s.rethrow() // same-frame failures surface now rather than at next open
                s
            }.getOrElse {
                fail(it) // broken layer, retried with backoff
                null
            }
        } else {
            null
        } ?: return false

        return runCatching {
            val redraw = dirty
            // Cleared before painting. If the paint reports nothing drawn, dirty is set again
            // below so the next frame redraws.
            dirty = false
            val drawn = profile()?.run { val parent = FrameProfiler.enter(this); begin(ProfilePhase.Record); try { paint(redraw, paintScene) } finally { end(); FrameProfiler.exit(parent) } } ?: paint(redraw, paintScene)
            if (!drawn) dirty = true
            // Failures raised while recording the frame surface here and fail the layer like
            // earlier ones.
            handle.rethrow()
            // Runs only when neither painting nor rethrow threw.
            afterFrame(lastDrawn)
            drawn
        }.getOrElse {
            fail(it)
            false
        }
    }

    override fun ensureScene(): SceneHandle? {
        handle?.let { return it }
        // Compared as a difference so the check stays right if nanoTime wraps. An existing handle
        // is returned above without any backoff check.
        if (failures > 0 && System.nanoTime() - retryAt < 0) return null
        if (!ComposeSupport.isAvailable) return null
        return openScene {
            CompositionLocalProvider(*pointer.wheel.provided(), localTickActivity provides tickActivity) {
                layer.layerContent()
            }
        }
    }

    override fun fail(cause: Throwable) {
        failures++
        retryAt = System.nanoTime() + retryDelayNanos(failures)
        HostErrors.error(
            "Compose HUD layer '${layer.id}' (${layer.ownerName}) failed; it will be rebuilt after a delay",
            cause,
            LOGGER,
        )
        // Dropping the scene makes ensureScene open a fresh one once retryAt has passed.
        releaseScene()
    }

    /**
     * Worked numbers: failures 1, 2 and 3 wait 1 s, 2 s and 4 s. The shift is capped at 6, so 7 or
     * more failures would give 64 s, which the cap cuts to 60 s. Capping the shift also keeps the
     * Long from overflowing.
     */
    private companion object {
        /** First retry waits a second; each further consecutive failure doubles it, up to [MAX_RETRY_DELAY_NANOS]. */
        fun retryDelayNanos(failures: Int) =
            (1_000_000_000L shl (failures - 1).coerceIn(0, 6)).coerceAtMost(MAX_RETRY_DELAY_NANOS)

        /** Upper bound of the retry delay: one minute. */
        const val MAX_RETRY_DELAY_NANOS = 60_000_000_000L
    }
}
