package org.melmevik.compose.profile

import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import kotlin.math.min

/**
 * Manual capture control: bracket a stretch of frames and get back the
 * recorded frames for that window alone - start, do the thing, stop, read
 * the frames.
 *
 * Capture settles from [FrameProfiler.onFrame]. A capture ends when [stop]
 * is called, when its [start] duration elapses, or when [MAX_FRAMES] frames
 * have passed. Settled frames are appended via [FrameProfiler.range].
 */
object ProfilerCapture {

    /** Ceiling on a capture's length in frames, whatever was asked. */
    const val MAX_FRAMES: Int = 36_000

    /** Completed captures kept for [list]; oldest are dropped past this. */
    @JvmField
    var maxCaptures = 8

    private val captures = ArrayList<ProfileCapture>()
    private val listeners = ArrayList<(ProfileCapture) -> Unit>()
    private var active: Active? = null

    /**
     * next is the first frame not yet appended; last is the final frame to include, -1 while the
     * end is still open.
     */
    private class Active(
        val label: String,
        val startedAtEpochMillis: Long,
        val startNanos: Long,
        val durationNanos: Long,
        val enabledProfiler: Boolean,
        var next: Long,
    ) {
        val frames: ArrayList<FrameRecord> = ArrayList()
        var last: Long = -1
    }

    /** True while a capture is recording. */
    val recording: Boolean get() = active != null

    /** Live progress of the recording capture, or null. */
    val current: CaptureStatus?
        get() = active?.let {
            CaptureStatus(
                it.label,
                it.startedAtEpochMillis,
                it.frames.size,
                System.nanoTime() - it.startNanos,
                it.durationNanos,
            )
        }

    /**
     * Starts recording. Returns false when one is already running.
     * @param seconds Capture window; 0 records until [stop].
     * @param label Shows up as the capture's name.
     */
    @JvmStatic
    @JvmOverloads
    fun start(seconds: Double = 0.0, label: String = "capture"): Boolean {
        // Only one capture runs at a time; a second start leaves the running one untouched.
        if (active != null) return false
        // Make sure the counters are on. Only switch back off at finish if
        // this capture was what switched it on.
        val enabledProfiler = !FrameProfiler.enabled
        if (enabledProfiler) FrameProfiler.enabled = true
        // Zero or negative seconds gives durationNanos 0, meaning no time limit; 2.5 s gives
        // 2_500_000_000.
        active = Active(
            label = label,
            startedAtEpochMillis = System.currentTimeMillis(),
            startNanos = System.nanoTime(),
            durationNanos = if (seconds > 0) (seconds * NANOS_PER_SECOND).toLong() else 0,
            enabledProfiler = enabledProfiler,
            next = FrameProfiler.currentFrame,
        )
        return true
    }

    /** Ends the recording and returns it, or null when idle. */
    @JvmStatic
    fun stop(): ProfileCapture? {
        val c = active ?: return null
        // Stop appends up to the end frame at once, even frames younger than SETTLE_LAG, and
        // finishes without the spike hold-open.
        if (c.last < 0) c.last = FrameProfiler.frame
        append(c, c.last)
        return finish(c)
    }

    /**
     * Marks the recording to end at the current frame; it is finished by a
     * later [FrameProfiler.onFrame]. Returns false when idle.
     */
    @JvmStatic
    fun requestStop(): Boolean {
        val c = active ?: return false
        // The first end request wins; later calls keep the earlier end frame.
        if (c.last < 0) c.last = FrameProfiler.frame
        return true
    }

    /** All captured evidence, oldest first; bounded by [maxCaptures]. */
    @JvmStatic
    fun list(): List<ProfileCapture> = synchronized(captures) { ArrayList(captures) }

    @JvmStatic
    fun clear() = synchronized(captures) { captures.clear() }

    /** Called with each finished capture. */
    @JvmStatic
    fun addListener(listener: (ProfileCapture) -> Unit) {
        synchronized(listeners) { listeners.add(listener) }
    }

    @JvmStatic
    fun removeListener(listener: (ProfileCapture) -> Unit) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    /**
     * Called from [FrameProfiler.onFrame] with the current frame number.
     * Ends the capture once its duration elapses or it reaches [MAX_FRAMES],
     * appends every frame at least [SETTLE_LAG] frames old, and finishes the
     * capture once all its frames are in.
     */
    internal fun onFrame(now: Long) {
        val c = active ?: return
        if (c.last < 0 && c.durationNanos > 0 &&
            System.nanoTime() - c.startNanos >= c.durationNanos
        ) c.last = now
        // Counts appended plus pending frames: next 100, now 35_000 and 999 appended gives 34_901
        // + 999 = 35_900.
        if (c.last < 0 && now - c.next + 1 + c.frames.size >= MAX_FRAMES) c.last = now

        val settled = now - SETTLE_LAG
        // At frame 50 this appends through 42, never past an already chosen end.
        append(c, if (c.last >= 0) min(settled, c.last) else settled)
        // Finishes only once every frame through last is appended; with spikes on, last 100
        // finishes at frame 138 or later.
        if (c.last >= 0 && c.next > c.last &&
            // With spike detection on, hold the capture open a bounded number
            // of frames past its end so late spikes still fall inside it.
            (!ProfilerSpikes.enabled ||
                now >= c.last + 30 + 8)
        ) finish(c)
    }

    private fun append(c: Active, upTo: Long) {
        // An empty range is a no-op, so next only moves forward.
        if (upTo < c.next) return
        FrameProfiler.range(c.next, upTo, c.frames)
        c.next = upTo + 1
    }

    private fun finish(c: Active): ProfileCapture {
        // Cleared before the listeners run, so a listener can start a new capture.
        active = null
        // Spikes whose frame falls within the captured frame range.
        val first = c.frames.firstOrNull()?.index ?: c.next
        // With no frames, next is past last, so the range is empty and no spikes match.
        val last = c.frames.lastOrNull()?.index ?: c.last
        val capture = ProfileCapture(
            c.label, CaptureKind.Manual, c.startedAtEpochMillis,
            ProfileEnvironment.snapshot(), FrameProfiler.gpuTiming,
            FrameProfiler.recompositionsActive, c.frames,
            ProfilerSpikes.list().filter { it.frame in first..last },
        )
        synchronized(captures) {
            captures.add(capture)
            // At least the newest capture is kept even when maxCaptures is 0 or negative.
            while (captures.size > maxCaptures.coerceAtLeast(1)) captures.removeAt(0)
        }
        if (c.enabledProfiler) FrameProfiler.enabled = false
        // Listeners run on a copy outside the lock, so a callback may add or remove listeners.
        val targets = synchronized(listeners) { ArrayList(listeners) }
        for (listener in targets) listener(capture)
        return capture
    }

    /** Lag, in frames, after which a frame is old enough to append to a running capture. */
    private const val SETTLE_LAG: Long = 8

    private const val NANOS_PER_SECOND: Double = 1e9
}
