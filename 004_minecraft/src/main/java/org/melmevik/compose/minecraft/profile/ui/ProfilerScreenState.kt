/*
 * Holds the profiler screen's UI state as Compose snapshot state, so writes here recompose the
 * content. A non-null source means a frozen capture is being inspected, and selected indexes into
 * its frames. A null source with selected at -1 means live view.
 */
package org.melmevik.compose.minecraft.profile.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfileCapture
import org.melmevik.compose.profile.ProfilerSettings

class ProfilerScreenState {
    var tab by mutableStateOf(ProfilerTab.Live)
    var source by mutableStateOf<ProfileCapture?>(null)
    var selected by mutableIntStateOf(-1)
    var tick by mutableIntStateOf(0)
    var message by mutableStateOf<String?>(null)

    fun inspect(capture: ProfileCapture, frame: Long = -1L) {
        source = capture
        // Selects the frame whose index equals the one asked for; if none matches, as with the
        // default, the last frame is selected.
        selected = capture.frames.indexOfFirst { it.index == frame }.takeIf { it >= 0 } ?: capture.frames.lastIndex
        tab = ProfilerTab.Frames
    }

    fun pause() {
        // Takes at most PAUSE_FRAMES recent frames, or fewer when the history setting is smaller;
        // an empty capture leaves live view untouched.
        val capture = FrameProfiler.history(minOf(ProfilerSettings.historyFrames, PAUSE_FRAMES), "paused")
        if (capture.frames.isEmpty()) return
        inspect(capture)
    }

    fun resume() {
        source = null
        selected = -1
    }

    fun step(delta: Int) {
        val capture = source ?: return
        if (capture.frames.isEmpty()) return
        // Clamps at both ends, so stepping -1 from frame 0 stays on 0.
        selected = (selected + delta).coerceIn(0, capture.frames.lastIndex)
    }

    fun jump(end: Boolean) {
        val capture = source ?: return
        selected = if (end) capture.frames.lastIndex else 0
    }

    private companion object {
        const val PAUSE_FRAMES = 1800
    }
}
