package org.melmevik.compose.profile

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import java.util.Locale

/**
 * Frame-level profiler. Hosts and series record per-frame timings and
 * counters; each [endFrame] commits them, together with host-less counters,
 * unattributed recompositions and the frame's top recomposing composables,
 * into a fixed-capacity whole-frame history that readouts and captures read
 * back.
 *
 * @see series
 */
public object FrameProfiler {
    private val LOGGER: Logger = LogManager.getLogger("PolyCompose/Profiler")

    /** Sample capacity given to each new host and series. */
    public const val DEFAULT_CAPACITY: Int = 600

    /** Default length of the whole-frame history ring, in frames. */
    public const val DEFAULT_HISTORY_FRAMES: Int = 3600

    /** Smallest [historyFrames] the ring can shrink to. */
    public const val MIN_HISTORY_FRAMES: Int = 256

    /** Largest [historyFrames] the ring can grow to. */
    public const val MAX_HISTORY_FRAMES: Int = 60 * 60 * 10

    /** How many recomposing composables each frame remembers. */
    public const val TOP_RECOMPOSERS: Int = 8

    /** Capacity of the redraw ring. */
    public const val REDRAW_CAPACITY: Int = 1024

    private const val DEFAULT_LOG_INTERVAL: Int = 10
    private const val NANOS_PER_SECOND: Long = 1_000_000_000L
    /**
     * This is a Double so millis divides in floating point, e.g. 16_666_666 ns formats as "16.67".
     */
    private const val NANOS_PER_MILLI: Double = 1_000_000.0

    // Hosts and series idle for longer than this are left out of the summary log.
    private const val IDLE_FRAMES: Long = 120L

    // Floats per redraw rect: x, y, width, height.
    private const val RECT = 4

    /** Master switch for recording; on when `polycompose.profiler` or `polycompose.profiler.log` is `true`. */
    @JvmField
    public var enabled: Boolean =
        flag("polycompose.profiler") || flag("polycompose.profiler.log")

    /** Whether to log periodic one-line summaries; on when `polycompose.profiler.log` is `true`. */
    @JvmField
    public var logSummaries: Boolean = flag("polycompose.profiler.log")

    /** Seconds between summary logs ([logSummaries]), from `polycompose.profiler.log.interval`. Default 10. */
    @JvmField
    public var logIntervalSeconds: Int =
        System.getProperty("polycompose.profiler.log.interval")?.toIntOrNull() ?: DEFAULT_LOG_INTERVAL

    /** Whether GPU timing is usable; see [GpuTiming]. */
    @JvmField
    public var gpuTiming: GpuTiming = GpuTiming.Unknown

    // Host that host-less counts are attributed to; cleared at endFrame.
    @JvmField
    public var active: ProfileHost? = null

    /** Whether [endFrame] installs the recomposition tracer. Default on. */
    @JvmField
    public var trackRecompositions: Boolean = true

    /** Number of the frame in progress: one past the last committed frame. */
    public val currentFrame: Long
        get() = frame + 1L

    /** Whether recomposition tracking hasn't failed to install on this runtime. */
    public val recompositionsAvailable: Boolean get() = !tracerFailed

    /** Whether the recomposition tracer is installed right now. */
    public val recompositionsActive: Boolean get() = tracer?.installed ?: false

    /** Number of committed frames (0 before the first [endFrame]). */
    @Volatile
    public var frame: Long = 0
        private set

    // Every registry (hosts, series, names) and the frame commit share this
    // one lock, so a commit iterates a consistent set.
    private val lock = Any()
    private val byKey = HashMap<String, ProfileHost>()
    private val hosts = ArrayList<ProfileHost>()
    private val seriesByKey = HashMap<String, ProfileSeries>()
    private val seriesList = ArrayList<ProfileSeries>()
    private var lastLogNanos = 0L
    private val ignoredKeys = HashSet<String>()
    private val names = ArrayList<String>()
    private val nameIds = HashMap<String, Int>()

    // Counters recorded with no host, folded into the next committed frame.
    private val looseCounters = LongArray(COUNTER_COUNT)

