package org.melmevik.compose.minecraft.profile.ui

import org.melmevik.compose.host.ComposeHost
import org.melmevik.compose.minecraft.platform.McScreens
import org.melmevik.compose.minecraft.profile.ProfilerControl
import org.melmevik.compose.minecraft.profile.ProfilerHooks
import org.melmevik.compose.minecraft.screen.ComposeSupport
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfilerSettings

/**
 * Wires the [FrameProfiler] to the game: opens the [ProfilerScreen], toggles
 * the compose overlay and redraw highlighter plus the debug-screen text
 * overlay, and exempts the profiler's own overlays and screen from sampling.
 */
public object ProfilerUi {
    /**
     * Key the profiler's own overlays and screen are registered under, so FrameProfiler.ignore
     * keeps them out of the samples.
     */
    val OVERLAY_KEY: String = "overlay/" + ProfilerHooks.simpleName(ProfilerComposeOverlay::class.java)
    private val HIGHLIGHTER_KEY: String = "overlay/" + ProfilerHooks.simpleName(RedrawHighlighter::class.java)
    private val SCREEN_KEY: String = "screen/" + ProfilerHooks.simpleName(ProfilerScreen::class.java)

    /** The sample source the compose overlay draws from. */
    val sampler: LiveSampler = LiveSampler()

    private var overlay: ProfilerComposeOverlay? = null
    private val highlighter: RedrawHighlighter = RedrawHighlighter()
    private var installed = false
    /**
     * Null until the first probe. It is set false when an overlay fails, and after that compose is
     * never tried again.
     */
    private var available: Boolean? = null

    @JvmStatic
    public fun install() {
        // Runs once; repeat calls would only re-register the same ignores and hook.
        if (installed) return
        installed = true
        FrameProfiler.ignore(OVERLAY_KEY)
        FrameProfiler.ignore(HIGHLIGHTER_KEY)
        FrameProfiler.ignore(SCREEN_KEY)
        ProfilerControl.openScreen = { openScreen() }
    }

    @JvmStatic
    public fun openScreen() {
        if (!composeAvailable()) return // no compose engine; no screen
        McScreens.display(ProfilerScreen())
    }

    /**
     * Shows or hides the compose overlay and redraw highlighter, and turns
     * on the debug-screen text overlay as fallback when the compose overlay
     * could not stand up.
     */
    @JvmStatic
    public fun sync(enabled: Boolean) {
        // The text overlay is the fallback, so it is on exactly when the compose path is not in
        // place.
        ProfilerControl.textOverlay = !syncOverlays(enabled)
    }

    /**
     * Shows or hides the compose overlays and lights up the text-overlay
     * fallback when they cannot stand up (no Compose engine, or the overlay
     * failed). Returns whether the compose path is in place.
     */
    private fun syncOverlays(enabled: Boolean): Boolean {
        val wantOverlay = enabled && ProfilerSettings.overlayVisible
        val wantHighlighter = enabled && ProfilerSettings.highlighter
        // Nothing wanted and nothing shown: skip the compose probe entirely.
        if (!wantOverlay && !wantHighlighter && overlay == null && !highlighter.shown) {
            // Before any probe (null) this reports true, so the text fallback stays off until
            // compose has actually failed.
            return available != false // idle; fallback dark unless init already failed
        }
        if (!composeAvailable()) {
            overlay?.let(::hideOverlay)
            setHighlighter(false)
            return false
        }
        // No floating overlay while the profiler screen is open.
        val showOverlay = wantOverlay && McScreens.current() !is ProfilerScreen
        if (showOverlay && overlay == null) {
            showOverlay()
        } else if (!showOverlay) {
            overlay?.let(::hideOverlay)
        }
        setHighlighter(wantHighlighter)
        val live = overlay ?: return true // no overlay shown; nothing can have failed
        // A failure only shows after the overlay has stood up. hideOverlay then marks compose
        // unavailable and the caller switches to text.
        if (live.failed) {
            hideOverlay(live)
            return false
        }
        return true
    }

    private fun composeAvailable(): Boolean {
        // The probe runs at most once; later calls reuse the cached answer.
        available?.let { return it }
        return ComposeSupport.isAvailable().also { available = it }
    }

    /** Creates the overlay and registers it as overlay renderer and game-input receiver. */
    private fun showOverlay() {
        val created = ProfilerComposeOverlay(sampler)
        created.shown = true
        overlay = created
        ComposeHost.overlays += created
        ComposeHost.gameInput += created
    }

    /** Hides and releases the overlay; a failed overlay marks compose as unavailable. */
    private fun hideOverlay(current: ProfilerComposeOverlay) {
        // Cleared before release so the field never holds a released overlay.
        current.shown = false
        overlay = null
        ComposeHost.overlays -= current
        ComposeHost.gameInput -= current
        current.release()
        // Sticky: every later sync takes the unavailable path.
        if (current.failed) available = false
    }

    private fun setHighlighter(show: Boolean) {
        // Guard keeps the highlighter from being added to or removed from ComposeHost.overlays
        // twice.
        if (show == highlighter.shown) return
        highlighter.shown = show
        if (show) ComposeHost.overlays += highlighter else ComposeHost.overlays -= highlighter
    }
}
