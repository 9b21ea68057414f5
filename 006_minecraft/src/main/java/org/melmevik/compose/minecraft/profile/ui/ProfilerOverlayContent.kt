/*
 * draws a movable, collapsible profiler panel from a LiveSampler and the settings object. the
 * saved position is kept in dp and turned into pixels with the current density, then clamped so
 * the panel stays inside the root box. while dragging, a pixel offset held in local state takes
 * over from the saved one, and it is written back in dp only when the drag ends. each layout
 * copies the panel's window bounds onto the overlay. the child sections subscribe to the sampler's
 * statsTick and graphTick, so they refresh when those ticks change.
 */
package org.melmevik.compose.minecraft.profile.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import org.melmevik.compose.minecraft.profile.ProfilerControl
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfileCounter
import org.melmevik.compose.profile.ProfilerCapture
import org.melmevik.compose.profile.ProfilerSettings

// panel content: frame stats, a frame-time graph, a per-host breakdown and the
// top recomposers. drag the header to move the panel; the position is saved in dp

private val MARGIN = 4.dp

/**
 * the graph, stats, host and recomposer sections all share this width; the expanded mode uses the
 * wider value below.
 */
private val COMPACT_WIDTH = 150.dp

private val EXPANDED_WIDTH = 210.dp

@Composable
fun ProfilerOverlayContent(
    overlay: ProfilerComposeOverlay,
    sampler: LiveSampler
) {
    // stays zero until the first onSizeChanged, so the first frame clamps the panel to 0,0. it
    // moves into place once the sizes arrive.
    var root by remember { mutableStateOf(IntSize.Zero) }
    var panel by remember { mutableStateOf(IntSize.Zero) }
    // holds a pixel offset only while a drag is in progress; null means the stored or default
    // position is used.
    var drag by remember { mutableStateOf<Offset?>(null) }
    // seeded from settings once per composition lifetime and then kept by remember; the toggle
    // below keeps both in step.
    var expanded by remember { mutableStateOf(ProfilerSettings.overlayExpanded) }

    val density = LocalDensity.current.density
    val margin = MARGIN.value * density

    // a negative x or y means no position was saved, and then the panel sits in the top-right
    // corner inset by the margin. for example, with root 1000 px, panel 300 px and density 2,
    // margin is 8 and the default is 692, 8.
    val stored = if (ProfilerSettings.overlayX >= 0 && ProfilerSettings.overlayY >= 0) {
        Offset(ProfilerSettings.overlayX * density, ProfilerSettings.overlayY * density)
    } else {
        Offset(root.width - panel.width - margin, margin)
    }
    val raw = drag ?: stored
    // coerceAtLeast(0) keeps the coerceIn range valid when the panel is larger than the root,
    // since coerceIn throws if max is below min. such a panel is pinned to 0.
    val maxX = (root.width - panel.width).toFloat().coerceAtLeast(0f)
    val maxY = (root.height - panel.height).toFloat().coerceAtLeast(0f)
    val clamped = Offset(raw.x.coerceIn(0f, maxX), raw.y.coerceIn(0f, maxY))

    // pointerInput(Unit) starts its gesture coroutine once and never restarts it, so the callbacks
    // read position, bounds and density through this updated state rather than through stale
    // captured values.
    val latest = rememberUpdatedState(DragFrame(clamped, maxX, maxY, density))

    Box(
        modifier = Modifier
            .fillMaxSize()
            .onSizeChanged { root = it },
        contentAlignment = Alignment.TopStart
    ) {
        // attached only to the title box in the header, so the buttons next to it do not start
        // drags.
        val dragModifier = Modifier.pointerInput(Unit) {
            detectDragGestures(
                onDragStart = { drag = latest.value.position },
                onDragEnd = {
                    drag?.let { end ->
                        val current = latest.value
                        // the accumulated drag offset is not clamped, so it is clamped here before
                        // saving. dividing by density stores dp, so with end.x 700, maxX 692 and
                        // density 2 the saved x is 346.
                        val safeX = end.x.coerceIn(0f, current.maxX)
                        val safeY = end.y.coerceIn(0f, current.maxY)
                        ProfilerSettings.overlayX = safeX / current.density
                        ProfilerSettings.overlayY = safeY / current.density
                        ProfilerSettings.save()
                    }
                    drag = null
                },
                onDragCancel = { drag = null },
                onDrag = { change, amount ->
                    change.consume()
                    drag = (drag ?: latest.value.position) + amount
                }
            )
        }

        // the lambda form of offset applies the position at placement, so dragging moves the panel
        // without remeasuring it.
        Column(
            modifier = Modifier
                .offset { IntOffset(clamped.x.roundToInt(), clamped.y.roundToInt()) }
                .onSizeChanged { panel = it }
                .onGloballyPositioned { coords ->
                    val b = coords.boundsInWindow()
                    overlay.panelLeft = b.left
                    overlay.panelTop = b.top
                    overlay.panelRight = b.right
                    overlay.panelBottom = b.bottom
                }
                .background(color = ProfilerTheme.panel, shape = ProfilerTheme.corner)
                .padding(MARGIN),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            // the expanded flag is flipped locally and persisted right away, so it survives the
            // next session.
            Header(expanded, dragModifier) {
                expanded = !expanded
                ProfilerSettings.overlayExpanded = expanded
                ProfilerSettings.save()
            }

            val width = if (expanded) EXPANDED_WIDTH else COMPACT_WIDTH
            if (ProfilerSettings.graphs) {
                Canvas(
                    modifier = Modifier
                        .width(width)
                        .height(if (expanded) 44.dp else 30.dp)
                ) {
                    // reading the tick inside the draw block ties this canvas to graphTick
                    // changes.
                    sampler.graphTick.intValue
                    with(FrameGraph) { liveGraph(sampler) }
                }
            }

            Stats(sampler, width)

            if (expanded) {
                Legend()
                Hosts(sampler, width)
            }

            // the recomposer list also shows in compact mode when the highlighter setting is on.
            if (expanded || ProfilerSettings.highlighter) {
                Recomposers(sampler, width)
            }
        }
    }
}