    // Frame time reported through frameTime for the frame in progress, or -1.
    private var pendingFrameNanos = -1L

    // End of the previous committed frame; without a reported frame time, the
    // frame time is the gap between ends.
    private var lastEndNanos = 0L
    private var tracer: RecompositionTracer? = null
    private var tracerFailed = false

    // The whole-frame ring, allocated lazily on the first committed frame.
    private var history: FrameHistory? = null

    // Redraw rings: small and recent by design, not history. `redrawCount`
    // in Long; slots wrap modulo capacity, parallel arrays keep the hot
    // path allocation-free.
    private val redrawHost = arrayOfNulls<String>(REDRAW_CAPACITY)
    private val redrawFrame = LongArray(REDRAW_CAPACITY)
    private val redrawNanos = LongArray(REDRAW_CAPACITY)
    private val redrawRect = FloatArray(REDRAW_CAPACITY * RECT)
    private var redrawCount = 0L

    /**
     * Frames of history the ring retains. Changing it reallocates an existing
     * ring, carrying over the frames that still fit. Clamped to
     * [[MIN_HISTORY_FRAMES], [MAX_HISTORY_FRAMES]].
     */
    public var historyFrames: Int = DEFAULT_HISTORY_FRAMES
        set(value) {
            val clamped = value.coerceIn(MIN_HISTORY_FRAMES, MAX_HISTORY_FRAMES)
            synchronized(lock) {
                // Returning here exits the setter. An unchanged clamped size skips reallocation,
                // and with no ring yet the first commit allocates at the new size.
                if (clamped == field) return
                field = clamped
                if (history != null) allocateHistory()
            }
        }

    /**
     * Registers (or returns the existing) host for [key]. A host's id is its
     * registration index.
     */
    @JvmStatic
    public fun host(key: String): ProfileHost = synchronized(lock) {
        byKey.getOrPut(key) {
            ProfileHost(key, DEFAULT_CAPACITY).also { h ->
                h.id = hosts.size
                // Keys ignored before registration take effect here.
                h.ignored = key in ignoredKeys
                // A host registered after the ring exists gets columns of the current capacity.
                // Before the first commit it stays null, and allocateHistory fills it in.
                h.history = history?.let { FrameColumns(it.capacity, HOST_WIDTH) }
                hosts.add(h)
            }
        }
    }

    /** All registered, non-ignored hosts in registration order. */
    @JvmStatic
    public fun hosts(): List<ProfileHost> = synchronized(lock) { hosts.filter { !it.ignored } }

    /** Removes [key] from readouts and the recorded timeline (doesn't clear data). */
    @JvmStatic
    public fun ignore(key: String): Unit = synchronized(lock) {
        // The key is kept even if unregistered, so a host registered later starts ignored.
        ignoredKeys.add(key)
        byKey[key]?.ignored = true
    }

    /**
     * Registers (or returns the existing) free-standing series for [key]
     * with its named per-frame [timings] and [counts]. Like [host], series are
     * append-only, so ids never churn; ignoring a series is out of scope.
     */
    @JvmStatic
    public fun series(key: String, timings: List<String>, counts: List<String>): ProfileSeries =
        synchronized(lock) {
            // A duplicate key returns the existing series, and the timings and counts passed in
            // that later call are ignored.
            seriesByKey.getOrPut(key) {
                // Copying the lists means later changes to the caller's lists can't change this
                // series' column layout.
                ProfileSeries(key, timings.toList(), counts.toList(), DEFAULT_CAPACITY).also { s ->
                    s.id = seriesList.size
                    s.history = history?.let { FrameColumns(it.capacity, s.timings.size + s.counts.size) }
                    seriesList.add(s)
                }
            }
        }

    /**
     * Adds [delta] to [counter] while [enabled]. With no [host] the count goes
     * to the frame's loose counters; an ignored host records nothing.
     */
    @JvmStatic
    public fun count(host: ProfileHost?, counter: ProfileCounter, delta: Long) {
        if (!enabled) return
        if (host == null) looseCounters[counter.ordinal] += delta else if (!host.ignored) host.count(counter.ordinal, delta)
    }

