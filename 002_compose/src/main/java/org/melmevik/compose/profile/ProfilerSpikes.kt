package org.melmevik.compose.profile

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Detects frames that spike above a host time/frame time threshold and captures the frames around each one.
 *
 * Detection is cheap and runs once per frame: a frame whose host time tops [thresholdMs], or whose frame time exceeds
 * [frameTimeFactor] times the running median of recent frames, is a spike.
 *
 * Capture happens only after the frame has settled: the capture window reaches [FRAMES_AFTER] frames past the spike, so
 * it is finalised [SETTLE_FRAMES] frames later. When the moment arrives the retained frames around the spike are
 * snapshotted and assembled into a [ProfileCapture]. Nothing is built until then.
 *
 * Spikes accumulate regardless of whether any view shows them.
 */
@StabilityInferred(parameters = 1)
public object ProfilerSpikes {
    /** Default spike threshold, in milliseconds of host time. */
    public const val DEFAULT_THRESHOLD_MS: Double = 8.0

    /** Frames kept before a spiked frame in a capture, so the lead-up is visible. */
    public const val FRAMES_BEFORE: Int = 60

    /** Frames kept after a spiked frame in a capture, so the aftermath is visible. */
    public const val FRAMES_AFTER: Int = 30

    /** Frames past the spike before it is finalised, so the capture window is settled. */
    public const val SETTLE_FRAMES: Int = 8

    /** Enables automatic spike detection and capture. */
    @JvmField
    public var enabled: Boolean = false

    /** Host-time threshold in milliseconds. */
    @JvmField
    public var thresholdMs: Double = DEFAULT_THRESHOLD_MS

    /** A frame whose frame time exceeds this many times the running median also spikes. */
    @JvmField
    public var frameTimeFactor: Double = 2.0

    /** The median frame time, in nanoseconds, the frame-time check compares against. Zero while it is still warming up. */
    public var medianFrameNanos: Long = 0L
        private set

    /** How many completed spikes are kept. Older ones are dropped. */
    @JvmField
    public var maxSpikes: Int = 16

    private val spikes = ArrayList<ProfileSpike>()
    private val listeners = ArrayList<(ProfileSpike) -> Unit>()
    @Volatile
    private var pending: Pending? = null

    // Counts calls to clear, guarded by the spikes lock, so a capture built across a clear is dropped.
    private var clears = 0

    private const val NANOS_PER_MILLI = 1_000_000.0

    // The median is recomputed every MEDIAN_EVERY frames over the last MEDIAN_WINDOW frames.
    private const val MEDIAN_EVERY = 30L
    private const val MEDIAN_WINDOW = 120
    private val medianScratch = LongArray(MEDIAN_WINDOW)
    private const val TOP_CULPRIT_RECOMPOSERS = 5

    private class Pending(
        val frame: Long,
        val epochMillis: Long,
        val reason: SpikeReason,
        val hostNanos: Long,
        val frameNanos: Long,
        val medianFrameNanos: Long,
        val thresholdNanos: Long,
    )

    /** Completed spikes, oldest first. */
    @JvmStatic
    public fun list(): List<ProfileSpike> = synchronized(spikes) { ArrayList(spikes) }

    @JvmStatic
    public fun clear() {
        // A spike awaiting capture is dropped as well, so nothing reappears after the clear when
        // it would have finished.
        synchronized(spikes) {
            spikes.clear()
            pending = null
            clears++
        }
    }

    @JvmStatic
    public fun addListener(listener: (ProfileSpike) -> Unit) {
        synchronized(listeners) { listeners.add(listener) }
    }

    @JvmStatic
    public fun removeListener(listener: (ProfileSpike) -> Unit) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    /** Called once per frame. */
    internal fun onFrame(now: Long) {
        if (!enabled) {
            // A spike still waiting when detection is turned off is discarded and never finished
            // later.
            pending = null
            return
        }
        // Runs on frames 0, 30, 60 and so on, whether or not a spike is waiting.
        if (now % MEDIAN_EVERY == 0L) updateMedian(now)

        val open = pending
        // While a spike is waiting no new one is detected, so a second spike within 38 frames
        // (FRAMES_AFTER + SETTLE_FRAMES) of the first is not recorded on its own. A spike at frame
        // 1000 is finished on frame 1038.
        if (open != null) {
            if (now >= open.frame + FRAMES_AFTER + SETTLE_FRAMES) finish(open)
            return
        }
        detect(now)
    }

