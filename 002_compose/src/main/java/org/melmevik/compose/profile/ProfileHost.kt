package org.melmevik.compose.profile

/**
 * The per-host state: a stack of open phase scopes, the ring store of committed per-host frames,
 * and - when the shared frame history is enabled - this host's row in it.
 *
 * [gpu], [commit], [clear], the history reads and [snapshot] are [Synchronized] on the host's
 * monitor, so device time may be fed from another thread than the one driving [begin]/[end].
 */
public class ProfileHost internal constructor(
    public val key: String,
    /** The ring capacity for the committed-frame history, fixed at construction. */
    public val capacity: Int,
) {
    /** The CPU phase ordinal of each open scope, or [NO_PHASE] for a scope not summed into one. */
    private val framePhase = IntArray(MAX_DEPTH)
    /**
     * Start time of each open scope. It is taken as the last step of begin, so the bookkeeping
     * there is not timed.
     */
    private val frameStart = LongArray(MAX_DEPTH)
    /**
     * Inclusive nanos of the scope's closed children plus carved time. It is subtracted at end, so
     * each phase keeps only its exclusive time.
     */
    private val frameChild = LongArray(MAX_DEPTH)
    private var frameDepth = 0

    /** Per-CPU-phase exclusive nanos accumulated for the in-flight frame. */
    private val pending = LongArray(CPU_PHASES)
    /**
     * Stays at NO_SAMPLE until device time arrives, so a frame with no GPU feed is left out of the
     * GPU percentiles instead of counting as zero.
     */
    private var pendingGpu = NO_SAMPLE

    /** Per-counter totals accumulated for the in-flight frame. */
    private val pendingCounters = LongArray(COUNTER_COUNT)

    /** True if the current frame opened any phase or counted anything. */
    private var frameTouched = false

    /** Per-phase ring, including the [ProfilePhase.Gpu] column. */
    private val samples: Array<LongArray> = Array(PHASES) { LongArray(capacity) }

    /** Number of frames committed so far. */
    private var committed: Long = 0L

    /** The global frame number of the most recent commit. */
    private var lastActiveFrame: Long = 0L

    /** The global frame number stored in each ring slot. */
    private val globalOf = LongArray(capacity)

    internal var id: Int = -1

    internal var history: FrameColumns? = null

    /** CPU time of the last-committed frame. */
    internal var lastCpuNanos: Long = 0

    /** The Tracing-API name counts seen on this host. */
    internal val names = HashMap<String, NameCount>()

    /** The names whose [NameCount.count] is reset to zero in place at [clear]. */
    internal val touchedNames = ArrayList<NameCount>()

    /**
     * Per-host kill switch: when true the host keeps going through `begin`/`end`/`commit` but
     * discards the committed frame - nothing lands in the ring or the history columns.
     */
    public var ignored: Boolean = false
        internal set

    /** The index of this host's in-flight frame, i.e. the number of frames committed so far. */
    public val frame: Long
        get() = committed

    /** Open [phase]; nests up to [MAX_DEPTH] (deeper opens are no-ops). */
    public fun begin(phase: ProfilePhase) {
        // The depth is raised even past MAX_DEPTH, so begin and end stay paired.
        val d = frameDepth++
        // A phase opened past [MAX_DEPTH] is not tracked: its matching end() sees the same depth
        // and is skipped too.
        if (d >= MAX_DEPTH) return
        framePhase[d] = if (phase == ProfilePhase.Gpu) NO_PHASE else phase.ordinal
        frameChild[d] = 0L
        frameTouched = true
        frameStart[d] = System.nanoTime()
    }

    public fun end() {
        if (frameDepth == 0) return // unmatched end
        val d = --frameDepth
        // This pairs with a begin that was skipped past MAX_DEPTH.
        if (d >= MAX_DEPTH) return
        val total = System.nanoTime() - frameStart[d]
        val phase = framePhase[d]
        // A 10 ms scope with a 4 ms child adds 6 ms to its own phase. The full 10 ms goes into the
        // parent's child total.
        if (phase != NO_PHASE) pending[phase] += total - frameChild[d]
        if (d > 0) frameChild[d - 1] += total
    }

    /**
     * Carve [nanos] out of the enclosing phase's exclusive CPU total without opening a phase of
     * its own. Ignored when profiling is disabled or no tracked phase is open.
     */
    public fun carve(nanos: Long) {
        if (!FrameProfiler.enabled || nanos <= 0L) return
        val d = frameDepth - 1
        // Skips both the case with no open scope (d = -1) and a scope deeper than MAX_DEPTH, which
        // is not tracked.
        if (d in 0 until MAX_DEPTH) frameChild[d] += nanos
    }

    internal fun count(
        counter: Int,
        delta: Long,
    ) {
        pendingCounters[counter] += delta
        frameTouched = true
    }

    /**
     * Add device time [nanos] to host frame [frame]: to the in-flight frame if it is the one being
     * recorded, otherwise to its ring slot and history row while it is still resident.
     */
    @Synchronized
    public fun gpu(frame: Long, nanos: Long) {
        if (nanos < 0L) return
        if (frame == committed) {
            // The first sample replaces the NO_SAMPLE marker instead of being added to it.
            pendingGpu = if (pendingGpu < 0L) nanos else pendingGpu + nanos
            return
        }
        // A frame is still resident up to capacity frames back. At exactly capacity back, its slot
        // is the one the next commit will overwrite, so it still holds that frame. With capacity 4
        // and committed 6, frames 2 to 5 are accepted.
        if (frame <= committed && committed - frame <= capacity) {
            val column = samples[ProfilePhase.Gpu.ordinal]
            val slot = (frame % capacity).toInt()
            column[slot] = if (column[slot] < 0L) nanos else column[slot] + nanos
            val h = history ?: return
            val global = globalOf[slot]
            // The history row may already have been claimed for a newer global frame.
            if (!h.has(global)) return
            val at = h.base(global) + ProfilePhase.Gpu.ordinal
            h.values[at] = if (h.values[at] < 0L) nanos else h.values[at] + nanos
        }
    }

    /**
     * Commit the open frame: move the accumulated phases into the ring and, when a history is
     * attached, into its row for [globalFrame]. Returns false for a frame that recorded nothing or
     * when [ignored].
     */
    @Synchronized
    internal fun commit(globalFrame: Long): Boolean {
        // Scopes still open at commit are dropped, and their time never reaches pending. This runs
        // before the touched check, so it always happens.
        frameDepth = 0
        if (!frameTouched) return false
        frameTouched = false

        // Pending values are still reset so they do not carry into the next frame. committed does
        // not advance.
        if (ignored) {
            pending.fill(0L)
            pendingCounters.fill(0L)
            pendingGpu = NO_SAMPLE
            return false
        }

        val slot = (committed % capacity).toInt()
        val h = history
        // base is read only when h is non-null.
        val base = h?.claim(globalFrame) ?: 0

        var total = 0L
        for (p in 0 until CPU_PHASES) {
            val nanos = pending[p]
            samples[p][slot] = nanos
            total += nanos
            if (h != null) h.values[base + p] = nanos
            pending[p] = 0L
        }

        samples[ProfilePhase.Gpu.ordinal][slot] = pendingGpu
        if (h != null) {
            h.values[base + ProfilePhase.Gpu.ordinal] = pendingGpu
            // Counter columns follow the phase columns in the history row.
            pendingCounters.copyInto(h.values, base + PHASES)
        }
        pendingCounters.fill(0L)

        pendingGpu = NO_SAMPLE

        // Lets gpu() find the history row of a frame whose device time arrives late.
        globalOf[slot] = globalFrame
        lastActiveFrame = globalFrame
        this.committed++

        lastCpuNanos = total
        return true
    }

    /** Drop all samples, pending work, counters, the history row and the per-frame name counts. */
    @Synchronized
    internal fun clear() {
        frameDepth = 0
        frameTouched = false
        pending.fill(0L)
        pendingCounters.fill(0L)
        pendingGpu = NO_SAMPLE
        // The ring arrays are not wiped. With committed at zero, snapshot reads no slots and the
        // next commit starts at slot 0.
        committed = 0L
        history?.frameOf?.fill(-1L)

        for (c in touchedNames) c.count = 0
        touchedNames.clear()
    }

    /**
     * A **raw** view of [phase]'s last frames from the shared frame history, oldest-first, into
     * [out]. Returns the number of slots written: `min(out.size, frames so far, history capacity)`,
     * zero without a history.
     */
    @Synchronized
    public fun history(phase: ProfilePhase, out: LongArray): Int {
        return fill(out, phase.ordinal)
    }

    /**
     * A **raw** view of a [ProfileCounter]'s per-frame total. Same oldest-first contract as the
     * phase overload.
     */
    @Synchronized
    public fun history(counter: ProfileCounter, out: LongArray): Int {
        return fill(out, PHASES + counter.ordinal)
    }

    private fun fill(out: LongArray, column: Int): Int {
        val h = history
        val last = FrameProfiler.frame
        // Without a history the capacity term is zero, so n is zero.
        val n = minOf(out.size.toLong(), minOf(last, h?.capacity?.toLong() ?: 0L)).toInt()
        // These are the n most recent global frames ending at last. For last 100 and n 3, they are
        // frames 98, 99 and 100.
        val first = last - n + 1L
        if (h == null) {
            out.fill(0L, 0, n)
        } else {
            h.gather(first, n, column, out)
        }
        return n
    }

    public fun snapshot(): ProfileSnapshot = snapshot(FrameProfiler.frame, FrameProfiler.gpuTiming)

    /**
     * CPU-phase percentiles over the committed ring, the per-frame total CPU, and the GPU column's
     * percentiles (null when no frame has a GPU sample), all computed under the monitor in one pass.
     */
    @Synchronized
    internal fun snapshot(globalFrame: Long, gpuTiming: GpuTiming): ProfileSnapshot {
        // Before the ring wraps, slots 0 until n are exactly the filled ones. After it wraps every
        // slot is used, and slot order does not matter for percentiles.
        val n = minOf(committed, capacity.toLong()).toInt()
        // One scratch array serves every column, because percentileStats sorts its input in place.
        val work = LongArray(n)
        val summed = LongArray(n) // per-frame total CPU over the same frames
        val cpu = Array(CPU_PHASES) { p ->
            val s = samples[p]
            for (i in 0 until n) {
                work[i] = s[i]
                summed[i] += s[i]
            }
            percentileStats(work, n)
        }
        var gpuN = 0
        val g = samples[ProfilePhase.Gpu.ordinal]
        // NO_SAMPLE slots are skipped and the remaining samples are packed at the front of work.
        for (i in 0 until n) if (g[i] >= 0L) work[gpuN++] = g[i]
        return ProfileSnapshot(
            key,
            n,
            if (committed == 0L) globalFrame else globalFrame - lastActiveFrame,
            cpu[ProfilePhase.Compose.ordinal],
            cpu[ProfilePhase.Layout.ordinal],
            cpu[ProfilePhase.Record.ordinal],
            cpu[ProfilePhase.Upload.ordinal],
            if (gpuN == 0) null else percentileStats(work, gpuN),
            gpuTiming,
            percentileStats(summed, n),
        )
    }

    public companion object {
        /** Max nested open phases per host. */
        public const val MAX_DEPTH: Int = 8

        /** All phases, including [ProfilePhase.Gpu]. */
        public const val PHASES: Int = 5

        /** The CPU phases: everything except [ProfilePhase.Gpu]. */
        public const val CPU_PHASES: Int = 4

        public const val NO_SAMPLE: Long = -1L

        /** Marks an open scope whose time is not summed into a CPU phase. */
        public const val NO_PHASE: Int = -1
    }
}
