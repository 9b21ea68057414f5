package org.melmevik.compose.minecraft.profile.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfileCapture
import org.melmevik.compose.profile.ProfilerSettings

/**
 * Mutable state shared between [ProfilerScreen] and its tab composables.
 *
 * Two modes. **Live** has no [source]. **Paused** holds a captured tail in [source]; the frame
 * timeline steps through it with [step] / [jump].
 */
class ProfilerScreenState {
    var tab: ProfilerTab by mutableStateOf(ProfilerTab.Live)

    /** The capture browsed when paused; `null` while live. */
    var source: ProfileCapture? by mutableStateOf(null)

    /** Index of the selected frame within [source]. */
    var selected: Int by mutableIntStateOf(-1)

    /** Bumped to refresh the live tab. */
    var tick: Int by mutableIntStateOf(0)

    /** Transient status message; `null` when there is none. */
    var message: String? by mutableStateOf(null)

    /** Browses [capture], selecting [frame] (default latest) of it, and switches to Frames. */
    fun inspect(capture: ProfileCapture, frame: Long = -1L) {
        source = capture
        // The default frame of -1 normally matches nothing, so the last frame is selected; an
        // unknown frame index falls back the same way.
        val at = capture.frames.indexOfFirst { it.index == frame }
        selected = if (at >= 0) at else capture.frames.lastIndex
        tab = ProfilerTab.Frames
    }

    /** Freezes the capture at its latest frame and switches to Frames. */
    fun pause() {
        // Capped at PAUSE_FRAMES however large historyFrames is set.
        val frames = FrameProfiler.history(minOf(ProfilerSettings.historyFrames, PAUSE_FRAMES), "paused")
        // With no frames, inspecting would select -1 and leave live mode; stay live instead.
        if (frames.frames.isEmpty()) return
        inspect(frames)
    }

    /** Returns to live mode. */
    fun resume() { source = null; selected = -1 }

    /** Steps the paused selection by [delta] frames (no-op while live). */
    fun step(delta: Int) {
        val frames = source ?: return
        // coerceIn(0, -1) would throw on an empty capture.
        if (frames.frames.isEmpty()) return
        selected = (selected + delta).coerceIn(0, frames.frames.lastIndex)
    }

    /** Jumps the paused selection to the last frame when [toEnd], else the first. */
    fun jump(toEnd: Boolean) {
        val frames = source ?: return
        selected = if (toEnd) frames.frames.lastIndex else 0
    }

    private companion object {
        /** Captured tail, in frames. */
        const val PAUSE_FRAMES = 1800
    }
}
