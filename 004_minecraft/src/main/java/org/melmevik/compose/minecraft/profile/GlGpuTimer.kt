/*
 * Records GPU time for profiled passes with OpenGL GL_TIME_ELAPSED timer queries held in a ring of
 * 64 slots. begin opens a query in the slot at head and stores the host with its current frame,
 * end closes that query, and poll later retires finished slots in order from tail, handing the
 * nanoseconds to the host's gpu callback. head and tail only ever increase, and their difference
 * is the number of unretired queries. Support is probed once and reported to FrameProfiler.
 */
package org.melmevik.compose.minecraft.profile

import org.lwjgl.opengl.ARBTimerQuery
import org.lwjgl.opengl.GL
import org.lwjgl.opengl.GL15
import org.lwjgl.opengl.GL33
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.GpuTiming
import org.melmevik.compose.profile.ProfileHost

internal object GlGpuTimer {
    private const val SLOTS = 64

    private val ids = IntArray(SLOTS)
    private val hosts = arrayOfNulls<ProfileHost>(SLOTS)
    private val frames = LongArray(SLOTS)
    /**
     * A slot is the counter modulo SLOTS, so head 65 maps to slot 1; the ring is full when head -
     * tail reaches 64.
     */
    private var head = 0L
    private var tail = 0L

    /** Slot of the in-flight timer query, or `-1`. GL timer
     * queries may not nest or interleave. */
    private var open = -1
    private var support = 0 // 0 unknown, 1 yes, -1 no
    private var core = false

    fun begin(host: ProfileHost): Int {
        // Returns -1 when a query is already in flight, the ring is full or timing is unsupported;
        // end then does nothing for that -1.
        if (open >= 0 || head - tail >= SLOTS || !supported()) return -1
        // A query already open elsewhere must not be nested into.
        if (GL15.glGetQueryi(GL33.GL_TIME_ELAPSED, GL15.GL_CURRENT_QUERY) != 0) return -1
        val slot = (head % SLOTS).toInt()
        // Query ids are generated on first use of a slot and reused on every later lap.
        if (ids[slot] == 0) ids[slot] = GL15.glGenQueries()
        GL15.glBeginQuery(GL33.GL_TIME_ELAPSED, ids[slot])
        hosts[slot] = host
        frames[slot] = host.frame
        head++
        open = slot
        return slot
    }

    fun end(slot: Int) {
        if (slot < 0 || slot != open) return // begin declined
        GL15.glEndQuery(GL33.GL_TIME_ELAPSED)
        open = -1
    }

    fun poll() {
        while (tail < head) {
            val slot = (tail % SLOTS).toInt()
            if (slot == open) return // still accumulating: not retirable
            // Stops at the first unfinished result, so hosts receive timings in the order the
            // queries began.
            if (GL15.glGetQueryObjecti(ids[slot], GL15.GL_QUERY_RESULT_AVAILABLE) == 0) return
            // Uses the core 3.3 entry point when present, otherwise the ARB extension one.
            val nanos = if (core) GL33.glGetQueryObjecti64(ids[slot], GL15.GL_QUERY_RESULT)
            else ARBTimerQuery.glGetQueryObjecti64(ids[slot], GL15.GL_QUERY_RESULT)
            hosts[slot]?.gpu(frames[slot], nanos)
            hosts[slot] = null
            tail++
        }
    }

    private fun supported(): Boolean {
        // The probe and the FrameProfiler report run only on the first call.
        if (support == 0) {
            val caps = runCatching { GL.getCapabilities() }.getOrNull()
            core = caps?.OpenGL33 == true
            val available = core || caps?.GL_ARB_timer_query == true
            support = if (available) 1 else -1
            FrameProfiler.gpuTiming = if (available) GpuTiming.Available else GpuTiming.Unavailable
        }
        return support > 0
    }
}
