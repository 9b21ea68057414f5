package org.melmevik.compose.minecraft.profile

import java.io.IOException
import java.io.OutputStream
import java.nio.charset.StandardCharsets
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads
import kotlin.text.Regex

import net.fabricmc.loader.api.FabricLoader

import org.melmevik.compose.minecraft.platform.BackgroundTasks
import org.melmevik.compose.minecraft.platform.RenderThread
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfileCapture
import org.melmevik.compose.profile.ProfileExport
import org.melmevik.compose.profile.ProfileSpike
import org.melmevik.compose.profile.ProfilerCapture
import org.melmevik.compose.profile.ProfilerSettings
import org.melmevik.compose.profile.ProfilerSpikes
import org.slf4j.LoggerFactory

/**
 * Glue between the in-game profiler and the mod's config: settings persistence, capture control
 * and exports into the game directory.
 */
object ProfilerControl {

    private val LOG = LoggerFactory.getLogger("PolyCompose/Profiler")

    private const val NANOS_PER_MILLI = 1e6

    @JvmField
    var openScreen: (() -> Unit)? = null

    @JvmField
    var textOverlay = true

    /** Set when profiling was turned on by hand (or was already on at install), keeping frame
     * profiling on regardless of the saved settings. */
    private var manual = false

    /** Whether the capture in flight should be exported when it finishes. */
    private var exportOnFinish = false

    // ---------- Paths ----------

    /** `<gameDir>/polycompose/profiles/` - where every export lands. */
    val profilesDir: Path get() = FabricLoader.getInstance().gameDir.resolve("polycompose").resolve("profiles")

    private val settingsFile: Path get() = FabricLoader.getInstance().configDir.resolve("polycompose-profiler.json")

    // ---------- Settings persistence (ProfilerSettings hooks) ----------

    fun install() {
        // Read before refreshEnabled at the end of install overwrites FrameProfiler.enabled.
        val fromProperty = FrameProfiler.enabled
        ProfilerSettings.loadHook = { readSettings() }
        ProfilerSettings.saveHook = { writeSettings(it) }
        ProfilerSettings.load()
        // Profiling already on before the settings loaded forces the panel visible.
        if (fromProperty) {
            manual = true
            ProfilerSettings.overlayVisible = true
        }
        refreshEnabled()
        ProfilerCapture.addListener { capture -> captureFinished(capture) }
        ProfilerSpikes.addListener { spike -> spikeCaptured(spike) }
    }

    /** Shows or hides the panel and persists the choice. Returns the new visibility. */
    fun toggleOverlay(): Boolean {
        val visible = !ProfilerSettings.overlayVisible
        ProfilerSettings.overlayVisible = visible
        refreshEnabled()
        ProfilerSettings.save()
        return visible
    }

    /** Turns profiling on or off by hand. Turning it off also hides the panel and disables spike
     * detection and the highlighter. Persisted. */
    fun setEnabled(on: Boolean) {
        manual = on
        if (!on) {
            ProfilerSettings.overlayVisible = false
            ProfilerSettings.spikes = false
            ProfilerSettings.highlighter = false
            // Turning off clears every surface, so refreshEnabled below can only stay on for a
            // recording.
            ProfilerSettings.apply()
        }
        refreshEnabled()
        ProfilerSettings.save()
    }

    /** Turns spike detection on or off, optionally with a new threshold. Persisted. */
    fun setSpikes(on: Boolean, thresholdMs: Double? = null) {
        ProfilerSettings.spikes = on
        if (thresholdMs != null) ProfilerSettings.spikeThresholdMs = thresholdMs
        ProfilerSettings.apply()
        refreshEnabled()
        ProfilerSettings.save()
    }

    /** Frame profiling stays on while any surface or a recording needs it. */
    fun refreshEnabled() {
        FrameProfiler.enabled = manual || ProfilerSettings.overlayVisible || ProfilerSettings.spikes ||
            ProfilerSettings.highlighter || ProfilerCapture.recording
    }

    // ---------- Actions shared by the keybind and the sidebar ----------