    /** [count] against the current [active] attribution host. */
    @JvmStatic
    public fun count(counter: ProfileCounter, delta: Long) {
        if (!enabled) return
        count(active, counter, delta)
    }

    /**
     * Reports [nanos] as the frame time of the frame in progress, used by
     * [endFrame] instead of the gap between frame ends.
     */
    @JvmStatic
    public fun frameTime(nanos: Long) {
        if (!enabled) return
        pendingFrameNanos = nanos
    }

    /**
     * Records a screen-space rect that [host] repainted and counts a layer
     * record for it. No-op while disabled or for an ignored host.
     */
    @JvmStatic
    public fun redraw(host: ProfileHost?, x: Float, y: Float, width: Float, height: Float) {
        if (!enabled) return
        if (host != null && host.ignored) return
        count(host, ProfileCounter.LayerRecords, 1L)
        // Redraws use their own monitor, not lock, so recording a rect never waits on a frame
        // commit or a history read.
        synchronized(redrawNanos) {
            // redrawCount only grows, so the slot is its remainder modulo the capacity. The 1030th
            // redraw (count 1029) lands in slot 5, overwriting the entry written 1024 redraws
            // earlier.
            val slot = (redrawCount % REDRAW_CAPACITY).toInt()
            redrawHost[slot] = host?.key
            redrawFrame[slot] = currentFrame
            redrawNanos[slot] = System.nanoTime()
            redrawRect[slot * RECT] = x
            redrawRect[slot * RECT + 1] = y
            redrawRect[slot * RECT + 2] = width
            redrawRect[slot * RECT + 3] = height
            redrawCount++
        }
    }

    /**
     * The redraw rings' entries at or after [sinceNanos], oldest first, bounded
     * by the ring capacity. A snapshot copy, safe to hold.
     */
    @JvmStatic
    public fun redraws(sinceNanos: Long): List<RedrawEvent> = synchronized(redrawNanos) {
        val total = minOf(redrawCount, REDRAW_CAPACITY.toLong()).toInt()
        val out = ArrayList<RedrawEvent>()
        for (seen in total downTo 1) {
            // Walking seen from total down to 1 visits slots oldest first. With redrawCount 1030,
            // total is 1024, so reading starts at slot 6 and ends at slot 5, after the ring has
            // wrapped.
            val slot = ((redrawCount - seen) % REDRAW_CAPACITY).toInt()
            if (redrawNanos[slot] < sinceNanos) continue
            val b = slot * RECT
            out.add(
                RedrawEvent(
                    redrawHost[slot], redrawFrame[slot], redrawNanos[slot],
                    redrawRect[b], redrawRect[b + 1], redrawRect[b + 2], redrawRect[b + 3],
                )
            )
        }
        out
    }

    /** The current aggregate of every registered series, in registration order. */
    @JvmStatic
    public fun seriesSnapshot(): List<SeriesSnapshot> {
        // The list is copied under the lock, and each snapshot is taken outside it.
        val list = synchronized(lock) { ArrayList(seriesList) }
        val now = frame
        return list.map { it.snapshot(now) }
    }

    /**
     * Makes [host] the [active] attribution host; returns the previous one,
     * to be restored by [exit].
     */
    @JvmStatic
    public inline fun enter(host: ProfileHost): ProfileHost? {
        // Pairs nest: exit(previous) restores the outer host. Neither call takes the lock.
        val previous = active
        active = host
        return previous
    }

    /** Restores the host returned by [enter]. */
    @JvmStatic
    public inline fun exit(previous: ProfileHost?) {
        active = previous
    }

