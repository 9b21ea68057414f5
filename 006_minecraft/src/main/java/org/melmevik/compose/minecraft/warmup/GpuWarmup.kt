package org.melmevik.compose.minecraft.warmup

import com.mojang.blaze3d.pipeline.RenderPipeline
import com.mojang.blaze3d.systems.RenderSystem
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL20
import org.melmevik.compose.minecraft.mixin.render.PostChainAccessor
import org.melmevik.compose.minecraft.mixin.render.PostPassAccessor
import org.melmevik.compose.minecraft.platform.HostEvents
import org.melmevik.compose.minecraft.render.blaze.BlazeBackdrop
import org.melmevik.compose.minecraft.render.blaze.BlendPipelines
import org.melmevik.compose.minecraft.render.blaze.ItemGlint
import org.melmevik.compose.minecraft.render.blaze.KeptMeshes
import org.melmevik.compose.minecraft.render.blaze.UiBlur
import org.melmevik.compose.minecraft.render.gl.GlBlur
import org.melmevik.compose.minecraft.render.gl.GlEffects
import org.melmevik.compose.minecraft.render.gl.GlGlass
import org.melmevik.compose.minecraft.render.gl.GlGlint
import org.melmevik.compose.minecraft.render.gl.GlHost
import org.melmevik.compose.minecraft.render.gl.GlProgram
import org.slf4j.LoggerFactory
import kotlin.math.max

/**
 * The GPU warm-up, run through frame callbacks posted with [HostEvents]. The phases:
 *   1. the legacy GL programs, blur, glass, effect passes and glint (only on the legacy GL path),
 *   2. the Blaze pipeline precompiles, one step per group,
 *   3. the passes of the UI blur post chain, each compiled in its own step.
 */
object GpuWarmup {
	private val LOG = LoggerFactory.getLogger("PolyCompose/Warmup")

	/** Frames to wait before running the next step. */
	private const val FRAMES_BETWEEN_STEPS = 2

	/** Frames to wait before calling an unfinished step again. */
	private const val FRAMES_BETWEEN_POLLS = 1

	class Result(val steps: Int, val nanos: Long, val longestNanos: Long)

	private var running = false
	private var again = false
	/** Callbacks of the calls that arrived during a run, all reported by the queued rerun. */
	private val queued = mutableListOf<(Result) -> Unit>()

	/** Start the warm-up unless one is in flight; a request during a run makes it run once more afterwards. */
	fun run(done: (Result) -> Unit) {
		// Any number of requests during a run collapse into a single rerun.
		if (running) {
			again = true; queued += done; return
		}

		val steps = steps()
		// With nothing to do, done is called at once and running is never set.
		if (steps.isEmpty()) {
			done(Result(0, 0L, 0L)); return
		}

		running = true
		// The first step also waits, so none of the work lands in the frame that made the request.
		Chain(steps, done).next(FRAMES_BETWEEN_STEPS)
	}

	/** Runs the steps a few frames apart so their costs spread over separate frames. */
	private class Chain(val steps: List<Step>, val done: (Result) -> Unit) {
		private var index = 0
		private var nanos = 0L
		private var longest = 0L

		fun next(delta: Int) {
			HostEvents.afterFrames(delta, ::step)
		}

		private fun step() {
			val start = System.nanoTime()
			val complete = try {
				steps[index].run()
			} catch (e: Exception) {
				// A throwing step counts as complete so the chain never stalls on it. Its time is
				// still counted.
				LOG.debug("A GPU warm-up step failed", e); true // skip it
			}
			val elapsed = System.nanoTime() - start
			// The total includes every poll, while longest is the slowest single call.
			nanos += elapsed; longest = max(longest, elapsed)
			if (!complete) {
				// The index is not advanced, so the same step is called again next frame.
				next(FRAMES_BETWEEN_POLLS); return
			}

			++index
			// The size is reread each time because the post-chain step appends to this same list
			// while the chain runs.
			if (index < steps.size) next(FRAMES_BETWEEN_STEPS)
			else finished(Result(steps.size, nanos, longest), done)
		}
	}

	private fun finished(result: Result, done: (Result) -> Unit) {
		// Running is cleared before done, so done can start another run itself.
		running = false
		done(result)
		if (again) {
			again = false
			val callers = queued.toList()
			queued.clear()
			run { rerun -> callers.forEach { it(rerun) } }
		}
	}

	/** One piece of GPU work. Returns whether it completed; false means call it again later. */
	private fun interface Step {
		fun run(): Boolean
	}

	/**
	 * The warm-up plan: a phase that doesn't apply on this path contributes no step at all.
	 */
	private fun steps(): List<Step> {
		val steps = ArrayList<Step>()

		// The legacy GL programs, only when the legacy GL path is used instead of the vanilla pipeline.
		if (GlHost.legacyGl && !GlHost.vanillaPipeline) {
			steps += Step { GlProgram.warm() }
			steps += Step { GlBlur.warm() }
			steps += Step { GlGlass.warm() }
			// The effect passes, with the previously bound program restored afterwards.
			steps += Step { keepingProgram(GlEffects::warmPasses) }
			steps += Step { GlGlint.warm() }
		}

		// Precompile the Blaze pipelines up front instead of on their first use.
		steps += compile(KeptMeshes.pipelines)
		steps += compile(BlendPipelines.pipelines)
		steps += compile(listOf(ItemGlint.pipeline))
		steps += compile(listOf(BlazeBackdrop.composite))
		steps += compile(listOf(BlazeBackdrop.blur))

		// The UI blur post chain: each of its passes' pipelines is appended as its own step.
		steps += Step {
			// Without a UI blur chain, this step completes and appends nothing.
			val chain = UiBlur.chain() ?: return@Step true

			for (pass in (chain as PostChainAccessor).`polycompose$getPasses`()) {
				// These steps go after this last step, so each pass compiles in a later frame.
				steps += compile(listOf((pass as PostPassAccessor).`polycompose$getPipeline`()))
			}

			true
		}

		return steps
	}

	/**
	 * Runs [block] and restores the GL program that was bound before it.
	 */
	private inline fun keepingProgram(block: () -> Boolean): Boolean {
		// The bound program is read before the passes change it.
		val previous = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM)
		try {
			return block()
		} finally {
			// The previous program is restored even when a pass throws.
			GL20.glUseProgram(previous)
		}
	}

	private fun compile(pipelines: List<RenderPipeline>) = Step {
		for (pipeline in pipelines) RenderSystem.getDevice().precompilePipeline(pipeline)
		true
	}
}
