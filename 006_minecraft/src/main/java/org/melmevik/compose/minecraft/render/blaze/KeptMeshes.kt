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
import net.minecraft.class_11244
import org.lwjgl.system.MemoryUtil
import org.melmevik.compose.minecraft.mixin.render.RenderPipelinesAccessor
import org.melmevik.compose.minecraft.render.GuiTargetRedirect

// Keeps captured GUI meshes in GPU arenas across frames and replays them into the GUI render pass.
internal object KeptMeshes {
    /** Frames a kept mesh may go undrawn before its VRAM is reclaimed. */
    private const val RELEASE_FRAMES = 10

    /**
     * How long ([System.nanoTime]) a kept mesh must also go undrawn before it is released.
     */
    private const val RELEASE_NANOS = 500_000_000L

    /** Counts real frames that weren't redirected to another GUI target. */
    private var frame: Int = 0

    /** [System.nanoTime] at the start of the current [frame]. */
    private var frameNanos = System.nanoTime()

    /** Bumped on every [endFrame]; a kept mesh is replayed at most once per pass. */
    private var pass = 0

    /** Next [frame] at which [endFrame] scans [alive]; before it no mesh can have expired. */
    private var scanAt = 0

    /** Every mesh currently holding VRAM, for [endFrame]'s expiry scan. */
    private val alive = ArrayList<BlazeRenderer.Mesh>()

    /**
     * Kept meshes to replay, keyed by the draw they were recorded under, so [execute] can draw them for it.
     * Filled from [byIndex] by [recorded] and cleared on [endFrame].
     */
    private val byDraw = IdentityHashMap<Any, ArrayList<BlazeRenderer.Mesh>>()

    /**
     * Replayed element-list index -> kept meshes, recorded while this frame's elements are walked and promoted to
     * [byDraw] by [recorded]. Lists are recycled.
     */
    private val byIndex = HashMap<Int, ArrayList<BlazeRenderer.Mesh>>()

    @JvmField
    var submitted: Boolean = false

    /** Recycled mesh lists for [list]; [usedLists] holds the ones handed out since the last [recycleLists]. */
    private val lists = ArrayList<ArrayList<BlazeRenderer.Mesh>>()
    private val usedLists = ArrayList<ArrayList<BlazeRenderer.Mesh>>()

    private fun list(): ArrayList<BlazeRenderer.Mesh> {
        // Reuses the most recently returned list; new ones start with capacity 2.
        val list = if (lists.isEmpty()) ArrayList(2) else lists.removeAt(lists.size - 1)
        usedLists.add(list)
        return list
    }

    /** Called between frames, returns lists to the lists storage for re-use */
    private fun recycleLists() {
        // byIndex is cleared only by recorded, so non-empty entries mean handed-out lists are
        // still referenced and must not be cleared for reuse.
        if (byIndex.isNotEmpty()) {
            // lists may still be held by byIndex, so drop them instead of recycling
            usedLists.clear()
            return
        }
        for (i in usedLists.indices) {
            val l = usedLists[i]
            l.clear()
            lists.add(l)
        }
        usedLists.clear()
    }

    /** Vanilla GUI textured snippet the kept mesh pipelines build on. */
    private val snippet = RenderPipelinesAccessor.`polycompose$getGuiTexturedSnippet`()

    /** Pipeline for kept meshes with straight alpha. */
    private val straight: RenderPipeline = RenderPipeline.builder(snippet).withLocation("pipeline/polycompose_gui_kept").build()

    private val premultiplied: RenderPipeline = RenderPipeline.builder(snippet)
        .withLocation("pipeline/polycompose_gui_kept_premultiplied")
        .withBlend(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA)
        .build()

    /**
     * Snippets the kept text pipelines build on; those use `Sampler0` and `Sampler2`.
     */
    private val textSnippet = RenderPipelinesAccessor.`polycompose$getGuiTextSnippet`()
    private val fogSnippet = RenderPipelinesAccessor.`polycompose$getFogSnippet`()

    private val text: RenderPipeline = RenderPipeline.builder(textSnippet, fogSnippet)
        .withLocation("pipeline/polycompose_gui_text_kept")
        .withVertexShader("core/rendertype_text")
        .withFragmentShader("core/rendertype_text")
        .withSampler("Sampler0")
        .withSampler("Sampler2")
        .build()