    /** Closes the current frame and commits its samples. Once per frame. */
    @JvmStatic
    public fun endFrame() {
        if (!enabled) return
        // Clearing the attribution stops a host left entered from collecting the next frame's
        // host-less counts.
        active = null
        if (trackRecompositions) {
            // Installation is retried each frame until it succeeds. installTracer stops trying
            // once it has failed.
            if (tracer?.installed != true) installTracer()
        }
        val end = System.nanoTime()
        // The frame number advances before the commit, so everything committed here is stored
        // under the new number. Readers outside the lock may see it before its slot exists; has()
        // covers that.
        frame++
        val now = frame
        synchronized(lock) { commitFrame(now, end) }
        // These are reset only after the commit, so a frameTime report applies to exactly one
        // frame and the next gap is measured from this end.
        lastEndNanos = end
        pendingFrameNanos = -1L
        ProfilerSpikes.onFrame(now)
        ProfilerCapture.onFrame(now)
        if (logSummaries) logIfDue()
    }

    // Called under `lock`.
    private fun commitFrame(now: Long, end: Long) {
        val h = history ?: allocateHistory()
        // Every field of frame now is written to the slot returned here.
        val slot = h.begin(now)
        h.endNanos[slot] = end
        h.frameNanos[slot] = when {
            // A reported frame time wins. Otherwise the time is the gap between ends, e.g. ends at
            // 1_000_000_000 and 1_016_666_666 give 16_666_666 ns.
            pendingFrameNanos >= 0 -> pendingFrameNanos
            // No previous frame, or a gap of a second or more: unknown.
            lastEndNanos == 0L || end - lastEndNanos >= NANOS_PER_SECOND -> -1L
            else -> end - lastEndNanos
        }
        // Take the tracer's unattributed recompositions for this frame and reset them.
        val t = tracer
        if (t != null) {
            h.unattributed[slot] = t.unattributed.toInt()
            t.unattributed = 0L
        }
        // Counters are stored COUNTER_COUNT per slot, so slot 3 starts at 3 * COUNTER_COUNT.
        val counterBase = slot * COUNTER_COUNT
        for (i in 0 until COUNTER_COUNT) {
            // This assigns rather than adds, which wipes whatever the reused slot held before. The
            // host counters are added on top below.
            h.counters[counterBase + i] = looseCounters[i]
            looseCounters[i] = 0L
        }
        var cpu = 0L
        for (host in hosts) {
            // Harvest the host's touched names before committing its frame.
            drainNames(h, slot, host)
            if (host.commit(now)) {
                cpu += host.lastCpuNanos
                host.history?.let { columns ->
                    // Host counters start at column 5.
                    val base = columns.base(now) + 5
                    for (i in 0 until COUNTER_COUNT) {
                        h.counters[counterBase + i] += columns.values[base + i]
                    }
                }
            }
        }
        // CPU time is the sum over hosts whose commit accepted this frame.
        h.cpuNanos[slot] = cpu
    }

    private fun drainNames(h: FrameHistory, slot: Int, host: ProfileHost) {
        val touched = host.touchedNames
        if (touched.isEmpty()) return
        for (entry in touched) {
            // Ignored hosts are still drained, with counts zeroed and the touched set cleared, so
            // their names never build up. They just never reach the top list.
            if (!host.ignored) h.offerTop(slot, host.id, entry.nameId, entry.count)
            entry.count = 0
        }
        touched.clear()
    }

    private fun allocateHistory(): FrameHistory {
        val h = FrameHistory(historyFrames, TOP_RECOMPOSERS)
        val last = frame
        // The old ring's frames up to the last committed one are carried over if they fit. Host
        // and series columns are resized below to the same capacity so frame indices stay aligned.
        history?.let { h.adopt(it, last) }
        history = h
        // Give every host and series columns of the new capacity, carrying
        // over what they had.
        for (host in hosts) {
            val columns = FrameColumns(h.capacity, HOST_WIDTH)
            host.history?.let { columns.adopt(it, last) }
            host.history = columns
        }
        for (s in seriesList) {
            val columns = FrameColumns(h.capacity, s.timings.size + s.counts.size)
            s.history?.let { columns.adopt(it, last) }
            s.history = columns
        }
        return h
    }