    /**
     * A frame spikes on host time above the absolute threshold, or on frame time above a multiple of the running median.
     */
    private fun detect(now: Long) {
        val hostNanos = FrameProfiler.frameStat(now, cpu = true)
        val frameNanos = FrameProfiler.frameStat(now, cpu = false)
        val thresholdNanos = (thresholdMs * NANOS_PER_MILLI).toLong()
        val median = medianFrameNanos

        // Host time is checked first, so a frame over both limits is reported as HostTime.
        val reason = when {
            hostNanos > thresholdNanos -> SpikeReason.HostTime
            // Needs a warmed-up median and a reading for this frame. With a 10 ms median and a
            // factor of 2.0, only frames above 20 ms qualify.
            median > 0L && frameNanos > 0L && frameNanos > median * frameTimeFactor -> SpikeReason.FrameTime
            else -> return
        }
        FrameProfiler.markSpike(now)
        pending = Pending(now, System.currentTimeMillis(), reason, hostNanos, frameNanos, median, thresholdNanos)
    }

    /** Median frame time over the last frames, in nanoseconds. Frames without a reading are not counted. */
    private fun updateMedian(now: Long) {
        var count = 0
        for (frame in now - MEDIAN_WINDOW + 1..now) {
            val frameNanos = FrameProfiler.frameStat(frame, cpu = false)
            if (frameNanos > 0L) medianScratch[count++] = frameNanos
        }
        // With no readings in the window, the previous median stays in place.
        if (count == 0) return
        medianScratch.sort(0, count)
        // Takes the upper middle for an even count: with four readings it picks the third
        // smallest.
        medianFrameNanos = medianScratch[count / 2]
    }

    /** Builds the capture around the spiked frame and records it. */
    private fun finish(open: Pending) {
        // Cleared first, so the next frame resumes detection.
        val generation = synchronized(spikes) {
            if (pending !== open) return
            pending = null
            clears
        }

        val frames = ArrayList<FrameRecord>()
        FrameProfiler.range(open.frame - FRAMES_BEFORE, open.frame + FRAMES_AFTER, frames)

        val capture = ProfileCapture(
            label = "spike-${open.frame}",
            kind = CaptureKind.Spike,
            startedAtEpochMillis = open.epochMillis,
            environment = ProfileEnvironment.snapshot(),
            gpuTiming = FrameProfiler.gpuTiming,
            recompositionsTracked = FrameProfiler.recompositionsActive,
            frames = frames,
            spikes = emptyList(),
        )

        // Null when the spiked frame is no longer retained. The culprit then has no host, phase or
        // category, and zero times.
        val spiked = frames.firstOrNull { it.index == open.frame }
        val spike = ProfileSpike(
            frame = open.frame,
            epochMillis = open.epochMillis,
            reason = open.reason,
            hostNanos = open.hostNanos,
            frameNanos = open.frameNanos,
            medianFrameNanos = open.medianFrameNanos,
            thresholdNanos = open.thresholdNanos,
            culprit = culprit(spiked),
            capture = capture,
        )
        // The spike holds the capture, so the capture is built first and its spike list is filled
        // in afterwards.
        capture.spikes = listOf(spike)

        synchronized(spikes) {
            if (clears != generation) return
            spikes.add(spike)
            // The newest spike is kept even when maxSpikes is zero or negative. The oldest are
            // removed from the front.
            while (spikes.size > maxSpikes.coerceAtLeast(1)) spikes.removeAt(0)
        }

        // Listeners run on a copy outside the lock, so one may add or remove listeners while being
        // called.
        val targets = synchronized(listeners) { ArrayList(listeners) }
        for (listener in targets) listener(spike)
    }

    /** Picks the host phase, timing category and recompositions that account for most of a spiked frame. */
    private fun culprit(record: FrameRecord?): SpikeCulprit {
        if (record == null) return SpikeCulprit(null, null, 0L, null, 0L, emptyList())

        // Negative GPU time counts as zero when ranking hosts. With no hosts, host stays null.
        val host = record.hosts.maxByOrNull { it.cpuNanos + it.gpuNanos.coerceAtLeast(0L) }

        var phase: ProfilePhase? = null
        var phaseNanos = 0L
        if (host != null) {
            for (p in ProfilePhase.entries) {
                val nanos = host.phase(p)
                // Strictly greater: ties keep the earlier phase, and a host whose phases are all
                // zero gives no phase.
                if (nanos > phaseNanos) {
                    phaseNanos = nanos
                    phase = p
                }
            }
        }

        var category: String? = null
        var categoryNanos = 0L
        for (series in record.series) {
            for (i in series.timingNames.indices) {
                if (series.timing(i) > categoryNanos) {
                    categoryNanos = series.timing(i)
                    category = "${series.series}/${series.timingNames[i]}"
                }
            }
        }

        // Recomposers keep record order and are limited to the chosen host when there is one. With
        // no host, recomposers from any host qualify.
        val recomposers = record.recomposers
            .filter { host == null || it.host == host.host }
            .take(TOP_CULPRIT_RECOMPOSERS)
        return SpikeCulprit(host?.host, phase, phaseNanos, category, categoryNanos, recomposers)
    }
}
