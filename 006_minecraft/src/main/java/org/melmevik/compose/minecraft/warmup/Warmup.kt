/*
 * Runs a one-time warm-up in three parts and logs a single summary once all three have reported.
 * start launches a low-priority daemon thread that waits for the profile's delay and then loads
 * classes. It also hooks resource reloads so that, on the render thread, glyph rasterising is
 * queued in the background on the first reload only and GPU warm-up runs. Each part stores its
 * result in a field and then calls partDone, which decrements the shared counter.
 */
package org.melmevik.compose.minecraft.warmup

import org.melmevik.compose.minecraft.platform.BackgroundTasks
import org.melmevik.compose.minecraft.platform.HostEvents
import org.melmevik.compose.minecraft.platform.RenderThread
import org.melmevik.compose.minecraft.screen.sceneDensity
import org.slf4j.LoggerFactory
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

object Warmup {
    private val LOG = LoggerFactory.getLogger("PolyCompose/Warmup")
    private const val NANOS_PER_MILLI = 1_000_000L

    /**
     * Warm-up stays on unless the property equals "false" in any letter case; an unset property
     * leaves it enabled.
     */
    private val enabled = !"false".equals(System.getProperty("polycompose.warmup"), ignoreCase = true)
    private val started = AtomicBoolean()
    private val glyphsStarted = AtomicBoolean()

    // Classes, glyphs and GPU each report once; the summary is logged after the last one.
    private val pending = AtomicInteger(3)

    private var classes = ClassWarmup.Result(0, 0, 0L)
    private var glyphs = 0
    private var glyphNanos = 0L
    private var gpu = GpuWarmup.Result(0, 0L, 0L)
    private var gpuReported = false

    @JvmStatic
    fun start() {
        // The compare-and-set makes repeated calls no-ops, so only one thread and one reload hook
        // are created.
        if (!enabled || !started.compareAndSet(false, true)) return
        Thread({ warmClasses() }, "PolyCompose Warmup").apply {
            isDaemon = true
            priority = Thread.MIN_PRIORITY
        }.start()
        HostEvents.onResourcesReloaded { RenderThread.execute(::resourcesReloaded) }
    }

    private fun warmClasses() {
        try {
            Thread.sleep(WarmupProfile.current.startDelayMillis)
        } catch (e: InterruptedException) {
            // Returning here skips partDone, so the counter cannot reach zero and no summary is
            // logged.
            return
        }

        classes = ClassWarmup.run(Warmup::class.java.classLoader)
        partDone()
    }

    private fun resourcesReloaded() {
        if (glyphsStarted.compareAndSet(false, true)) {
            // If sceneDensity throws, glyphs are rasterised at density 1.
            val density = runCatching { sceneDensity() }.getOrDefault(1f)
            BackgroundTasks.submit { warmGlyphs(density) }
        }

        // This runs on every reload, but gpuDone accepts only the first result.
        GpuWarmup.run(::gpuDone)
    }

    private fun warmGlyphs(density: Float) {
        val begin = System.nanoTime()
        // A failure counts as zero glyphs but still reaches partDone, so the summary is not held
        // back.
        glyphs = runCatching { GlyphWarmup.run(density) }
            .onFailure { LOG.debug("Glyph warm-up failed", it) }
            .getOrDefault(0)
        glyphNanos = System.nanoTime() - begin
        partDone()
    }

    private fun gpuDone(result: GpuWarmup.Result) {
        if (gpuReported) return
        gpuReported = true
        gpu = result
        partDone()
    }

    private fun partDone() {
        // Only the call that brings the counter to zero logs. Integer division truncates each
        // duration, so 1,999,999 ns shows as 1 ms.
        if (pending.decrementAndGet() != 0) return
        val c = classes
        val g = gpu
        LOG.info(
            "Warm-up done in {} ms: {} classes ({} failed) in {} ms and {} glyph rasters in {} ms off the render thread, {} GPU steps in {} ms on it (longest {} ms)",
            (c.nanos + glyphNanos + g.nanos) / NANOS_PER_MILLI,
            c.loaded, c.failed, c.nanos / NANOS_PER_MILLI,
            glyphs, glyphNanos / NANOS_PER_MILLI,
            g.steps, g.nanos / NANOS_PER_MILLI, g.longestNanos / NANOS_PER_MILLI
        )
    }
}