    private fun installTracer() {
        if (tracerFailed) return
        try {
            (tracer ?: RecompositionTracer(Thread.currentThread()).also { tracer = it }).install()
        } catch (e: LinkageError) {
            // The runtime lacks what the tracer needs: stop trying.
            tracerFailed = true
            LOGGER.warn("PolyCompose recomposition tracking is unavailable on this Compose runtime", e)
        }
    }

    /** Interns a composable [name] to a dense id for the frame top-N slots. */
    internal fun nameId(name: String): Int = synchronized(lock) {
        // Ids are handed out sequentially and never removed, so names[id] always resolves the id
        // back to its name.
        nameIds.getOrPut(name) { names.size.also { names.add(name) } }
    }

    /** Flags the retained frame [frame]; no-op if the ring has already evicted it. */
    internal fun markSpike(frame: Long) {
        synchronized(lock) {
            val h = history ?: return@synchronized
            // Bit 1 of flags marks a spike; materialize reads the same bit.
            if (h.has(frame)) h.flags[h.slot(frame)] = h.flags[h.slot(frame)] or 1
        }
    }

    /** A retained frame time (or its CPU time) for span summaries, or `-1`. */
    internal fun frameStat(frame: Long, cpu: Boolean): Long = synchronized(lock) {
        val h = history ?: return@synchronized -1L
        // The result is -1 when the frame isn't retained. A retained frame's time may itself be -1
        // when it was unknown.
        if (!h.has(frame)) -1L else if (cpu) h.cpuNanos[h.slot(frame)] else h.frameNanos[h.slot(frame)]
    }

    /** The retained frame at [index], or null when it isn't in the ring. */
    @JvmStatic
    public fun record(index: Long): FrameRecord? = synchronized(lock) { materialize(index) }

    /**
     * Fills [into] with frame [index]'s folded totals (series timing sums and
     * the top recomposers) without materializing per-host records. Returns
     * false when the frame isn't in the ring.
     */
    @JvmStatic
    public fun digest(index: Long, into: FrameDigest): Boolean = synchronized(lock) {
        val h = history ?: return@synchronized false
        if (!h.has(index)) return@synchronized false
        val slot = h.slot(index)
        var sum = 0L
        for (s in seriesList) {
            val columns = s.history ?: continue
            if (columns.has(index)) {
                val base = columns.base(index)
                val size = s.timings.size
                for (i in 0 until size) sum += columns.values[base + i]
            }
        }
        into.seriesTimingNanos = sum
        val used = h.topUsed[slot]
        for (k in 0 until used) {
            val at = slot * h.top + k
            // Name and host ids index append-only lists, so an id stored in an old frame still
            // resolves.
            into.setRecomposer(k, names[h.topName[at]], hosts[h.topHost[at]].key, h.topCount[at])
        }
        into.recomposerCount = used
        true
    }

    /**
     * The last [count] retained frames, oldest first, fully materialized.
     * Ignored hosts are omitted. Bounded by [historyFrames].
     */
    @JvmStatic
    public fun frames(count: Int): List<FrameRecord> {
        // This is only a capacity hint, clamped so a negative or huge count can't fail or
        // over-allocate.
        val out = ArrayList<FrameRecord>(count.coerceIn(0, historyFrames))
        val last = frame
        // With count 0 or less, from exceeds to and nothing is added. range also clamps from to 1,
        // since frame 0 is never committed.
        range(last - count + 1, last, out)
        return out
    }

    /** Materializes frames [from]`..`[to] (clamped), oldest first, into [out]. */
    internal fun range(from: Long, to: Long, out: MutableList<FrameRecord>) {
        synchronized(lock) {
            for (f in maxOf(1L, from)..to) materialize(f)?.let(out::add)
        }
    }

    /**
     * Fills [out] with the retained whole-frame times (nanoseconds, oldest
     * first), most recent [out].size of them. Returns how many were written.
     * Reads one column directly, without per-frame records or allocation.
     */
    @JvmStatic
    public fun frameTimes(out: LongArray): Int = fillFrameStat(out, cpu = false)

