package org.melmevik.compose.minecraft.render.blaze

import java.util.WeakHashMap

import net.minecraft.class_332

import org.melmevik.compose.host.ComposeHost
import org.melmevik.compose.host.HostCallbacks
import org.melmevik.compose.host.OverlayRenderer
import org.melmevik.compose.minecraft.platform.McWindow
import org.melmevik.compose.minecraft.profile.ProfilerHooks
import org.melmevik.compose.minecraft.render.gl.guiHidden
import org.melmevik.compose.profile.FrameProfiler

/**
 * The Blaze Compose overlay path: draws every registered overlay through the GUI graphics.
 *
 * Each overlay owns a [Recording] that is kept across frames and rebuilt when the overlay's
 * `prepare` reports a change or on its first drawn frame after being hidden.
 */
object BlazeOverlays {
    /** Per-overlay draw state: its cached [Recording] plus whether it drew last frame. */
    private class Pass {
        val recording = Recording()
        var drewLastFrame = false
        var profile: org.melmevik.compose.profile.ProfileHost? = null
        var overlay: org.melmevik.compose.host.OverlayRenderer? = null
        // One reused thunk per overlay, so no new lambda is allocated each frame.
        val draw: (org.melmevik.compose.render.RenderContext) -> Unit = { ctx -> overlay?.draw(ctx) }
    }

    // Weak keys, so passes go away with their overlays.
    private val passes = WeakHashMap<OverlayRenderer, Pass>()

    /** Draws all visible overlays; a failing callback is reported to [HostCallbacks] and skipped. */
    @JvmStatic
    fun render(gfx: class_332) {
        val overlays = ComposeHost.overlays
        if (overlays.isEmpty()) return
        val sw = McWindow.guiWidth()
        val sh = McWindow.guiHeight()
        val hidden = guiHidden()
        var i = 0
        while (i < overlays.size) {
            val overlay = overlays[i++]
            val pass = passes.getOrPut(overlay) { Pass() }
            if (HostCallbacks.isDisabled(overlay)) continue
            val show = HostCallbacks.isDisabled(overlay).not() && runCatching { overlay.visible && (!hidden || overlay.showWhenGuiHidden) }
                .getOrElse { t -> HostCallbacks.failed(overlay, "OverlayRenderer.visible", t); false }
            val first = show && !pass.drewLastFrame
            // Cleared before any skip, so an overlay that misses a frame counts as first again and
            // re-records when it is next shown.
            pass.drewLastFrame = false
            // A zero or negative GUI size draws nothing.
            if (!show || sw <= 0 || sh <= 0) continue
            // If prepare returns null or throws, the overlay is skipped this frame. Otherwise its
            // value says whether the recording must be rebuilt.
            val dirty = (if (HostCallbacks.isDisabled(overlay)) null else runCatching { overlay.prepare(sw.toFloat(), sh.toFloat()) }
                .getOrElse { t -> HostCallbacks.failed(overlay, "OverlayRenderer.prepare", t); null }) ?: continue
            gfx.method_71048()
            // The profile host is looked up once per pass, and only while profiling is enabled.
            val host = if (FrameProfiler.enabled) pass.profile ?: ProfilerHooks.overlayHost(overlay).also { pass.profile = it } else null
            // Set only for the draw and cleared in the finally. A WeakHashMap value that strongly
            // referenced its key would keep the overlay from ever being collected.
            pass.overlay = overlay
            try {
                if (HostCallbacks.isDisabled(overlay).not()) runCatching {
                    if (host == null) pass.recording.render(gfx, dirty || first, pass.draw)
                    else {
                        val previous = org.melmevik.compose.profile.FrameProfiler.enter(host)
                        host.begin(org.melmevik.compose.profile.ProfilePhase.Record)
                        try {
                            pass.recording.render(gfx, dirty || first, pass.draw)
                        } finally {
                            host.end()
                            org.melmevik.compose.profile.FrameProfiler.exit(previous)
                        }
                    }
                }.onSuccess { pass.drewLastFrame = true }.onFailure { t -> HostCallbacks.failed(overlay, "OverlayRenderer.draw", t) }
            } finally {
                pass.overlay = null
            }
        }
    }
}
