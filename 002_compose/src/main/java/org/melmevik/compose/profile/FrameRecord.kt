package org.melmevik.compose.profile

/**
 * Everything known about one attributed frame: timing and activity counters as its own values,
 * then the named breakdown behind them: the active composition hosts, the series, the heaviest
 * recompositions, and the recompositions no host named.
 */
class FrameRecord(
    val index: Long,
    /** End of this frame. */
    val endNanos: Long,
    /** Length of this frame; zero when none was recorded. */
    val frameNanos: Long,
    val cpuNanos: Long,
    val hosts: List<HostFrame>,
    val series: List<SeriesFrame>,
    val recomposers: List<Recomposer>,
    val unattributedRecompositions: Int,
    val spike: Boolean,
    val counters: LongArray,
) {
    /**
     * Start of this frame: [endNanos] less [frameNanos], or less [cpuNanos] when no frame length
     * was recorded.
     */
    val startNanos: Long get() = endNanos - if (frameNanos > 0) frameNanos else cpuNanos

    /**
     * GPU-side work this frame: the hosts' positive GPU time plus every series' total timing.
     */
    val gpuNanos: Long get() {
        // Host GPU time at or below zero is skipped, while series timings are always added. Hosts
        // at 3 and -1 plus a series at 2 give 5.
        var sum = 0L
        for (host in hosts) if (host.gpuNanos > 0) sum += host.gpuNanos
        for (series in series) sum += series.totalTimingNanos
        return sum
    }

    /** This frame's activity count for [counter]. */
    fun counter(counter: ProfileCounter): Long = counters[counter.ordinal]

    /** The [HostFrame] for [key], or null when there is none. */
    fun host(key: String): HostFrame? = hosts.firstOrNull { it.host == key }
}