    /** The retained CPU times, summed over hosts, aligned to [frameTimes]. */
    @JvmStatic
    public fun cpuTimes(out: LongArray): Int = fillFrameStat(out, cpu = true)

    private fun fillFrameStat(out: LongArray, cpu: Boolean): Int = synchronized(lock) {
        val h = history ?: return@synchronized 0
        val last = frame
        // Only frames that were both committed and retained can be written. With out.size 600,
        // frame 4000 and capacity 3600, n is 600 and first is 3401. With frame 50, n is 50 and
        // first is 1.
        val n = minOf(out.size.toLong(), minOf(last, h.capacity.toLong())).toInt()
        val first = last - n + 1
        val source = if (cpu) h.cpuNanos else h.frameNanos
        var slot = (first % h.capacity).toInt()
        var f = first
        for (k in 0 until n) {
            // A slot whose index no longer matches f holds some other frame, so it reads as 0. An
            // unknown (-1) frame time also reads as 0, which keeps the output non-negative.
            out[k] = if (f > 0 && h.index[slot] == f) source[slot].coerceAtLeast(0L) else 0L
            f++
            if (++slot == h.capacity) slot = 0
        }
        n
    }

    /**
     * Snapshots the last [frames] retained frames, with the spikes among them,
     * into a [ProfileCapture] labelled [label].
     */
    @JvmStatic
    @JvmOverloads
    public fun history(frames: Int = historyFrames, label: String = "history"): ProfileCapture {
        val records = ArrayList<FrameRecord>()
        val last = frame
        range(last - frames + 1, last, records)
        // With no retained records, first is 0 and every listed spike is kept.
        val first = records.firstOrNull()?.index ?: 0L
        val spikes = ProfilerSpikes.list().filter { it.frame >= first }
        return ProfileCapture(
            label, CaptureKind.History, System.currentTimeMillis(),
            ProfileEnvironment.snapshot(), gpuTiming, recompositionsActive, records, spikes,
        )
    }

    private fun materialize(index: Long): FrameRecord? {
        val h = history ?: return null
        if (!h.has(index)) return null
        val slot = h.slot(index)
        val hostFrames = ArrayList<HostFrame>()
        for (host in hosts) {
            val columns = host.history ?: continue
            // Ignored hosts are left out of the record, and so is any host whose columns no longer
            // hold this frame.
            if (host.ignored || !columns.has(index)) continue
            hostFrames.add(HostFrame(host.key, LongArray(HOST_WIDTH).also { columns.copy(index, it) }))
        }
        val seriesFrames = ArrayList<SeriesFrame>()
        for (s in seriesList) {
            val columns = s.history ?: continue
            val values = LongArray(columns.width)
            // A series appears only when its columns still hold this frame.
            if (columns.copy(index, values)) seriesFrames.add(SeriesFrame(s.key, s.timings, s.counts, values))
        }
        val used = h.topUsed[slot]
        val recomposers = ArrayList<Recomposer>(used)
        for (k in 0 until used) {
            val at = slot * h.top + k
            recomposers.add(Recomposer(names[h.topName[at]], hosts[h.topHost[at]].key, h.topCount[at]))
        }
        return FrameRecord(
            index,
            h.endNanos[slot],
            h.frameNanos[slot],
            h.cpuNanos[slot],
            hostFrames,
            seriesFrames,
            recomposers,
            h.unattributed[slot],
            (h.flags[slot] and 1) != 0,
            h.counters.copyOfRange(slot * COUNTER_COUNT, (slot + 1) * COUNTER_COUNT),
        )
    }

    /** A snapshot of every non-ignored host, in registration order. */
    @JvmStatic
    public fun snapshot(): List<ProfileSnapshot> {
        // The list is copied under the lock, and the snapshots are taken outside it.
        val list = synchronized(lock) { hosts.filter { !it.ignored } }
        val now = frame
        val gpu = gpuTiming
        return list.map { it.snapshot(now, gpu) }
    }

