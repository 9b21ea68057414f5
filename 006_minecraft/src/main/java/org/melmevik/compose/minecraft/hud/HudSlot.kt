package org.melmevik.compose.minecraft.hud

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import org.melmevik.compose.minecraft.canvas.InlineCanvasSurface
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfileHost
import org.melmevik.compose.profile.ProfilePhase
import org.melmevik.compose.state.LocalTickActivity
import org.melmevik.compose.state.TickActivity

internal class HudSlot(val layer: HudLayer, val seq: Int) {
    /** Whether the slot's content is placed; a hidden slot stays composed and measured. */
    var shown by mutableStateOf(false)

    /** Paint order, seeded from [HudLayer.order]. */
    var order by mutableIntStateOf(layer.order)
    /**
     * This is state, so changing it makes host provide a new LocalDensity on recomposition.
     */
    var density by mutableFloatStateOf(1f)
    var requestedFrame = Long.MIN_VALUE
    var attached = false

    var probationUntil = 0L

    var exiles = 0

    var calledAt = 0L

    /** Starts dirty and is set again whenever the surface is closed. */
    var dirty = true

    var runNext: HudSlot? = null

    var learnedNext: HudSlot? = null

    var paintedFrame = -1L

    var collectedBy = 0L

    val run = ArrayList<HudSlot>()

    val gate = HudSlotGate()

    /** Copy of [run] as of the last paint that actually drew; cleared when the surface is created or closed. */
    private val recordedRun = ArrayList<HudSlot>()

    /** This slot's own canvas surface, created lazily by [surface]. */
    private var surface: InlineCanvasSurface? = null

    /** Frame of the last [surface] call; [releaseIdleSurface] closes a surface unused for more than one frame. */
    private var surfaceFrame = 0L

    /** Lazily registered profile host. */
    private var profile: ProfileHost? = null

    /** Active only while attached, shown, visible and the shared scene drew within the last 250 ms. */
    val tickActivity = TickActivity { attached && shown && layer.visible && System.nanoTime() - layer.sharedScene.drawnAt < 250_000_000L }

    /** Measures every child at the incoming constraints, sizes to the largest and places all at the origin. */
    private val measurePolicy = object : MeasurePolicy {
        override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
            val profile = profile()
            val parent = layer.sharedScene.profile()
            // Profiling runs only when the host exists and the profiler is on. The finally block
            // always ends the phase, restores the previous profiler host and hands the elapsed
            // nanoseconds to the shared scene's profile, even if measuring throws.
            val placeables = if (profile == null || !FrameProfiler.enabled) measurables.map { it.measure(constraints) } else {
                val prev = FrameProfiler.enter(profile)
                val carve = System.nanoTime()
                profile.begin(ProfilePhase.Layout)
                try { measurables.map { it.measure(constraints) } } finally { profile.end(); FrameProfiler.exit(prev); parent?.carve(System.nanoTime() - carve) }
            }
            // With no children the size is 0, then coerced into the constraints; for example,
            // minWidth 10 gives a width of 10.
            val width = constraints.constrainWidth(placeables.maxOfOrNull { it.width } ?: 0)
            val height = constraints.constrainHeight(placeables.maxOfOrNull { it.height } ?: 0)
            return layout(width, height) {
                // Hidden slots are measured but not placed.
                if (shown) {
                    // Both profiles are read again here because Compose can rerun the placement
                    // block without measuring again.
                    val profile = profile()
                    val parent = layer.sharedScene.profile()
                    if (profile == null || !FrameProfiler.enabled) placeables.forEach { it.place(0, 0) } else {
                        val prev = FrameProfiler.enter(profile)
                        val carve = System.nanoTime()
                        profile.begin(ProfilePhase.Layout)
                        try { placeables.forEach { it.place(0, 0) } } finally { profile.end(); FrameProfiler.exit(prev); parent?.carve(System.nanoTime() - carve) }
                    }
                }
            }
        }
    }

    /** Gate modifier, followed by focus tracking and a profiled draw. */
    private val modifier: Modifier = gate.modifier
        .onFocusChanged { hasFocus = it.hasFocus }
        .drawWithContent {
            val profile = profile()
            val parent = layer.sharedScene.profile()
            // When not profiling, content is drawn directly and nothing is recorded.
            if (profile == null || !FrameProfiler.enabled) { drawContent(); return@drawWithContent }
            val prev = FrameProfiler.enter(profile)
            val carve = System.nanoTime()
            profile.begin(ProfilePhase.Record)
            try { drawContent() } finally { profile.end(); FrameProfiler.exit(prev); parent?.carve(System.nanoTime() - carve) }
        }

    /** Whether this slot's content holds focus, tracked through [modifier]. */
    var hasFocus = false
        /**
         * Only the focus callback in modifier writes this.
         */
        private set

    /** Delegates to [HudSlotGate.painting]. */
    var painting: Boolean
        get() = gate.painting
        set(value) { gate.painting = value }

    fun profile(): ProfileHost? {
        if (!FrameProfiler.enabled) return null
        // Registered once per slot, named by the layer id; nothing is registered while the
        // profiler is disabled.
        if (profile == null) profile = FrameProfiler.host("hud/${layer.id}")
        return profile
    }

    /** Returns this slot's canvas surface, creating it on first use, and stamps [frame] for [releaseIdleSurface]. */
    fun surface(frame: Long): InlineCanvasSurface { surfaceFrame = frame; return surface ?: InlineCanvasSurface("hud_shared/$seq").also { surface = it; recordedRun.clear() } }

    /** True when [run] differs from the run recorded by the last paint that drew. */
    fun runChanged(): Boolean = recordedRun != run

    /** Records [run] as painted when [drawn]; otherwise clears the record. */
    fun recorded(drawn: Boolean) {
        recordedRun.clear()
        // Elements are copied rather than kept by reference, so a later change to run is seen by
        // runChanged.
        if (drawn) for (slot in run) recordedRun.add(slot)
    }

    /** Closes the surface when it has gone unused for more than one frame. */
    fun releaseIdleSurface(frame: Long) { if (surface != null && frame - surfaceFrame > 1) closeSurface() }

    /** Releases this slot's surface and marks the slot dirty. */
    fun closeSurface() { val s = surface ?: return; surface = null; recordedRun.clear(); dirty = true; s.close() }

    /** Hosts the layer content in a single layout under this slot's density and tick activity. */
    @androidx.compose.runtime.Composable
    fun host() {
        // The slot's density and tick activity apply to everything the layer content composes.
        CompositionLocalProvider(
            LocalDensity provides Density(density),
            LocalTickActivity provides tickActivity,
        ) {
            // modifier and measurePolicy are fields of the slot, so recomposition reuses the same
            // instances.
            Layout(content = { layer.layerContent() }, modifier = modifier, measurePolicy = measurePolicy)
        }
    }
}
