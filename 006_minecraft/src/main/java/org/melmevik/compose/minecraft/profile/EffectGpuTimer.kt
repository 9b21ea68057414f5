package org.melmevik.compose.minecraft.profile

import kotlin.jvm.JvmField
import org.lwjgl.opengl.GL
import org.lwjgl.opengl.GL15
import org.lwjgl.opengl.GL33
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfileSeries
import org.slf4j.LoggerFactory

/**
 * GPU-side timing for the effect passes through OpenGL timestamp queries.
 *
 * Results are polled at the next frame boundary ([endFrame]), and then only if
 * the GPU has finished them, so the pipeline is never stalled. There are
 * several query slots so more than one frame can be in flight at once, and
 * when they are all occupied the frame is simply not measured, never stalled
 * for. Between two marks the GPU was working on whichever stage was marked
 * first.
 */
internal object EffectGpuTimer {
    /**
     * Stage categories index timings and the names passed to the series; the counter constants
     * below index counts. Both reuse 0..3 because the arrays are separate.
     */
    const val COPY = 0
    const val BLUR = 1
    const val COMPOSITE = 2
    const val LAYER = 3
    const val BACKDROPS = 0
    const val LAYERS = 1
    const val COPIES = 2
    const val PASSES = 3

    private const val IDLE = -1
    private const val CATEGORIES = 4
    private const val COUNTERS = 4
    /**
     * Each of the FRAMES slots owns PER_FRAME consecutive query ids, at slot * PER_FRAME + stamp.
     */
    private const val FRAMES = 6
    private const val PER_FRAME = 256
    /**
     * A closed frame whose queries still are not available this many frames later is dropped, so
     * it cannot hold up the queue forever.
     */
    private const val GIVE_UP_FRAMES = 60L
    private const val SERIES_KEY = "gpu/effects"

    private val logger = LoggerFactory.getLogger("PolyCompose/Profiler")

    @JvmField
    var on = false

    private val counts = LongArray(COUNTERS)
    private val slotCategories = Array(FRAMES) { IntArray(PER_FRAME) }
    private val slotUsed = IntArray(FRAMES)
    private val slotCounts = Array(FRAMES) { LongArray(COUNTERS) }
    private val slotFrame = LongArray(FRAMES)
    private val slotProfileFrame = LongArray(FRAMES)
    private val stamps = LongArray(PER_FRAME)
    private val timings = LongArray(CATEGORIES)
    private var head = 0L
    private var tail = 0L
    private var current = IDLE
    private var category = IDLE
    private var layerDepth = 0
    private var frames = 0L
    private var support = 0
    private var period = 1.0
    private var series: ProfileSeries? = null
    private var ids = IntArray(0)

    fun mark(category: Int) {
        if (on) markSlow(category)
    }

    fun end() {
        if (on) markSlow(IDLE)
    }

    fun count(counter: Int) {
        if (on) counts[counter]++
    }

    fun layerBegin() {
        if (!on) return
        // While depth is above zero, every mark is recorded as LAYER, so inner stages count toward
        // the layer.
        layerDepth++
        counts[LAYERS]++
        markSlow(LAYER)
    }

    fun layerEnd() {
        if (!on) return
        if (layerDepth > 0) layerDepth--
        markSlow(IDLE)
    }

    /**
     * Frame boundary: close the frame in flight, collect finished results and
     * open the next frame when timing is enabled and supported.
     */
    fun endFrame(enabled: Boolean) {
        frames++
        if (current >= 0) close()
        if (head != tail) poll()
        on = enabled && supported()
        if (on) open()
    }

    /** Open the next free slot; a frame that cannot get one is simply unmeasured. */
    private fun open() {
        counts.fill(0L)
        category = IDLE
        layerDepth = 0
        // All slots are waiting on the GPU; this frame is skipped rather than waited for.
        if (head - tail >= FRAMES) {
            current = IDLE
            return
        }
        // Slots are reused in ring order. For example, head 7 maps to slot 1.
        current = (head % FRAMES).toInt()
        slotUsed[current] = 0
        head++
    }

    /** A frame with fewer than two stamps cannot be measured and must not queue its counters. */
    private fun close() {
        val slot = current
        current = IDLE
        val used = slotUsed[slot]
        // The running stage gets no closing stamp, so its last entry is cleared and treated as
        // idle.
        if (category != IDLE && used > 0) slotCategories[slot][used - 1] = IDLE
        category = IDLE
        layerDepth = 0
        if (used < 2) {
            // Gives the slot back. It was taken at head - 1, so the next open reuses it.
            head--
            return
        }
        counts.copyInto(slotCounts[slot])
        // Records the close frame, which the give-up age in poll is measured from.
        slotFrame[slot] = frames
    }

