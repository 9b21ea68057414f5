package org.melmevik.compose.minecraft.screen

import androidx.compose.ui.platform.FrameRecomposer
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.scene.CanvasLayersComposeScene
import androidx.compose.ui.scene.ComposeScene
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineExceptionHandler
import org.apache.logging.log4j.LogManager
import org.melmevik.compose.backend.PolyCompose
import org.melmevik.compose.host.ComposeOptions
import org.melmevik.compose.minecraft.platform.RenderThreadDispatcher
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * A compose "scene": [scene] is a [CanvasLayersComposeScene] driven by [recomposer], which runs on
 * [RenderThreadDispatcher]. The first uncaught coroutine failure is kept and rethrown by [rethrow].
 */
internal class SceneHandle private constructor(
    /** The underlying compose scene. */
    val scene: ComposeScene,
    /** The recomposer driving [scene]. */
    val recomposer: FrameRecomposer,
    /** First uncaught failure from the recomposer's coroutines; rethrown by [rethrow]. */
    private val failure: AtomicReference<Throwable>,
) : AutoCloseable {
    // The scene's last applied size/density, see resize().
    private var appliedW = -1
    private var appliedH = -1
    /**
     * With -1 sizes and a density of 0, the first resize() call always applies.
     */
    private var appliedDensity = 0f

    /** Throws the recorded failure, if one occurred. */
    fun rethrow() {
        val failure = failure.get()
        // The failure is never cleared, so every later call throws the same instance again.
        if (failure != null) throw failure
    }

    /**
     * Pushes a new viewport size + density into the scene, but only when the values actually differ from
     * the applied ones. Returns true if the scene was resized.
     */
    fun resize(w: Int, h: Int, density: Float): Boolean {
        // Exact float comparison: any change in density, however small, counts as a resize.
        if (w == appliedW && h == appliedH && density == appliedDensity) return false
        scene.density = Density(density)
        scene.size = IntSize(w, h)
        appliedW = w
        appliedH = h
        appliedDensity = density
        return true
    }

    override fun close() {
        // Each close is guarded on its own so that a failing scene close still closes the
        // recomposer. Both failures are only logged.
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
        /**
         * Builds a scene on [platformContext]. [invalidate] is handed to the scene and [onRecompose] to
         * the recomposer. If the scene can't be created, the recomposer is closed again.
         */
        fun create(
            platformContext: PlatformContext,
            options: ComposeOptions,
            invalidate: () -> Unit,
            onRecompose: () -> Unit,
        ): SceneHandle {
            PolyCompose.install() // Installed before the recomposer is created.
            // compareAndSet keeps only the first failure, even if handlers race. Later failures
            // are dropped.
            val failure = AtomicReference<Throwable>()
            val exceptionHandler =
                object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
                    CoroutineExceptionHandler {
                    override fun handleException(
                        context: CoroutineContext,
                        exception: Throwable,
                    ) {
                        failure.compareAndSet(null, exception)
                    }
                }
            val recomposer =
                FrameRecomposer(RenderThreadDispatcher + exceptionHandler + SceneMotionScale(options), onRecompose)
            val scene =
                try {
                    CanvasLayersComposeScene(
                        recomposer,
                        invalidate = invalidate,
                        platformContext = platformContext,
                        platformDispatcherPointerEventKind = invalidate,
                    )
                } catch (t: Throwable) {
                    // A failure in closing the recomposer is attached as suppressed, so the
                    // creation error is the one that propagates.
                    runCatching { recomposer.close() }.onFailure(t::addSuppressed)
                    throw t
                }
            return SceneHandle(scene, recomposer, failure)
        }

        private val LOGGER = LogManager.getLogger("PolyCompose/Scene")
    }
}
