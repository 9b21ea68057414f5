package org.melmevik.compose.minecraft.profile.ui

import kotlin.jvm.JvmStatic
import org.melmevik.compose.host.ComposeHost
import org.melmevik.compose.minecraft.platform.McScreens
import org.melmevik.compose.minecraft.profile.ProfilerControl
import org.melmevik.compose.minecraft.profile.ProfilerHooks
import org.melmevik.compose.minecraft.screen.ComposeSupport
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfilerSettings

/**
 * Wires the profiler's Compose UI: mounts the [ProfilerComposeOverlay] and the redraw highlighter
 * when they are enabled and Compose is available, opens [ProfilerScreen], and excludes the UI's own
 * Compose/screen work from the frame breakdown so it doesn't pollute the profile it shows.
 */
object ProfilerUi {
    /**
     * Passed to FrameProfiler.ignore in install; renaming a class changes its key.
     */
    val OVERLAY_KEY = "overlay/${ProfilerHooks.simpleName(ProfilerComposeOverlay::class.java)}"
    private val HIGHLIGHTER_KEY = "overlay/${ProfilerHooks.simpleName(RedrawHighlighter::class.java)}"
    private val SCREEN_KEY = "screen/${ProfilerHooks.simpleName(ProfilerScreen::class.java)}"

    /** Live sampler shared with the overlay. */
    val sampler = LiveSampler()

    private var overlay: ProfilerComposeOverlay? = null
    private val highlighter = RedrawHighlighter()
    private var installed = false

    /**
     * Cached result of [ComposeSupport.isAvailable]. `null` until probed; set to `false` once the
     * overlay's composition has failed.
     */
    private var available: Boolean? = null

    /** Installs once: registers this UI's own code in [FrameProfiler]'s ignore list and the screen opener. */
    @JvmStatic
    fun install() {
        // Set before registering so repeated calls add the ignores and the opener only once.
        if (installed) return
        installed = true
        FrameProfiler.ignore(OVERLAY_KEY)
        FrameProfiler.ignore(HIGHLIGHTER_KEY)
        FrameProfiler.ignore(SCREEN_KEY)
        ProfilerControl.openScreen = ::openScreen
    }

    /** Opens the profiler screen when Compose is available. */
    @JvmStatic
    fun openScreen() {
        if (!composeAvailable()) return
        McScreens.display(ProfilerScreen())
    }

    /**
     * Reconciles the Compose overlay + highlighter with the settings. Disables the text overlay
     * when the Compose overlays are in use.
     */
    @JvmStatic
    fun sync(enabled: Boolean) {
        // While Compose isn't available the text overlay stays enabled.
        ProfilerControl.textOverlay = !syncOverlays(enabled)
    }

    /** Reconciles the Compose overlay + highlighter; returns `true` when Compose is available. */
    private fun syncOverlays(enabled: Boolean): Boolean {
        val wantOverlay = enabled && ProfilerSettings.overlayVisible
        val wantHighlighter = enabled && ProfilerSettings.highlighter
        val current = overlay
        if (!wantOverlay && !wantHighlighter && current == null && !highlighter.shown) {
            // Nothing wants Compose: don't force-load it.
            return available != false
        }
        if (!composeAvailable()) {
            // Without Compose neither overlay can draw, so both are torn down.
            if (current != null) hideOverlay(current)
            setHighlighter(false)
            return false
        }
        // Hide the panel while the profiler screen itself is displayed.
        val onProfilerScreen = McScreens.current() is ProfilerScreen
        val showOverlay = wantOverlay && !onProfilerScreen
        // Only on a change of state, so each sync doesn't rebuild the overlay.
        if (showOverlay && current == null) showOverlay() else if (!showOverlay && current != null) hideOverlay(current)
        setHighlighter(wantHighlighter)
        // No panel, because it is off or the profiler screen is open, still counts as Compose in
        // use.
        val live = overlay ?: return true
        if (live.failed) {
            // The composition failed: fall back to the text overlay.
            hideOverlay(live)
            return false
        }
        return true
    }

    /** Compose availability, probed once and cached thereafter. */
    private fun composeAvailable(): Boolean {
        available?.let { return it }
        // A negative probe is cached too, so it is never retried.
        return ComposeSupport.isAvailable().also { available = it }
    }

    private fun showOverlay() {
        val created = ProfilerComposeOverlay(sampler).apply { shown = true }
        overlay = created
        // Registered for drawing and game input; hideOverlay must remove it from both.
        ComposeHost.overlays.add(created)
        ComposeHost.gameInput.add(created)
    }

    private fun hideOverlay(current: ProfilerComposeOverlay) {
        current.shown = false
        overlay = null
        // Unregistered before release so the host never touches a released overlay.
        ComposeHost.overlays.remove(current)
        ComposeHost.gameInput.remove(current)
        current.release()
        // After this, composeAvailable returns false without probing, which also stops openScreen.
        if (current.failed) available = false // stop re-probing
    }

    private fun setHighlighter(show: Boolean) {
        // Guards against adding the highlighter to the overlay list twice.
        if (show == highlighter.shown) return
        highlighter.shown = show
        if (show) ComposeHost.overlays.add(highlighter) else ComposeHost.overlays.remove(highlighter)
    }
}
