package org.melmevik.compose.minecraft.render.blaze

import com.mojang.blaze3d.buffers.GpuBuffer
import com.mojang.blaze3d.buffers.GpuBufferSlice
import com.mojang.blaze3d.pipeline.BlendFunction
import com.mojang.blaze3d.pipeline.RenderPipeline
import com.mojang.blaze3d.systems.RenderPass
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.VertexFormat
import java.util.Arrays
import java.util.IdentityHashMap
import net.minecraft.class_10799
import net.minecraft.class_11231
import net.minecraft.class_11244
import net.minecraft.class_8030
import org.lwjgl.system.MemoryUtil
import org.melmevik.compose.minecraft.mixin.render.RenderPipelinesAccessor
import org.melmevik.compose.minecraft.render.GuiTargetRedirect

/**
 * Retained path for GUI meshes: the vertex data of kept meshes lives in shared arenas per
 * vertex stride (each with a CPU mirror whose touched range is uploaded once per frame),
 * and every kept mesh draws through the shared sequential quad index buffer.
 *
 * Eviction by liveness: a kept mesh is evicted when it has not drawn for [RELEASE_FRAMES]
 * consecutive frames AND not in the last [RELEASE_NANOS] of wall time. Freed vertices go
 * back to their arena's free list; an empty arena is closed unless it is the only one of
 * its stride and no larger than [ARENA_BYTES].
 */
@Suppress("INACCESSIBLE_TYPE")
internal object KeptMeshes {
    private const val RELEASE_FRAMES = 10
    /**
     * 500,000,000 nanoseconds is half a second.
     */
    private const val RELEASE_NANOS = 500_000_000L
    private var frame = 0
    private var frameNanos = System.nanoTime()
    /**
     * pass advances on every endFrame. frame advances only on real, unredirected frames.
     */
    private var pass = 0
    private var scanAt = 0
    private val alive = ArrayList<BlazeRenderer.Mesh>()

    /**
     * Kept meshes per emitted draw, keyed by the draw object's identity. The map is
     * cleared every [endFrame], so the previous frame's recordings are gone by
     * construction.
     */
    private val byDraw = IdentityHashMap<Any, ArrayList<BlazeRenderer.Mesh>>()

    /** public flag for the renderer; reset by [endFrame] */
    @JvmField var submitted = false

    /** mesh lists are recycled, not allocated per draw per frame */
    private val lists = ArrayList<ArrayList<BlazeRenderer.Mesh>>()
    private val usedLists = ArrayList<ArrayList<BlazeRenderer.Mesh>>()
    private fun list(): ArrayList<BlazeRenderer.Mesh> {
        // Lists are taken from the end of the pool. When the pool is empty, a new list starts with
        // room for 2 meshes.
        val list = if (lists.isEmpty()) ArrayList(2) else lists.removeAt(lists.size - 1)
        usedLists.add(list)
        return list
    }

    private fun recycleLists() {
        if (byIndex.isNotEmpty()) { // lists still referenced from byIndex stay out of the pool
            usedLists.clear()
            return
        }
        for (l in usedLists) {
            l.clear()
            lists.add(l)
        }
        usedLists.clear()
    }

    // kept variants of the gui textured pipeline, straight and premultiplied alpha
    private val snippet = RenderPipelinesAccessor.`polycompose$getGuiTexturedSnippet`()
    private val straight: RenderPipeline =
        RenderPipeline.builder(snippet).withLocation("pipeline/polycompose_gui_kept").build()
    private val premultiplied: RenderPipeline =
        RenderPipeline.builder(snippet).withLocation("pipeline/polycompose_gui_kept_premultiplied")
            .withBlend(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA).build()

    // kept text pipelines, plain and intensity
    private val textSnippet = RenderPipelinesAccessor.`polycompose$getGuiTextSnippet`()
    private val fogSnippet = RenderPipelinesAccessor.`polycompose$getFogSnippet`()
    private val text: RenderPipeline = RenderPipeline.builder(textSnippet, fogSnippet)
        .withLocation("pipeline/polycompose_gui_text_kept")
        .withVertexShader("core/rendertype_text")
        .withFragmentShader("core/rendertype_text")
        .withSampler("Sampler0")
        .withSampler("Sampler2").build()
    private val textGrayscale: RenderPipeline = RenderPipeline.builder(textSnippet, fogSnippet)
        .withLocation("pipeline/polycompose_gui_text_intensity_kept")
        .withVertexShader("core/rendertype_text_intensity")
        .withFragmentShader("core/rendertype_text_intensity")
        .withSampler("Sampler0")
        .withSampler("Sampler2").build()

