package org.melmevik.compose.profile

import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.Writer
import java.nio.CharBuffer
import java.time.Instant
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.text.Charsets

/**
 * Renders a [ProfileCapture] as a Chrome trace (viewable in Perfetto / chrome://tracing), a fixed
 * text summary, or the same summary as JSON.
 *
 * All output is streamed: the renderers walk the capture once into a [Sink] that batches writes
 * through one reusable buffer, which is drained to the target whenever it grows past a threshold.
 * Numbers are formatted directly into the buffer (millisecond timing columns are the integer micros
 * written with the decimal point spliced in, rounded half-up) and phase labels are precomputed.
 *
 * Trace mapping:
 * - Process 1 "PolyCompose CPU": a "Frames" lane with a "Frame N" slice per frame, a "frame time (ms)"
 *   counter, and a "Spike" instant marker for spike frames; plus one lane per host with the host slice
 *   over its CPU total and child slices per CPU phase laid back to back from the host start.
 * - Process 2 "PolyCompose GPU": per-host GPU slices at the same timeline x-coordinates as the host's
 *   CPU slice, plus one lane per GPU series with its timings laid back to back from the frame start.
 * - Counter tracks chart frame time / cpu / gpu, the per-host counters and the per-series counts.
 * - Recomposers ride as "recompose: name @ host" args on the frame slice; spike markers name the
 *   culprit.
 *
 * The trace's "otherData" carries the capture's settings and environment. All timeline values are
 * microseconds relative to the first frame's start.
 */
object ProfileExport {

    private const val PID_CPU = 1
    private const val PID_GPU = 2

    private const val TID_FRAMES = 1
    /**
     * Host tids stay distinct from series tids in the GPU process only while there are fewer than
     * 900 hosts.
     */
    private const val TID_HOST = 100    // per-host thread; host i lives on 100+i in both processes
    private const val TID_SERIES = 1000  // per-series thread in the GPU process

    /**
     * Sentinel for "no number appended to the name", so Long.MIN_VALUE itself can never be
     * appended.
     */
    private const val NO_NUMBER = Long.MIN_VALUE

    private const val EFFECT_GPU_TIMING_KEY = "effectGpuTiming"

    // The phases drawn on the CPU host lanes, in drawing order.
    private val CPU_PHASES = arrayOf(ProfilePhase.Compose, ProfilePhase.Layout, ProfilePhase.Record, ProfilePhase.Upload)

    // All phases, cached as an array for the summaries.
    private val ALL_PHASES = ProfilePhase.entries.toTypedArray()

    /** Precomputed phase labels indexed by [ProfilePhase.ordinal] (no per-event lowercasing). */
    private val PHASE_NAMES = Array(ALL_PHASES.size) { ALL_PHASES[it].name.lowercase(Locale.ROOT) }

    // Drain to the underlying target once the stream buffer is this full, keeping the export's
    // working set flat (one 32K-char buffer) however large the trace grows.
    private const val FLUSH_THRESHOLD = 16_384
    /**
     * Twice FLUSH_THRESHOLD, so a frame that pushes the buffer past the threshold still has room
     * before the next drain.
     */
    private const val BUFFER_CHARS = 32_768
    private const val SMALL_BUFFER_CHARS = 256

    // Room reserved before writing a long (at most 20 chars) or a fixed-point number (sign,
    // integer digits, point and fraction).
    private const val MAX_LONG_CHARS = 24
    /**
     * Covers a sign, up to 19 integer digits, the point and the fraction with room to spare.
     */
    private const val MAX_FIXED_CHARS = 48

    // A JSON unicode escape: backslash, 'u' and four hex digits.
    private const val UNICODE_CHARS = 6

    private const val NANOS_PER_MICRO = 1_000L
    private const val HALF_MICRO = NANOS_PER_MICRO / 2
    private const val MICROS_PER_MILLI = 1_000L

    private val HEX = "0123456789abcdef".toCharArray()

    // ---- entry points -------------------------------------------------------------------------------------------

    @JvmStatic
    fun chromeTrace(capture: ProfileCapture, out: OutputStream) {
        // Only flushed, never closed, so out stays open for the caller. The flush pushes the
        // encoder's pending bytes into out.
        val writer = OutputStreamWriter(out, Charsets.UTF_8)
        chromeTrace(capture, writer)
        writer.flush()
    }