@Composable
private fun Header(
    expanded: Boolean,
    dragModifier: Modifier,
    onExpand: () -> Unit
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Box(modifier = dragModifier.padding(end = 6.dp)) {
            BasicText("PolyCompose profiler", style = ProfilerTheme.body)
        }
        // the marker shows only while ProfilerCapture.recording is true.
        if (ProfilerCapture.recording) {
            BasicText("REC", style = ProfilerTheme.small.copy(color = ProfilerTheme.spike))
        }
        ProfilerButton(if (expanded) "-" else "+", onClick = onExpand)
        // the button shows only when openScreen is set, and it still uses a safe call when
        // clicked.
        if (ProfilerControl.openScreen != null) {
            ProfilerButton("open") { ProfilerControl.openScreen?.invoke() }
        }
        ProfilerButton("x") { ProfilerControl.toggleOverlay() }
    }
}

@Composable
private fun Stats(
    sampler: LiveSampler,
    width: Dp
) {
    // reading statsTick here makes this composable recompose on each stats tick, so the text
    // re-reads the sampler's current values.
    sampler.statsTick.intValue
    Column(
        modifier = Modifier.width(width),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        BasicText(
            "frame ${ms1(sampler.frameP50)} / ${ms1(sampler.frameP95)} / ${ms1(sampler.frameP99)} ms  " +
                "${sampler.fps} fps",
            style = ProfilerTheme.small
        )
        BasicText(
            "ui ${ms(sampler.uiP50)} / ${ms(sampler.uiP95)} / ${ms(sampler.uiP99)} ms (p50/p95/p99)",
            style = ProfilerTheme.small
        )
        // each counter is summed over all tracks, indexed by ProfileCounter ordinal, so every
        // track's counters array needs an entry for each of the four counters used.
        var ops = 0L
        var batches = 0L
        var verts = 0L
        var uploads = 0L
        for (t in sampler.tracks) {
            ops += t.counters[ProfileCounter.DrawOps.ordinal]
            batches += t.counters[ProfileCounter.Batches.ordinal]
            verts += t.counters[ProfileCounter.Vertices.ordinal]
            uploads += t.counters[ProfileCounter.TextureUploads.ordinal]
        }
        BasicText(
            "ops ${compact(ops)}  batches ${compact(batches)}  verts ${compact(verts)}  uploads ${compact(uploads)}",
            style = ProfilerTheme.smallMuted
        )
    }
}

@Composable
private fun Legend() {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // phases and phaseNames are indexed together, so phaseNames must be at least as long as
        // phases.
        for (i in ProfilerTheme.phases.indices) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Swatch(ProfilerTheme.phases[i])
                BasicText(ProfilerTheme.phaseNames[i], style = ProfilerTheme.smallMuted)
            }
        }
    }
}

@Composable
private fun Hosts(
    sampler: LiveSampler,
    width: Dp
) {
    sampler.statsTick.intValue
    for (track in sampler.tracks) {
        // tracks with no active frames get no row and no graph.
        if (track.activeFrames == 0) continue
        Column(
            modifier = Modifier.width(width),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // the name takes whatever is left after the two 35 dp cells, which is 140 dp when
                // expanded and 80 dp when compact.
                Cell(track.host.key, width = (width.value - 70f).dp, alignEnd = false)
                Cell("p95 ${ms(track.p95)}", width = 35.dp)
                Cell("ops ${compact(track.counters[ProfileCounter.DrawOps.ordinal])}", width = 35.dp)
            }
            if (ProfilerSettings.graphs) {
                Canvas(modifier = Modifier.width(width).height(14.dp)) {
                    sampler.graphTick.intValue
                    with(FrameGraph) { hostGraph(sampler, track) }
                }
            }
        }
    }
}

@Composable
fun Recomposers(sampler: LiveSampler, width: Dp) {
    // the tick read makes the list recompose on each stats tick; top is read once, so the status
    // and the rows use the same list.
    sampler.statsTick.intValue
    val top = sampler.topRecomposers
    Column(
        modifier = Modifier.width(width),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // the first matching case wins, so unavailable outranks off, and off outranks an empty
        // list.
        val status = when {
            !FrameProfiler.recompositionsAvailable -> "top recomposers: unavailable"
            !FrameProfiler.recompositionsActive -> "top recomposers: off"
            top.isEmpty() -> "top recomposers: none"
            else -> "top recomposers (last second)"
        }
        BasicText(status, style = ProfilerTheme.smallMuted)
        for (recomposer in top) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // 70 dp is held back for the 45 dp host column and the 25 dp count column.
                Cell(recomposer.name, width = (width.value - 70f).dp, alignEnd = false)
                Cell(recomposer.host, width = 45.dp, style = ProfilerTheme.smallMuted, alignEnd = false)
                Cell(recomposer.count.toString(), width = 25.dp)
            }
        }
    }
}
