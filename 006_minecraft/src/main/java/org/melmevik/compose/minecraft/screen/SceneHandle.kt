package org.melmevik.compose.minecraft.screen

import androidx.compose.ui.platform.FrameRecomposer
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.scene.CanvasLayersComposeScene
import androidx.compose.ui.scene.ComposeScene
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineExceptionHandler
import org.apache.logging.log4j.LogManager
import org.melmevik.compose.backend.PolyCompose
import org.melmevik.compose.host.ComposeOptions
import org.melmevik.compose.minecraft.platform.RenderThreadDispatcher

/**
 * The non-visual half of a Compose scene: the scene, its recomposer and the
 * recomposer's captured failure.
 *
 * [create] installs the backend itself, so a scene can never be built against an
 * uninstalled backend, and [close] closes the scene before the recomposer.
 *
 * Any teardown failure is swallowed with a debug log and does not abort the rest
 * of the close; a recomposition failure is rethrown on the game thread by [rethrow].
 */
internal class SceneHandle private constructor(
    val scene: ComposeScene,
    val recomposer: FrameRecomposer,
    /**
     * The recomposer coroutine's failure, captured by the exception handler set up
     * in [create] and surfaced by [rethrow].
     */
    private val failure: AtomicReference<Throwable>,
) : AutoCloseable {
    /** Rethrows the recomposer coroutine's captured failure on the calling thread. */
    fun rethrow() {
        // Once set, the failure is never cleared, so every later call throws the same throwable
        // again.
        failure.get()?.let { throw it }
    }

    // -1 sentinel: the first apply with a real size always runs.
    private var appliedW = -1
    private var appliedH = -1
    private var appliedDensity = 0f

    /**
     * Applies a size/density change, returning whether any state actually changed.
     */
    fun resize(w: Int, h: Int, density: Float): Boolean {
        // Exact float comparison: any density change reapplies, and a NaN density never equals
        // itself, so it reapplies on every call.
        if (w == appliedW && h == appliedH && density == appliedDensity) return false
        scene.density = Density(density)
        scene.size = IntSize(w, h)
        // The applied values are recorded only after both setters return, so if one throws, the
        // next call tries again.
        appliedW = w
        appliedH = h
        appliedDensity = density
        return true
    }

    override fun close() {
        // Independent close steps: one failing must not skip the rest. The scene is
        // closed before the recomposer it was built on.
        try {
            scene.close()
        } catch (t: Throwable) {
            LOGGER.debug("Ignoring failure while closing a Compose scene", t)
        }
        try {
            recomposer.close()
        } catch (t: Throwable) {
            LOGGER.debug("Ignoring failure while closing a Compose recomposer", t)
        }
    }

    companion object {
        private val LOGGER = LogManager.getLogger("PolyCompose/Scene")

        /**
         * Installs the backend, then builds the recomposer and the scene.
         *
         * @param invalidate called to request the next frame.
         * @param onRecompose forwarded to the [FrameRecomposer] so a redraw is requested
         *  whenever the composition changes.
         */
        fun create(
            platformContext: PlatformContext,
            options: ComposeOptions,
            invalidate: () -> Unit,
            onRecompose: () -> Unit,
        ): SceneHandle {
            PolyCompose.install()
            val failure = AtomicReference<Throwable>()
            val handler = CoroutineExceptionHandler { _, t ->
                // Keep the first failure for rethrow and report it once.
                if (failure.compareAndSet(null, t)) {
                    LOGGER.error("Compose recomposition failed", t)
                }
            }
            // Render-thread dispatch, failure capture and the scene's motion scale.
            val context = RenderThreadDispatcher + handler + SceneMotionScale(options)
            // Nothing may throw between the recomposer and the SceneHandle that will own
            // it: if the scene fails to construct, the recomposer is closed here.
            val recomposer = FrameRecomposer(context, onRecompose)
            val scene = try {
                // The same callback serves both layout and draw invalidation.
                CanvasLayersComposeScene(
                    frameRecomposer = recomposer,
                    platformContext = platformContext,
                    invalidateLayout = invalidate,
                    invalidateDraw = invalidate,
                )
            } catch (t: Throwable) {
                // A failed close is attached as suppressed to the construction failure, so the
                // original cause is what propagates.
                runCatching { recomposer.close() }.onFailure(t::addSuppressed)
                throw t
            }
            // The handle shares the reference the handler writes to, which is how rethrow sees
            // recomposer failures.
            return SceneHandle(scene, recomposer, failure)
        }
    }
}
