package org.melmevik.compose.minecraft.warmup

import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL20
import org.melmevik.compose.minecraft.platform.HostEvents
import org.melmevik.compose.minecraft.render.gl.GlBlur
import org.melmevik.compose.minecraft.render.gl.GlEffects
import org.melmevik.compose.minecraft.render.gl.GlGlass
import org.melmevik.compose.minecraft.render.gl.GlHost
import org.melmevik.compose.minecraft.render.gl.GlProgram
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Exercises the GPU-only work behind the poly widgets ahead of time.
 *
 * The steps are driven from the host's frames ([HostEvents.afterFrames]), not on a timer, and
 * no step shares a frame with another.
 */
object GpuWarmup {

    /**
     * nanos sums every step call, including repeated polls. longestNanos is the slowest single
     * call.
     */
    class Result(val steps: Int, val nanos: Long, val longestNanos: Long)

    private val LOG: Logger = LoggerFactory.getLogger("PolyCompose/Warmup")

    private const val FRAMES_BETWEEN_STEPS = 2
    private const val FRAMES_BETWEEN_POLLS = 1

    private var running = false
    /**
     * Only one rerun is queued however many calls arrive during a chain.
     */
    private var again = false
    /** Callbacks of the calls that arrived during a chain, all reported by the queued rerun. */
    private val queued = mutableListOf<(Result) -> Unit>()

    /** Warms the GPU path, then calls [done]. Reentrant calls queue a rerun instead of overlapping. */
    fun run(done: (Result) -> Unit) {
        if (running) {
            again = true
            queued += done
            return
        }
        val steps = steps()
        if (steps.isEmpty()) {
            done(Result(0, 0, 0))
            return
        }
        running = true
        // The first step also waits FRAMES_BETWEEN_STEPS frames.
        Chain(steps, done).next(FRAMES_BETWEEN_STEPS)
    }

    private fun finished(result: Result, done: (Result) -> Unit) {
        // Cleared before done, so a run() made from done starts a new chain instead of only
        // queuing.
        running = false
        done(result)
        if (again) {
            again = false
            val callers = queued.toList()
            queued.clear()
            run { result -> callers.forEach { it(result) } }
        }
    }

    /** A step returns true once its GL work is complete, polled frame by frame if it is not yet. */
    private fun interface Step {
        fun run(): Boolean
    }

    private class Chain(val steps: List<Step>, val done: (Result) -> Unit) {
        private var index = 0
        private var nanos = 0L
        private var longest = 0L

        fun next(frames: Int) {
            HostEvents.afterFrames(frames) { step() }
        }

        private fun step() {
            val begin = System.nanoTime()
            val complete = try {
                steps[index].run()
            } catch (failure: Exception) {
                // Warming is an optimization. A single broken step must not stop the others.
                LOG.debug("A GPU warm-up step failed", failure)
                // Treated as complete so a throwing step is not polled forever.
                true
            }
            val spent = System.nanoTime() - begin
            nanos += spent
            longest = maxOf(longest, spent)
            // An incomplete step keeps its index and is called again next frame.
            if (!complete) return next(FRAMES_BETWEEN_POLLS)
            if (++index < steps.size) return next(FRAMES_BETWEEN_STEPS)
            // Counts steps, not polls.
            finished(Result(steps.size, nanos, longest), done)
        }
    }

    /**
     * There is only something to warm on a legacy GL context that does not use the vanilla pipeline.
     */
    private fun steps(): List<Step> {
        // An empty list makes run report Result(0, 0, 0) at once, without waiting for a frame.
        if (!GlHost.legacyGl || GlHost.vanillaPipeline) return emptyList()
        return listOf(
            Step { GlProgram.warm() },
            Step { GlBlur.warm() },
            Step { GlGlass.warm() },
            // The effect passes bind programs themselves, so the previous one is restored afterwards.
            Step { keepingProgram(GlEffects::warmPasses) },
        )
    }

    /**
     * Runs [block] and then rebinds whichever program was current before.
     */
    private fun keepingProgram(block: () -> Boolean): Boolean {
        @Suppress("DEPRECATION")
        val previous = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM)
        try {
            return block()
        } finally {
            // Restored even when the block throws. The exception still reaches step(), which logs
            // it.
            GL20.glUseProgram(previous)
        }
    }
}