    @JvmStatic
    fun summaryText(capture: ProfileCapture, out: OutputStream) {
        val writer = OutputStreamWriter(out, Charsets.UTF_8)
        summaryText(capture, writer)
        writer.flush()
    }

    @JvmStatic
    fun summaryJson(capture: ProfileCapture, out: OutputStream) {
        val writer = OutputStreamWriter(out, Charsets.UTF_8)
        summaryJson(capture, writer)
        writer.flush()
    }

    /**
     * Appendable-targeted forms: each renderer batches into one [Sink] and drains it into [out] in
     * large chunks; the target itself is not flushed.
     */
    @JvmStatic
    fun chromeTrace(capture: ProfileCapture, out: Appendable) {
        // The sink's final flush drains the remaining buffered characters into out.
        val sink = Sink(out)
        writeTrace(capture, sink)
        sink.flush()
    }

    @JvmStatic
    fun summaryText(capture: ProfileCapture, out: Appendable) {
        val sink = Sink(out)
        writeSummaryText(capture, sink)
        sink.flush()
    }

    @JvmStatic
    fun summaryJson(capture: ProfileCapture, out: Appendable) {
        val sink = Sink(out)
        writeSummaryJson(capture, sink)
        sink.flush()
    }

    // ---- trace renderer -----------------------------------------------------------------------------------------

    private fun writeTrace(capture: ProfileCapture, out: Sink) {
        val hosts = capture.hosts
        val series = capture.seriesKeys

        // Timeline origin: the first frame's start, or the start of its CPU work if that is earlier.
        val record = capture.frames.firstOrNull()
        // CPU lanes end at the frame end and reach back by their CPU time, so CPU work can begin
        // before the measured start. Example: start 1000, end 5000, cpu 4500 gives base 500,
        // keeping the first frame's timestamps non-negative.
        val base = if (record == null) 0L else min(record.startNanos, record.endNanos - record.cpuNanos)

        val w = TraceWriter(out)
        out.str("{\"traceEvents\":[\n")

        // Metadata names the two processes plus one lane per host and per series, so Perfetto shows
        // readable labels instead of bare tids (the viewer reads args.name).
        w.meta("process_name", PID_CPU, 0, "name", "PolyCompose CPU")
        w.meta("process_sort_index", PID_CPU, 0, "sort_index", 1)
        w.meta("process_name", PID_GPU, 0, "name", "PolyCompose GPU")
        w.meta("process_sort_index", PID_GPU, 0, "sort_index", 2)
        w.meta("thread_name", PID_CPU, TID_FRAMES, "name", "Frames")
        w.meta("thread_sort_index", PID_CPU, TID_FRAMES, "sort_index", 1)
        for (i in hosts.indices) {
            val key = hosts[i]
            w.meta("thread_name", PID_CPU, TID_HOST + i, "name", key)
            w.meta("thread_sort_index", PID_CPU, TID_HOST + i, "sort_index", TID_HOST + i)
            w.meta("thread_name", PID_GPU, TID_HOST + i, "name", key)
            w.meta("thread_sort_index", PID_GPU, TID_HOST + i, "sort_index", TID_HOST + i)
        }
        for (i in series.indices) {
            val key = series[i]
            w.meta("thread_name", PID_GPU, TID_SERIES + i, "name", key)
            w.meta("thread_sort_index", PID_GPU, TID_SERIES + i, "sort_index", TID_SERIES + i)
        }

        // Each frame starts at its measured start, clamped to no earlier than the previous frame's
        // end, so overlapping measured spans can't produce overlapping slices.
        var previousEnd = 0L
        for (frame in capture.frames) {
            frameEvents(w, out, frame, base, previousEnd, capture)
            // Stored relative to base, the same scale as the next frame's start.
            previousEnd = frame.endNanos - base
        }

        out.str("\n],\"displayTimeUnit\":\"ms\",\"otherData\":{")
        var first = true
        // LinkedHashMap keeps insertion order. Environment keys carry the "env." prefix, so they
        // never overwrite the fixed entries.
        for ((k, v) in otherData(capture)) {
            if (!first) out.ch(',')
            first = false
            out.json(k)
            out.ch(':')
            out.json(v)
        }
        out.str("}}\n")
    }

