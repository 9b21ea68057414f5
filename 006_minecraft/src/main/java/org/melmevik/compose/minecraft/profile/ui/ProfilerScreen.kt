/*
 * Draws the profiler overlay in Compose. A polling effect refreshes the live sampler while
 * profiling and advances the shared `state.tick`. Composables read that tick so they recompose
 * when plain, non-snapshot values change, such as `FrameProfiler.enabled` or
 * `ProfilerCapture.current`. `ProfilerScreenContent` lays out a dimmed backdrop and a panel
 * holding the tab bar, an off-state banner, an optional message and the body of the selected tab.
 * `LiveTab` shows summary percentiles, a legend, a per-host table and per-host graphs. The graphs
 * read `sampler.graphTick` inside their draw blocks, so they redraw without recomposing the tab.
 */
package org.melmevik.compose.minecraft.profile.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.melmevik.compose.minecraft.profile.ProfilerControl
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfileCounter
import org.melmevik.compose.profile.ProfilerCapture
import org.melmevik.compose.profile.ProfilerSettings

/** Width of the host name column. */
const val HOST_COLUMN = 120

/** Width of each numeric column. */
const val NUMBER_COLUMN = 38

/**
 * Three percentile columns come first, then one header per counter; each table row emits one cell
 * per `ProfileCounter` entry in ordinal order, so these names must follow that order to stay
 * aligned.
 */
private val LIVE_HEADERS = listOf(
    "p50", "p95", "p99", "ops", "batches", "verts",
    "uploads", "bytes", "layers", "recomp",
)

/**
 * 250 ms in nanoseconds, so the screen tick advances at most four times a second.
 */
private const val TICK_NANOS = 250_000_000L
/**
 * The loop wakes every 50 ms, so a tick fires on the first poll at least 250 ms after the previous
 * one, e.g. the fifth or sixth poll.
 */
private const val POLL_MILLIS = 50L

/**
 * Content of the profiler Compose screen.
 */
@Composable
fun ProfilerScreenContent(state: ProfilerScreenState, close: () -> Unit) {
    // Refreshes the live sampler while profiling and bumps the screen tick at a fixed rate.
    LaunchedEffect(Unit) {
        // Holds the `nanoTime` of the last tick bump, which each poll compares against.
        var lastFrameTick = 0L
        while (true) {
            val now = System.nanoTime()
            // The sampler receives the same timestamp and decides itself whether a refresh is due;
            // nothing is sampled while the profiler is off.
            if (FrameProfiler.enabled) {
                ProfilerUi.sampler.refreshIfDue(now)
            }
            if (now - lastFrameTick >= TICK_NANOS) {
                lastFrameTick = now
                state.tick++
            }
            // Suspending here lets `LaunchedEffect` cancel the endless loop when the screen leaves
            // composition.
            delay(POLL_MILLIS)
        }
    }

    // A semi-transparent black backdrop covers the whole screen, with the panel inset 10 dp inside
    // it.
    Box(
        Modifier.fillMaxSize().background(Color(0x99000000)).padding(10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier.fillMaxSize().background(ProfilerTheme.panel, ProfilerTheme.corner).padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            TopBar(state, close)

            // FrameProfiler.enabled is a plain field: reading the tick recomposes the banner when it changes.
            state.tick
            if (!FrameProfiler.enabled) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    BasicText("The profiler is off, so nothing new is being recorded.", style = ProfilerTheme.bodyMuted)
                    ProfilerButton("Turn on") {
                        ProfilerControl.setEnabled(true)
                        // Bumping the tick at once hides the banner without waiting up to 250 ms
                        // for the polling loop.
                        state.tick++
                    }
                }
            }

            // The message line appears only while `state.message` is non-null.
            state.message?.let { BasicText(it, style = ProfilerTheme.smallMuted) }

            // `weight(1f)` gives the tab body whatever height remains after the bar, banner and
            // message.
            Box(Modifier.fillMaxWidth().weight(1f)) {
                when (state.tab) {
                    ProfilerTab.Live -> LiveTab(state)
                    ProfilerTab.Frames -> FramesTab(state)
                    ProfilerTab.Spikes -> SpikesTab(state)
                    ProfilerTab.Captures -> CapturesTab(state)
                    ProfilerTab.Settings -> SettingsTab(state)
                }
            }
        }
    }
}