    private fun markSlow(requested: Int) {
        val slot = current
        if (slot < 0) return
        var next = if (layerDepth > 0) LAYER else requested
        val used = slotUsed[slot]
        // A nearly full slot only closes the running stage instead of opening another.
        if (next != IDLE && used >= PER_FRAME - 1) next = IDLE
        // Repeated marks of the same stage write no stamp.
        if (next == category) return
        val index = slot * PER_FRAME + used
        // A failed write disables timing, and current is then IDLE.
        if (!write(index)) return
        if (used == 0) slotProfileFrame[slot] = FrameProfiler.currentFrame
        slotCategories[slot][used] = next
        slotUsed[slot] = used + 1
        category = next
    }

    /** Publish finished slots in order; stop at the first unfinished one unless it is too old. */
    private fun poll() {
        while (tail < head) {
            val slot = (tail % FRAMES).toInt()
            if (slot == current) return
            val used = slotUsed[slot]
            if (!read(slot * PER_FRAME, used)) {
                // Results are published in order, so an unfinished slot stops the loop unless it
                // is old enough to drop.
                if (frames - slotFrame[slot] > GIVE_UP_FRAMES) tail++ else return
                continue
            }
            publish(slotCategories[slot], used, slotCounts[slot], slotProfileFrame[slot])
            tail++
        }
    }

    private fun publish(categories: IntArray, used: Int, frameCounts: LongArray, frame: Long) {
        timings.fill(0L)
        // Stamp k to k + 1 is charged to categories[k]. For example, stamps 100, 400, 900 with
        // BLUR, COMPOSITE, IDLE give blur 300 and composite 500 before scaling by period.
        for (k in 0 until used - 1) {
            val c = categories[k]
            if (c == IDLE) continue
            val delta = stamps[k + 1] - stamps[k]
            // A zero or negative interval adds nothing.
            if (delta > 0L) timings[c] += (delta * period).toLong()
        }
        // The series is looked up once and cached.
        val target = series ?: FrameProfiler.series(
            SERIES_KEY,
            listOf("copy", "blur", "composite", "layer"),
            listOf("backdrops", "layers", "copies", "passes"),
        ).also { series = it }
        target.record(frame, timings, frameCounts)
    }

    private fun supported(): Boolean {
        // 0 means not yet probed, 1 means supported and -1 means unsupported. The probe runs once
        // per session.
        if (support == 0) {
            val ok = init()
            support = if (ok) 1 else -1
            ProfilerHooks.effectTimingLabel = if (ok) "timestamp queries" else "unavailable"
        }
        return support > 0
    }

    /** Disable for the rest of the session and empty the queue so nothing stalls. */
    private fun disable(e: Throwable) {
        logger.warn("PolyCompose effect GPU timing failed and is turned off", e)
        support = -1
        on = false
        current = IDLE
        // Queued frames are dropped unread.
        head = tail
        ProfilerHooks.effectTimingLabel = "unavailable"
    }

    private fun init(): Boolean {
        return try {
            if (GL.getCapabilities().OpenGL33) {
                ids = IntArray(FRAMES * PER_FRAME)
                GL15.glGenQueries(ids)
                true
            } else {
                logger.info("PolyCompose effect GPU timing is unavailable: OpenGL 3.3 timestamp queries are not supported")
                false
            }
        } catch (e: Exception) {
            logger.warn("PolyCompose effect GPU timing is unavailable", e)
            false
        }
    }

    private fun write(index: Int): Boolean = try {
        GL33.glQueryCounter(ids[index], GL33.GL_TIMESTAMP)
        true
    } catch (e: Exception) {
        disable(e)
        false
    }

    /** Returns false while the GPU has not finished the queries. */
    private fun read(base: Int, used: Int): Boolean {
        for (k in 0 until used) {
            // Every query is checked before any is read, so the shared stamps buffer is only
            // overwritten when the whole frame is ready.
            if (GL15.glGetQueryObjecti(ids[base + k], GL15.GL_QUERY_RESULT_AVAILABLE) == 0) return false
        }
        for (k in 0 until used) {
            stamps[k] = GL33.glGetQueryObjecti64(ids[base + k], GL15.GL_QUERY_RESULT)
        }
        return true
    }
}
