package org.melmevik.compose.minecraft.profile

import org.melmevik.compose.host.ComposeHost
import org.melmevik.compose.host.OverlayRenderer
import org.melmevik.compose.minecraft.platform.HostEvents
import org.melmevik.compose.minecraft.profile.ui.ProfilerUi
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.GpuTiming
import org.melmevik.compose.profile.ProfileEnvironment
import org.melmevik.compose.profile.ProfileHost
import org.melmevik.compose.profile.ProfilerSettings
import java.util.WeakHashMap

internal object ProfilerHooks {
    private val overlay = ProfilerOverlay()
    private val overlayHosts = WeakHashMap<OverlayRenderer, ProfileHost>()
    private var installed = false
    private var overlayShown = false
    private var lastFrameEnd = 0L

    /**
     * Launch flag for the on-screen readout; `-Dpolycompose.profiler.overlay=false` keeps it hidden.
     */
    @JvmField
    var showOverlay = System.getProperty("polycompose.profiler.overlay") != "false"

    /**
     * How the effect GPU timers are measured, shown in the overlay header and mirrored into the
     * profile environment as `effectGpuTiming`.
     */
    internal var effectTimingLabel: String? = null
        set(value) {
            field = value
            if (value == null) {
                ProfileEnvironment.remove("effectGpuTiming")
            } else {
                // Only the label "timestamp queries" is rewritten, to "available"; any other label
                // goes into the environment as is.
                ProfileEnvironment.put("effectGpuTiming", if (value == "timestamp queries") "available" else value)
            }
        }

    @JvmStatic
    fun install() {
        // A second call returns here, so the tick and frame-end listeners are only registered once
        // and keys are never polled or frames rolled twice per tick.
        if (installed) return
        installed = true

        // Both start unmeasured: the overlay header reads "unavailable" for host GPU timing and
        // "pending" for effect timing.
        FrameProfiler.gpuTiming = GpuTiming.Unavailable
        effectTimingLabel = "pending"

        ProfilerControl.install()
        ProfilerUi.install()
        ProfilerEnvironment.install()

        HostEvents.onClientTick { ProfilerKeybind.poll() }
        HostEvents.onFrameEnd { endFrame() }
    }

    private fun endFrame() {
        val enabled = FrameProfiler.enabled
        ProfilerUi.sync(enabled)

        // `showOverlay` is the launch flag; the settings and control toggles have to pass too.
        val show = enabled && showOverlay && ProfilerSettings.overlayVisible && ProfilerControl.textOverlay
        // The overlay is added or removed only when visibility flips, so it is not re-added every
        // frame.
        if (show != overlayShown) {
            overlayShown = show
            if (show) ComposeHost.overlays.add(overlay) else ComposeHost.overlays.remove(overlay)
        }

        // This runs even while profiling is off, before the early return below.
        EffectGpuTimer.endFrame(enabled)

        if (!enabled) {
            // Zero means "no previous frame", so the first enabled frame after a pause records no
            // frame time instead of the whole disabled gap.
            lastFrameEnd = 0L
            return
        }

        // Frame cadence: the gap between consecutive enabled frame boundaries.
        val now = System.nanoTime()
        if (lastFrameEnd != 0L) FrameProfiler.frameTime(now - lastFrameEnd)
        lastFrameEnd = now

        // Sample the live counters, then roll the frame.
        ProfilerEnvironment.fillGpu()
        ProfilerEnvironment.fillFrame()
        // These run before FrameProfiler.endFrame so their samples belong to the frame being
        // rolled.
        GlGpuTimer.poll()
        FrameProfiler.endFrame()
    }

    /**
     * Per-overlay profile host, created once per overlay. None while profiling is off, and none for
     * the profiler's own readout.
     */
    internal fun overlayHost(overlay: OverlayRenderer): ProfileHost? {
        // While profiling is off, nothing is created. Entries are weakly keyed, so a host goes
        // away once its overlay is no longer referenced.
        if (!FrameProfiler.enabled || overlay === this.overlay) return null
        return overlayHosts.getOrPut(overlay) {
            // A class a.b.Clock gets the host key "overlay/Clock".
            FrameProfiler.host("overlay/" + simpleName(overlay::class.java))
        }
    }

    /**
     * Nested classes keep their '$' part ("a.B$C" gives "B$C"), and a name without a dot is
     * returned whole.
     */
    internal fun simpleName(type: Class<*>): String {
        val name = type.name
        val dot = name.lastIndexOf('.')
        return if (dot >= 0) name.substring(dot + 1) else name
    }
}
