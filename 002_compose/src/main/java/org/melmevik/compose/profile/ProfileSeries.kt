package org.melmevik.compose.profile

/**
 * A custom timing/count group: several named timings and a batch of named counters that are
 * recorded **and read together** at the same frame, one ring column each.
 *
 * This is **caller-timed** - the instrumented code measures the values and hands them to [record];
 * the series never times anything.
 */
public class ProfileSeries(
    public val key: String,
    public val timings: List<String>,
    public val counts: List<String>,
    public val capacity: Int,
) {

    /** `timings` columns first (each [capacity] long), then `counts` columns, so [record] indexes directly. */
    private val columns: Array<LongArray> = Array(timings.size + counts.size) { LongArray(capacity) }
    /**
     * Counts every record call. It picks the ring slot and, capped at capacity, the sample count.
     */
    private var recorded: Long = 0L
    private var lastActiveFrame: Long = 0L

    internal var id: Int = -1

    /**
     * The series' row in the shared frame history, when enabled. Values are added by frame, so a
     * feed arriving after its frame still lands on that frame while it is resident.
     */
    internal var history: FrameColumns? = null

    /**
     * Record one frame's values: `timingNanos[i]` for [timings]`[i]` and `countValues[i]` for
     * [counts]`[i]`. Call once per frame with every field read together. Extra array elements beyond
     * the declared size are ignored; the arrays must cover every declared field.
     */
    public fun record(timingNanos: LongArray, countValues: LongArray): Unit =
        record(FrameProfiler.currentFrame, timingNanos, countValues)

    /** Frame-addressed overload: [frame] picks the history row the values are added to. */
    @Synchronized
    public fun record(frame: Long, timingNanos: LongArray, countValues: LongArray) {
        require(timingNanos.size >= timings.size && countValues.size >= counts.size) {
            "Series $key expects ${timings.size} timings and ${counts.size} counts"
        }
        // The ring takes one slot per call, whatever the frame, so two calls in one frame use two
        // slots.
        val slot = (recorded % capacity).toInt()
        for (t in timings.indices) columns[t][slot] = timingNanos[t]
        for (c in counts.indices) columns[timings.size + c][slot] = countValues[c]
        recorded++
        lastActiveFrame = FrameProfiler.frame
        val h = history ?: return
        // Only frames in (currentFrame - capacity, currentFrame] reach the history. With capacity
        // 4 and currentFrame 10, that is frames 7 to 10. Other frames keep only their ring entry.
        if (frame <= 0L || frame > FrameProfiler.currentFrame || FrameProfiler.currentFrame - frame >= h.capacity) return
        val base = h.claim(frame)
        // Values are added rather than stored, so several records against one frame sum in its
        // history row.
        for (t in timings.indices) h.values[base + t] += timingNanos[t]
        for (c in counts.indices) h.values[base + timings.size + c] += countValues[c]
    }

    public fun snapshot(): SeriesSnapshot = snapshot(FrameProfiler.frame)

    /** Drop all recorded frames and this series' history row. */
    @Synchronized
    internal fun clear() {
        // The columns are not wiped. A zero count makes snapshot read no slots.
        recorded = 0L
        history?.frameOf?.fill(-1L)
    }

    /** Per-column percentiles over the surviving ring - one lock and one scratch array reused across columns. */
    @Synchronized
    internal fun snapshot(globalFrame: Long): SeriesSnapshot {
        val n = minOf(recorded, capacity.toLong()).toInt()
        val work = LongArray(n)
        val timingStats = LinkedHashMap<String, PhaseStats>(timings.size)
        for (t in timings.indices) {
            // The copy is needed because percentileStats sorts in place and would otherwise
            // reorder the ring column.
            columns[t].copyInto(work, endIndex = n)
            timingStats[timings[t]] = percentileStats(work, n)
        }
        val countStats = LinkedHashMap<String, CountStats>(counts.size)
        for (c in counts.indices) {
            columns[timings.size + c].copyInto(work, endIndex = n)
            val stats = percentileStats(work, n)
            countStats[counts[c]] = CountStats(stats.samples, stats.p50Nanos, stats.p95Nanos, stats.maxNanos)
        }
        return SeriesSnapshot(key, n, if (recorded == 0L) globalFrame else globalFrame - lastActiveFrame, timingStats, countStats)
    }
}
