package org.melmevik.compose.minecraft.render.blaze

import com.mojang.blaze3d.pipeline.PipelineCache
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.renderpearl.api.device.GpuDevice
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline
import com.mojang.renderpearl.api.pipeline.RenderPipeline
import com.mojang.renderpearl.api.pipeline.ShaderSource
import net.minecraft.util.Util
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.lang.reflect.Field
import java.util.concurrent.CompletableFuture

/**
 * Compiles a set of render pipelines on the background executor so the first Blaze draw does not
 * have to compile them synchronously on the render thread.
 *
 * Each pipeline is compiled with [GpuDevice.compilePipeline] off-thread and finished with
 * [CompiledRenderPipeline.Pending.finishCompile] from [step]. The result is inserted into the
 * `PipelineCache` from [step] as well, never from the worker. The cache's pipeline map and the
 * `ShaderSource` it compiles against are reached reflectively, see [Companion.mapField] and
 * [Companion.sourceField].
 *
 * If any of that is unavailable, the pipelines are compiled synchronously instead.
 */
internal class PipelinePrecompile(
    /** Pipelines to make sure are compiled and linked, in order. */
    private val pipelines: List<RenderPipeline>,
) {
    /** A pipeline whose compile is already running on the background executor. */
    private class Job(val pipeline: RenderPipeline, val future: CompletableFuture<CompiledRenderPipeline.Pending>)

    /** `null` until background compiles have been started. */
    private var jobs: ArrayList<Job>? = null

    /**
     * The pipeline cache the compiled pipelines will be inserted into, captured alongside [jobs].
     * Checked again in [finish]: if it is no longer the current cache, the compiled pipeline is
     * closed instead of inserted.
     */
    private var cache: PipelineCache? = null

    /**
     * Advances the warm-up by one step. Call once per drawn frame until it returns true.
     * @return true once no background compile is left to finish.
     */
    fun step(): Boolean {
        // A null job list means nothing has started yet, so the first call only starts the
        // compiles or compiles synchronously.
        val running = jobs
        if (running == null) {
            return start()
        }

        // At most one finished compile is handled per call, which spreads the finishCompile and
        // insert work across frames.
        val iterator = running.iterator()
        var foundDone: Job? = null

        // This must stay a loop over the iterator. The break leaves it on the done job, so
        // remove() below drops that exact job.
        for (job in iterator) {
            if (job.future.isDone) {
                foundDone = job
                break
            }
        }

        if (foundDone != null) {
            iterator.remove()
            finish(foundDone)
        }

        return running.isEmpty()
    }

    /** One-time setup: kick off background compiles, or fall back to plain precompile if that is not possible here. */
    private fun start(): Boolean {
        val cache = currentCache()
        val source = cache?.let(::sourceOf)
        // Falls back to synchronous compiles when the current cache or its ShaderSource can't be
        // read. Returning true ends the warm-up.
        if (cache == null || source == null) {
            // Background compiling is not usable here. Precompile synchronously instead.
            pipelines.forEach(RenderSystem::getCompiledPipeline)
            return true
        }

        // Kept so finish can tell whether the cache was replaced while compiles ran.
        this.cache = cache

        val device = RenderSystem.getDevice()
        val created = ArrayList<Job>(pipelines.size)
        for (pipeline in pipelines) {
            // Already linked in the cache; nothing to compile.
            if (isCached(cache, pipeline)) {
                continue
            }

            // The ShaderSource was read from the cache that is current at start, so a later cache
            // may not match it.
            val future = device.compilePipeline(pipeline, source, Util.backgroundExecutor())
            created += Job(pipeline, future)
        }

        jobs = created
        // If every pipeline is already cached, the warm-up is done at once. The empty job list
        // makes later calls return true as well.
        return created.isEmpty()
    }

    /**
     * Finishes a completed background compile and inserts the result into the cache.
     *
     * A failed compile is logged and dropped. The compiled pipeline is closed instead of inserted
     * when there is no cache, the cache is no longer the current one, or the pipeline is already
     * in it.
     */
    private fun finish(job: Job) {
        // join wraps a failed compile in a CompletionException, which is a RuntimeException. Both
        // that failure and a failing finishCompile end up here.
        val compiled = try {
            job.future.join().finishCompile()
        } catch (failure: RuntimeException) {
            LOG.debug("Background compile of {} failed", job.pipeline.location, failure)
            null
        }
        if (compiled == null) {
            return
        }

        val target = cache
        // Closing here keeps an unused compiled pipeline from leaking when the cache has changed
        // or already holds one.
        if (target == null || target !== currentCache() || isCached(target, job.pipeline)) {
            compiled.close()
            return
        }

        // This runs from step, so the cache is only changed on the thread that calls step.
        target.insert(job.pipeline, compiled)
    }

    private companion object {
        val LOG: Logger = LoggerFactory.getLogger("PolyCompose/Warmup")

        /** Matched by type rather than by field name. */
        val sourceField: Field? by lazy {
            // first() throws when no field matches. reflect turns that into null, and lazy keeps
            // the null for good.
            reflect {
                PipelineCache::class.java.declaredFields.first { it.type == ShaderSource::class.java }
            }
        }

        val mapField: Field? by lazy {
            reflect {
                // If PipelineCache declares several map fields, the first declared one is used.
                PipelineCache::class.java.declaredFields.first {
                    Map::class.java.isAssignableFrom(it.type)
                }
            }
        }

        fun reflect(find: () -> Field): Field? {
            // runCatching also catches failures from setting isAccessible, so any lookup problem
            // disables the background path.
            return runCatching {
                find().apply {
                    isAccessible = true
                }
            }
                .onFailure { failure -> LOG.debug("Background pipeline compiling is unavailable", failure) }
                .getOrNull()
        }

        val currentField: Field? by lazy {
            reflect { RenderSystem::class.java.getDeclaredField("currentPipelineCache") }
        }

        fun currentCache(): PipelineCache? {
            val field = currentField ?: return null
            return runCatching { field.get(null) as? PipelineCache }.getOrNull()
        }

        fun sourceOf(cache: PipelineCache): ShaderSource? {
            // The map field is required too. Without it isCached is always false, so finish could
            // not skip pipelines that are already cached.
            mapField ?: return null
            val field = sourceField ?: return null
            return runCatching { field.get(cache) as? ShaderSource }.getOrNull()
        }

        /** Whether [pipeline] is already in [cache]'s pipeline map, read reflectively. */
        fun isCached(cache: PipelineCache, pipeline: RenderPipeline): Boolean {
            val map = mapField?.get(cache) as? Map<*, *> ?: return false
            // `in` on a Map checks the keys, so this asks whether the pipeline is a key.
            return pipeline in map
        }
    }
}