    /** Variant of [text] using the `core/rendertype_text_intensity` shaders. */
    private val textGrayscale: RenderPipeline = RenderPipeline.builder(textSnippet, fogSnippet)
        .withLocation("pipeline/polycompose_gui_text_intensity_kept")
        .withVertexShader("core/rendertype_text_intensity")
        .withFragmentShader("core/rendertype_text_intensity")
        .withSampler("Sampler0")
        .withSampler("Sampler2")
        .build()

    /**
     * A new list is built on each call.
     */
    internal val pipelines: List<RenderPipeline>
        get() = listOf(straight, premultiplied, text, textGrayscale)

    /**
     * Vanilla pipelines are matched by identity.
     */
    fun pipeline(vanilla: RenderPipeline): RenderPipeline {
        return when {
            vanilla === class_10799.field_59968 -> premultiplied
            vanilla === class_10799.field_61741 -> text
            vanilla === class_10799.field_61742 -> textGrayscale
            // pipelines from BlendPipelines are used as they are
            BlendPipelines.owns(vanilla) -> vanilla
            else -> straight
        }
    }

    private const val ARENA_BYTES = 256 * 1024

    private class Arena(val stride: Int, vertices: Int) {
        /** Removes free block [i] from the parallel [starts]/[counts] arrays. */
        private fun remove(i: Int) {
            // Decrementing first makes blocks - i the number of entries after i.
            blocks--
            System.arraycopy(starts, i + 1, starts, i, blocks - i)
            System.arraycopy(counts, i + 1, counts, i, blocks - i)
        }

        private fun insert(i: Int, at: Int, n: Int) {
            // Doubles the arrays when full.
            if (blocks == starts.size) {
                starts = Arrays.copyOf(starts, blocks * 2)
                counts = Arrays.copyOf(counts, blocks * 2)
            }
            System.arraycopy(starts, i, starts, i + 1, blocks - i)
            System.arraycopy(counts, i, counts, i + 1, blocks - i)
            starts[i] = at
            counts[i] = n
            blocks++
        }

        val buffer: GpuBuffer = RenderSystem.getDevice()
            .createBuffer({ "PolyCompose kept GUI meshes" }, 32 or 8, vertices.toLong() * stride)
        val whole: GpuBufferSlice = buffer.slice()

        private var starts = IntArray(8)
        private var counts = IntArray(8)
        private var blocks = 1
        private var mirror = MemoryUtil.nmemCalloc(1L, vertices.toLong() * stride)
        /**
         * Long.MAX_VALUE marks that nothing is staged.
         */
        private var dirtyFrom = Long.MAX_VALUE
        private var dirtyTo = 0L

        /**
         * A fresh arena is one free block spanning every vertex.
         */
        init { counts[0] = vertices }

        var live = 0
            private set

        /**
         * Writes vertices into the arena's mirror for the next [upload].
         * Returns true if the arena had nothing staged before, so the caller queues it onto the list of
         * arenas with dirty regions.
         */
        fun stage(at: Int, ptr: Long, len: Int): Boolean {
            val from = at.toLong() * stride
            // A zero mirror means the allocation failed or the arena is closed, so there is
            // nothing to stage into.
            if (mirror == 0L) {
                // no mirror memory: write straight to the buffer
                RenderSystem.getDevice().createCommandEncoder()
                    .writeToBuffer(buffer.slice(from, len.toLong()), MemoryUtil.memByteBuffer(ptr, len))
                return false
            }
            MemoryUtil.memCopy(ptr, mirror + from, len.toLong())
            // True only on the first stage since the last upload, so each arena is queued once.
            // The dirty range is one span: staging bytes 0..64 and 1024..1088 uploads 0..1088.
            val dirty = dirtyFrom != Long.MAX_VALUE
            dirtyFrom = minOf(dirtyFrom, from)
            dirtyTo = maxOf(dirtyTo, from + len)
            return !dirty
        }

        /** Uploads the mirror's range staged since the last upload. */
        fun upload() {
            if (dirtyFrom == Long.MAX_VALUE) return
            val len = dirtyTo - dirtyFrom
            RenderSystem.getDevice().createCommandEncoder()
                .writeToBuffer(buffer.slice(dirtyFrom, len), MemoryUtil.memByteBuffer(mirror + dirtyFrom, len.toInt()))
            dirtyFrom = Long.MAX_VALUE
            dirtyTo = 0L
        }