    /** the privately built pipelines */
    internal val pipelines get() = listOf(straight, premultiplied, text, textGrayscale)

    /**
     * the kept pipeline matching a vanilla gui pipeline (premultiplied vs straight output,
     * or one of the text pipelines); a pipeline owned by [BlendPipelines] is used as it is.
     */
    fun pipeline(vanilla: RenderPipeline) = when {
        vanilla === class_10799.field_59968 -> premultiplied
        vanilla === class_10799.field_56818 -> text
        vanilla === class_10799.field_56820 -> textGrayscale
        BlendPipelines.owns(vanilla) -> vanilla
        else -> straight
    }

    /** the vertex-buffer arenas by vertex stride */
    private const val ARENA_BYTES = 256 * 1024
    private val arenas = HashMap<Int, ArrayList<Arena>>()

    /** places [mesh]'s vertices in an arena of their stride and stages [len] bytes from [ptr] */
    fun capture(mesh: BlazeRenderer.Mesh, ptr: Long, len: Int) {
        val n = mesh.vertexCount
        // Meshes with no vertices, or whose byte length is not a whole multiple of the vertex
        // count, are not captured and keep their gpu as it was. For example, 4 vertices in 128
        // bytes give stride 32.
        if (n == 0 || len % n != 0) return
        val stride = len / n
        val list = arenas.getOrPut(stride) { ArrayList(2) }
        var arena: Arena? = null
        var at = -1
        for (a in list) {
            at = a.alloc(n)
            if (at >= 0) {
                arena = a
                break
            }
        }
        if (arena == null) {
            // An arena holds at least n vertices. At stride 32 that is 8192 vertices. A larger
            // mesh gets an arena of exactly its own size, which exceeds ARENA_BYTES and is closed
            // once empty.
            arena = Arena(stride, maxOf(ARENA_BYTES / stride, n))
            list.add(arena)
            at = arena.alloc(n)
        }
        // The arena is queued only on the staging that first dirtied it, so it uploads once per
        // frame.
        if (arena.stage(at, ptr, len)) dirtyArenas.add(arena)
        mesh.gpu = arena
        mesh.gpuVertex = at
        mesh.lastDrawn = frame
        mesh.lastDrawnNanos = frameNanos
        mesh.lastPass = pass
        alive.add(mesh)
        // A fresh capture cannot go stale before frame + RELEASE_FRAMES + 1, so the next scan is
        // pulled no later than that. For example, a capture at frame 5 is first checked at frame
        // 16.
        scanAt = minOf(scanAt, frame + RELEASE_FRAMES + 1)
    }

    private class Arena(val stride: Int, vertices: Int) {
        val buffer: GpuBuffer = RenderSystem.getDevice().createBuffer(
            { "PolyCompose kept GUI meshes" },
            40,
            vertices * stride
        )
        // slice over the whole buffer, cached per arena
        val whole: GpuBufferSlice = buffer.slice()
        /**
         * This counts allocations, not vertices. Zero means the arena holds no mesh.
         */
        var live = 0 // live allocation count
            private set

        // free list as parallel growing arrays, sorted by start
        private var starts = IntArray(8)
        private var counts = IntArray(8); init { counts[0] = vertices } // whole arena free
        private var blocks = 1
        // zeroed CPU mirror of the gpu buffer
        private var mirror = MemoryUtil.nmemCalloc(1, vertices.toLong() * stride)
        private var dirtyFrom = Long.MAX_VALUE
        private var dirtyTo = 0L

        /** copies into the mirror and records the touched range; true when this staging
         * first dirtied the arena, so the caller queues it exactly once */
        fun stage(at: Int, ptr: Long, len: Int): Boolean {
            val from = at.toLong() * stride
            // nmemCalloc returns 0 when the allocation fails, and close sets it to 0.
            if (mirror == 0L) { // no mirror: write straight to the gpu buffer
                RenderSystem.getDevice().createCommandEncoder()
                    .writeToBuffer(buffer.slice(from.toInt(), len), MemoryUtil.memByteBuffer(ptr, len))
                return false
            }
            MemoryUtil.memCopy(ptr, mirror + from, len.toLong())
            // A range that starts at Long.MAX_VALUE means nothing has been staged since the last
            // upload.
            val first = dirtyFrom == Long.MAX_VALUE
            dirtyFrom = minOf(dirtyFrom, from)
            dirtyTo = maxOf(dirtyTo, from + len)
            return first
        }

