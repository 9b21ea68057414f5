/*
 * Renders three profiler tabs (spikes, captures and settings) as scrolling Compose columns. They
 * read the profiler singletons (ProfilerSpikes, ProfilerCapture, ProfilerSettings, FrameProfiler)
 * and send user actions through ProfilerControl. Each tab reads state.tick, so it recomposes
 * whenever the screen bumps that counter, and the spike and capture lists are fetched again only
 * when tick changes. Status text goes into state.message, and code that writes it from a callback
 * or a background task then calls Snapshot.sendApplyNotifications. Settings edits go through a
 * local changed() helper, which runs apply, refreshEnabled and save in that order.
 */
package org.melmevik.compose.minecraft.profile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.compose.minecraft.platform.BackgroundTasks
import org.melmevik.compose.minecraft.platform.OperatingSystem
import org.melmevik.compose.minecraft.profile.ProfilerControl
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfileCapture
import org.melmevik.compose.profile.ProfileSpike
import org.melmevik.compose.profile.ProfilerCapture
import org.melmevik.compose.profile.ProfilerSettings
import org.melmevik.compose.profile.ProfilerSpikes
import org.melmevik.compose.profile.SpikeReason

/**
 * Only openFolder logs here, when launching the file browser throws an IOException.
 */
private val LOGGER: Logger = LogManager.getLogger("PolyCompose/Profiler")

/**
 * Capture lengths in seconds for the Captures tab. Index 1 (10 s) is the initial selection, and
 * the chosen value reaches startCapture as a Double.
 */
private val DURATIONS = intArrayOf(5, 10, 30, 60, 0) // 0 = until stopped

/**
 * Frame counts offered as history lengths. A button is highlighted only when
 * ProfilerSettings.historyFrames equals its value exactly.
 */
private val HISTORY_OPTIONS = intArrayOf(600, 1800, 3600, 7200, 18000)

/**
 * Used as both the step and the floor of the spike threshold: 1.0 minus one step gives 0.5, and
 * 0.5 minus one step gives 0.0, which is raised back to 0.5.
 */
private const val THRESHOLD_STEP = 0.5

private const val NANOS_PER_SECOND = 1e9

/**
 * Locale.ROOT keeps a dot as the decimal separator whatever the system locale, so 1_500_000_000 ns
 * prints as "1.5".
 */
private fun seconds(nanos: Long): String = String.format(Locale.ROOT, "%.1f", nanos / NANOS_PER_SECOND)

/**
 * A new formatter is built on every call, so no instance is shared. It uses a 24-hour clock in the
 * JVM's default time zone, since no zone is set.
 */
private fun time(epochMillis: Long): String =
    SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(Date(epochMillis))

private fun export(state: ProfilerScreenState, capture: ProfileCapture) {
    // The in-progress message shows at once, and the export callback later replaces it with either
    // the saved path or a failure notice when the path is null.
    state.message = "Exporting ${capture.label}..."
    ProfilerControl.exportCapture(capture, false) { path ->
        state.message = if (path != null) "Saved $path"
            else "Could not save ${capture.label}. Check the log for details."
        // Sends apply notifications for the global snapshot, so the message written in the
        // callback reaches observers without waiting for the next automatic apply.
        Snapshot.sendApplyNotifications()
    }
}

@Composable
internal fun SpikesTab(state: ProfilerScreenState) {
    val tick = state.tick
    // Keyed on tick, so the list is fetched again only when tick changes. Reversing it puts the
    // last entry of ProfilerSpikes.list() at the top.
    val spikes = remember(tick) { ProfilerSpikes.list().asReversed() }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Routed through ProfilerControl rather than set directly, the same way the Settings
            // tab handles its identical toggle.
            ProfilerToggle("Catch spikes", ProfilerSettings.spikes) { ProfilerControl.setSpikes(it) }
            BasicText(
                "A spike is a frame where UI work takes over ${ProfilerSettings.spikeThresholdMs} ms," +
                    " or the whole frame takes over ${ProfilerSpikes.frameTimeFactor}x the usual time.",
                modifier = Modifier.weight(1f),
                style = ProfilerTheme.smallMuted,
            )
            // The list shown here empties only after the next tick change, because the spikes
            // value is remembered by tick.
            ProfilerButton("Clear") { ProfilerSpikes.clear() }
        }
        if (spikes.isEmpty()) {
            BasicText("No spikes caught yet.", style = ProfilerTheme.bodyMuted)
        }
        spikes.forEach { spike -> SpikeRow(state, spike) }
    }
}

