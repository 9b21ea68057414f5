package org.melmevik.compose.minecraft.profile.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.snapshots.Snapshot
import kotlin.math.max
import org.melmevik.compose.profile.FrameDigest
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfilePhase
import org.melmevik.compose.profile.ProfilerSpikes
import org.melmevik.compose.profile.Recomposer

/**
 * Live frame series for the profiler UI. Pulls frame times, phase rows and frame
 * digests from [FrameProfiler], bumps [graphTick] on every refresh and [statsTick]
 * whenever the percentiles are recomputed.
 */
class LiveSampler {
    /** Bumped on every refresh. */
    val graphTick = mutableIntStateOf(0)

    /** Bumped whenever the stats are recomputed. */
    val statsTick = mutableIntStateOf(0)

    /** Frame times in nanos, oldest first. */
    val frames = LongArray(1024)

    /** Per-phase per-frame nanos; the last row holds the effects time. */
    val phases = Array(SERIES) { LongArray(1024) }

    /** Sum of all [phases] rows per frame. */
    val stacked = LongArray(1024)

    /** Frames flagged as spikes. */
    val spike = BooleanArray(1024)

    /** Valid entries in the series arrays; index `size - 1` is the newest frame. */
    var size = 0
        private set

    /** Newest frames covering [WINDOW_NANOS]; the stats are computed over them. */
    var window = 0
        private set

    /**
     * Sum of the window's frame times, with unsampled frames counted at ASSUMED_FRAME_NANOS. It is
     * the divisor for fps.
     */
    var windowNanos = 0L
        private set

    /** Vertical scale of the graph. */
    var displayScale = 0f

    /** One entry per profiled host. */
    val tracks = ArrayList<HostTrack>()

    /** Window percentiles, recomputed every [STATS_EVERY]-th refresh. */
    var frameP50 = 0L
        private set

    var frameP95 = 0L
        private set

    var frameP99 = 0L
        private set

    var uiP50 = 0L
        private set

    var uiP95 = 0L
        private set

    var uiP99 = 0L
        private set

    var fps = 0
        private set

    /** Most frequent recomposers over the last [RECOMPOSER_FRAMES] digested frames. */
    @Volatile
    var topRecomposers = emptyList<Recomposer>()
        private set

    /** Effects time per ring slot, taken from frame digests. */
    private val effects = LongArray(1024)

    /** Frame each [effects] slot last reported effect time for (staleness guard). */
    private val effectsFrame = LongArray(1024)

    /** Scratch for sorting percentiles. */
    private val scratch = LongArray(1024)

    /** Scratch for one host counter's history. */
    private val counterScratch = LongArray(COUNTER_WINDOW)

    /** Time of the last refresh; 0 before the first. */
    private var lastRefresh = 0L

    /** Newest frame digested by [pullRecords]. */
    private var lastPulled = 0L

    /** When [tracks] were last synced with the profiler's hosts. */
    private var hostsAt = 0L

    /** Refreshes taken; every [STATS_EVERY]-th also recomputes the stats. */
    private var refreshes = 0

    /**
     * Refreshes at most once per [REFRESH_NANOS] and only when a new frame was
     * recorded; returns whether it refreshed.
     */
    fun refreshIfDue(now: Long): Boolean {
        // A lastRefresh of 0 means no refresh yet (or just reset), which lets the first call
        // through at once.
        if (lastRefresh != 0L && now - lastRefresh < REFRESH_NANOS) {
            return false
        }
        // Nothing new since the last refresh.
        val last = FrameProfiler.frame
        // lastRefresh is left unchanged here, so the next call checks again without waiting
        // REFRESH_NANOS.
        if (last == lastSeenFrame) {
            return false
        }
        lastSeenFrame = last
        lastRefresh = now
        refresh(now)
        return true
    }

    /** Profiler frame seen at the last refresh. */
    private var lastSeenFrame = -1L

    /** Forget every pulled read horizon so the next refresh re-pulls. */
    fun reset() {
        lastRefresh = 0L
        hostsAt = 0L
        lastPulled = 0L
        lastSeenFrame = -1L
        tracks.clear()
        // This clears the slot ownership, so after a counter restart old effect values cannot
        // match the new frame numbers.
        effectsFrame.fill(0L)
        recomposerCounts.clear()
        recomposerEntries = 0
        recomposerFrames = 0
        topRecomposers = emptyList()
    }