@Composable
private fun TopBar(state: ProfilerScreenState, close: () -> Unit) {
    // Reading the tick makes the recording label, taken from the plain `ProfilerCapture.current`,
    // refresh with each tick.
    state.tick

    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        BasicText("PolyCompose profiler", modifier = Modifier.padding(end = 6.dp), style = ProfilerTheme.title)
        for (tab in ProfilerTab.entries) {
            ProfilerButton(label = tab.label, active = state.tab == tab) {
                state.tab = tab
            }
        }
        // The flexible spacer pushes the capture status and the Close button to the right edge.
        Spacer(Modifier.weight(1f))

        val capture = ProfilerCapture.current
        if (capture != null) {
            BasicText(
                "recording ${capture.label}: ${capture.frames} frames",
                style = ProfilerTheme.small.copy(color = ProfilerTheme.spike),
            )
        }
        ProfilerButton("Close", onClick = close)
    }
}

@Composable
private fun LiveTab(state: ProfilerScreenState) {
    val sampler = ProfilerUi.sampler
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Canvas(Modifier.fillMaxWidth().height(80.dp)) {
            // Reading the graph tick inside the draw lambda invalidates only drawing, so each
            // sampler update repaints the graph without recomposition.
            @Suppress("UNUSED_EXPRESSION")
            sampler.graphTick.intValue
            with(FrameGraph) { liveGraph(sampler) }
        }

        // Reading both ticks in the Column scope recomposes the summary text and table whenever
        // stats change or the screen ticks.
        sampler.statsTick.intValue
        @Suppress("UNUSED_EXPRESSION")
        state.tick

        BasicText(
            "Last ${ms1(sampler.windowNanos)} ms, ${sampler.window} frames, ${sampler.fps} fps. " +
                "Frame time p50 ${ms(sampler.frameP50)} p95 ${ms(sampler.frameP95)} p99 ${ms(sampler.frameP99)} ms. " +
                "UI time p50 ${ms(sampler.uiP50)} p95 ${ms(sampler.uiP95)} p99 ${ms(sampler.uiP99)} ms.",
            style = ProfilerTheme.body,
        )

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // `phases` and `phaseNames` are indexed in parallel, so both lists must have the same
            // length and order.
            for (i in ProfilerTheme.phases.indices) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                    Swatch(ProfilerTheme.phases[i])
                    BasicText(ProfilerTheme.phaseNames[i], style = ProfilerTheme.smallMuted)
                }
            }
            Swatch(ProfilerTheme.spike)
            BasicText("spike", style = ProfilerTheme.smallMuted)
            Swatch(ProfilerTheme.threshold)
            BasicText("threshold ${ProfilerSettings.spikeThresholdMs} ms", style = ProfilerTheme.smallMuted)
        }

        Row {
            Cell("host", HOST_COLUMN.dp, ProfilerTheme.smallMuted, false)
            for (header in LIVE_HEADERS) {
                Cell(header, NUMBER_COLUMN.dp, ProfilerTheme.smallMuted)
            }
        }

        for (track in sampler.tracks) {
            // Hosts with no active frames in the current window are left out of the table
            // entirely, including their graph row.
            if (track.activeFrames == 0) continue
            Row(verticalAlignment = Alignment.CenterVertically) {
                Cell(track.host.key, HOST_COLUMN.dp, alignEnd = false)
                Cell(ms(track.p50), NUMBER_COLUMN.dp)
                Cell(ms(track.p95), NUMBER_COLUMN.dp)
                Cell(ms(track.p99), NUMBER_COLUMN.dp)
                for (counter in ProfileCounter.entries) {
                    // Counters are stored in an array indexed by enum ordinal, which matches the
                    // header order in `LIVE_HEADERS`.
                    Cell(compact(track.counters[counter.ordinal]), NUMBER_COLUMN.dp)
                }
            }
            Canvas(Modifier.fillMaxWidth().height(18.dp)) {
                @Suppress("UNUSED_EXPRESSION")
                sampler.graphTick.intValue
                with(FrameGraph) { hostGraph(sampler, track) }
            }
        }

        Recomposers(sampler, 272.dp)

        Spacer(Modifier.width(1.dp).height(4.dp))
    }
}