    /**
     * The trace's "otherData" entries, all as strings; the capture's [ProfileCapture.environment]
     * rows follow with an "env." prefix.
     */
    private fun otherData(capture: ProfileCapture): Map<String, String> {
        val data = LinkedHashMap<String, String>()
        data["label"] = capture.label
        data["kind"] = capture.kind.name
        data["startedAt"] = Instant.ofEpochMilli(capture.startedAtEpochMillis).toString()
        data["frames"] = capture.frames.size.toString()
        data["gpuTiming"] = capture.gpuTiming.name
        // Written with the same value as gpuTiming.
        data["hostGpuTiming"] = capture.gpuTiming.name
        // "n/a" when the environment has no effect-timing entry.
        data["effectGpuTiming"] = capture.environment[EFFECT_GPU_TIMING_KEY] ?: "n/a"
        data["recompositionsTracked"] = capture.recompositionsTracked.toString()
        data["layout"] = "phase slices are exclusive durations laid out back to back from the frame start"
        for ((k, v) in capture.environment) data["env.$k"] = v
        return data
    }

    private fun frameEvents(
        w: TraceWriter,
        out: Sink,
        frame: FrameRecord,
        base: Long,
        previousEnd: Long,
        capture: ProfileCapture,
    ) {
        val end = frame.endNanos - base
        // Example: previous end 16_000, measured start 15_800 gives start 16_000. The end is not
        // clamped, so the duration shrinks and is floored at 0 when written.
        val start = max(frame.startNanos - base, previousEnd)

        // The frame index is appended to the name, giving "Frame 7".
        w.complete("Frame ", null, frame.index, "frame", PID_CPU, TID_FRAMES, start, end - start)
        w.argsOpen()
        w.ms("frameMs", frame.frameNanos)
        w.ms("cpuMs", frame.cpuNanos)
        w.ms("gpuMs", frame.gpuNanos)
        for (c in COUNTERS) w.arg(c.label, frame.counter(c))
        if (frame.unattributedRecompositions > 0) w.arg("unattributedRecompositions", frame.unattributedRecompositions.toLong())
        for (r in frame.recomposers) w.arg("recompose: ", r.name, " @ ", r.host, r.count.toLong())
        w.argsClose()

        w.counter("frame time (ms)", null, PID_CPU, start)
        w.argsOpen()
        // Only the counter value is floored at 0; the slice args above keep the raw frameNanos.
        w.ms("frame", frame.frameNanos.coerceAtLeast(0L))
        w.ms("cpu", frame.cpuNanos)
        w.ms("gpu", frame.gpuNanos)
        w.argsClose()

        // Host slices are right-aligned to the frame end. indexOf yields -1 for a key absent from
        // capture.hosts, which maps to tid TID_HOST - 1.
        for (host in frame.hosts) hostEvents(w, host, capture.hosts.indexOf(host.host), end - host.cpuNanos)
        for (series in frame.series) seriesEvents(w, series, capture.seriesKeys.indexOf(series.series), start)

        if (frame.spike) {
            // Takes the first spike with this frame index. Without one, the marker is still drawn
            // with empty args.
            val spike = capture.spikes.firstOrNull { it.frame == frame.index }
            // Written with "s":"g", a global-scope instant marker.
            w.instant("Spike", PID_CPU, TID_FRAMES, start)
            w.argsOpen()
            if (spike != null) {
                w.arg("reason", spike.reason.name)
                w.ms("hostMs", spike.hostNanos)
                w.ms("frameMs", spike.frameNanos)
                w.arg("culpritHost", spike.culprit.host ?: "")
                w.arg("culpritPhase", spike.culprit.phase?.name ?: "")
                w.arg("culpritGpu", spike.culprit.gpuCategory ?: "")
            }
            w.argsClose()
        }

        // Drains once per frame past the threshold, so the buffer rarely fills mid-event.
        if (out.pending() > FLUSH_THRESHOLD) out.drain()
    }

    private fun hostEvents(w: TraceWriter, host: HostFrame, index: Int, start: Long) {
        val tid = TID_HOST + index

        w.complete(host.host, null, NO_NUMBER, "host", PID_CPU, tid, start, host.cpuNanos)
        w.argsOpen()
        for (c in COUNTERS) w.arg(c.label, host.counter(c))
        w.argsClose()

        var at = start
        for (phase in CPU_PHASES) {
            val dur = host.phase(phase)
            // Phases of zero or negative length draw nothing and do not advance the cursor.
            if (dur <= 0L) continue
            val suffix = PHASE_NAMES[phase.ordinal]
            w.complete(suffix, null, NO_NUMBER, "phase", PID_CPU, tid, at, dur)
            w.noArgs()
            at += dur
        }

        // GPU slice at the same x-coordinates as the host's CPU slice.
        if (host.gpuNanos >= 0L) {
            w.complete("gpu", null, NO_NUMBER, "gpu", PID_GPU, tid, start, host.gpuNanos)
            w.noArgs()
        }

        // The counter track is named "<host> counters".
        w.counter(host.host, " counters", PID_CPU, start)
        w.argsOpen()
        for (c in COUNTERS) w.arg(c.label, host.counter(c))
        w.argsClose()
    }