    /** Pulls the latest series from [FrameProfiler] and notifies readers. */
    private fun refresh(now: Long) {
        val last = FrameProfiler.frame
        // After reset, lastPulled is 0, so the same refresh digests the newest frames again.
        if (last < lastPulled) {
            reset() // frame counter went backwards
        }
        // hostsAt = 0 forces a sync on the first refresh and after reset.
        if (hostsAt == 0L || now - hostsAt > HOSTS_NANOS) {
            syncHosts(now)
        }
        val n = FrameProfiler.frameTimes(frames).also { size = it }
        pullRecords(last)
        // Rows must be zeroed before fillTrack, because it adds every host's rows into them. The
        // effects row is filled afterwards, from digests.
        for (row in phases) {
            row.fill(0L, 0, n)
        }
        tracks.forEach { fillTrack(it, n) }
        // Fill the effects row from digested frames still held in their slot.
        val firstFrame = last - n + 1
        val effectRow = phases[EFFECTS]
        for (i in 0 until n) {
            val frame = firstFrame + i
            // Slots repeat every 1024 frames, so the effectsFrame check rejects a slot that now
            // belongs to another frame, e.g. frame 2049 reading what frame 1025 left.
            val slot = (frame % 1024).toInt()
            if (effectsFrame[slot] == frame) effectRow[i] = effects[slot]
            var stack = 0L
            for (phase in phases) {
                stack += phase[i]
            }
            stacked[i] = stack
        }
        computeWindow(n)
        markSpikes(n)
        // The first refresh after construction (refreshes = 0) computes the stats, then every
        // STATS_EVERY-th one does.
        val cheap = refreshes++ % STATS_EVERY != 0
        if (!cheap) computeStats()
        graphTick.intValue++
        if (!cheap) statsTick.intValue++
        // Publish the tick changes to readers.
        Snapshot.sendApplyNotifications()
    }

    /** Drops tracks of hosts that are gone and adds tracks for new ones. */
    private fun syncHosts(now: Long) {
        hostsAt = now
        val hosts = FrameProfiler.hosts()
        // Hosts are matched by identity, not by equality.
        tracks.removeAll { track -> hosts.none { it === track.host } }
        for (host in hosts) {
            if (tracks.none { it.host === host }) {
                tracks += HostTrack(host)
            }
        }
        // Sorting by name keeps the order of the tracks stable between syncs.
        tracks.sortBy { it.host.key }
    }

    private fun fillTrack(track: HostTrack, n: Int) {
        track.total.fill(0L, 0, n)
        for (i in 0 until EFFECTS) {
            val row = track.phases[i]
            // A host whose history length differs from n adds nothing to the totals for any frame
            // in this refresh.
            if (track.host.history(PHASES[i], row) != n) {
                row.fill(0L, 0, n) // history doesn't line up with the frame series
            }
            for (j in 0 until n) {
                phases[i][j] += row[j]
                track.total[j] += row[j]
            }
        }
    }

    /** Scratch for one settled frame's digest. */
    private val digest = FrameDigest()

    /** host -> name -> count in the current window. */
    private val recomposerCounts = HashMap<String, HashMap<String, RecomposerCount>>()

    /** Entries across [recomposerCounts]. */
    private var recomposerEntries = 0
    private var recomposerFrames = 0

