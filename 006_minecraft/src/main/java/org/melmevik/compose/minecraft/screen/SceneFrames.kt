package org.melmevik.compose.minecraft.screen

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.platform.FrameRecomposer
import androidx.compose.ui.scene.ComposeScene
import androidx.compose.ui.scene.hasInvalidations
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfileHost
import org.melmevik.compose.profile.ProfilePhase

/**
 * How many times a layout or draw step is retried after the scene's root owner was disposed under it.
 */
private const val FRAME_RETRIES = 3

/**
 * The schedule callback requests one more frame from the host.
 */
internal class SceneFrames(private val schedule: () -> Unit) {
    /**
     * True while a frame is being advanced or drawn, so invalidations raised by the frame itself do not
     * schedule another one; [advance] and [draw] schedule afterwards if the scene is still invalid.
     */
    private var inFrame = false

    /**
     * The scene calls this on invalidation; while a frame runs, the call is dropped.
     */
    val onInvalidation: () -> Unit = { if (!inFrame) schedule() }

    /**
     * Whether the scene needs a frame: pending recomposition work or invalidations, after global snapshot
     * writes made outside Compose have been applied.
     */
    fun hasWork(recomposer: FrameRecomposer, scene: ComposeScene): Boolean =
        Snapshot.sendApplyNotifications().let { recomposer.hasPendingWork() || scene.hasInvalidations() }

    /**
     * Recomposition runs before layout so measuring sees this frame's composition.
     */
    fun advance(recomposer: FrameRecomposer, scene: ComposeScene, nanos: Long, profile: ProfileHost?) {
        inFrame = true
        try {
            if (profile == null) {
                recomposer.performFrame(nanos)
                retryingDisposedLayers { scene.measureAndLayout() }
            } else {
                // Each phase enters and exits the profiler in a finally block, so the previous
                // profiler is restored even if the phase throws.
                val previous = FrameProfiler.enter(profile)
                profile.begin(ProfilePhase.Compose)
                try {
                    recomposer.performFrame(nanos)
                } finally {
                    profile.end()
                    FrameProfiler.exit(previous)
                }
                val previousLayout = FrameProfiler.enter(profile)
                profile.begin(ProfilePhase.Layout)
                try {
                    retryingDisposedLayers { scene.measureAndLayout() }
                } finally {
                    profile.end()
                    FrameProfiler.exit(previousLayout)
                }
            }
        } finally {
            // Cleared in finally so a failed frame does not leave later invalidations suppressed.
            inFrame = false
        }
        // Request another frame for whatever the frame above left invalid.
        if (scene.hasInvalidations()) schedule()
    }

    /**
     * Draws the scene, retrying if its root owner was disposed mid-draw.
     */
    fun draw(scene: ComposeScene, canvas: Canvas) {
        inFrame = true
        try {
            retryingDisposedLayers { scene.draw(canvas) }
        } finally {
            inFrame = false
        }
        if (scene.hasInvalidations()) schedule()
    }

    // Runs the block, retrying up to FRAME_RETRIES times when it fails because the root owner was disposed.
    private inline fun retryingDisposedLayers(block: () -> Unit) {
        // At most 4 calls run: the first plus 3 retries; a fourth failure is rethrown.
        var tried = 0
        while (true) {
            try {
                return block()
            } catch (exception: IllegalArgumentException) {
                // The exception is matched by its exact message; any other
                // IllegalArgumentException is rethrown at once.
                if (exception.message != "RootNodeOwner is already disposed" || ++tried > FRAME_RETRIES) throw exception
            }
        }
    }
}