        fun upload() {
            if (dirtyFrom == Long.MAX_VALUE) return
            // One write covers the span from the lowest to the highest touched byte. Bytes in
            // between are rewritten from the mirror, which holds them current. For example,
            // staging bytes 0..64 and 1024..1088 uploads 0..1088.
            val len = dirtyTo - dirtyFrom
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(
                buffer.slice(dirtyFrom.toInt(), len.toInt()),
                MemoryUtil.memByteBuffer(mirror + dirtyFrom, len.toInt())
            )
            dirtyFrom = Long.MAX_VALUE
            dirtyTo = 0L
        }

        fun close() {
            buffer.close()
            if (mirror != 0L) MemoryUtil.nmemFree(mirror)
            mirror = 0L
            dirtyFrom = Long.MAX_VALUE
            dirtyTo = 0L
        }

        /** first fit, in vertices at this arena's stride; -1 when no block fits */
        fun alloc(n: Int): Int {
            for (i in 0 until blocks) {
                if (counts[i] < n) continue
                val at = starts[i]
                // An exact fit removes the block. Otherwise the block shrinks from its front.
                if (counts[i] == n) remove(i) else {
                    starts[i] += n
                    counts[i] -= n
                }
                ++live
                return at
            }
            return -1
        }

        fun free(at: Int, n: Int) {
            --live
            // insertion point keeps the list sorted by start; merge with touching neighbors
            var i = 0
            // For example, with free blocks [0,10) and [20,30), freeing 10 vertices at 10 merges
            // all three into [0,30).
            while (i < blocks && starts[i] < at) i++
            val prevTouches = i > 0 && starts[i - 1] + counts[i - 1] == at
            val nextTouches = i < blocks && at + n == starts[i]
            when {
                prevTouches && nextTouches -> {
                    counts[i - 1] += n + counts[i]
                    remove(i)
                }

                prevTouches -> counts[i - 1] += n
                nextTouches -> {
                    starts[i] = at
                    counts[i] += n
                }

                else -> insert(i, at, n)
            }
        }

        private fun remove(i: Int) {
            System.arraycopy(starts, i + 1, starts, i, blocks - i - 1)
            System.arraycopy(counts, i + 1, counts, i, blocks - i - 1)
            --blocks
        }

        private fun insert(i: Int, at: Int, n: Int) {
            // Both arrays double together, so starts and counts stay parallel.
            if (blocks == starts.size) {
                starts = Arrays.copyOf(starts, blocks * 2)
                counts = Arrays.copyOf(counts, blocks * 2)
            }
            System.arraycopy(starts, i, starts, i + 1, blocks - i)
            System.arraycopy(counts, i, counts, i + 1, blocks - i)
            starts[i] = at
            counts[i] = n
            ++blocks
        }
    }

    /** [element] as a kept mesh not yet offered this pass, stamped as drawn; null otherwise */
    private fun kept(element: class_11244): BlazeRenderer.Mesh? {
        val mesh = element as? BlazeRenderer.Mesh
        // The lastPass stamp skips a mesh already offered in this pass. A mesh whose gpu is null
        // was never captured or has been evicted.
        if (mesh == null || mesh.gpu == null || mesh.lastPass == pass) return null
        mesh.lastPass = pass
        mesh.lastDrawn = frame
        mesh.lastDrawnNanos = frameNanos
        // grow the shared sequential quad index buffer to fit this mesh ahead of execute
        RenderSystem
            .getSequentialBuffer(VertexFormat.class_5596.field_27382)
            .method_68274(mesh.vertexCount / 4 * 6)
        return mesh
    }

    /** meshes kept for the draw at each emit index, moved into [byDraw] by [recorded] */
    private val byIndex = HashMap<Int, ArrayList<BlazeRenderer.Mesh>>()

    /** records the kept meshes of [element] (a single mesh or a run of meshes) at [index] */
    @JvmStatic fun added(index: Int, element: class_11244) {
        if (element is BlazeRenderer.MeshRun) {
            for (m in element.meshes) {
                val mesh = kept(m) ?: continue
                byIndex.getOrPut(index) { list() }.add(mesh)
            }
            return
        }
        val mesh = kept(element) ?: return
        byIndex.getOrPut(index) { list() }.add(mesh)
    }

    /** moves [byIndex] into [byDraw], keyed by the draw recorded at each index */
    @JvmStatic fun recorded(draws: List<*>) {
        if (byIndex.isEmpty()) return
        // Every recorded index must lie within draws and hold a non-null draw, otherwise this
        // throws.
        for ((i, meshes) in byIndex) byDraw[draws[i]!!] = meshes
        byIndex.clear()
    }