    /**
     * Digests the settled frames `lastPulled + 1 .. last - SETTLE_FRAMES`, at most
     * [MAX_PULL] of them, into [effects] and the recomposer totals.
     */
    private fun pullRecords(last: Long) {
        val end = last - SETTLE_FRAMES // newest settled frame
        // The range starts at 1 and spans at most MAX_PULL frames. With lastPulled = 0 and last =
        // 1000, end is 992 and begin is max(1, 737, 1) = 737, so frames 1..736 are never digested.
        val begin = max(lastPulled + 1, max(end - MAX_PULL + 1, 1))
        var frame = begin
        while (frame <= end) {
            if (FrameProfiler.digest(frame, digest)) {
                val slot = (frame % 1024).toInt()
                effects[slot] = digest.seriesTimingNanos
                effectsFrame[slot] = frame
                for (i in 0 until digest.recomposerCount) {
                    val name = digest.recomposerName(i)
                    val host = digest.recomposerHost(i)
                    val byName = recomposerCounts.getOrPut(host) { HashMap() }
                    byName.getOrPut(name) {
                        recomposerEntries++
                        RecomposerCount(name, host)
                    }.count += digest.recomposerCount(i)
                }
                // The window is 60 successful digests, not a span of time.
                if (++recomposerFrames >= RECOMPOSER_FRAMES) publishRecomposers()
            }
            frame++
        }
        // When the range is empty (last < 9, or nothing new since the last pull) the horizon stays
        // put. A frame whose digest fails is still passed over for good.
        if (end >= begin) {
            lastPulled = end
        }
    }

    /** Publish the top recomposers over the last [RECOMPOSER_FRAMES] digests and reset totals. */
    private fun publishRecomposers() {
        recomposerFrames = 0
        // Collect the non-zero counts and reset them for the next window.
        val top = ArrayList<Recomposer>()
        for (byName in recomposerCounts.values) {
            for (entry in byName.values) {
                if (entry.count > 0) top += Recomposer(entry.name, entry.host, entry.count)
                // Counts are zeroed, but their entries stay, so recomposerEntries keeps counting
                // every distinct name seen until it passes MAX_NAMES.
                entry.count = 0
            }
        }
        top.sortByDescending { it.count }
        // The list is built in full before being assigned to the volatile field, so a reader never
        // sees it half filled.
        topRecomposers = if (top.size > TOP) top.subList(0, TOP).toList() else top
        // Bound the number of tracked names.
        if (recomposerEntries > MAX_NAMES) {
            recomposerCounts.clear()
            recomposerEntries = 0
        }
    }

    private class RecomposerCount(val name: String, val host: String) {
        var count = 0
    }

    private fun computeWindow(n: Int) {
        // Walk back from the newest frame until WINDOW_NANOS is covered;
        // frames without a sample count as ASSUMED_FRAME_NANOS.
        var scopeNanos = 0L
        var samples = 0
        for (i in n - 1 downTo 0) {
            val frame = frames[i]
            // The walk stops on the frame that reaches WINDOW_NANOS, so the window can overshoot
            // it by one frame. If all n frames fall short, window is n.
            scopeNanos += if (frame > 0) frame else ASSUMED_FRAME_NANOS
            samples++
            if (scopeNanos >= WINDOW_NANOS) break
        }
        window = samples
        windowNanos = scopeNanos
    }

    private fun markSpikes(n: Int) {
        // Flag frames whose CPU work (the stack minus GPU and effects) exceeds the threshold.
        val baseline = (ProfilerSpikes.thresholdMs * NANOS_PER_MILLI).toLong()
        val frameBaseline = ProfilerSpikes.medianFrameNanos
        val frameFactor = ProfilerSpikes.frameTimeFactor
        for (i in 0 until n) {
            // GPU and effects time are left out, so only CPU-side phases count toward the absolute
            // threshold. With no median yet, only the absolute test applies.
            val work = stacked[i] - phases[ProfilePhase.Gpu.ordinal][i] - phases[EFFECTS][i]
            spike[i] = work > baseline ||
                // Relative frame spike: a frame well over the median, even in budget.
                (frameBaseline > 0 && frames[i] > frameBaseline * frameFactor)
        }
    }