@Composable
private fun SpikeRow(state: ProfilerScreenState, spike: ProfileSpike) {
    val c = spike.culprit
    Column(
        modifier = Modifier.fillMaxWidth().background(ProfilerTheme.panelRaised, ProfilerTheme.corner).padding(4.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A HostTime spike reports UI time from hostNanos. Any other reason reports the whole
            // frame time from frameNanos.
            val reason = if (spike.reason == SpikeReason.HostTime)
                "UI time ${ms(spike.hostNanos)} ms"
            else
                "frame time ${ms(spike.frameNanos)} ms"
            BasicText(
                "${time(spike.epochMillis)}  frame #${spike.frame}  $reason",
                style = ProfilerTheme.body.copy(color = ProfilerTheme.spike),
            )
            // Also passes the spike's frame number, unlike the capture rows in CapturesTab, which
            // pass only the capture.
            ProfilerButton("Inspect") { state.inspect(spike.capture, spike.frame) }
            ProfilerButton("Export") { export(state, spike.capture) }
        }
        // Each optional part is added only when present. A culprit with host "Menu", no phase, no
        // GPU category and a median of 0 gives just "culprit Menu", and a null host prints
        // "unknown".
        val culprit = buildString {
            append("culprit ")
            append(c.host ?: "unknown")
            c.phase?.let {
                append(", ")
                // phaseNames is indexed by the phase's ordinal, so its order must match the enum's
                // declaration order.
                append(ProfilerTheme.phaseNames[it.ordinal]).append(' ')
                append(ms(c.phaseNanos)).append(" ms")
            }
            c.gpuCategory?.let {
                append(", gpu ").append(it).append(' ')
                append(ms(c.gpuCategoryNanos)).append(" ms")
            }
            if (spike.medianFrameNanos > 0) {
                append(", usual frame ")
                append(ms(spike.medianFrameNanos)).append(" ms")
            }
        }
        BasicText(culprit, style = ProfilerTheme.small)
        // Prints one "name xcount" entry per recomposer, separated by two spaces. The line is left
        // out entirely when the list is empty.
        if (c.recomposers.isNotEmpty()) {
            BasicText(
                c.recomposers.joinToString("  ") { "${it.name} x${it.count}" },
                style = ProfilerTheme.smallMuted,
            )
        }
    }
}

@Composable
internal fun CapturesTab(state: ProfilerScreenState) {
    val tick = state.tick
    // Remembered without a key, so the chosen length survives tick-driven recompositions.
    var selectedDuration by remember { mutableIntStateOf(DURATIONS[1]) }
    val captures = remember(tick) { ProfilerCapture.list().asReversed() }
    // Read fresh on every recomposition rather than remembered, so the recording progress text
    // advances each time tick triggers a redraw.
    val current = ProfilerCapture.current
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The length picker and Start show only while nothing is recording. During a recording
            // they are replaced by progress text and a stop button.
            if (current == null) {
                BasicText("Length", style = ProfilerTheme.bodyMuted)
                DURATIONS.forEach { d ->
                    ProfilerButton(if (d == 0) "until stopped" else "${d}s", selectedDuration == d) {
                        selectedDuration = d
                    }
                }
                ProfilerButton("Start") {
                    ProfilerControl.startCapture(selectedDuration.toDouble())
                    ProfilerControl.refreshEnabled()
                }
            } else {
                // An until-stopped capture has durationNanos 0, so the total is omitted. With 3.2
                // s elapsed of a 10 s capture, the text reads "Recording: 3.2 s of 10.0 s, N
                // frames".
                val total = if (current.durationNanos > 0) " of ${seconds(current.durationNanos)} s" else ""
                BasicText(
                    "Recording: ${seconds(current.elapsedNanos)} s$total, ${current.frames} frames",
                    style = ProfilerTheme.body.copy(color = ProfilerTheme.spike),
                )
                ProfilerButton("Stop and save") { ProfilerControl.stopCapture() }
            }
            ProfilerButton("Save recent history") {
                // An empty history is reported in the message and not exported.
                val capture = FrameProfiler.history(label = "history")
                if (capture.frames.isEmpty()) state.message = "Nothing recorded yet." else export(state, capture)
            }
            ProfilerButton("Open folder") { openFolder(state, ProfilerControl.profilesDir) }
        }
        BasicText(
            "Saved files are Chrome trace JSON (open in Perfetto or chrome://tracing) plus a text summary.",
            style = ProfilerTheme.smallMuted,
        )
        if (captures.isEmpty()) {
            BasicText("No captures yet.", style = ProfilerTheme.bodyMuted)
        }
        captures.forEach { capture ->
            Row(
                modifier = Modifier.fillMaxWidth()
                    .background(ProfilerTheme.panelRaised, ProfilerTheme.corner)
                    .padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicText(
                    "${time(capture.startedAtEpochMillis)}  ${capture.label}  ${capture.frames.size} frames" +
                        "  ${seconds(capture.durationNanos)} s  ${capture.spikes.size} spikes",
                    style = ProfilerTheme.body,
                )
                ProfilerButton("Inspect") { state.inspect(capture) }
                ProfilerButton("Export") { export(state, capture) }
            }
        }
    }
}