    private fun seriesEvents(w: TraceWriter, series: SeriesFrame, index: Int, start: Long) {
        val tid = TID_SERIES + index

        // The series' GPU timings, laid back to back on its own lane from the frame start.
        var at = start
        for (i in series.timingNames.indices) {
            val dur = series.timing(i)
            if (dur <= 0L) continue
            w.complete(series.timingNames[i], null, NO_NUMBER, "gpu", PID_GPU, tid, at, dur)
            w.noArgs()
            at += dur
        }

        val names = series.countNames
        // A series without count names emits no counter event.
        if (names.isEmpty()) return
        w.counter(series.series, " counts", PID_GPU, start)
        w.argsOpen()
        for (i in names.indices) w.arg(names[i], series.count(i))
        w.argsClose()
    }

    // ---- text summary -------------------------------------------------------------------------------------------

    private fun writeSummaryText(capture: ProfileCapture, out: Sink) {
        val stats = SummaryStats(capture)

        out.str("PolyCompose profile: ")
        out.str(capture.label)
        out.str(" (")
        out.str(capture.kind.name)
        out.str(")\nStarted: ")
        out.str(capture.startedAtEpochMillis.let { Instant.ofEpochMilli(it).toString() })
        out.str(", frames: ")
        out.long(capture.frames.size.toLong())
        out.str(", duration: ")
        out.millis(capture.durationNanos)
        out.str(" ms\nGPU timing: host ")
        out.str(capture.gpuTiming.name.lowercase(Locale.ROOT))
        capture.environment[EFFECT_GPU_TIMING_KEY]?.let {
            out.str(", effects ")
            out.str(it)
        }
        out.str(", recompositions tracked: ")
        out.str(capture.recompositionsTracked.toString())
        out.ch('\n')
        for ((k, v) in capture.environment) {
            out.str("  ")
            out.str(k)
            out.str(" = ")
            out.str(v)
            out.ch('\n')
        }

        out.str("\nFrame time: ")
        statsText(out, stats.frame)
        out.str("\nCPU (all hosts): ")
        statsText(out, stats.cpu)
        out.str("\nGPU (all): ")
        statsText(out, stats.gpu)

        out.str("\n\nHosts\n")
        for (host in stats.hosts) {
            out.str("  ")
            out.str(host.key)
            out.str(": ")
            out.long(host.frames.toLong())
            out.str(" frames, total ")
            statsText(out, host.total)
            out.ch('\n')
            for (phase in ALL_PHASES) {
                val p = host.phases[phase.ordinal]
                // Phases with no samples are left out of the text summary.
                if (p.samples == 0) continue
                out.str("    ")
                out.str(PHASE_NAMES[phase.ordinal])
                out.str(": ")
                statsText(out, p)
                out.ch('\n')
            }
            out.str("    counters (avg/max per frame):")
            for (c in COUNTERS) {
                out.ch(' ')
                out.str(c.label)
                out.ch(' ')
                // Average per frame with one decimal, then the highest per-frame value.
                out.tenths(host.counterSums[c.ordinal], host.frames)
                out.ch('/')
                out.long(host.counterMax[c.ordinal])
            }
            out.ch('\n')
        }

        if (stats.series.isNotEmpty()) {
            out.str("\nGPU categories\n")
            for ((name, s) in stats.series) {
                out.str("  ")
                out.str(name)
                out.str(": ")
                statsText(out, s)
                out.ch('\n')
            }
        }

        if (stats.recomposers.isNotEmpty()) {
            out.str("\nTop recomposers (total, frames, max per frame)\n")
            for (r in stats.recomposers) {
                out.str("  ")
                out.str(r.name)
                out.str(" @ ")
                out.str(r.host)
                out.str(": ")
                out.long(r.total)
                out.str(", ")
                out.long(r.frames.toLong())
                out.str(", ")
                out.long(r.max.toLong())
                out.ch('\n')
            }
        }

        if (capture.spikes.isNotEmpty()) {
            out.str("\nSpikes\n")
            for (s in capture.spikes) {
                out.str("  frame ")
                out.long(s.frame)
                out.str(" at ")
                out.str(Instant.ofEpochMilli(s.epochMillis).toString())
                out.str(": ")
                out.str(s.reason.name)
                out.str(", hosts ")
                out.millis(s.hostNanos)
                out.str(" ms, frame ")
                out.millis(s.frameNanos)
                out.str(" ms, median ")
                out.millis(s.medianFrameNanos)
                out.str(" ms; culprit ")
                culpritText(out, s.culprit)
                out.ch('\n')
            }
        }
    }