    /** draws [draw]'s kept meshes; false when it has none */
    @JvmStatic fun execute(draw: Any, pass: RenderPass, scissors: KeptMeshScissor): Boolean {
        if (byDraw.isEmpty()) return false
        val meshes = byDraw[draw] ?: return false
        // A list only exists once a mesh was added, so meshes[0] is present. Its scissor, pipeline
        // and samplers apply to every mesh of the draw.
        val first = meshes[0]
        val scissor: class_8030? = first.comp_4069()
        if (scissor == null) pass.disableScissor() else scissors.`polycompose$enableScissor`(scissor, pass)
        val setup: class_11231 = first.comp_4056()
        pass.setPipeline(first.comp_4055())
        setup.comp_4052()?.let { pass.bindSampler("Sampler0", it) }
        setup.comp_4054()?.let { pass.bindSampler("Sampler2", it) }
        val indices = RenderSystem.getSequentialBuffer(VertexFormat.class_5596.field_27382)
        var maxVertices = 0
        for (i in meshes.indices) {
            maxVertices = maxOf(maxVertices, meshes[i].vertexCount)
        }
        // The index buffer is sized for the largest mesh, so one binding serves them all.
        pass.setIndexBuffer(indices.method_68274(maxVertices / 4 * 6), indices.method_31924())
        // rebind the vertex buffer only when the arena changes
        var bound: Arena? = null
        for (i in meshes.indices) {
            val m = meshes[i]
            val arena = m.gpu as Arena
            if (arena !== bound) pass.setVertexBuffer(0, arena.buffer)
            // gpuVertex + counts are in vertices at the arena's stride; the sequential
            // index buffer maps every 4-vertex quad to its 6 indices
            pass.drawIndexed(m.gpuVertex, 0, m.vertexCount / 4 * 6, 1)
            bound = arena
        }
        return true
    }

    @JvmStatic fun endFrame(realFrame: Boolean) {
        submitted = false
        // Staged bytes are uploaded before the recordings are dropped, so every capture of this
        // frame reaches the gpu buffer.
        if (dirtyArenas.isNotEmpty()) upload()
        if (byDraw.isNotEmpty()) byDraw.clear()
        // Lists are recycled only after byDraw is cleared, so no pooled list is still in use.
        if (usedLists.isNotEmpty()) recycleLists()
        ++pass
        // Passes that are not real frames, or that render into a redirected target, do not age
        // meshes. Only pass advances for them, so kept meshes can be offered again.
        if (!realFrame || GuiTargetRedirect.target != null) return
        ++frame
        frameNanos = System.nanoTime()
        if (frame < scanAt) return // nothing is due for eviction before then
        // one scan frees every evictable mesh and computes the frame of the next possible
        // eviction
        var next = Int.MAX_VALUE
        var kept = 0
        for (i in alive.indices) {
            val m = alive[i]
            val stale = frame - m.lastDrawn > RELEASE_FRAMES
            // Both limits must pass. At 60 frames per second, 10 frames is about 167 ms, so the
            // 500 ms limit decides. At 10 frames per second the frame count decides.
            if (stale && frameNanos - m.lastDrawnNanos > RELEASE_NANOS) {
                val arena = m.gpu as Arena
                release(arena, m.gpuVertex, m.vertexCount)
                m.gpu = null
            } else {
                // A mesh that is stale by frames but still within RELEASE_NANOS is checked again
                // RELEASE_FRAMES frames later. Otherwise the scan is due on the first frame it
                // could go stale.
                next = minOf(next, if (stale) frame + RELEASE_FRAMES else m.lastDrawn + RELEASE_FRAMES + 1)
                alive[kept++] = m
            }
        }
        while (alive.size > kept) alive.removeAt(alive.size - 1)
        scanAt = next
    }

    private val dirtyArenas = ArrayList<Arena>()

    private fun upload() {
        for (arena in dirtyArenas) arena.upload()
        dirtyArenas.clear()
    }

    private fun release(arena: Arena, at: Int, n: Int) {
        arena.free(at, n)
        // An arena that still holds live meshes stays open.
        if (arena.live > 0) return
        // an empty arena: close it unless it is its stride's only arena and no larger
        // than the default size
        val list = arenas[arena.stride] ?: return
        if (list.size > 1 || arena.buffer.size() > ARENA_BYTES) {
            // close also drops pending staged bytes, so a queued upload never writes the
            // closed gpu buffer
            list.remove(arena)
            arena.close()
            // A stride with no arenas left loses its entry. The next capture at that stride
            // creates a fresh list.
            if (list.isEmpty()) arenas.remove(arena.stride)
        }
    }
}
