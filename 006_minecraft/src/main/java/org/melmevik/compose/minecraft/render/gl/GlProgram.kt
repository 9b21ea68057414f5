package org.melmevik.compose.minecraft.render.gl

import java.nio.ByteOrder
import kotlin.math.roundToInt
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL13
import org.lwjgl.opengl.GL14
import org.lwjgl.opengl.GL15
import org.lwjgl.opengl.GL20
import org.lwjgl.opengl.GL30
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfileCounter
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Shared shader program, vertex buffers and index buffer used to draw
 * textured, vertex-colored quad batches.
 */
object GlProgram {
    private val LOG: Logger = LoggerFactory.getLogger(GlProgram::class.java)
    /**
     * Bytes per vertex: x, y, u, v as 4-byte floats (16), plus 4 color bytes.
     */
    private const val STRIDE = 20
    private var program = 0

    private var pending: GlShaderJob? = null

    private var core = false

    private var alphaTest = false

    private var vao = 0
    private var vaoReady = false

    /** A GL vertex buffer, the batch list last uploaded into it (compared by
     *  identity) and its capacity in vertices. */
    class Vbo {
        var id = 0
        var uploaded: List<Batch>? = null
        var size = 0
    }

    private val retained = ArrayList<Vbo>()
    private val keptVbo = Vbo()
    private val scratchVbo = Vbo()

    /** Vertices of the live segments in [draw], re-uploaded on every call. */
    private val liveVbo = Vbo()

    /**
     * Buffer holding the batches [drawArena] sees on consecutive frames: a
     * batch is written once and drawn from its spot while it stays, new ones
     * are appended, and the whole arena is rebuilt when it runs out of room
     * or holds too many dead vertices.
     */
    private val arenaVbo = Vbo()

    /** Vertices of the arena claimed this generation, dead or alive. */
    private var arenaUsed = 0

    /** The arena's current generation; a batch with another [Batch.arenaGen]
     *  is not in the arena. */
    private var arenaGen = 0

    /** Frame counter advanced by [endFrame]; batches record it in [Batch.seen]. */
    private var arenaFrame = 0L

    /** `arenaFrame` when the garbage test last ran, so it runs once per frame
     *  however many lists are drawn that frame. */
    private var arenaChecked = -1L

    /** Arena vertices drawn so far this frame. */
    private var arenaLive = 0

    /** `arenaLive` of the previous frame. */
    private var arenaPrevLive = 0

    private val arenaAdds = ArrayList<Batch>()

    /** The buffer the attribute pointers point into, and the one [rebind]
     *  restores. */
    private var boundVbo = -1
    private var drawVbo = 0

    /** Smallest arena size, in vertices. */
    private const val MIN_ARENA = 16 * 1024

    /** Generation no batch has, so [upload] skips nothing by default. */
    private const val NO_GEN = Int.MIN_VALUE
    private var ibo = 0
    private var iboQuads = 0

    private var uScale = 0
    private var uOffset = 0
    private var uPremul = 0

    // the current frame's pixel-to-clip-space transform.
    var scaleX = 0f
        private set
    var scaleY = 0f
        private set
    var offsetX = 0f
        private set
    var offsetY = 0f
        private set

    /** The frame transform for fragment stages: origin x and y, then the x
     *  and y direction of one pixel step. */
    val frag = FloatArray(4)

    // last-uploaded transform, so glUniform2f only fires on a real change.
    private var sentScaleX = Float.NaN
    private var sentScaleY = Float.NaN
    private var sentOffsetX = Float.NaN
    private var sentOffsetY = Float.NaN

    // the current frame's geometry, restored by [rebind].
    private var drawW = 0
    private var drawH = 0
    private var drawTopDown = false
    private var drawOx = 0f
    private var drawOy = 0f

    // bind churn suppression — only touch GL state that actually changed.
    private var boundTex = -1
    private var boundPremul = -1

    // source/destination GL blend factor pairs, indexed by a batch's blend mode.
    private var boundBlend = 0
    private val blendFactors = intArrayOf(
        GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA,
        GL11.GL_ONE, GL11.GL_ZERO,
        GL11.GL_ZERO, GL11.GL_ONE_MINUS_SRC_ALPHA,
        GL11.GL_ZERO, GL11.GL_SRC_ALPHA,
        GL11.GL_ONE, GL11.GL_ONE,
        GL11.GL_DST_ALPHA, GL11.GL_ZERO,
        GL11.GL_ONE_MINUS_DST_ALPHA, GL11.GL_ZERO,
        GL11.GL_DST_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
        GL11.GL_ONE_MINUS_DST_ALPHA, GL11.GL_ONE,
        GL11.GL_ONE_MINUS_DST_ALPHA, GL11.GL_SRC_ALPHA,
        GL11.GL_ONE_MINUS_DST_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
        GL11.GL_ZERO, GL11.GL_SRC_COLOR,
        GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_COLOR,
    )