    // ---- JSON summary -------------------------------------------------------------------------------------------

    private fun writeSummaryJson(capture: ProfileCapture, out: Sink) {
        val stats = SummaryStats(capture)

        out.str("{\"label\":")
        out.json(capture.label)
        out.str(",\"kind\":")
        out.json(capture.kind.name)
        out.str(",\"startedAt\":")
        out.json(Instant.ofEpochMilli(capture.startedAtEpochMillis).toString())
        out.str(",\"frames\":")
        out.long(capture.frames.size.toLong())
        out.str(",\"durationMs\":")
        out.millis(capture.durationNanos)
        out.str(",\"gpuTiming\":")
        out.json(capture.gpuTiming.name)
        out.str(",\"hostGpuTiming\":")
        out.json(capture.gpuTiming.name)
        out.str(",\"effectGpuTiming\":")
        out.json(capture.environment[EFFECT_GPU_TIMING_KEY] ?: "n/a")
        out.str(",\"recompositionsTracked\":")
        out.str(capture.recompositionsTracked.toString())
        out.str(",\"environment\":{")
        var first = true
        for ((k, v) in capture.environment) {
            if (!first) out.ch(',')
            first = false
            out.json(k)
            out.ch(':')
            out.json(v)
        }
        out.str("},\"frameTime\":")
        statsJson(out, stats.frame)
        out.str(",\"cpu\":")
        statsJson(out, stats.cpu)
        out.str(",\"gpu\":")
        statsJson(out, stats.gpu)

        out.str(",\"hosts\":[")
        for ((i, host) in stats.hosts.withIndex()) {
            if (i > 0) out.ch(',')
            out.str("{\"key\":")
            out.json(host.key)
            out.str(",\"frames\":")
            out.long(host.frames.toLong())
            out.str(",\"total\":")
            statsJson(out, host.total)
            // Every phase is written, even with zero samples; the text summary skips those.
            for (phase in ALL_PHASES) {
                out.str(",\"")
                out.str(PHASE_NAMES[phase.ordinal])
                out.str("\":")
                statsJson(out, host.phases[phase.ordinal])
            }
            out.str(",\"counters\":{")
            for (c in COUNTERS) {
                // The comma test uses ordinal, so it relies on the first COUNTERS entry having
                // ordinal 0.
                if (c.ordinal > 0) out.ch(',')
                out.ch('"')
                out.str(c.label)
                out.str("\":{\"avg\":")
                out.tenths(host.counterSums[c.ordinal], host.frames)
                out.str(",\"max\":")
                out.long(host.counterMax[c.ordinal])
                out.ch('}')
            }
            out.str("}}")
        }
        out.str("],\"gpuCategories\":{")
        first = true
        for ((name, s) in stats.series) {
            if (!first) out.ch(',')
            first = false
            out.json(name)
            out.ch(':')
            statsJson(out, s)
        }
        out.str("},\"recomposers\":[")
        for ((i, r) in stats.recomposers.withIndex()) {
            if (i > 0) out.ch(',')
            out.str("{\"name\":")
            out.json(r.name)
            out.str(",\"host\":")
            out.json(r.host)
            out.str(",\"total\":")
            out.long(r.total)
            out.str(",\"frames\":")
            out.long(r.frames.toLong())
            out.str(",\"max\":")
            out.long(r.max.toLong())
            out.ch('}')
        }
        out.str("],\"spikes\":[")
        for ((i, s) in capture.spikes.withIndex()) {
            if (i > 0) out.ch(',')
            out.str("{\"frame\":")
            out.long(s.frame)
            out.str(",\"at\":")
            out.json(Instant.ofEpochMilli(s.epochMillis).toString())
            out.str(",\"reason\":")
            out.json(s.reason.name)
            out.str(",\"hostMs\":")
            out.millis(s.hostNanos)
            out.str(",\"frameMs\":")
            out.millis(s.frameNanos)
            out.str(",\"medianMs\":")
            out.millis(s.medianFrameNanos)
            out.str(",\"culprit\":")
            out.json(culpritString(s.culprit))
            out.ch('}')
        }
        out.str("]}\n")
    }