    /** Drops the ring buffer, recorded spikes and captures. */
    fun reset() {
        FrameProfiler.reset()
        ProfilerSpikes.clear()
        ProfilerCapture.clear()
    }

    /**
     * Starts a capture: timed when [seconds] is positive, unbounded otherwise (stopped by hand).
     * Timed captures export when they finish. Returns false when the capture did not start.
     */
    fun startCapture(seconds: Double = 0.0): Boolean {
        if (!ProfilerCapture.start(seconds)) return false
        // An unbounded capture exports only if stopCapture later sets the flag.
        exportOnFinish = seconds > 0.0
        return true
    }

    /** Stops the capture in flight and requests its export. Returns false when nothing is being
     * recorded. */
    fun stopCapture(): Boolean {
        if (!ProfilerCapture.requestStop()) return false
        exportOnFinish = true
        ProfilerChat.success("polycompose.profiler.capture.stopping")
        return true
    }

    /** Stops and exports a running capture; otherwise exports the most recent finished capture,
     * else the rolling history. Returns false when there is nothing to export. */
    fun exportLatest(): Boolean {
        // A running capture is not exported here. Stopping sets exportOnFinish, and
        // captureFinished exports it once it ends.
        if (ProfilerCapture.recording) return stopCapture()
        // A finished capture wins. The rolling history is used only while frame profiling is on.
        val capture = ProfilerCapture.list().lastOrNull() ?: if (FrameProfiler.enabled)
            FrameProfiler.history() else null
        if (capture == null || capture.frames.isEmpty()) return false
        exportCapture(capture)
        return true
    }

    /**
     * Writes [capture] as a Chrome trace plus a summary off the render thread, optionally announces
     * the path in chat, and hands the trace path (null on failure) to [onDone] on the render thread.
     */
    @JvmOverloads
    fun exportCapture(capture: ProfileCapture, announce: Boolean = true, onDone: ((Path?) -> Unit)? = null) {
        // Resolved on the caller's thread, before the work moves to the background pool.
        val dir = profilesDir
        val base = fileBase(capture)
        BackgroundTasks.submit {
            val trace = write(dir, base, capture)
            RenderThread.execute {
                if (announce) {
                    if (trace != null) ProfilerChat.exported(trace) else ProfilerChat.error("polycompose.profiler.export.failed")
                }
                onDone?.invoke(trace)
            }
        }
    }

    private fun captureFinished(capture: ProfileCapture) {
        // The recording has ended, so measurement may turn off.
        refreshEnabled()
        if (!exportOnFinish) return
        // Cleared before exporting so a finished capture triggers at most one export.
        exportOnFinish = false
        exportCapture(capture)
    }

    /** Throttle for spike auto-export: at most one exported trace per
     * [SPIKE_EXPORT_INTERVAL_NANOS]. */
    private var lastSpikeExport = 0L
    private const val SPIKE_EXPORT_INTERVAL_NANOS = 10_000_000_000L

    /** A spike captured itself: export its ring buffer and announce the culprit. */
    internal fun spikeCaptured(spike: ProfileSpike) {
        if (!ProfilerSettings.spikes) return
        val now = System.nanoTime()
        // Zero means nothing has been exported yet, so the first spike always exports. Later
        // spikes within 10 s of the last export are dropped, and that timestamp is not updated.
        if (lastSpikeExport != 0L && now - lastSpikeExport < SPIKE_EXPORT_INTERVAL_NANOS) return
        lastSpikeExport = now
        // The slower of host and frame time, e.g. 16_700_000 ns gives "16.7". Locale.ROOT keeps
        // '.' as the decimal separator.
        val ms = "%.1f".format(Locale.ROOT, maxOf(spike.hostNanos, spike.frameNanos) / NANOS_PER_MILLI)
        // Host and lowercased phase, e.g. "foo render". If both are null, the GPU category is
        // used, and "-" if that is null too.
        val culprit = listOfNotNull(spike.culprit.host, spike.culprit.phase?.name?.lowercase(Locale.ROOT))
            .ifEmpty { listOfNotNull(spike.culprit.gpuCategory) }
            .joinToString(" ").ifEmpty { "-" }
        exportCapture(spike.capture, false) { trace ->
            if (trace != null) ProfilerChat.spike(ms, culprit, trace)
        }
    }