    private var vertexData = BufferUtils.createByteBuffer(64 * 1024)
    private var vertexInts = vertexData.asIntBuffer()
    private var scratch = IntArray(vertexData.capacity() / 4)
    // host byte order decides how colors are laid out for upload.
    private val LITTLE = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN

    // the same shaders in two notations: GLSL 1.50 (core) and GLSL 1.20
    // (legacy); [startJob] picks by the driver's GLSL version.
    const val VS_150 = "#version 150\n" +
        "in vec2 aPos; in vec2 aUv; in vec4 aColor;\n" +
        "uniform vec2 uScale; uniform vec2 uOffset;\n" +
        "out vec2 vUv; out vec4 vColor;\n" +
        "void main() { vUv = aUv; vColor = aColor; gl_Position = vec4(aPos * uScale + uOffset, 0.0, 1.0); }\n"

    // premultiplies the result unless the batch says it already is (uPremul).
    private const val FS_150 = "#version 150\n" +
        "in vec2 vUv; in vec4 vColor;\n" +
        "uniform sampler2D uTex; uniform int uPremul;\n" +
        "out vec4 fragColor;\n" +
        "void main() { vec4 c = texture(uTex, vUv) * vColor; " +
        "fragColor = uPremul == 1 ? c : vec4(c.rgb * c.a, c.a); }\n"

    const val VS_120 = "#version 120\n" +
        "attribute vec2 aPos; attribute vec2 aUv; attribute vec4 aColor;\n" +
        "uniform vec2 uScale; uniform vec2 uOffset;\n" +
        "varying vec2 vUv; varying vec4 vColor;\n" +
        "void main() { vUv = aUv; vColor = aColor; gl_Position = vec4(aPos * uScale + uOffset, 0.0, 1.0); }\n"

    private const val FS_120 = "#version 120\n" +
        "varying vec2 vUv; varying vec4 vColor;\n" +
        "uniform sampler2D uTex; uniform int uPremul;\n" +
        "void main() { vec4 c = texture2D(uTex, vUv) * vColor; " +
        "gl_FragColor = uPremul == 1 ? c : vec4(c.rgb * c.a, c.a); }\n"

    init {
        GlFrames.ensure()
    }

    /**
     * Ends the arena's frame: advances the frame counter and keeps this
     * frame's live vertex count as the previous frame's.
     */
    fun endFrame() {
        // Must run once per frame: promotion into the arena compares `seen` with `arenaFrame - 1`.
        arenaFrame++
        arenaPrevLive = arenaLive
        arenaLive = 0
    }