    /**
     * Recomputes the window percentiles, fps and per-host stats; runs every
     * [STATS_EVERY]-th refresh.
     */
    private fun computeStats() {
        val scratch = scratch
        // The window is always the newest window entries, ending at size - 1.
        val offset = size - window // the window is the last [window] frames
        frameP50 = 0L
        frameP95 = 0L
        frameP99 = 0L
        var samples = 0
        for (i in offset until size) {
            if (frames[i] > 0) scratch[samples++] = frames[i]
        }
        if (samples > 0) {
            scratch.sort(0, samples)
            // Nearest rank: with 10 samples, p95 is index (950 + 99) / 100 - 1 = 9. With one
            // sample, every percentile is index 0. Callers only rank a non-empty range, since
            // rank(0, p) would ask coerceIn for an empty range.
            frameP50 = scratch[rank(samples, P50)]
            frameP95 = scratch[rank(samples, P95)]
            frameP99 = scratch[rank(samples, P99)]
        }
        // Whole frames per second, truncated. 300 frames over 5_000_000_100 ns gives 59. window is
        // at most 1024, so the product cannot overflow.
        fps = if (windowNanos > 0) (window * NANOS_PER_SECOND / windowNanos).toInt() else 0
        // Unlike the frame percentiles, the stacked percentiles keep zero entries in the window.
        stacked.copyInto(scratch, 0, offset, size)
        if (window > 0) {
            scratch.sort(0, window)
            uiP50 = scratch[rank(window, P50)]
            uiP95 = scratch[rank(window, P95)]
            uiP99 = scratch[rank(window, P99)]
        } else {
            uiP50 = 0L
            uiP95 = 0L
            uiP99 = 0L
        }
        tracks.forEach { track -> trackStats(track, offset) }
    }

    private fun trackStats(track: HostTrack, offset: Int) {
        val scratch = scratch
        // A host's own active frames; registered mid-capture, its older slots are 0.
        var samples = 0
        for (i in offset until size) {
            // Frames with a zero total are treated as inactive for this host and are left out of
            // its percentiles.
            if (track.total[i] > 0) scratch[samples++] = track.total[i]
        }
        track.activeFrames = samples
        if (samples > 0) {
            scratch.sort(0, samples)
            track.p50 = scratch[rank(samples, P50)]
            track.p95 = scratch[rank(samples, P95)]
            track.p99 = scratch[rank(samples, P99)]
        } else {
            track.p50 = 0L
            track.p95 = 0L
            track.p99 = 0L
        }
        for (i in HostTrack.COUNTERS.indices) {
            val actual = track.host.history(HostTrack.COUNTERS[i], counterScratch)
            var sum = 0L
            var active = 0
            for (j in 0 until actual) {
                if (counterScratch[j] > 0) {
                    active++
                }
                sum += counterScratch[j]
            }
            // Averaged over only the frames with a non-zero value.
            track.counters[i] = if (active == 0) 0L else sum / active
        }
    }

    companion object {
        /** Rows in [phases]: the phases plus the compose effects row. */
        const val SERIES = 6

        /** Series index of the compose "effects" column. */
        const val EFFECTS = 5

        /** The scrolling window the published stats are computed over. */
        const val WINDOW_NANOS = 5_000_000_000L

        /** Minimum time between refreshes. */
        private const val REFRESH_NANOS = 50_000_000L

        /** Minimum time between host syncs. */
        private const val HOSTS_NANOS = 1_000_000_000L

        /** Refreshes per stats recomputation. */
        private const val STATS_EVERY = 5

        /** Newest frames skipped by a pull, as they may not be settled yet. */
        private const val SETTLE_FRAMES = 8

        /** Most frames digested by one pull. */
        private const val MAX_PULL = 256

        /** Length of one top-recomposers accumulation window. */
        private const val RECOMPOSER_FRAMES = 60

        /** Entries shown in the top-recomposers panel. */
        private const val TOP = 8

        /** Tracked recomposer names before the counts are cleared. */
        private const val MAX_NAMES = 4096

        /** Length of one host counter history read. */
        private const val COUNTER_WINDOW = 60

        /** Frame time assumed for frames without a sample when sizing [window]. */
        private const val ASSUMED_FRAME_NANOS = 16_666_667L

        private const val NANOS_PER_SECOND = 1_000_000_000L

        private const val P50 = 50
        private const val P95 = 95
        private const val P99 = 99

        /** [ProfilePhase] entries as an array for indexed lookup. */
        private val PHASES = ProfilePhase.entries.toTypedArray()

        /** Zero-based index of the [percentile]% value in a sorted [n]-length array (nearest-rank). */
        private fun rank(
            n: Int,
            percentile: Int,
        ): Int = (((n.toLong() * percentile + 99) / 100) - 1).toInt().coerceIn(0, n - 1)
    }
}
