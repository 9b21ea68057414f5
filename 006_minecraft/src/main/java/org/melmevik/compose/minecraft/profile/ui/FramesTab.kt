/*
 * Renders the profiler's frame-by-frame tab in one of two modes, chosen by whether state.source
 * holds a capture. With none, it draws a live graph from ProfilerUi.sampler and the detail of a
 * frame read from FrameProfiler a fixed distance behind the newest. With a capture, it draws a
 * tappable, draggable strip of that capture's frames and the detail of the frame at
 * state.selected. Both modes end in FrameDetail, which lays out one FrameRecord as fixed-width
 * text tables. The toolbar buttons and strip gestures only write to ProfilerScreenState, whose
 * selection index and source drive every redraw here.
 */
package org.melmevik.compose.minecraft.profile.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import org.melmevik.compose.minecraft.profile.ProfilerControl
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.FrameRecord
import org.melmevik.compose.profile.ProfileCapture
import org.melmevik.compose.profile.ProfileCounter
import org.melmevik.compose.profile.ProfilePhase

/**
 * Frame-by-frame view. Shows a graph of frame times and a detail view of the selected
 * frame: per-host phase costs, counters, GPU series, and the frame's top recomposers.
 *
 * Live mode shows the newest finished frame; a capture can be stepped through frame by frame.
 */
@Composable
fun FramesTab(state: ProfilerScreenState) {
    // A null source means live mode; the toolbar and the body below both branch on it, so pausing
    // or resuming swaps both together.
    val capture = state.source
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (capture == null) {
                ProfilerButton("Pause", onClick = { state.pause() })
                BasicText(
                    text = "Live: showing the newest finished frame. " +
                            "Pause to step through history.",
                    style = ProfilerTheme.smallMuted,
                )
            } else {
                ProfilerButton("Live", onClick = { state.resume() })
                ProfilerButton("|<", onClick = { state.jump(toEnd = false) })
                ProfilerButton("<", onClick = { state.step(-1) })
                ProfilerButton(">", onClick = { state.step(1) })
                ProfilerButton(">|", onClick = { state.jump(toEnd = true) })
                ProfilerButton("Export", onClick = { ProfilerControl.exportCapture(capture) })
                // The zero-based selection is shown one-based: selected 0 in a 120-frame capture
                // reads "frame 1 of 120".
                BasicText(
                    text = "${capture.label}: frame ${state.selected + 1} of " +
                            "${capture.frames.size}. Arrow keys step, Space resumes.",
                    style = ProfilerTheme.smallMuted,
                )
            }
        }

        if (capture == null) LiveFrames(state) else CaptureFrames(state = state, source = capture)
    }
}

@Composable
private fun LiveFrames(state: ProfilerScreenState) {
    val sampler = ProfilerUi.sampler

    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp),
    ) {
        sampler.graphTick.intValue // keep the canvas subscribed so the graph redraws on every sample
        with(FrameGraph) { liveGraph(sampler) }
    }

    val tick = state.tick
    // Looks SETTLED_FRAMES back from the frame counter, so with FrameProfiler.frame at 1000 it
    // asks for record 992. The read is repeated only when state.tick changes, so the detail
    // refreshes at the state's tick rate rather than on every recomposition.
    val record = remember(tick) {
        FrameProfiler.record(FrameProfiler.frame - SETTLED_FRAMES)
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
    ) {
        // record can return null, and the placeholder covers that case instead of leaving the area
        // empty.
        if (record == null) {
            BasicText("No frames recorded yet.", style = ProfilerTheme.bodyMuted)
        } else {
            FrameDetail(record)
        }
    }
}

@Composable
private fun CaptureFrames(state: ProfilerScreenState, source: ProfileCapture) {
    // Builds one bar per frame once per capture object, so the arrays are rebuilt only when a
    // different capture is loaded, not on every selection change. A negative gpuNanos is clamped
    // to 0, so a frame with 5 ms CPU and GPU -1 counts as 5 ms.
    val data = remember(source) {
        val n = source.frames.size
        val totals = LongArray(n)
        val spikes = BooleanArray(n)
        for (i in 0 until n) {
            val frame = source.frames[i]
            totals[i] = frame.cpuNanos + frame.gpuNanos.coerceAtLeast(0L)
            spikes[i] = frame.spike
        }
        StripData(totals, spikes)
    }
    // A capture with no frames gives a count of 0, which both the index mapping and the strip
    // drawing receive.
    val count = data.totals.size
    val selected = state.selected

    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .pointerInput(source) {
                // Keyed on source, so this gesture coroutine restarts with a fresh count when the
                // capture changes; a stale count would map taps onto the old frame range.
                detectTapGestures { pos -> state.selected = FrameGraph.indexAt(pos.x, size.width.toFloat(), count) }
            }
            .pointerInput(source) {
                // Dragging scrubs: each move sets the selection from the pointer's x, and
                // consuming the change keeps the same movement from reaching other pointer
                // handlers.
                detectHorizontalDragGestures { change, _ ->
                    change.consume()
                    state.selected = FrameGraph.indexAt(change.position.x, size.width.toFloat(), count)
                }
            },
    ) {
        with(FrameGraph) { strip(data.totals, data.spikes, count = count, selected = selected) }
    }

    // getOrNull covers both an empty capture and a selection outside the frame list, showing the
    // placeholder instead of throwing.
    val record = source.frames.getOrNull(selected)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
    ) {
        if (record == null) {
            BasicText("This capture has no frames.", style = ProfilerTheme.bodyMuted)
        } else {
            FrameDetail(record)
        }
    }
}