    /**
     * Starts building the shaders in the background and, once the build is
     * ready, finishes setting up the program. Returns whether the program is
     * usable. The caller's current program is left bound.
     */
    fun warm(): Boolean {
        if (program != 0) return true
        val job = pending ?: run {
            pending = startJob(); return false
        }
        if (!job.ready) return false
        val previous = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM)
        try {
            init()
        } finally {
            // [init] leaves its own program bound; this puts the caller's program back, even if
            // setup throws.
            GL20.glUseProgram(previous)
        }
        return true
    }

    /** Starts compiling the shader pair matching the driver's GLSL version. */
    private fun startJob(): GlShaderJob {
        core = isCoreGlsl(glslVersion())
        val vs = if (core) VS_150 else VS_120
        val fs = if (core) FS_150 else FS_120
        return GlShaderJob("GL", vs, fs, "aPos", "aUv", "aColor")
    }

    private fun init() {
        val glsl = glslVersion()
        // use the job [warm] started, or build now
        val prebuilt = pending ?: startJob()
        pending = null
        alphaTest = hasAlphaTest()
        val p = prebuilt.finish()

        uScale = GL20.glGetUniformLocation(p, "uScale")
        uOffset = GL20.glGetUniformLocation(p, "uOffset")
        uPremul = GL20.glGetUniformLocation(p, "uPremul")

        GL20.glUseProgram(p)
        GL20.glUniform1i(GL20.glGetUniformLocation(p, "uTex"), 0)

        keptVbo.id = GL15.glGenBuffers()
        scratchVbo.id = GL15.glGenBuffers()
        liveVbo.id = GL15.glGenBuffers()
        arenaVbo.id = GL15.glGenBuffers()
        ibo = GL15.glGenBuffers()
        if (core) vao = GL30.glGenVertexArrays()
        program = p
        LOG.info("PolyCompose GL renderer ready (GLSL {}, {})", glsl, if (core) "150" else "120")
    }

    /**
     * A null version string falls back to the legacy 1.20 shaders.
     */
    fun glslVersion(): String = GL11.glGetString(GL20.GL_SHADING_LANGUAGE_VERSION) ?: "1.20"

    /** whether a GLSL version string supports the core-profile GLSL 1.50 notation. */
    fun isCoreGlsl(glsl: String): Boolean {
        val parts = glsl.substringBefore(' ').split('.')
        // "4.60 NVIDIA" gives 400 + 60 = 460, "1.5" pads to 150, and "1.20" gives 120. A string
        // not starting with a number throws NumberFormatException.
        return parts[0].toInt() * 100 + parts.getOrElse(1) { "0" }.take(2).padEnd(2, '0').toInt() >= 150
    }

    /** whether the context still has the fixed-function alpha test
     *  (a compatibility profile, or a version before 3.1). */
    fun hasAlphaTest(): Boolean {
        val caps = GL.getCapabilities()
        return caps.GL_ARB_compatibility || !caps.OpenGL31
    }

    /** Takes [b] out of the arena and forgets what every buffer holds, so
     *  the next draws upload again. */
    fun invalidate(b: Batch) {
        // With `seen` reset, the batch must again appear on two frames in a row before it rejoins
        // the arena.
        b.arenaGen = -1
        b.seen = -1
        keptVbo.uploaded = null
        scratchVbo.uploaded = null
        for (r in retained) r.uploaded = null
    }

    /** drops every buffer's record of holding [batches]. */
    fun forget(batches: List<Batch>) {
        if (keptVbo.uploaded === batches) keptVbo.uploaded = null
        if (scratchVbo.uploaded === batches) scratchVbo.uploaded = null
        for (r in retained) if (r.uploaded === batches) r.uploaded = null
    }

    /**
     * Creates a caller-owned [Vbo], tracked so [invalidate] and [forget]
     * reach it; free it with [release].
     */
    fun retain(): Vbo = Vbo().also { retained.add(it) }

    /** Deletes a buffer made by [retain]. */
    fun release(vbo: Vbo) {
        // Removed first, so [invalidate] and [forget] no longer touch it.
        retained.remove(vbo)
        if (vbo.id != 0) GL15.glDeleteBuffers(vbo.id)
        vbo.id = 0
        vbo.uploaded = null
        vbo.size = 0
    }

    /**
     * Draws [batches], with each of the [live] segments drawn right before the
     * batch at its index.
     *
     * @param kept upload into the shared kept buffer instead of the scratch one;
     * either is only re-uploaded when [batches] is another list or grew. [target]
     * overrides both.
     */
    fun draw(
        batches: List<Batch>, w: Int, h: Int, topDown: Boolean,
        live: List<Segment> = emptyList(), kept: Boolean = false,
        ox: Float = 0f, oy: Float = 0f, glass: Int = -1, target: Vbo? = null,
    ) {
        // Builds the program now if [warm] has not finished.
        if (program == 0) init()

        val staticVerts = vertexCount(batches)
        val liveVerts = live.sumOf { vertexCount(it.batches) }

        GL20.glUseProgram(program)

        bindVertexState()

        val vbo = target ?: if (kept) keptVbo else scratchVbo
        if (vbo.id == 0) vbo.id = GL15.glGenBuffers()
        var bound = -1
        // The record only holds while a list is not changed in place; [invalidate] and [forget]
        // clear it. `vbo.size` is in vertices and is only set on upload.
        if (staticVerts > 0 && (batches !== vbo.uploaded || staticVerts > vbo.size)) {
            // re-upload only when the list changed or outgrew the buffer.
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo.id)
            bound = vbo.id
            vbo.size = staticVerts
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vbo.size.toLong() * STRIDE, GL15.GL_STREAM_DRAW)
            upload(0, batches)
            vbo.uploaded = batches
        }
        // live segments go into their own buffer, uploaded on every call.
        if (liveVerts > 0) {
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, liveVbo.id)
            bound = liveVbo.id
            // Never shrinks. glBufferData replaces the storage on every call before the rewrite.
            liveVbo.size = maxOf(liveVerts, liveVbo.size)
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, liveVbo.size.toLong() * STRIDE, GL15.GL_STREAM_DRAW)
            var at = 0
            for (s in live) if (s.batches.isNotEmpty()) at += upload(at, s.batches)
        }
        // point the attributes at the buffer that is drawn first.
        val first = if (staticVerts <= 0 && liveVerts != 0) liveVbo.id else vbo.id
        if (bound != first) GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, first)
        // Recording the first buffer lets `use` skip rebinding it for the first draw.
        boundVbo = first
        drawVbo = first
        attribPointers()

        // Each buffer's quads are numbered from 0, so one index range sized to the larger buffer
        // serves both.
        ensureIndices(maxOf(staticVerts, liveVerts) / 4)
        setupState(w, h, topDown, ox, oy)
        GlGlass.begin(glass, w, h)

        // each live segment draws right before the batch at its index, or
        // after the last batch when its index is the list's size.
        try {
            var at = 0
            var liveAt = 0
            var seg = 0
            // The loop runs to batches.size inclusive, so segments at the end can still draw.
            // Segments must be sorted by `at`: one whose `at` is below an earlier segment's, or
            // above batches.size, is never reached.
            for (i in 0..batches.size) {
                while (seg < live.size && live[seg].at == i) {
                    val s = live[seg++]
                    if (s.batches.isEmpty()) continue
                    use(liveVbo.id)
                    for (b in s.batches) {
                        drawBatch(b, liveAt)
                        // `liveAt` and `at` count quads, not vertices, matching drawBatch's
                        // `first`.
                        liveAt += b.colors.size / 4
                    }
                }
                if (i == batches.size) break
                use(vbo.id)
                val b = batches[i]
                drawBatch(b, at)
                at += b.colors.size / 4
            }
        } finally {
            GlGlass.end()
        }

        unbindVertexState()
    }

    /**
     * Counts vertices, one color per vertex.
     */
    private fun vertexCount(batches: List<Batch>): Int {
        var n = 0
        for (b in batches) n += b.colors.size
        return n
    }

    // a VAO remembers the enabled arrays and the index buffer, so core
    // contexts set them up only once.
    private fun bindVertexState() {
        if (core) {
            GL30.glBindVertexArray(vao)
            if (vaoReady) return
            vaoReady = true
        }
        GL20.glEnableVertexAttribArray(0)
        GL20.glEnableVertexAttribArray(1)
        GL20.glEnableVertexAttribArray(2)
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, ibo)
    }

    /**
     * In the legacy path, the arrays are disabled so later GL code is not left reading them; bound
     * buffers are left as they are.
     */
    private fun unbindVertexState() {
        if (core) {
            GL30.glBindVertexArray(0)
            return
        }
        GL20.glDisableVertexAttribArray(0)
        GL20.glDisableVertexAttribArray(1)
        GL20.glDisableVertexAttribArray(2)
    }

    private inline fun eachBatch(batches: List<Batch>, live: List<Segment>, action: (Batch) -> Unit) {
        for (b in batches) action(b)
        for (s in live) for (b in s.batches) action(b)
    }

    /**
     * Draws like [draw], but keeps batches that show up on consecutive frames
     * in the arena buffer, so they are uploaded once; everything else is
     * streamed through the scratch buffer.
     */
    fun drawArena(batches: List<Batch>, w: Int, h: Int, topDown: Boolean, live: List<Segment>, glass: Int = -1) {
        if (program == 0) init()

        // count what already sits in the arena and what was drawn last frame
        // and would join it now.
        val frame = arenaFrame
        val gen = arenaGen
        var keep = 0
        var add = 0
        for (b in batches) {
            if (b.arenaGen == gen) keep += b.colors.size
            else if (b.seen == frame - 1) add += b.colors.size
        }
        for (s in live) for (b in s.batches) {
            if (b.arenaGen == gen) keep += b.colors.size
            else if (b.seen == frame - 1) add += b.colors.size
        }
        // once per frame, rebuild when the dead vertices outweigh the live set;
        // always rebuild when the newcomers don't fit.
        val firstThisFrame = arenaChecked != frame
        arenaChecked = frame
        // A batch joins the arena only on its second frame in a row: `add` counts batches stamped
        // with the previous frame, so a batch drawn once streams through scratch. `arenaUsed -
        // arenaPrevLive` estimates the dead vertices. With arenaUsed 100000 and arenaPrevLive
        // 30000, the 70000 dead exceed max(30000, keep, 16384), so the arena is rebuilt.
        val garbage = firstThisFrame && arenaUsed - arenaPrevLive > maxOf(arenaPrevLive, keep, MIN_ARENA)
        val rebuild = arenaUsed + add > arenaVbo.size || garbage
        if (rebuild) {
            // A new generation makes every stored `arenaAt` stale at once. Batches of the old
            // generation are then rewritten through `adds`, because their test below matches
            // `gen`.
            arenaGen++
            arenaLive = 0
        }
        val newGen = arenaGen
        // batches to write into the arena: the kept ones again after a
        // rebuild, plus last frame's newcomers.
        val adds = arenaAdds
        adds.clear()
        // The `!= newGen` test stops a batch that appears twice, in this list or a live segment,
        // from being written into the arena twice.
        for (b in batches) if (b.arenaGen != newGen && (b.arenaGen == gen || b.seen == frame - 1)) {
            b.arenaGen = newGen
            adds.add(b)
        }
        for (s in live) for (b in s.batches) if (b.arenaGen != newGen && (b.arenaGen == gen || b.seen == frame - 1)) {
            b.arenaGen = newGen
            adds.add(b)
        }

        // the rest streams through the scratch buffer; every batch is stamped
        // with this frame.
        var scratchVerts = 0
        for (b in batches) {
            if (b.arenaGen != newGen) scratchVerts += b.colors.size
            else if (b.seen != frame) arenaLive += b.colors.size
            b.seen = frame
        }
        var liveVerts = 0
        for (s in live) for (b in s.batches) {
            if (b.arenaGen != newGen) liveVerts += b.colors.size
            else if (b.seen != frame) arenaLive += b.colors.size
            b.seen = frame
        }

        GL20.glUseProgram(program)
        bindVertexState()
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, arenaVbo.id)
        if (rebuild) {
            val need = vertexCount(adds)
            // later lists of this frame will bring their batches back too.
            val others = if (firstThisFrame) 0 else arenaPrevLive
            // The size always exceeds twice need + others. With 10000, highestOneBit gives 8192,
            // and shl 2 gives 32768. The inner maxOf avoids highestOneBit(0), which is 0.
            arenaVbo.size = maxOf(Integer.highestOneBit(maxOf(need + others, 1)) shl 2, MIN_ARENA)
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, arenaVbo.size.toLong() * STRIDE, GL15.GL_DYNAMIC_DRAW)
            arenaUsed = 0
        }
        if (adds.isNotEmpty()) {
            var at = arenaUsed
            for (b in adds) {
                // `arenaAt` is in vertices; draws divide it by 4 to get a quad index. Batches must
                // therefore hold whole quads (colors.size a multiple of 4) for the offsets to stay
                // aligned.
                b.arenaAt = at
                at += b.colors.size
            }
            upload(arenaUsed, adds)
            arenaUsed = at
            adds.clear()
        }

        // static batches first, then the live segments, all outside the arena.
        val scratchSize = scratchVerts + liveVerts
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, scratchVbo.id)
        if (scratchSize > 0) {
            scratchVbo.size = maxOf(scratchSize, scratchVbo.size)
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, scratchVbo.size.toLong() * STRIDE, GL15.GL_STREAM_DRAW)
            // Scratch now holds this call's mix of batches, so the identity record [draw] relies
            // on is no longer valid.
            scratchVbo.uploaded = null
            // Arena batches are skipped here, so the scratch layout is the static non-arena
            // batches followed by the live ones. This is why `liveFirst` starts at `scratchVerts /
            // 4`.
            var at = if (scratchVerts > 0) upload(0, batches, newGen) else 0
            for (s in live) if (s.batches.isNotEmpty()) at += upload(at, s.batches, newGen)
        }

        // Arena batches index up to the arena's size, and scratch batches up to scratch's, so the
        // index buffer must cover the larger of the two.
        ensureIndices(maxOf(arenaVbo.size, scratchVbo.size) / 4)
        setupState(w, h, topDown, 0f, 0f)
        GlGlass.begin(glass, w, h)

        // same order as [draw]; each batch draws from the arena or scratch.
        try {
            // Forces the first `use` to bind a buffer and set the attribute pointers; scratch is
            // bound here, but no pointers have been set for it yet.
            boundVbo = -1
            var scratchFirst = 0
            var liveFirst = scratchVerts / 4
            var seg = 0
            for (i in 0..batches.size) {
                while (seg < live.size && live[seg].at == i) {
                    for (b in live[seg++].batches) {
                        if (b.arenaGen == newGen) {
                            use(arenaVbo.id)
                            drawBatch(b, b.arenaAt / 4)
                        } else {
                            use(scratchVbo.id)
                            drawBatch(b, liveFirst)
                            liveFirst += b.colors.size / 4
                        }
                    }
                }
                if (i == batches.size) break
                val b = batches[i]
                if (b.arenaGen == newGen) {
                    use(arenaVbo.id)
                    drawBatch(b, b.arenaAt / 4)
                } else {
                    use(scratchVbo.id)
                    drawBatch(b, scratchFirst)
                    scratchFirst += b.colors.size / 4
                }
            }
        } finally {
            GlGlass.end()
        }
        unbindVertexState()
    }

    /** Switches the array buffer the draws read, re-pointing the attributes;
     *  does nothing if it is already bound. */
    private fun use(id: Int) {
        if (boundVbo == id) return
        boundVbo = id
        drawVbo = id
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, id)
        attribPointers()
    }

    private fun attribPointers() {
        GL20.glVertexAttribPointer(0, 2, GL11.GL_FLOAT, false, STRIDE, 0L)
        GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, STRIDE, 8L)
        // normalized: the four color bytes reach the shader as 0..1 floats.
        GL20.glVertexAttribPointer(2, 4, GL11.GL_UNSIGNED_BYTE, true, STRIDE, 16L)
    }

    /**
     * Restores the current frame's draw state after other code used GL
     * mid-frame: the framebuffer [fbo], viewport, program, vertex state, and
     * the transform and fixed-function state from [setupState].
     */
    fun rebind(fbo: Int) {
        GlFbo.bind(GL30.GL_FRAMEBUFFER, fbo)
        GL11.glViewport(0, 0, drawW, drawH)
        GL20.glUseProgram(program)
        if (core) {
            GL30.glBindVertexArray(vao)
        } else {
            // Without a VAO, other GL code may have changed the buffer binding and attribute
            // arrays, so all of them are set again.
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, drawVbo)
            GL20.glEnableVertexAttribArray(0)
            GL20.glEnableVertexAttribArray(1)
            GL20.glEnableVertexAttribArray(2)
            attribPointers()
        }
        setupState(drawW, drawH, drawTopDown, drawOx, drawOy)
    }

    /** Uploads the frame's transform + fixed-function state (caller has the program bound). */
    private fun setupState(w: Int, h: Int, topDown: Boolean, ox: Float, oy: Float) {
        drawW = w
        drawH = h
        drawTopDown = topDown
        drawOx = ox
        drawOy = oy
        // see `frag` for the packing
        frag[0] = ox
        frag[1] = if (topDown) oy else h + oy
        frag[2] = 1f
        frag[3] = if (topDown) 1f else -1f
        // 2/w: NDC spans 2 units for w pixels.
        scaleX = 2f / w
        // top-down: y=0 is the top edge. Flip vs OpenGL's y-up clip space.
        scaleY = if (topDown) 2f / h else -2f / h
        // Example: w = 800 and ox = 0 give scaleX 0.0025 and offsetX -1, so pixel 800 maps to 1.
        // With ox = 100, offsetX is -1.25 and pixel 100 lands on the left edge.
        offsetX = -1f - ox * 2f / w
        // With topDown false and h = 600, y = 0 maps to 1 and y = 600 maps to -1. With topDown
        // true, y = 0 maps to -1.
        offsetY = if (topDown) -1f - oy * 2f / h else 1f + oy * 2f / h
        // The NaN start values compare unequal to everything, so the first call always uploads.
        if (scaleX != sentScaleX || scaleY != sentScaleY) {
            GL20.glUniform2f(uScale, scaleX, scaleY)
            sentScaleX = scaleX; sentScaleY = scaleY
        }
        if (offsetX != sentOffsetX || offsetY != sentOffsetY) {
            GL20.glUniform2f(uOffset, offsetX, offsetY)
            sentOffsetX = offsetX; sentOffsetY = offsetY
        }
        GL11.glDisable(GL11.GL_CULL_FACE)
        GL11.glDisable(GL11.GL_DEPTH_TEST)
        GL11.glDisable(GL11.GL_STENCIL_TEST)
        GL11.glDisable(GL11.GL_SCISSOR_TEST)
        // GL_ALPHA_TEST does not exist without compatibility on 3.1+, so disabling it there would
        // raise a GL error.
        if (alphaTest) GL11.glDisable(GL11.GL_ALPHA_TEST)
        GL11.glColorMask(true, true, true, true)
        GL11.glEnable(GL11.GL_BLEND)
        GL14.glBlendEquation(GL14.GL_FUNC_ADD)
        // blend mode 0 of [blendFactors]
        GL14.glBlendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA)
        GL13.glActiveTexture(GL13.GL_TEXTURE0)
        boundTex = -1
        // The blend function above is mode 0, so this tracking value is set to match.
        // `boundPremul` is not reset, because the uniform keeps its value in the program.
        boundBlend = 0
    }

    private fun drawBatch(b: Batch, first: Int) {
        if (FrameProfiler.enabled) {
            FrameProfiler.count(ProfileCounter.Batches, 1L)
            FrameProfiler.count(ProfileCounter.Vertices, b.colors.size.toLong())
        }
        // glint and glass batches draw with their own programs and state.
        val key = b.texture
        if (key is GlGlint.Key) {
            boundTex = -1  // the glint binds its own texture
            if (GlGlint.prepare(key)) {
                // The offset is in bytes: 6 indices per quad at 4 bytes each. With first = 10
                // quads it is 240, starting at vertex 40 of the bound buffer. The indices are
                // buffer-relative, because the attribute pointers start at offset 0.
                GL11.glDrawElements(GL11.GL_TRIANGLES, b.colors.size / 4 * 6, GL11.GL_UNSIGNED_INT, first * 6L * 4L)
                GlGlint.finish()
            }
            GL20.glUseProgram(program)
            // The next regular batch sets its blend function again, because the glint may have
            // changed it.
            boundBlend = -1
            return
        }
        if (key is GlGlass.Key) {
            boundTex = -1  // the effects bind their own textures
            if (GlEffects.prepare(key.spec)) {
                GL11.glDrawElements(GL11.GL_TRIANGLES, b.colors.size / 4 * 6, GL11.GL_UNSIGNED_INT, first * 6L * 4L)
                GlEffects.finish()
            }
            GL20.glUseProgram(program)
            boundBlend = -1  // the effects leave their own blend state
            return
        }
        if (b.blend != boundBlend) {
            // Two entries per mode and 13 pairs, so `blend` must be 0..12. The same pair is used
            // for color and alpha.
            val o = b.blend * 2
            GL14.glBlendFuncSeparate(blendFactors[o], blendFactors[o + 1], blendFactors[o], blendFactors[o + 1])
            boundBlend = b.blend
        }
        val tex = GlTextures.id(b.texture)
        if (tex != boundTex) {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex)
            boundTex = tex
        }
        val premul = if (b.premultiplied) 1 else 0
        if (premul != boundPremul) {
            GL20.glUniform1i(uPremul, premul)
            boundPremul = premul
        }

        // when the texture can't be given nearest filtering itself, switch it
        // for this draw only and back to linear after.
        val swap = !GlTextures.filter(key, b.nearest) && b.nearest
        if (swap) filter(GL11.GL_NEAREST)
        GL11.glDrawElements(GL11.GL_TRIANGLES, b.colors.size / 4 * 6, GL11.GL_UNSIGNED_INT, first * 6L * 4L)
        if (swap) filter(GL11.GL_LINEAR)
    }

    private fun filter(mode: Int) {
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, mode)
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, mode)
    }

    /**
     * Writes the vertices of [batches] (skipping those of generation
     * [skipGen]) into the bound array buffer at vertex [at], interleaved as
     * x, y, u, v floats and four color bytes. Returns the vertices written.
     */
    private fun upload(at: Int, batches: List<Batch>, skipGen: Int = NO_GEN): Int {
        var n = 0
        for (b in batches) if (b.arenaGen != skipGen) n += b.colors.size
        if (vertexData.capacity() < n * STRIDE) {
            // highestOneBit(x) shl 1 always exceeds x. With 5000 vertices, 100000 bytes grows to
            // 131072. `scratch` is sized with it and holds 5 ints per vertex.
            val cap = Integer.highestOneBit(n * STRIDE) shl 1
            vertexData = BufferUtils.createByteBuffer(cap)
            vertexInts = vertexData.asIntBuffer()
            scratch = IntArray(vertexData.capacity() / 4)
        }
        val out = scratch
        var k = 0
        for (b in batches) {
            if (b.arenaGen == skipGen) continue
            val v = b.verts
            val c = b.colors
            var i = 0
            while (i < c.size) {
                val j = i * 4
                out[k] = v[j].toRawBits()
                out[k + 1] = v[j + 1].toRawBits()
                out[k + 2] = v[j + 2].toRawBits()
                out[k + 3] = v[j + 3].toRawBits()
                // 0xAARRGGBB in, bytes R, G, B, A in memory: swap red and blue
                // on little-endian hosts, rotate alpha to the end on big-endian.
                val p = c[i]
                // Example: 0xFF112233 becomes 0xFF332211 on little-endian, and 0x112233FF on
                // big-endian. Either way the bytes in memory are 11 22 33 FF.
                out[k + 4] = if (LITTLE) (p and 0xFF00FF.inv()) or ((p shr 16) and 0xFF) or ((p and 0xFF) shl 16)
                else (p shl 8) or (p ushr 24)
                k += 5
                i++
            }
        }
        vertexInts.clear()
        vertexInts.put(out, 0, k)
        vertexData.clear()
        // Limits the upload to the bytes written this call, not the whole buffer.
        vertexData.limit(n * STRIDE)
        GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, at.toLong() * STRIDE, vertexData)
        return n
    }

    private fun ensureIndices(quads: Int) {
        if (quads <= iboQuads) return
        val grown = quads.coerceAtLeast(256)
        // A power of two is always doubled: 256 quads becomes 512, and 300 also becomes 512, which
        // is 3072 indices. The buffer is written to whatever GL_ELEMENT_ARRAY_BUFFER is bound, so
        // [bindVertexState] must run first.
        val n = Integer.highestOneBit(grown) shl 1
        val idx = BufferUtils.createIntBuffer(n * 6)
        for (q in 0 until n) {
            val v = q * 4
            // two triangles per quad
            idx.put(v).put(v + 1).put(v + 2).put(v).put(v + 2).put(v + 3)
        }
        idx.flip()
        GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, idx, GL15.GL_STATIC_DRAW)
        iboQuads = n
    }

    /**
     * Quads sharing one texture and draw state.
     *
     * @param colors per-vertex color, `0xAARRGGBB`.
     */
    class Batch(
        val texture: Any,
        val premultiplied: Boolean,
        val nearest: Boolean,
        val verts: FloatArray,   // 4 * colors.size: x, y, u, v per vertex
        val colors: IntArray,    // per-vertex ARGB
        val blend: Int = 0,      // index into the blend factor pairs
    ) {
        /** Vertex offset of this batch in the arena, valid while [arenaGen]
         *  is the arena's generation. */
        @JvmField
        var arenaAt = 0

        /**
         * -1 is never the arena's generation, which starts at 0, so a new batch is not in the
         * arena.
         */
        @JvmField
        var arenaGen = -1

        /** The last arena frame this batch was drawn in. */
        @JvmField
        var seen = -1L

        /** This batch with blend mode [mode]; itself if unchanged. */
        fun blended(mode: Int): Batch =
            if (mode == blend) this else Batch(texture, premultiplied, nearest, verts, colors, mode)

        /** A copy with every vertex moved by [dx], [dy]. */
        fun shifted(dx: Float, dy: Float): Batch {
            // Only `verts` is copied; the copy shares `colors` with this batch.
            val v = verts.copyOf()
            var i = 0
            while (i < colors.size) {
                v[i * 4] += dx
                v[i * 4 + 1] += dy
                i++
            }
            return Batch(texture, premultiplied, nearest, v, colors, blend)
        }

        /** A copy with every vertex color's opacity scaled by [alpha]. */
        fun faded(alpha: Float): Batch {
            val c = IntArray(colors.size)
            var i = 0
            while (i < c.size) {
                val p = colors[i]
                // Example: premultiplied 0x80FF8000 at alpha 0.5 becomes 0x40804000. Straight
                // colors keep RGB and scale only alpha. Every channel is clamped, so alpha above 1
                // caps at 255.
                c[i] = if (premultiplied) {
                    // premultiplied colors scale every channel with alpha.
                    (((p ushr 24) * alpha).roundToInt().coerceIn(0, 255) shl 24) or
                        ((((p ushr 16) and 0xFF) * alpha).roundToInt().coerceIn(0, 255) shl 16) or
                        ((((p ushr 8) and 0xFF) * alpha).roundToInt().coerceIn(0, 255) shl 8) or
                        (((p and 0xFF) * alpha).roundToInt().coerceIn(0, 255))
                } else {
                    (((p ushr 24) * alpha).roundToInt().coerceIn(0, 255) shl 24) or (p and 0xFFFFFF)
                }
                i++
            }
            return Batch(texture, premultiplied, nearest, verts, c, blend)
        }

        /** Whether [o] draws with the same texture, premultiplication, filter and blend. */
        fun sameKey(o: Batch) = texture === o.texture && premultiplied == o.premultiplied &&
            nearest == o.nearest && blend == o.blend

        companion object {
            /** Concatenates the vertices of [list] into one batch with the
             *  state of its first element. */
            fun merge(list: List<Batch>): Batch {
                // An empty list throws at `list[0]`. Each batch contributes exactly colors.size *
                // 4 floats, and the other batches' texture, filter and blend are ignored.
                var n = 0
                for (b in list) n += b.colors.size
                val verts = FloatArray(n * 4)
                val colors = IntArray(n)
                var j = 0
                for (b in list) {
                    b.verts.copyInto(verts, j * 4, 0, b.colors.size * 4)
                    b.colors.copyInto(colors, j)
                    j += b.colors.size
                }
                val f = list[0]
                return Batch(f.texture, f.premultiplied, f.nearest, verts, colors, f.blend)
            }
        }
    }

    /**
     * Batches drawn from their own buffer right before the batch at index
     * [at] of the main list.
     */
    class Segment(@JvmField var at: Int, @JvmField var batches: List<Batch>)
}
