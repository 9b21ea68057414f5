package org.melmevik.compose.minecraft.profile

import org.lwjgl.opengl.ARBTimerQuery
import org.lwjgl.opengl.GL
import org.lwjgl.opengl.GL15
import org.lwjgl.opengl.GL33
import org.lwjgl.opengl.GLCapabilities
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.GpuTiming
import org.melmevik.compose.profile.ProfileHost

/**
 * Asynchronous GPU timing through OpenGL time-elapsed queries. [begin] opens a
 * query around a host's span; [poll] collects finished results and attributes
 * each to the host it measured. Results are read only when the GPU has already
 * finished them ([poll] stops at the first unfinished query), so the pipeline
 * never stalls for the profiler.
 *
 * GL queries cannot nest, so a span opened while one is already open is not
 * measured. Support is probed lazily on the first [begin] and remembered; on
 * failure GPU timing is quietly lost and nothing else changes.
 */
object GlGpuTimer {
    private const val SLOTS = 64

    private val ids = IntArray(SLOTS)
    private val hosts = arrayOfNulls<ProfileHost>(SLOTS)
    private val frames = LongArray(SLOTS)
    private var head = 0L
    private var tail = 0L
    private var open = -1
    private var support = 0
    private var core = false

    /** Opens a measured span, returning its slot, or -1 when support is missing, queries are exhausted, or the span is nested. */
    fun begin(host: ProfileHost): Int {
        // Refuses when a span is already open, every slot is still waiting on the GPU, or timing
        // is unsupported.
        if (open >= 0 || head - tail >= SLOTS || !supported()) return -1
        // Catches a time-elapsed query opened by other code, which this object's open flag cannot
        // see.
        if (GL15.glGetQueryi(GL33.GL_TIME_ELAPSED, GL15.GL_CURRENT_QUERY) != 0) return -1 // nested: leave it unmeasured
        val slot = (head % SLOTS).toInt()
        // Query names are created on a slot's first use and kept for reuse.
        if (ids[slot] == 0) ids[slot] = GL15.glGenQueries()
        GL15.glBeginQuery(GL33.GL_TIME_ELAPSED, ids[slot])
        hosts[slot] = host
        // The frame is captured now, so a result read frames later is still charged to the frame
        // it measured.
        frames[slot] = host.frame
        head++
        open = slot
        return slot
    }

    /** Closes the span opened on [slot]. Safe to call with -1 or a slot that never opened. */
    fun end(slot: Int) {
        if (slot < 0 || slot != open) return
        GL15.glEndQuery(GL33.GL_TIME_ELAPSED)
        open = -1
    }

    /** Collects finished GPU times and attributes each to its host; never blocks. */
    fun poll() {
        while (tail < head) {
            val slot = (tail % SLOTS).toInt()
            // Results go out in order, so an unfinished slot holds back every later one.
            if (slot == open) return // un-ended span blocks the queue until it is closed
            val id = ids[slot]
            if (GL15.glGetQueryObjecti(id, GL15.GL_QUERY_RESULT_AVAILABLE) == 0) return // in flight
            // Uses the core entry point when OpenGL 3.3 is present, otherwise the ARB extension
            // one.
            val nanos = if (core) GL33.glGetQueryObjecti64(id, GL15.GL_QUERY_RESULT) else ARBTimerQuery.glGetQueryObjecti64(id, GL15.GL_QUERY_RESULT)
            hosts[slot]?.gpu(frames[slot], nanos)
            // Drops the host reference so the slot does not keep it alive.
            hosts[slot] = null
            tail++
        }
    }

    private fun supported(): Boolean {
        if (support == 0) {
            // Failing to get capabilities counts as unsupported instead of throwing.
            val caps: GLCapabilities? = runCatching { GL.getCapabilities() }.getOrNull()
            core = caps?.OpenGL33 == true
            val available = core || caps?.GL_ARB_timer_query == true
            support = if (available) 1 else -1
            FrameProfiler.gpuTiming = if (available) GpuTiming.Available else GpuTiming.Unavailable
        }
        return support > 0
    }
}