        fun close() {
            buffer.close()
            if (mirror != 0L) MemoryUtil.nmemFree(mirror)
            // Zeroing it keeps a second close from freeing the mirror twice.
            mirror = 0L
            dirtyFrom = Long.MAX_VALUE
            dirtyTo = 0L
        }

        /** Reserves [n] contiguous vertices and returns the first index, or -1 if no free block fits. */
        fun alloc(n: Int): Int {
            // First fit over free blocks kept sorted by start.
            for (i in 0 until blocks) {
                if (counts[i] >= n) {
                    val at = starts[i]
                    // An exact fit removes the block; a larger block shrinks from its front.
                    if (counts[i] == n) remove(i) else {
                        starts[i] += n
                        counts[i] -= n
                    }
                    live++
                    return at
                }
            }
            return -1
        }

        fun free(at: Int, n: Int) {
            // live counts allocations, not vertices; the arena is empty at zero.
            live--
            var i = 0
            // Finds where [at] slots in so the free list stays sorted and adjacent blocks can
            // merge.
            while (i < blocks && starts[i] < at) i++
            val joinPrev = i > 0 && starts[i - 1] + counts[i - 1] == at
            val joinNext = i < blocks && at + n == starts[i]
            when {
                // Merging both sides keeps free space in as few blocks as possible, so larger runs
                // can still fit.
                joinPrev && joinNext -> {
                    counts[i - 1] += n + counts[i]; remove(i)
                }

                joinPrev -> counts[i - 1] += n
                joinNext -> {
                    starts[i] = at; counts[i] += n
                }

                else -> insert(i, at, n)
            }
        }
    }

    private val arenas = HashMap<Int, ArrayList<Arena>>()

    /** Arenas whose mirror holds bytes the next [upload] must push to VRAM. */
    private val dirtyArenas = ArrayList<Arena>()