    // ---------- Files ----------

    /** Writes the trace + summary pair, returning the trace path, or null when writing failed. */
    private fun write(dir: Path, base: String, capture: ProfileCapture): Path? = try {
        Files.createDirectories(dir)
        // The trace name decides the numbering. The summary below is opened with default options,
        // so it is created or truncated under the same name.
        val (name, traceOut) = reserveTrace(dir, base)
        val trace = dir.resolve("$name.trace.json")
        traceOut.use { ProfileExport.chromeTrace(capture, it) }
        Files.newOutputStream(dir.resolve("$name.summary.txt")).use { ProfileExport.summaryText(capture, it) }
        trace
    } catch (e: IOException) {
        LOG.warn("Failed to export profiler capture {}", capture.label, e)
        null
    }

    /**
     * Claims `<base>.trace.json` with CREATE_NEW, suffixing `-2`, `-3`, ... while the name is
     * taken, so exports landing in the same second never overwrite each other. Returns the
     * winning base name and its open stream so the caller writes the summary under the same
     * numbering.
     */
    private fun reserveTrace(dir: Path, base: String): Pair<String, OutputStream> {
        var name = base
        var n = 1
        while (true) {
            try {
                val path = dir.resolve("$name.trace.json")
                return name to Files.newOutputStream(
                    path,
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE,
                )
            } catch (e: FileAlreadyExistsException) {
                // n starts at 1, so the names tried are base, base-2, base-3, and so on.
                name = "$base-${++n}"
            }
        }
    }

    private val UNSAFE_LABEL = Regex("[^A-Za-z0-9._-]+")

    /**
     * `<time>-<label>`, with the label reduced to file-safe characters. Local time.
     */
    private fun fileBase(capture: ProfileCapture): String {
        // The time is written with dots and no colons so it stays usable in a file name.
        val stamp = SimpleDateFormat("yyyy-MM-dd_HH.mm.ss", Locale.ROOT).format(Date(capture.startedAtEpochMillis))
        // Each run of unsafe characters becomes one "_" and edge underscores are trimmed, e.g. "My
        // Label!" gives "My_Label". A label with no usable characters becomes "capture".
        val label = capture.label.replace(UNSAFE_LABEL, "_").trim('_').ifEmpty { "capture" }
        return "$stamp-$label"
    }

    private fun readSettings(): String? {
        val file = settingsFile
        // A missing or non-regular file yields null rather than an error.
        return if (Files.isRegularFile(file)) String(Files.readAllBytes(file), StandardCharsets.UTF_8) else null
    }

    /** The most recently requested settings, if a write is in flight. See [writeSettings]. */
    private val pendingSettings = AtomicReference<String?>(null)

    /** Writes [json] to disk on the task pool, never on the caller's thread.
     *
     * Coalesces: if a write is already pending, only its content is replaced and no second task
     * is queued. The drained task reads the latest requested content rather than carrying the
     * content it was first handed, so the file converges on the last requested settings. */
    private fun writeSettings(json: String) {
        // A non-null previous value means a task is already queued and has not drained yet. That
        // task will pick up this newer json, so no second task is submitted.
        if (pendingSettings.getAndSet(json) != null) return
        BackgroundTasks.submit {
            // Held across the drain so two in-flight tasks can never interleave their writes.
            synchronized(settingsLock) {
                // Takes the latest requested content and clears the slot, so a later writeSettings
                // call queues a fresh task. If the slot is already empty, nothing is written.
                val latest = pendingSettings.getAndSet(null) ?: return@submit
                try {
                    val file = settingsFile
                    Files.createDirectories(file.parent)
                    Files.write(file, latest.toByteArray(StandardCharsets.UTF_8))
                } catch (e: IOException) {
                    LOG.warn("Failed to save profiler settings", e)
                }
            }
        }
    }

    private val settingsLock = Any()
}
