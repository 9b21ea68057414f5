/*
 * Builds every aggregate once, in the constructor, from a capture's frames. Each statistic goes
 * through collect, which runs a per-frame picker that emits at most one value into a scratch array
 * sized to the frame count, then passes the filled prefix to percentileStats. Host stats add
 * counter sums and maxima to per-phase percentiles, series stats are keyed "series/timing", and
 * recomposer counts are merged per name and host, then ranked. The scratch array is shared, so
 * each collect call finishes before the next one overwrites it.
 */
package org.melmevik.compose.profile

/**
 * Aggregates over the frames in a capture: percentile timings,
 * per-compose-host stats, series timings and the hottest recomposers.
 */
class SummaryStats(capture: ProfileCapture) {

    val frame: PhaseStats
    val cpu: PhaseStats
    val gpu: PhaseStats

    val hosts: List<Host>

    /** `series/timing` key -> stats. */
    val series: Map<String, PhaseStats>

    val recomposers: List<Recomposed>

    class Host(
        val key: String,
        val frames: Int,
        val total: PhaseStats,
        /** Indexed by [ProfilePhase]. Gpu is only aggregated over frames that measured it. */
        val phases: List<PhaseStats>,
        val counterSums: LongArray,
        val counterMax: LongArray,
    )

    class Recomposed(
        val name: String,
        val host: String,
        var total: Long,
        var frames: Int,
        var max: Int,
    )

    private companion object {
        const val TOP = 20
    }

    init {
        val frames = capture.frames
        val scratch = LongArray(frames.size)

        // Frames with zero or negative frame time are left out here, but cpu below counts every
        // frame.
        frame = collect(frames, scratch) { f, out -> if (f.frameNanos > 0) out(f.frameNanos) }
        cpu = collect(frames, scratch) { f, out -> out(f.cpuNanos) }
        gpu = collect(frames, scratch) { f, out -> if (f.gpuNanos > 0) out(f.gpuNanos) }

        hosts = capture.hosts.map { host(frames, it, scratch) }

        val seriesStats = LinkedHashMap<String, PhaseStats>()
        for (key in capture.seriesKeys) {
            // Timing names come from the first frame that carries this series; a series found in
            // no frame is skipped.
            val names = frames.firstNotNullOfOrNull { f -> f.series.firstOrNull { it.series == key } }
                ?.timingNames ?: continue
            for ((i, name) in names.withIndex()) {
                seriesStats["$key/$name"] = collect(frames, scratch) { f, out ->
                    val s = f.series.firstOrNull { it.series == key }
                    // Index i refers to the timing order of that first frame.
                    if (s != null) out(s.timing(i))
                }
            }
        }
        series = seriesStats

        val byName = LinkedHashMap<String, Recomposed>()
        for (f in frames) for (r in f.recomposers) {
            // The NUL separator keeps pairs such as "ab"+"c" and "a"+"bc" apart.
            val key = r.name + "\u0000" + r.host
            byName.getOrPut(key) { Recomposed(r.name, r.host, 0, 0, 0) }.also {
                it.total += r.count
                it.frames++
                if (r.count > it.max) it.max = r.count
            }
        }
        // The sort is stable, so ties keep first-seen order; at most TOP entries remain.
        recomposers = byName.values.sortedByDescending { it.total }.take(TOP)
    }

    private fun host(frames: List<FrameRecord>, key: String, scratch: LongArray): Host {
        val sums = LongArray(COUNTER_COUNT)
        val max = LongArray(COUNTER_COUNT)
        var n = 0
        for (f in frames) {
            val h = f.host(key) ?: continue
            // n counts only frames that contain this host.
            n++
            for (c in COUNTERS) {
                val v = h.counter(c)
                sums[c.ordinal] += v
                // Maxima start at zero, so a counter that is always negative reports 0.
                if (v > max[c.ordinal]) max[c.ordinal] = v
            }
        }
        val total = collect(frames, scratch) { f, out -> f.host(key)?.let { out(it.cpuNanos) } }
        val phases = ProfilePhase.entries.map { p ->
            collect(frames, scratch) { f, out ->
                val h = f.host(key) ?: return@collect
                val v = h.phase(p)
                // A negative Gpu value marks a frame that did not measure it. Other phases are
                // always included.
                if (p != ProfilePhase.Gpu || v >= 0) out(v)
            }
        }
        return Host(key, n, total, phases, sums, max)
    }

    /** Gathers the values [pick] emits per frame into [scratch] (reused between calls) and computes their percentiles. */
    private fun collect(
        frames: List<FrameRecord>,
        scratch: LongArray,
        pick: (FrameRecord, (Long) -> Unit) -> Unit,
    ): PhaseStats {
        var n = 0
        // Only the first n slots are valid. Slots beyond them still hold values from earlier
        // calls.
        for (f in frames) pick(f) { scratch[n++] = it }
        return percentileStats(scratch, n)
    }
}
