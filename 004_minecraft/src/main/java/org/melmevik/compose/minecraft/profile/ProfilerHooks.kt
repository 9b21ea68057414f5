package org.melmevik.compose.minecraft.profile

import java.util.WeakHashMap
import org.melmevik.compose.host.ComposeHost
import org.melmevik.compose.host.OverlayRenderer
import org.melmevik.compose.minecraft.platform.HostEvents
import org.melmevik.compose.minecraft.profile.ui.ProfilerUi
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfileEnvironment
import org.melmevik.compose.profile.ProfileHost
import org.melmevik.compose.profile.ProfilerSettings

/**
 * Wires the profiler into the live Minecraft frame and the compose host.
 *
 * The frame-end hook ([HostEvents.onFrameEnd]) records the frame time and closes the profiled frame.
 * The overlay is shown while profiling is on and both [ProfilerSettings.overlayVisible] and
 * [ProfilerControl.textOverlay] are set; the `-Dpolycompose.profiler.overlay=false` system property
 * force-hides it regardless.
 */
public object ProfilerHooks {
    /**
     * Any value other than "false", including an absent property, leaves the overlay allowed.
     */
    @JvmField
    public var showOverlay: Boolean =
        System.getProperty("polycompose.profiler.overlay") != "false"

    /** GPU timing source label, mirrored into the profile environment as `effectGpuTiming`. */
    internal var effectTimingLabel: String? = null
        set(value) {
            field = value
            if (value == null) {
                ProfileEnvironment.remove("effectGpuTiming")
            } else {
                // The "timestamp queries" label is reported as "available"; any other label is
                // stored as is.
                ProfileEnvironment.put("effectGpuTiming", if (value == "timestamp queries") "available" else value)
            }
        }

    private val overlay = ProfilerOverlay()
    /**
     * Renderers are weak keys, so a cached host never keeps a removed overlay alive.
     */
    private val overlayHosts = WeakHashMap<OverlayRenderer, ProfileHost>()
    private var installed = false
    private var overlayShown = false
    private var lastFrameEnd = 0L

    @JvmStatic
    public fun install() {
        // Repeat calls return here, so frame and tick hooks are never registered twice.
        if (installed) return
        installed = true
        ProfilerControl.install()
        ProfilerUi.install()
        ProfilerEnvironment.install()
        ProfilerKeybind.register()
        HostEvents.onClientTick { ProfilerKeybind.poll() }
        HostEvents.onFrameEnd { endFrame() }
    }

    private fun endFrame() {
        val enabled = FrameProfiler.enabled
        ProfilerUi.sync(enabled)
        // Overlay is gated by the master switch too, without touching the stored overlay preferences.
        val show = enabled && showOverlay && ProfilerSettings.overlayVisible && ProfilerControl.textOverlay
        // The overlays list is touched only when visibility changes, so each transition adds or
        // removes once.
        if (show != overlayShown) {
            overlayShown = show
            if (show) ComposeHost.overlays.add(overlay) else ComposeHost.overlays.remove(overlay)
        }
        if (!enabled) {
            // Reset so the first frame after re-enabling does not record the whole disabled gap.
            lastFrameEnd = 0L
            return
        }
        val now = System.nanoTime()
        // The first enabled frame has no previous end and records nothing; ends at 100 ms then 116
        // ms record 16 ms.
        if (lastFrameEnd != 0L) FrameProfiler.frameTime(now - lastFrameEnd)
        lastFrameEnd = now
        // Environment filling and GPU polling all run before FrameProfiler.endFrame() closes the
        // frame.
        ProfilerEnvironment.fillGpu()
        ProfilerEnvironment.fillFrame()
        GlGpuTimer.poll()
        FrameProfiler.endFrame()
    }

    /** Per-overlay profiler host for [overlay]; null while profiling is off or for the profiler's own overlay. */
    internal fun overlayHost(overlay: OverlayRenderer): ProfileHost? {
        // The profiler's own overlay never gets a host.
        if (!FrameProfiler.enabled || overlay === this.overlay) return null
        return overlayHosts.getOrPut(overlay) { FrameProfiler.host("overlay/${simpleName(overlay::class.java)}") }
    }

    /**
     * "a.b.Outer$Inner" gives "Outer$Inner"; nested classes keep the '$'.
     */
    internal fun simpleName(type: Class<*>): String = type.name.substringAfterLast('.')
}