/**
 * Lays out one FrameRecord as a summary line followed by per-host tables of phase costs and
 * counters, optional GPU series lines and the recomposer list, with numbers in right-aligned cells
 * of one shared width.
 */
@Composable
fun FrameDetail(record: FrameRecord) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        // Fixed-width columns keep hosts and numbers aligned; read it as a table.
        val fw = 38.dp // a right-aligned number
        // A negative frameNanos is shown as "unknown" rather than as a negative time.
        val frameMs = if (record.frameNanos >= 0L) "${ms(record.frameNanos)} ms" else "unknown"
        BasicText(
            text = "Frame #${record.index}: frame time $frameMs, UI CPU ${ms(record.cpuNanos)} ms, " +
                "GPU ${ms(record.gpuNanos.coerceAtLeast(0))} ms" +
                if (record.spike) ", spike" else "",
            style = if (record.spike) ProfilerTheme.body.copy(color = ProfilerTheme.spike)
            else ProfilerTheme.body,
        )

        BasicText("Hosts", style = ProfilerTheme.bodyMuted)
        Row(verticalAlignment = Alignment.Top) {
            Cell("host", 120.dp, ProfilerTheme.smallMuted, alignEnd = false)
            // Header and data rows both iterate ProfilePhase.entries in the same order, and
            // phaseNames is indexed by ordinal, so it must list names in that enum order for the
            // columns to line up.
            ProfilePhase.entries.forEach { p ->
                Cell(
                    ProfilerTheme.phaseNames[p.ordinal],
                    fw,
                    ProfilerTheme.small.copy(color = ProfilerTheme.phaseColor(p)),
                )
            }
            Cell("total", fw, ProfilerTheme.smallMuted)
        }
        record.hosts.forEach { host ->
            Row(verticalAlignment = Alignment.Top) {
                Cell(host.host, 120.dp, alignEnd = false)
                ProfilePhase.entries.forEach { p ->
                    val v = host.phase(p)
                    // A negative phase value is shown as "-" instead of a number.
                    Cell(if (v < 0) "-" else ms(v), fw)
                }
                // The per-host total adds CPU time and clamped GPU time, so a host with 3 ms CPU
                // and GPU -1 totals 3 ms.
                Cell(ms(host.cpuNanos + host.gpuNanos.coerceAtLeast(0)), fw)
            }
        }

        BasicText("Counters", style = ProfilerTheme.bodyMuted)
        Row(verticalAlignment = Alignment.Top) {
            Cell("host", 120.dp, ProfilerTheme.smallMuted, alignEnd = false)
            ProfileCounter.entries.forEach { c ->
                Cell(c.label, fw, ProfilerTheme.smallMuted)
            }
        }
        record.hosts.forEach { host ->
            Row(verticalAlignment = Alignment.Top) {
                Cell(host.host, 120.dp, alignEnd = false)
                ProfileCounter.entries.forEach { c ->
                    Cell(compact(host.counter(c)), fw)
                }
            }
        }
        // The frame-total row reads record.counter directly rather than summing the host rows
        // above it.
        Row(verticalAlignment = Alignment.Top) {
            Cell("frame total", 120.dp, ProfilerTheme.smallMuted, alignEnd = false)
            ProfileCounter.entries.forEach { c ->
                Cell(compact(record.counter(c)), fw, ProfilerTheme.smallMuted)
            }
        }

        // The whole GPU section, heading included, is omitted when the record carries no series.
        if (record.series.isNotEmpty()) {
            BasicText("GPU categories", style = ProfilerTheme.bodyMuted)
            record.series.forEach { s ->
                val times = s.timingNames.indices.joinToString("  ") { i ->
                    "${s.timingNames[i]} ${ms(s.timing(i))}"
                }
                val counts = s.countNames.indices.joinToString("  ") { i ->
                    "${s.countNames[i]} ${s.count(i)}"
                }
                BasicText("${s.series}: $times", style = ProfilerTheme.small)
                // joinToString over no indices yields an empty string, so a series without count
                // names gets no second line.
                if (counts.isNotEmpty()) {
                    BasicText("    $counts", style = ProfilerTheme.smallMuted)
                }
            }
        }

        BasicText("Top recomposers", style = ProfilerTheme.bodyMuted)
        // This message checks FrameProfiler.recompositionsActive at render time, not as it was
        // when the frame was recorded, so an old frame may be labelled by the current tracking
        // state.
        if (record.recomposers.isEmpty()) {
            BasicText(
                if (FrameProfiler.recompositionsActive) "none this frame" else "tracking is off or unavailable",
                style = ProfilerTheme.smallMuted,
            )
        }
        record.recomposers.forEach { group ->
            Row(verticalAlignment = Alignment.Top) {
                Cell(group.name, 240.dp, alignEnd = false)
                Cell(group.host, 120.dp, ProfilerTheme.smallMuted, alignEnd = false)
                Cell(group.count.toString(), fw)
            }
        }
        // The unattributed line appears only when the count is positive.
        if (record.unattributedRecompositions > 0) {
            BasicText(
                "unattributed recompositions: ${record.unattributedRecompositions}",
                style = ProfilerTheme.smallMuted,
            )
        }
    }
}

/** How many frames behind the newest one the live view looks, so the frame shown has finished. */
private const val SETTLED_FRAMES = 8