    /** Copies [len] bytes of [mesh]'s vertices at [ptr] into an arena of the matching stride and keeps it alive. */
    fun capture(mesh: BlazeRenderer.Mesh, ptr: Long, len: Int) {
        val n = mesh.vertexCount
        // A zero count would divide by zero, and a length not evenly divisible gives no whole
        // stride, so such meshes are never kept.
        if (n == 0 || len % n != 0) return
        // For example, 4 vertices in 128 bytes give a stride of 32.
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
            // Sized to ARENA_BYTES but never below one mesh: stride 32 gives 8192 vertices.
            arena = Arena(stride, maxOf(ARENA_BYTES / stride, n))
            list.add(arena)
            at = arena.alloc(n)
        }
        if (arena.stage(at, ptr, len)) {
            dirtyArenas.add(arena)
        }
        mesh.gpu = arena
        mesh.gpuVertex = at
        mesh.lastDrawn = frame
        mesh.lastDrawnNanos = frameNanos
        mesh.lastPass = pass
        alive.add(mesh)
        // Brings the next scan forward so this mesh's expiry is checked; later captures never
        // delay a scan that is already due.
        scanAt = minOf(scanAt, frame + RELEASE_FRAMES + 1)
    }

    /** Returns [element] if it is a kept mesh not yet replayed this pass, marking it as drawn. */
    private fun kept(element: class_11244): BlazeRenderer.Mesh? {
        // lastPass keeps a mesh from being replayed twice in one pass.
        if (element is BlazeRenderer.Mesh && element.gpu != null && element.lastPass != pass) {
            element.lastPass = pass
            element.lastDrawn = frame
            element.lastDrawnNanos = frameNanos
            // make sure the shared quad index buffer covers this mesh
            RenderSystem.getSequentialBuffer(VertexFormat.class_5596.field_27382)
                .method_68274(element.vertexCount / 4 * 6)
            return element
        }
        return null
    }

    @JvmStatic
    fun added(index: Int, element: class_11244) {
        // Every kept member of a run is recorded under the run's element index.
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

    @JvmStatic
    fun recorded(draws: List<*>) {
        if (byIndex.isEmpty()) return
        for ((i, meshes) in byIndex) {
            // The index must be valid in draws; the lists move to byDraw and stay in usedLists
            // until endFrame recycles them.
            byDraw[draws[i]!!] = meshes
        }
        byIndex.clear()
    }

    /** Draws the kept meshes recorded under [draw]; returns false if there are none. */
    @JvmStatic
    fun execute(draw: Any, pass: RenderPass, scissors: KeptMeshScissor): Boolean {
        if (byDraw.isEmpty()) return false
        val meshes = byDraw[draw] ?: return false
        // The first mesh's scissor, pipeline and textures apply to every mesh under this draw.
        val first = meshes[0]
        val scissor = first.comp_4069()
        if (scissor == null) {
            pass.disableScissor()
        } else {
            scissors.`polycompose$enableScissor`(scissor, pass)
        }
        val setup = first.comp_4056()
        pass.setPipeline(first.comp_4055())
        if (setup.comp_4052() != null) {
            pass.bindTexture("Sampler0", setup.comp_4052(), setup.comp_5053())
        }
        if (setup.comp_4054() != null) {
            pass.bindTexture("Sampler2", setup.comp_4054(), setup.comp_5055())
        }
        val indices: RenderSystem.class_5590 = RenderSystem.getSequentialBuffer(VertexFormat.class_5596.field_27382)
        // One index buffer sized for the largest mesh serves all smaller ones.
        var maxVertices = 0
        for (i in meshes.indices) {
            maxVertices = maxOf(maxVertices, meshes[i].vertexCount)
        }
        pass.setIndexBuffer(indices.method_68274(maxVertices / 4 * 6), indices.method_31924())
        var bound: Arena? = null
        for (i in meshes.indices) {
            val m = meshes[i]
            val arena = m.gpu as Arena
            // The vertex buffer is rebound only when the arena changes.
            if (arena !== bound) {
                pass.setVertexBuffer(0, arena.buffer)
            }
            // gpuVertex is the base vertex, so every mesh reuses the same indices starting at 0.
            pass.drawIndexed(m.gpuVertex, 0, m.vertexCount / 4 * 6, 1)
            bound = arena
        }
        return true
    }

    @JvmStatic
    fun endFrame(realFrame: Boolean) {
        submitted = false
        if (dirtyArenas.isNotEmpty()) upload()
        // byDraw must be cleared before recycleLists, since its values are the lists that get
        // cleared and reused.
        if (byDraw.isNotEmpty()) byDraw.clear()
        if (usedLists.isNotEmpty()) recycleLists()
        pass++
        if (!realFrame || GuiTargetRedirect.target != null) return
        frame++
        frameNanos = System.nanoTime()
        if (frame < scanAt) return
        var next = Int.MAX_VALUE
        var kept = 0
        for (i in alive.indices) {
            val m = alive[i]
            val staleFrames = frame - m.lastDrawn > RELEASE_FRAMES
            // Both limits must pass: more than RELEASE_FRAMES real frames and more than
            // RELEASE_NANOS undrawn, so neither a fast nor a slow frame rate frees meshes still in
            // use.
            if (staleFrames && frameNanos - m.lastDrawnNanos > RELEASE_NANOS) {
                release(m.gpu as Arena, m.gpuVertex, m.vertexCount)
                m.gpu = null
            } else {
                // A mesh stale by frames but not yet by time is rechecked RELEASE_FRAMES later;
                // any other mesh at the first frame where it can be frame-stale (lastDrawn 5 gives
                // 16).
                next = minOf(next, if (staleFrames) frame + RELEASE_FRAMES else m.lastDrawn + RELEASE_FRAMES + 1)
                // Survivors are compacted in place, keeping their order.
                alive[kept++] = m
            }
        }
        while (alive.size > kept) {
            alive.removeAt(alive.size - 1)
        }
        scanAt = next
    }

    private fun upload() {
        for (i in dirtyArenas.indices) {
            dirtyArenas[i].upload()
        }
        dirtyArenas.clear()
    }

    private fun release(arena: Arena, at: Int, n: Int) {
        arena.free(at, n)
        if (arena.live > 0) return
        val list = arenas[arena.stride] ?: return
        // Keep the last empty arena of a stride unless it is oversized; release any others.
        if (list.size > 1 || arena.buffer.size() > ARENA_BYTES) {
            list.remove(arena); arena.close()
            // Drops the stride entry so capture makes a fresh list.
            if (list.isEmpty()) arenas.remove(arena.stride)
        }
    }
}