private fun openFolder(state: ProfilerScreenState, dir: Path) {
    // The work runs on a background task, and only IOException is caught. On success the message
    // is left unchanged.
    BackgroundTasks.submit {
        try {
            // Creating the directory first gives the file browser an existing folder to open. If
            // the folder already exists, this does nothing.
            Files.createDirectories(dir)
            // Windows uses explorer and macOS uses open. Every other system falls back to
            // xdg-open.
            val command = when {
                OperatingSystem.isWindows -> listOf("explorer", dir.toString())
                OperatingSystem.isMac -> listOf("open", dir.toString())
                else -> listOf("xdg-open", dir.toString())
            }
            ProcessBuilder(command).start()
        } catch (e: IOException) {
            LOGGER.warn("Could not open {}", dir, e)
            state.message = "Could not open $dir"
            Snapshot.sendApplyNotifications()
        }
    }
}

@Composable
internal fun SettingsTab(state: ProfilerScreenState) {
    // Read only so that this tab recomposes whenever tick changes.
    state.tick
    var revision by remember { mutableIntStateOf(0) }
    // Held as local state and written back to ProfilerSettings on each press.
    var threshold by remember { mutableDoubleStateOf(ProfilerSettings.spikeThresholdMs) }

    // Applies and saves the settings, then bumps revision so this tab repaints.
    fun changed() {
        ProfilerSettings.apply()
        ProfilerControl.refreshEnabled()
        ProfilerSettings.save()
        revision++
    }

    // The value is read only so the tab repaints after a change.
    revision
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Overlay visibility goes through ProfilerControl.toggleOverlay instead of changed(), so
        // only revision is bumped here.
        ProfilerToggle("Show the live overlay", ProfilerSettings.overlayVisible) {
            ProfilerControl.toggleOverlay()
            revision++
        }
        ProfilerToggle("Expanded overlay", ProfilerSettings.overlayExpanded) {
            ProfilerSettings.overlayExpanded = it
            changed()
        }
        ProfilerToggle("Draw graphs", ProfilerSettings.graphs) {
            ProfilerSettings.graphs = it
            changed()
        }
        ProfilerToggle("Flash redrawn areas", ProfilerSettings.highlighter) {
            ProfilerSettings.highlighter = it
            changed()
        }
        ProfilerToggle("Track recompositions", ProfilerSettings.recompositions) {
            ProfilerSettings.recompositions = it
            changed()
        }
        ProfilerToggle("Catch spikes", ProfilerSettings.spikes) {
            ProfilerControl.setSpikes(it)
            revision++
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicText("Spike threshold", style = ProfilerTheme.body)
            ProfilerButton("-") {
                // Clamped so the threshold never drops below one step, which is 0.5 ms.
                threshold = (threshold - THRESHOLD_STEP).coerceAtLeast(THRESHOLD_STEP)
                ProfilerSettings.spikeThresholdMs = threshold
                changed()
            }
            BasicText(String.format(Locale.ROOT, "%.1f ms", threshold), style = ProfilerTheme.body)
            ProfilerButton("+") {
                // Only the lower bound is enforced, so repeated presses keep adding 0.5 ms.
                threshold += THRESHOLD_STEP
                ProfilerSettings.spikeThresholdMs = threshold
                changed()
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicText("History length", style = ProfilerTheme.body)
            HISTORY_OPTIONS.forEach { frames ->
                ProfilerButton("$frames frames", ProfilerSettings.historyFrames == frames) {
                    ProfilerSettings.historyFrames = frames
                    changed()
                }
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ProfilerButton("Reset overlay position") {
                ProfilerSettings.overlayX = -1f
                ProfilerSettings.overlayY = -1f
                changed()
            }
            ProfilerButton("Clear all data") {
                // Resets the control state and the UI sampler, then resumes the screen. Unlike the
                // other buttons, it does not bump revision and does not call changed().
                ProfilerControl.reset()
                ProfilerUi.sampler.reset()
                state.resume()
                state.message = "Profiler data cleared."
            }
            ProfilerButton(if (FrameProfiler.enabled) "Turn profiler off" else "Turn profiler on") {
                // Flips the current FrameProfiler state, then bumps revision so the button label
                // follows, and the tick so the screen's banner does.
                ProfilerControl.setEnabled(!FrameProfiler.enabled)
                revision++
                state.tick++
            }
        }
        BasicText(
            "Settings are saved to config/polycompose-profiler.json. The overlay key is unbound by default; set it in Controls.",
            style = ProfilerTheme.smallMuted,
        )
    }
}