    private fun culpritString(c: SpikeCulprit): String {
        val text = StringBuilder()
        // Culprit text is short, so a small buffer is enough; longer text still streams through in
        // chunks.
        val sink = Sink(text, SMALL_BUFFER_CHARS)
        culpritText(sink, c)
        sink.flush()
        return text.toString()
    }

    private fun culpritText(out: Sink, c: SpikeCulprit) {
        out.str(c.host ?: "unknown host")
        val phase = c.phase
        if (phase != null) {
            out.ch(' ')
            out.str(PHASE_NAMES[phase.ordinal])
            out.ch(' ')
            out.millis(c.phaseNanos)
            out.str(" ms")
        }
        val gpuCategory = c.gpuCategory
        if (gpuCategory != null) {
            out.str(", gpu ")
            out.str(gpuCategory)
            out.ch(' ')
            out.millis(c.gpuCategoryNanos)
            out.str(" ms")
        }
        if (c.recomposers.isNotEmpty()) {
            out.str(", recomposed ")
            for ((i, r) in c.recomposers.withIndex()) {
                if (i > 0) out.str(", ")
                out.str(r.name)
                out.str(" x")
                out.long(r.count.toLong())
            }
        }
    }

    private fun statsText(out: Sink, s: PhaseStats) {
        // With no samples only "n/a" is written; the JSON form still writes its fields alongside
        // samples 0.
        if (s.samples == 0) {
            out.str("n/a")
            return
        }
        out.str("p50 ")
        out.millis(s.p50Nanos)
        out.str(" p95 ")
        out.millis(s.p95Nanos)
        out.str(" p99 ")
        out.millis(s.p99Nanos)
        out.str(" max ")
        out.millis(s.maxNanos)
        out.str(" ms")
    }

    private fun statsJson(out: Sink, s: PhaseStats) {
        out.str("{\"samples\":")
        out.long(s.samples.toLong())
        out.str(",\"p50Ms\":")
        out.millis(s.p50Nanos)
        out.str(",\"p95Ms\":")
        out.millis(s.p95Nanos)
        out.str(",\"p99Ms\":")
        out.millis(s.p99Nanos)
        out.str(",\"maxMs\":")
        out.millis(s.maxNanos)
        out.ch('}')
    }

    // ---- JSON + buffered-output primitives ----------------------------------------------------------------------

    /**
     * A tiny streaming writer over a target [Appendable]: characters accumulate in one reusable
     * buffer and drain to the target in a single `append` (StringBuilder), `write` (Writer, no buffer
     * wrapper allocated) or `CharBuffer.wrap` call (anything else), so a large trace reaches the
     * stream in a few big writes instead of a character at a time. Number formatting writes digits
     * straight into the buffer.
     */
    private class Sink(private val target: Appendable, size: Int = BUFFER_CHARS) {
        private val buf = CharArray(size)
        private var n = 0

        /** Characters buffered but not yet drained to the target. */
        fun pending(): Int = n

        /** Pushes the buffered characters to the target and empties the buffer. */
        fun drain() {
            if (n == 0) return
            // StringBuilder is tested before Writer; an OutputStreamWriter target takes the Writer
            // branch.
            when (target) {
                is StringBuilder -> target.append(buf, 0, n)
                is Writer -> target.write(buf, 0, n)
                else -> target.append(CharBuffer.wrap(buf, 0, n))
            }
            n = 0
        }

        /** Drains so every buffered character reaches the target (callers then flush the target). */
        fun flush() = drain()

        // Drains first when fewer than count characters are free.
        private fun reserve(count: Int) {
            // Only frees room by draining, so the buffer must be at least as large as the largest
            // reservation, MAX_FIXED_CHARS; SMALL_BUFFER_CHARS is 256 for that reason.
            if (buf.size - n < count) drain()
        }

        fun ch(c: Char) {
            if (n == buf.size) drain()
            buf[n++] = c
        }