    /**
     * A snapshot of [key]'s host, or null if it isn't registered. Unlike
     * [snapshot], this returns the host even when ignored.
     */
    @JvmStatic
    public fun snapshot(key: String): ProfileSnapshot? {
        // This lookup skips the ignored filter on purpose.
        val host = synchronized(lock) { byKey[key] } ?: return null
        return host.snapshot(frame, gpuTiming)
    }

    /** Clears every host's window and the recorded timeline (keeps registrations). */
    @JvmStatic
    public fun reset() {
        synchronized(lock) {
            hosts.forEach { it.clear() }
            seriesList.forEach { it.clear() }
            history?.clear()
            looseCounters.fill(0L)
        }
        // With redrawCount at 0, redraws() reads no old entries. frame isn't reset, so numbering
        // continues.
        synchronized(redrawNanos) { redrawCount = 0 }
        // The next frame's time is unknown (-1) unless a frameTime report arrives.
        lastEndNanos = 0L
        pendingFrameNanos = -1L
    }

    private fun logIfDue() {
        val now = System.nanoTime()
        // The interval is at least one second, so a setting of 0 logs every second.
        val interval = logIntervalSeconds.coerceAtLeast(1) * NANOS_PER_SECOND
        if (lastLogNanos != 0L && now - lastLogNanos < interval) return
        val first = lastLogNanos == 0L
        lastLogNanos = now
        // The first due call only sets the baseline, so the first summary comes one interval after
        // logging starts.
        if (first) return
        snapshot().forEach { s ->
            if (s.frames != 0 && s.framesSinceActive <= IDLE_FRAMES) LOGGER.info(summary(s))
        }
        seriesSnapshot().forEach { s ->
            if (s.frames != 0 && s.framesSinceActive <= IDLE_FRAMES) LOGGER.info(summary(s))
        }
    }

    // --- Formatting ---

    /** A one-line summary of [snapshot]: total and per-phase percentiles, in ms. */
    @JvmStatic
    public fun summary(snapshot: ProfileSnapshot): String = buildString {
        append(snapshot.key).append(": ").append(snapshot.frames).append(" frames, total ")
        appendStats(snapshot.total)
        for (phase in ProfilePhase.entries) {
            append(" | ").append(phase.name.lowercase()).append(' ')
            val stats = snapshot.phase(phase)
            if (stats == null) {
                // No data for this phase; say so, noting when GPU timing is
                // unavailable altogether.
                append(if (snapshot.gpuTiming == GpuTiming.Unavailable) "unavailable" else "n/a")
            } else {
                appendStats(stats)
            }
        }
    }

    /** A one-line summary of [snapshot]: timing percentiles in ms, then count percentiles. */
    @JvmStatic
    public fun summary(snapshot: SeriesSnapshot): String = buildString {
        append(snapshot.key).append(": ").append(snapshot.frames).append(" frames")
        for ((name, stats) in snapshot.timings) {
            append(" | ").append(name).append(" p50 ").append(millis(stats.p50Nanos))
                .append(" p95 ").append(millis(stats.p95Nanos))
                .append(" max ").append(millis(stats.maxNanos)).append(" ms")
        }
        for ((name, stats) in snapshot.counts) {
            append(" | ").append(name).append(" p50 ").append(stats.p50)
                .append(" p95 ").append(stats.p95)
                .append(" max ").append(stats.max)
        }
    }

    private fun StringBuilder.appendStats(stats: PhaseStats) {
        append("p50 ").append(millis(stats.p50Nanos))
            .append(" p95 ").append(millis(stats.p95Nanos))
            .append(" p99 ").append(millis(stats.p99Nanos))
            .append(" max ").append(millis(stats.maxNanos)).append(" ms")
    }

    /** [nanos] rendered as fixed two-decimal milliseconds. */
    @JvmStatic
    public fun millis(nanos: Long): String = String.format(Locale.ROOT, "%.2f", nanos / NANOS_PER_MILLI)

    /**
     * A missing property counts as false. "TRUE" or "True" count as true.
     */
    private fun flag(key: String): Boolean = "true".equals(System.getProperty(key), ignoreCase = true)
}
