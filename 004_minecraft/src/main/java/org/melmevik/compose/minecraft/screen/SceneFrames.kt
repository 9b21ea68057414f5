/*
 * Runs one Compose frame: advance performs recomposition and then measure-and-layout, and draw
 * paints the scene onto a canvas. While either runs, inFrame makes onInvalidation ignore requests.
 * Afterwards a single schedule call follows if the scene still has invalidations. When a
 * ProfileHost is given, each step is timed as its own phase.
 */
package org.melmevik.compose.minecraft.screen

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.platform.FrameRecomposer
import androidx.compose.ui.scene.ComposeScene
import androidx.compose.ui.scene.hasInvalidations
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfileHost
import org.melmevik.compose.profile.ProfilePhase

class SceneFrames(private val schedule: () -> Unit) {
    private var inFrame = false
    /**
     * Drops requests raised mid-frame, because advance and draw check invalidations again once the
     * frame ends.
     */
    val onInvalidation = { if (!inFrame) schedule() }

    /**
     * Flushes pending snapshot changes, then reports whether the recomposer or the scene has work.
     */
    fun hasWork(
        recomposer: FrameRecomposer,
        scene: ComposeScene,
    ) = Snapshot.sendApplyNotifications().let { recomposer.hasPendingWork() || scene.hasInvalidations() }

    fun advance(
        recomposer: FrameRecomposer,
        scene: ComposeScene,
        nanos: Long,
        profile: ProfileHost?,
    ) {
        inFrame = true
        try {
            if (profile == null) {
                recomposer.performFrame(nanos)
            } else {
                // enter returns the previously active profile, which the finally block restores
                // even if performFrame throws.
                val previous = FrameProfiler.enter(profile)
                profile.begin(ProfilePhase.Compose)
                try {
                    recomposer.performFrame(nanos)
                } finally {
                    profile.end()
                    FrameProfiler.exit(previous)
                }
            }

            // Layout runs after performFrame, so it measures the tree that was just recomposed.
            if (profile == null) {
                retryingDisposedLayers { scene.measureAndLayout() }
            } else {
                val previous = FrameProfiler.enter(profile)
                profile.begin(ProfilePhase.Layout)
                try {
                    retryingDisposedLayers { scene.measureAndLayout() }
                } finally {
                    profile.end()
                    FrameProfiler.exit(previous)
                }
            }
        } finally {
            // Cleared in finally so that a failed frame does not leave invalidations suppressed.
            inFrame = false
        }
        if (scene.hasInvalidations()) schedule()
    }

    fun draw(scene: ComposeScene, canvas: Canvas) {
        inFrame = true
        try {
            retryingDisposedLayers { scene.draw(canvas) }
        } finally {
            inFrame = false
        }
        if (scene.hasInvalidations()) schedule()
    }
}