        fun str(s: String) {
            val sn = s.length
            var from = 0
            while (from < sn) {
                if (n == buf.size) drain()
                // Copies in chunks of whatever room is left, so a string longer than the whole
                // buffer still streams through.
                val take = min(sn - from, buf.size - n)
                s.toCharArray(buf, n, from, from + take)
                n += take
                from += take
            }
        }

        /** Writes [v] as a JSON/decimal integer — the same text `v.toString()` yields. */
        fun long(v: Long) {
            // 24 chars cover a sign plus 19 digits, so the direct buffer writes below never need
            // bounds checks.
            reserve(MAX_LONG_CHARS)
            if (v < 0) {
                // MIN_VALUE's magnitude has no positive Long, so it is written literally.
                if (v == Long.MIN_VALUE) {
                    // Written as a fixed string because -v would overflow to a negative value.
                    str("-9223372036854775808")
                    return
                }
                buf[n++] = '-'
                digits(-v, 1)
            } else {
                digits(v, 1)
            }
        }

        /**
         * Writes [nanos] as fractional milliseconds with three decimals — integer math only,
         * rounded half-up to whole microseconds.
         */
        fun millis(nanos: Long) {
            reserve(MAX_FIXED_CHARS)
            if (nanos < 0) buf[n++] = '-'
            // The magnitude is rounded to whole micros first, so a carry moves into the integer part
            // (e.g. -999_501 ns is "-1.000" ms, not the "-0.1000" a split digit write would yield).
            val abs = if (nanos < 0) (-nanos).coerceAtLeast(0L) else nanos
            // Rounds the magnitude half-up to whole micros: 1_499_500 ns gives 1499 + 1 = 1500
            // micros, written "1.500"; 1_499_499 ns gives "1.499".
            val micros = abs / NANOS_PER_MICRO + if (abs % NANOS_PER_MICRO >= HALF_MICRO) 1 else 0
            digits(micros / MICROS_PER_MILLI, 1)
            buf[n++] = '.'
            digits(micros % MICROS_PER_MILLI, 3)
        }

        /** Writes [nanos] as fractional microseconds with three decimals — exact. */
        fun micros(nanos: Long) {
            reserve(MAX_FIXED_CHARS)
            if (nanos < 0) buf[n++] = '-'
            // Exact: 1_234_567 ns is written "1234.567". Chrome trace ts and dur are in
            // microseconds.
            val abs = if (nanos < 0) (-nanos).coerceAtLeast(0L) else nanos
            digits(abs / NANOS_PER_MICRO, 1)
            buf[n++] = '.'
            digits(abs % NANOS_PER_MICRO, 3)
        }

        /** Writes sum/count with one decimal, rounded half-up (counter averages). */
        fun tenths(sum: Long, count: Int) {
            // With no frames the average is written as a bare "0", not "0.0".
            if (count == 0) {
                ch('0')
                return
            }
            reserve(MAX_FIXED_CHARS)
            // Integer form of round(sum * 10 / count) half-up: sum 7 over 2 frames gives (140 + 2)
            // / 4 = 35, written "3.5"; sum 1 over 4 gives (20 + 4) / 8 = 3, written "0.3".
            val t = (sum * 20 + count) / (2L * count)
            digits(t / 10, 1)
            buf[n++] = '.'
            digits(t % 10, 1)
        }

        fun json(s: String) {
            ch('"')
            jsonRaw(s)
            ch('"')
        }

        /** Escapes [s]'s content for inside quotes (the trace writer assembles its keys piecewise). */
        fun jsonRaw(s: String) {
            for (c in s) {
                when (c) {
                    '"' -> pair('"')
                    '\\' -> pair('\\')
                    '\n' -> pair('n')
                    '\r' -> pair('r')
                    '\t' -> pair('t')
                    else -> {
                        if (c.code < 0x20) unicode(c) else ch(c)
                    }
                }
            }
        }

        private fun pair(c: Char) {
            reserve(2)
            buf[n++] = '\\'
            buf[n++] = c
        }

        private fun unicode(c: Char) {
            reserve(UNICODE_CHARS)
            buf[n++] = '\\'
            buf[n++] = 'u'
            val code = c.code
            buf[n++] = HEX[(code shr 12) and 0xF]
            buf[n++] = HEX[(code shr 8) and 0xF]
            buf[n++] = HEX[(code shr 4) and 0xF]
            buf[n++] = HEX[code and 0xF]
        }

        /** Writes [value]'s digits (at least [minWidth], zero-padded) right to left; the caller has reserved. */
        private fun digits(value: Long, minWidth: Int) {
            var len = 1
            var t = value
            while (t >= 10) {
                t /= 10
                len++
            }
            val width = maxOf(len, minWidth)
            // Advances n past the whole field first, then fills digits from the right end back
            // towards the old n. value must be non-negative; every caller passes a magnitude.
            var p = n + width
            n = p
            var y = value
            repeat(width) {
                buf[--p] = ('0'.code + (y % 10).toInt()).toChar()
                y /= 10
            }
        }
    }

    /** Emits the comma-separated trace events, keeping the JSON punctuation in one place. */
    private class TraceWriter(private val out: Sink) {
        private var first = true
        private var args = 0

        fun meta(name: String, pid: Int, tid: Int, key: String, value: String) {
            open(name, null, NO_NUMBER, "M", pid, tid)
            out.str(",\"args\":{")
            out.json(key)
            out.ch(':')
            out.json(value)
            out.str("}}")
        }

        fun meta(name: String, pid: Int, tid: Int, key: String, value: Int) {
            open(name, null, NO_NUMBER, "M", pid, tid)
            out.str(",\"args\":{")
            out.json(key)
            out.ch(':')
            out.long(value.toLong())
            out.str("}}")
        }

        /** Caller then appends args ([argsOpen]…[argsClose]) or skips them ([noArgs]). */
        fun complete(
            name: String,
            suffix: String?,
            number: Long,
            cat: String,
            pid: Int,
            tid: Int,
            startNanos: Long,
            durNanos: Long,
        ) {
            open(name, suffix, number, "X", pid, tid)
            out.str(",\"cat\":")
            out.json(cat)
            out.str(",\"ts\":")
            out.micros(startNanos)
            out.str(",\"dur\":")
            // A negative duration is written as 0.
            out.micros(durNanos.coerceAtLeast(0L))
        }

        fun counter(name: String, suffix: String?, pid: Int, startNanos: Long) {
            // Counter events go on tid 0.
            open(name, suffix, NO_NUMBER, "C", pid, 0)
            out.str(",\"ts\":")
            out.micros(startNanos)
        }

        /** Caller then appends args ([argsOpen]…[argsClose]). */
        fun instant(name: String, pid: Int, tid: Int, startNanos: Long) {
            open(name, null, NO_NUMBER, "i", pid, tid)
            out.str(",\"s\":\"g\",\"ts\":")
            out.micros(startNanos)
        }

        fun argsOpen() {
            out.str(",\"args\":{")
            // Resets the comma count, so each event's first arg gets no leading comma.
            args = 0
        }

        fun argsClose() {
            // Closes both the args object and the event object.
            out.str("}}")
        }

        fun noArgs() {
            // Closes the event object when there are no args.
            out.ch('}')
        }

        fun arg(key: String, value: Long) {
            if (args > 0) out.ch(',')
            args++
            out.json(key)
            out.ch(':')
            out.long(value)
        }

        /** Dynamic-key form: the key is the concatenation of the four parts, escaped piecewise. */
        fun arg(a: String, b: String, c: String, d: String, value: Long) {
            if (args > 0) out.ch(',')
            args++
            out.ch('"')
            out.jsonRaw(a)
            out.jsonRaw(b)
            out.jsonRaw(c)
            out.jsonRaw(d)
            out.str("\":")
            out.long(value)
        }

        fun arg(key: String, value: String) {
            if (args > 0) out.ch(',')
            args++
            out.json(key)
            out.ch(':')
            out.json(value)
        }

        fun ms(key: String, nanos: Long) {
            if (args > 0) out.ch(',')
            args++
            out.json(key)
            out.ch(':')
            out.millis(nanos)
        }

        /** [number] is appended to [name] unless it is [NO_NUMBER]; [suffix], if any, follows. */
        private fun open(name: String, suffix: String?, number: Long, ph: String, pid: Int, tid: Int) {
            // Each event after the first starts with ",\n", one event per line.
            if (!first) out.str(",\n")
            first = false
            out.str("{\"name\":\"")
            out.jsonRaw(name)
            // The number and suffix are written inside the quoted name, so they must not contain
            // characters that need escaping.
            if (number != NO_NUMBER) out.long(number)
            if (suffix != null) out.jsonRaw(suffix)
            out.str("\",\"ph\":\"")
            out.str(ph)
            out.str("\",\"pid\":")
            out.long(pid.toLong())
            out.str(",\"tid\":")
            out.long(tid.toLong())
        }
    }
}
