package org.melmevik.compose.minecraft.render.gl

import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL12
import org.lwjgl.opengl.GL15
import org.lwjgl.opengl.GL20
import org.lwjgl.opengl.GL30
import org.melmevik.compose.host.BackdropSample
import org.melmevik.compose.minecraft.render.ColorMath
import org.melmevik.compose.minecraft.render.EffectParams
import org.melmevik.compose.profile.FrameProfiler
import org.melmevik.compose.profile.ProfileCounter
import org.melmevik.compose.render.PolyBackdrop
import org.melmevik.compose.render.PolyEffect
import org.melmevik.compose.render.PolyEffectChain
import org.melmevik.compose.render.PolyEffectShader
import org.melmevik.compose.render.PolyLiquidSamples
import org.melmevik.compose.render.PolyTessellator
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The backdrop and layer effect compositor: copies the backdrop behind a surface, runs its texture stages in pooled
 * render targets and leaves the main compositor bound so the surface's own draw composites the result.
 */
@Suppress("unused")
object GlEffects {

    /**
     * One effect draw in window space ([x0],[y0]..[x1],[y1]), built by [Companion.backdrop], [Companion.legacy] or
     * [Companion.layer].
     *
     * [frost] is the sigma-derived blur the composite applies itself when a small trailing [PolyEffect.Blur] was lifted
     * out of [stages] next to a refraction.
     */
    class Spec private constructor(
        val x0: Float, val y0: Float, val x1: Float, val y1: Float,
        val radius: Float, val scale: Float, val source: Int, val downscale: Int, val sample: Boolean,
        stages: List<PolyEffect>, val frost: Float,
        val band: Float, val strength: Float, val dispersion: Float,
        val matrix: FloatArray, val matrixOffset: FloatArray,
        val highlightColor: FloatArray, val highlight: FloatArray,
        val noise: FloatArray, val fallback: FloatArray,
        val liquid: Liquid?, val pad: Float, val offsetX: Float, val offsetY: Float,
        val clampFirst: Boolean, val bleed: Boolean, val passless: Boolean,
    ) {
        /** The texture stages run before compositing; a blur folded into [frost] is not among them. */
        val stages = stages

        /** The backdrop-sample region that was current when this spec was built. */
        internal val sampleKey: BackdropSample.Region? = BackdropSample.current

        /**
         * Specs built before the main compositor exists submit nothing here; customProgram submits
         * on first use instead.
         */
        init {
            precompile(stages)
        }

        /**
         * Liquid glass reaches pad beyond the surface on every side; other specs keep the surface
         * rect.
         */
        val gx0: Float get() = if (liquid != null) x0 - pad else x0
        val gy0: Float get() = if (liquid != null) y0 - pad else y0
        val gx1: Float get() = if (liquid != null) x1 + pad else x1
        val gy1: Float get() = if (liquid != null) y1 + pad else y1

        /** True while a custom stage's shader has neither linked nor failed; settles once none is waiting. */
        val pending: Boolean get() {
            // Once nothing is waiting, the result is cached. A shader cached as failed also counts
            // as settled, because its key is in customs.
            if (settled) return false
            val stuck = stages.any { e -> e is PolyEffect.Custom && e.shader.key !in customs }
            if (!stuck) settled = true
            return stuck
        }
        private var settled = false

        /** Stops [pending] from polling the custom shader links again. */
        fun settle() { settled = true }

        /** True when composite can paint a fallback tint without a sampled backdrop. */
        val hasFallback: Boolean get() = fallback[3] > 0f

        companion object {
            fun backdrop(
                x0: Float, y0: Float, x1: Float, y1: Float, radius: Float,
                sx: Float, sy: Float, tx: Float, ty: Float, b: PolyBackdrop,
            ): Spec {
                val scale = EffectParams.scaleOf(sx, sy)
                val chain = b.chain
                var stages = chain.textureStages
                var frost = 0f
                val refract = chain.refract
                val last = stages.lastOrNull()
                // Frost folding needs a refraction and no liquid, and the trailing blur must be
                // small. Example: radius 3 at scale 1 gives sigma 0.57735*3+0.5 = 2.23 and frost
                // 2.23*1.5625 = 3.49.
                if (refract != null && chain.liquid == null && last is PolyEffect.Blur &&
                    last.radius * scale <= INLINE_FROST
                ) {
                    frost = sigma(last.radius * scale) * FROST_PER_SIGMA
                    stages = stages.subList(0, stages.size - 1)
                }
                val l = chain.liquid
                // Downscale snaps to 1, 2 or 4: a 3 becomes 2, an 8 becomes 4, and zero or
                // negative becomes 1.
                val ds = if (b.downscale >= 4) 4 else if (b.downscale >= 2) 2 else 1
                // A liquid spec that is not clear always records samples, whatever the backdrop
                // asks.
                val sample = b.sample || (l != null && !l.clear)
                // A liquid spec sends a zero corner radius to the composite.
                return Spec(
                    x0, y0, x1, y1,
                    if (l != null) 0f else radius, scale, b.source, ds, sample,
                    stages, frost,
                    (refract?.band ?: 0f) * scale,
                    refract?.strength ?: 0f,
                    refract?.dispersion ?: 0f,
                    matrixOf(chain), offsetOf(chain),
                    highlightColorOf(chain), highlightOf(chain, scale),
                    noiseOf(chain, scale), premultiplied(b.fallbackColor),
                    if (l != null) liquidOf(l, sx, sy, tx, ty, scale) else null,
                    max(max(b.padding, if (l != null) chain.outset else 0f), 0f) * scale + frost,
                    0f, 0f, true, false, false,
                )
            }

            fun legacy(x0: Float, y0: Float, x1: Float, y1: Float, radius: Int, band: Int, strength: Int) =
                Spec(
                    x0, y0, x1, y1, radius.toFloat(), 1f, 0, 1, true,
                    emptyList(), 2.5f, band.toFloat(), strength / 255f, 0.12f,
                    IDENTITY, ZERO, ZERO, ZERO, ZERO, ZERO, null,
                    EffectParams.legacyPad(band, strength), 0f, 0f, true, false, false,
                )

            fun layer(
                x0: Float, y0: Float, x1: Float, y1: Float, radius: Float, scale: Float, chain: PolyEffectChain,
            ): Spec {
                val refract = chain.refract
                val highlight = chain.highlight
                val firstStage = chain.textureStages.firstOrNull()
                val firstBlur = firstStage as? PolyEffect.Blur
                // Clamp the first read unless the chain opens with a blur whose edges are not
                // clamped.
                val clampFirst = firstBlur == null || firstBlur.clampEdges
                // With nothing to apply, layer() returns null and the caller draws the raw layer.
                val passless = chain.textureStages.isEmpty() && refract == null && highlight == null &&
                        chain.colorMatrix == null && chain.noise == null
                return Spec(
                    x0, y0, x1, y1,
                    radius, scale, -1, 1, false,
                    chain.textureStages, 0f,
                    (refract?.band ?: 0f) * scale,
                    refract?.strength ?: 0f,
                    refract?.dispersion ?: 0f,
                    matrixOf(chain), offsetOf(chain),
                    highlightColorOf(chain), highlightOf(chain, scale),
                    noiseOf(chain, scale), ZERO,
                    null,
                    chain.outset * scale,
                    chain.offsetX * scale, chain.offsetY * scale,
                    clampFirst,
                    !clampFirst && refract == null && highlight == null && radius <= 0f,
                    passless,
                )
            }

            /**
             * Absent parameters share IDENTITY and ZERO across all specs, so no spec may write
             * into these arrays.
             */
            private fun matrixOf(chain: PolyEffectChain): FloatArray {
                val m = chain.colorMatrix ?: return IDENTITY
                val out = FloatArray(16); EffectParams.matrixInto(m, out, 0); return out
            }

            private fun offsetOf(chain: PolyEffectChain): FloatArray {
                val m = chain.colorMatrix ?: return ZERO
                val out = FloatArray(4); EffectParams.matrixOffsetInto(m, out, 0); return out
            }

            private fun highlightColorOf(chain: PolyEffectChain) =
                chain.highlight?.let { premultiplied(it.color) } ?: ZERO

            private fun highlightOf(chain: PolyEffectChain, scale: Float): FloatArray {
                val h = chain.highlight ?: return ZERO
                val out = FloatArray(4); EffectParams.highlightInto(h, scale, out, 0); return out
            }

            private fun noiseOf(chain: PolyEffectChain, scale: Float): FloatArray {
                val n = chain.noise ?: return ZERO
                val out = FloatArray(4); EffectParams.noiseInto(n, scale, out, 0); return out
            }

            private fun liquidOf(l: PolyEffect.Liquid, sx: Float, sy: Float, tx: Float, ty: Float, scale: Float) =
                Liquid.of(EffectParams.packLiquid(l, sx, sy, tx, ty, scale), l.clear, l.sampleId)

            private fun premultiplied(argb: Int): FloatArray {
                // Zero alpha yields ZERO, which leaves hasFallback false.
                if (argb ushr 24 == 0) return ZERO
                val out = FloatArray(4); ColorMath.premultiplyInto(argb, out, 0); return out
            }
        }
    }

    /** Liquid-glass uniforms unpacked from [EffectParams.packLiquid]. */
    class Liquid(
        val a: FloatArray,
        val b: FloatArray,
        val rects: FloatArray,
        val radii: FloatArray,
        val glow: FloatArray,
        val c: FloatArray,
        val clear: Boolean,
        val sampleId: Int,
    ) {
        companion object {
            /**
             * The packed array must hold at least 80 floats: a(4), b(4), eight rect vec4s, eight
             * radius vec4s, glow(4) and c(4). A shorter one makes copyOfRange throw.
             */
            fun of(packed: FloatArray, clear: Boolean, sampleId: Int) = Liquid(
                packed.copyOfRange(0, 4), packed.copyOfRange(4, 8), packed.copyOfRange(8, 40),
                packed.copyOfRange(40, 72), packed.copyOfRange(72, 76), packed.copyOfRange(76, 80),
                clear, sampleId,
            )
        }
    }

    private val LOG: Logger = LoggerFactory.getLogger(GlEffects::class.java)

    // Largest trailing blur (radius times scale) that is folded into the composite as frost.
    private const val INLINE_FROST = 4f
    private const val FROST_PER_SIGMA = 1.5625f

    private const val MAX_POOLED = 4
    private const val INCLUDE = "/assets/polycompose/shaders/include/poly_effect.glsl"
    private const val LIQUID_INCLUDE = "/assets/polycompose/shaders/include/poly_liquid.glsl"

    private val IDENTITY = floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)
    private val ZERO = FloatArray(4)
    private val NO_PARAMS = FloatArray(16)
    // Scratch for a custom stage's parameter upload.
    private val paramScratch = FloatArray(16)

    /**
     * This is chosen once in startMain, and every later shader source follows it.
     */
    private var core = false

    // Set when the main compositor cannot be built. Custom shader failures are cached per key in `customs` instead.
    private var failed = false

    private var main: Prog? = null
    private var mainJob: GlShaderJob? = null
    /**
     * This records which variant the pending mainJob is, so a failure knows whether a plain retry
     * is left.
     */
    private var mainJobLiquid = false

    // Blur and layer pass programs, linked by `warmPasses` or on first use.
    private var layerComposite: Prog? = null
    private var blurPass: Prog? = null
    private var layerJob: GlShaderJob? = null
    private var blurJob: GlShaderJob? = null

    // Custom shader programs by key; a failed link is cached as null so it is not retried.
    private val customs = HashMap<String, Prog?>()
    private val customJobs = HashMap<String, GlShaderJob>()
    private var liquid = false

    /** Whether the context has the fixed-function alpha test, queried once. */
    private val alphaTest by lazy(LazyThreadSafetyMode.NONE) { GlProgram.hasAlphaTest() }

    private var vao = 0
    private var vbo = 0

    private val pool = ArrayList<Target>()

    /** Targets handed to the current draw, recycled by [finish]. */
    private val pending = ArrayList<Target>()

    /** Set when a spec sources the game frame; cleared by [takeGameFrameDemand]. */
    var gameFrameDemand = false
        private set

    /** Returns [gameFrameDemand] and clears it. */
    fun takeGameFrameDemand(): Boolean {
        val demanded = gameFrameDemand
        gameFrameDemand = false
        return demanded
    }

    /**
     * Submits the main compositor or completes it once its job is ready, without waiting. True when the compositor is
     * linked or has failed.
     */
    fun warm(): Boolean {
        // This never blocks: each call either submits or finishes a ready job.
        if (main == null && !failed) {
            val job = mainJob
            if (job == null) startMain() else if (job.ready) advanceMain()
            return main != null || failed
        }
        return true
    }

    /**
     * Submits the blur and layer pass programs and completes those whose jobs are ready. True once none is waiting.
     */
    fun warmPasses(): Boolean {
        // Failure reports true so callers stop waiting. Until the main compositor exists the
        // dialect is unknown.
        if (failed) return true
        if (main == null) return false
        val vs = if (core) "#version 150\nin vec2 aPos;\nvoid main() { gl_Position = vec4(aPos, 0.0, 1.0); }\n"
        else "#version 120\nattribute vec2 aPos;\nvoid main() { gl_Position = vec4(aPos, 0.0, 1.0); }\n"
        if (blurPass == null && blurJob == null) {
            blurJob = begin(vs, fragment(BLUR_PASS, mainDraw = false, liquid = false, custom = null), "blur")
        }
        if (layerComposite == null && layerJob == null) {
            layerJob = begin(vs, fragment(LAYER_PASS, mainDraw = false, liquid = false, custom = null), "effect layer")
        }
        blurJob?.takeIf { it.ready }?.let { blurJob = null; blurPass = complete(it, "blur") }
        layerJob?.takeIf { it.ready }?.let { layerJob = null; layerComposite = complete(it, "effect layer") }
        return blurJob == null && layerJob == null
    }

    /** Deletes every pooled target. */
    fun release() {
        for (t in pool) delete(t)
        pool.clear()
    }

    // ---- programs ----

    private class Prog(val id: Int) {
        /**
         * A name the linked program lacks gets -1, and GL ignores uploads to -1, so one class
         * serves the main, pass and custom programs.
         */
        val scale = loc("uScale")
        val offset = loc("uOffset")

        val rect = loc("peRect")
        val shape = loc("peShape")
        val source = loc("peSource")
        val mode = loc("peMode")
        val matrix = loc("peMatrix")
        val matrixOffset = loc("peMatrixOffset")
        val highlightColor = loc("peHighlightColor")
        val highlight = loc("peHighlight")
        val noise = loc("peNoise")
        val fallback = loc("peFallback")
        val params = loc("peParams")

        val liquidA = loc("peLiquidA")
        val liquidB = loc("peLiquidB")
        val liquidRect = loc("peLiquidRect")
        val liquidRadius = loc("peLiquidRadius")
        val liquidGlow = loc("peLiquidGlow")
        val liquidC = loc("peLiquidC")

        val frag = loc("peHostFrag")
        val clamp = loc("peHostClamp")
        val bounds = loc("peHostBounds")
        val decal = loc("peHostDecal")

        val step = loc("peHostStep")

        private fun loc(name: String) = GL20.glGetUniformLocation(id, name)
    }

    /** Gaussian sigma for a blur radius in device pixels. */
    private fun sigma(radius: Float) = 0.57735f * radius + 0.5f

    // ---- effect resources ----

    /** A pooled render target: an FBO and its color texture. [w]/[h] are the allocated size. */
    class Target(val fbo: Int, val tex: Int, val w: Int, val h: Int)

    /**
     * Where a pass reads from. [allocW]/[allocH] are the texture's size; usable texels end at [usedW]/[usedH].
     * ([ox],[oy]) and ([sx],[sy]) map device pixels to texels.
     */
    private class Src(
        val tex: Int, val fbo: Int,
        val allocW: Int, val allocH: Int,
        val usedW: Int, val usedH: Int,
        val ox: Float, val oy: Float, val sx: Float, val sy: Float,
        val owned: Target?,
    )

    /** Reads a classpath resource as UTF-8 text, or null when it is missing. */
    private fun resource(path: String): String? =
        GlEffects::class.java.getResourceAsStream(path)?.use { it.readBytes().toString(Charsets.UTF_8) }

    /**
     * Read once; a missing include leaves null, and begin refuses every shader.
     */
    private val include by lazy { resource(INCLUDE) }
    private val liquidInclude by lazy { resource(LIQUID_INCLUDE) }

    // Host sampling helpers every effect fragment shader gets ahead of the effect include.
    private const val HOST =
        "uniform sampler2D peHostTex;\n" +
        "uniform vec4 peHostFrag;\n" +
        "uniform vec4 peHostClamp;\n" +
        "uniform vec4 peHostBounds;\n" +
        "uniform float peHostDecal;\n" +
        "uniform vec2 peHostStep;\n" +
        "vec4 peHostSample(vec2 uv) {\n" +
        "    if (peHostDecal > 0.5 && (any(lessThan(uv, peHostBounds.xy)) || any(greaterThan(uv, peHostBounds.zw)))) {\n" +
        "        return vec4(0.0);\n" +
        "    }\n" +
        "    return PE_TEXFN(peHostTex, clamp(uv, peHostClamp.xy, peHostClamp.zw));\n" +
        "}\n" +
        "#define PE_SOURCE peHostTex\n" +
        "#define PE_TEX(uv) peHostSample(uv)\n" +
        "#define PE_FRAG (peHostFrag.xy + gl_FragCoord.xy * peHostFrag.zw)\n"

    /**
     * Mode 3 selects liquid glass only in a program built with PE_HOST_LIQUID; without it every
     * mode falls to peComposite.
     */
    private const val RESULT =
        "vec4 peHostResult() {\n" +
        "#ifdef PE_HOST_LIQUID\n" +
        "    if (peMode.y > 2.5) {\n" +
        "        return peLiquid();\n" +
        "    }\n" +
        "#endif\n" +
        "    return peComposite();\n" +
        "}\n"

    /**
     * The surface's vertex alpha scales the premultiplied result.
     */
    private const val MAIN_DRAW = "void main() {\n    peOut = peHostResult() * vColor.a;\n}\n"
    private const val LAYER_PASS = "void main() {\n    peOut = peHostResult();\n}\n"
    private const val BLUR_PASS = "void main() {\n    peOut = peBlur(peUv(PE_FRAG), peHostStep);\n}\n"
    private const val CUSTOM_PASS = "void main() {\n    peOut = peCustom();\n}\n"

    /**
     * The version line must come first. The defines precede HOST because HOST uses PE_TEXFN, and
     * HOST precedes the include because the include uses PE_TEX. polyEffect is defined before
     * RESULT and the body that call into it.
     */
    private fun fragment(body: String, mainDraw: Boolean, liquid: Boolean, custom: String?): String {
        val out = StringBuilder()
        if (core) {
            out.appendLine("#version 150").appendLine("#define PE_TEXFN texture").appendLine("out vec4 peOut;")
        } else {
            out.appendLine("#version 120").appendLine("#define PE_TEXFN texture2D")
                .appendLine("#define peOut gl_FragColor")
        }
        if (mainDraw) out.appendLine(if (core) "in vec4 vColor;" else "varying vec4 vColor;")
        if (custom != null) out.appendLine("#define PE_CUSTOM")
        if (liquid) out.appendLine("#define PE_HOST_LIQUID")
        // When the include is missing, begin refuses the job, so text built with an empty include
        // is never compiled.
        out.append(HOST).appendLine(include.orEmpty())
        if (liquid) out.appendLine(liquidInclude.orEmpty())
        if (custom != null) {
            // The custom shader source becomes the body of `polyEffect`.
            out.append("vec4 polyEffect(vec2 uv, vec2 px) {\n").append(custom).append("\n}\n")
        }
        out.append(RESULT).append(body)
        return out.toString()
    }

    /**
     * Submits and completes in one call, for a program needed within this draw.
     */
    private fun link(vs: String, fs: String, what: String): Prog? {
        return complete(begin(vs, fs, what) ?: return null, what)
    }

    /** Submits a shader compile whose status is polled afterwards. Null when the effect include is missing. */
    private fun begin(vs: String, fs: String, what: String): GlShaderJob? {
        if (include == null) {
            LOG.warn("PolyCompose {} shader is unavailable: {} is missing", what, INCLUDE)
            return null
        }
        // aPos is listed first; passes feed positions through attribute 0 alone and disable 1 and
        // 2.
        return GlShaderJob(what, vs, fs, *arrayOf("aPos", "aUv", "aColor"))
    }

    /** Complete a link submitted by [begin] and bind its sampler uniform. Null for a broken shader. */
    private fun complete(job: GlShaderJob, what: String): Prog? {
        val program = try {
            job.finish()
        } catch (e: IllegalStateException) {
            LOG.warn("PolyCompose {} shader is unavailable", what, e)
            return null
        }
        // glUniform1i needs the program in use. This leaves it bound, and every draw then samples
        // texture unit 0.
        GL20.glUseProgram(program)
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "peHostTex"), 0)
        return Prog(program)
    }

    // ---- passes ----

    /**
     * Sources and filters the backdrop for [spec] and leaves the main compositor bound with its uniforms set for the
     * surface's own draw. Returns false when there is neither a source nor a fallback and the surface must be skipped.
     */
    fun prepare(spec: Spec): Boolean {
        val p = mainProgram() ?: return false
        GlGlass.resolve()
        var prepared: Src? = null
        var touched = false
        val target = GlGlass.target
        if (target >= 0 && (spec.liquid == null || liquid)) {
            // Demand is raised before the region check, so the game frame is requested even when
            // this surface is off target.
            if (spec.source == 1) gameFrameDemand = true
            val r = region(spec)
            if (r != null) {
                // The passes below rebind programs and framebuffers; a failure is reported and the surface goes on
                // without a source.
                touched = true
                prepared = try {
                    // A wide first blur starts from a half-size copy of the backdrop.
                    val coarse = spec.source != 1 && spec.downscale == 1 && coarseBlur(spec)
                    val source = if (spec.source == 1) gameFrame()
                    else behind(target, r, if (coarse) 2 else spec.downscale, exact = coarse)
                    val s = if (source != null && spec.stages.isNotEmpty()) stages(spec, source, r, null) else source
                    // Sampling runs after the stages, so the recorded sample is the filtered
                    // result.
                    if (s != null && spec.sample) sample(spec, s, r)
                    s
                } catch (e: Throwable) {
                    GlGlass.fail(e)
                    null
                }
            }
        }
        // The passes changed the framebuffer and program, so the host target is restored before
        // the surface draw.
        if (touched) GlProgram.rebind(target)
        // Without a source only a fallback tint can be drawn.
        if (prepared == null && !spec.hasFallback) {
            finish()
            return false
        }
        GL20.glUseProgram(p.id)
        GL20.glUniform2f(p.scale, GlProgram.scaleX, GlProgram.scaleY)
        GL20.glUniform2f(p.offset, GlProgram.offsetX, GlProgram.offsetY)
        val f = GlProgram.frag
        GL20.glUniform4f(p.frag, f[0], f[1], f[2], f[3])
        // Mode 1 paints the fallback only, 3 is liquid glass, 0 composites the sampled backdrop.
        composite(p, spec, mode = if (prepared == null) 1 else if (spec.liquid != null) 3 else 0,
            spec.x0, spec.y0, spec.x1, spec.y1)
        if (prepared != null) source(p, prepared, null, decal = false)
        // The fallback-only mode gets texture 0, since it samples nothing.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, prepared?.tex ?: 0)
        // The surface draw reads this texture after prepare returns, so the target is recycled
        // only by finish.
        prepared?.owned?.let { pending.add(it) }
        return true
    }

    /** True when the first stage is a blur wide enough to start from a half-size backdrop copy. */
    private fun coarseBlur(spec: Spec): Boolean {
        // Sigma >= 4 means radius * scale of about 6.06 or more. Example: radius 8 at scale 1
        // gives sigma 5.12.
        val e = spec.stages.firstOrNull() as? PolyEffect.Blur ?: return false
        return sigma(e.radius * spec.scale) >= 4f
    }

    /**
     * Records a sample of [spec]'s backdrop area from [s] when its liquid sample id, its sample region or the global
     * sampler is due.
     */
    private fun sample(spec: Spec, s: Src, r: IntArray) {
        val liquid = spec.liquid
        // A clear liquid spec, or one with id 0, uses the region or global sampler instead.
        val id = if (liquid != null && !liquid.clear) liquid.sampleId else 0
        val region = spec.sampleKey
        val source: Any
        if (id != 0) {
            if (!PolyLiquidSamples.due(id)) return
            source = id
        } else if (region != null) {
            if (!region.due()) return
            source = region
        } else {
            // The fresh flag is taken first, so on this path it is cleared whether or not the
            // global sampler is due.
            if (!GlGlass.takeFresh()) return
            if (!BackdropSample.due()) return
            source = GlGlass.Global
        }
        // The recorded area is the unpadded surface rect clipped to the padded region.
        val sampled = intArrayOf(
            max(floor(spec.x0).toInt(), r[0]),
            max(floor(spec.y0).toInt(), r[1]),
            min(ceil(spec.x1).toInt(), r[2]),
            min(ceil(spec.y1).toInt(), r[3]),
        )
        if (sampled[2] > sampled[0] && sampled[3] > sampled[1]) {
            // A negative sy tells the sampler that the source rows are flipped.
            GlGlass.sample(s.fbo, texelRect(s, sampled), s.sy < 0f, source)
        }
    }

    fun finish() {
        for (target in pending) recycle(target)
        pending.clear()
    }

    /** Device-pixel rect around the padded bounds, clipped to the render target; null when empty. */
    private fun region(spec: Spec): IntArray? {
        val tw = GlGlass.targetW
        val th = GlGlass.targetH
        if (tw <= 0 || th <= 0) return null
        val f = GlProgram.frag
        val ox = f[0]
        // A negative f[3] means the frag mapping is flipped and f[1] is the top edge. Example:
        // f[1]=1080, th=1080 gives oy=0.
        val oy = if (f[3] < 0f) f[1] - th else f[1]
        // The rect grows by pad and one more pixel on each side to cover floor/ceil rounding and
        // filtering. Example: x0=10.3, pad=4 gives floor(6.3)-1=5.
        val x0 = max(floor(spec.x0 - spec.pad).toInt() - 1, ox.toInt())
        val y0 = max(floor(spec.y0 - spec.pad).toInt() - 1, oy.toInt())
        val x1 = min(ceil(spec.x1 + spec.pad).toInt() + 1, ox.toInt() + tw)
        val y1 = min(ceil(spec.y1 + spec.pad).toInt() + 1, oy.toInt() + th)
        return if (x1 > x0 && y1 > y0) intArrayOf(x0, y0, x1, y1) else null
    }

    /** The host's backdrop texture as a pass source, or null when there is none or it is not fresh. */
    private fun gameFrame(): Src? {
        val tex = GlBlur.backdropTexture
        // Without a fresh host frame there is nothing current to read.
        if (tex == 0 || !GlHost.backdropFresh) return null
        val allocW = GlBlur.backdropTextureWidth
        val allocH = GlBlur.backdropTextureHeight
        val usedW = GlBlur.backdropWidth
        val usedH = GlBlur.backdropHeight
        return Src(
            tex, GlBlur.backdropFbo, allocW, allocH, allocW, allocH,
            0f, usedH.toFloat(), usedW.toFloat() / allocW, -usedH.toFloat() / allocH, null,
        )
    }

    /**
     * Blits the backdrop behind [r] from [target] into a pooled target, reduced by [ds]. With [exact] the read is
     * widened to a whole multiple of [ds] where it still fits the target. Null when blitting is unavailable.
     */
    private fun behind(target: Int, r: IntArray, ds: Int, exact: Boolean): Src? {
        if (GlGlass.failed || !GlFbo.canBlit) return null
        var rw = r[2] - r[0]
        var rh = r[3] - r[1]
        // Ceiling division. Example: rw=101, ds=2 gives cw=51.
        val cw = (rw + ds - 1) / ds
        val ch = (rh + ds - 1) / ds
        val f = GlProgram.frag
        val flip = f[3] < 0f
        val gx = r[0] - f[0].toInt()
        // With a flipped mapping, y is counted from the top edge given by f[1], so the read starts
        // below r[3].
        val gy = if (flip) f[1].toInt() - r[3] else r[1] - f[1].toInt()
        // Widening the read to cw * ds makes each destination texel cover exactly ds by ds pixels.
        // Example: rw=101, ds=2 gives cw=51 and a read of 102, so sx is 2 rather than 101/51. It
        // only applies when the wider read still fits the target.
        if (exact && gx + cw * ds <= GlGlass.targetW && gy + ch * ds <= GlGlass.targetH) {
            rw = cw * ds
            rh = ch * ds
        }
        val dst = acquire(cw, ch)
        GlFbo.bind(GL30.GL_READ_FRAMEBUFFER, target)
        GlFbo.bind(GL30.GL_DRAW_FRAMEBUFFER, dst.fbo)
        GlFbo.blit(gx, gy, gx + rw, gy + rh, 0, 0, cw, ch,
            GL11.GL_COLOR_BUFFER_BIT, if (ds > 1) GL11.GL_LINEAR else GL11.GL_NEAREST)
        val sx = rw.toFloat() / cw
        val sy = rh.toFloat() / ch
        return Src(dst.tex, dst.fbo, dst.w, dst.h, cw, ch,
            r[0].toFloat(), if (flip) r[3].toFloat() else r[1].toFloat(), sx, if (flip) -sy else sy, dst)
    }

    /** The texels of [s] covered by [r] (device pixels), clamped to the used area. */
    private fun texelRect(s: Src, r: IntArray): IntArray {
        // Dividing by a negative scale swaps the ends, hence the min/max below.
        val ax = (r[0] - s.ox) / s.sx
        val bx = (r[2] - s.ox) / s.sx
        val ay = (r[1] - s.oy) / s.sy
        val by = (r[3] - s.oy) / s.sy
        return intArrayOf(
            floor(min(ax, bx)).toInt().coerceIn(0, s.usedW),
            floor(min(ay, by)).toInt().coerceIn(0, s.usedH),
            ceil(max(ax, bx)).toInt().coerceIn(0, s.usedW),
            ceil(max(ay, by)).toInt().coerceIn(0, s.usedH),
        )
    }

    /**
     * Runs [spec]'s texture stages over [input] and returns the result. [firstClamp], when set, limits what the first
     * stage reads.
     */
    private fun stages(spec: Spec, input: Src, r: IntArray, firstClamp: FloatArray?): Src {
        beginPasses()
        var cur = input
        for ((i, effect) in spec.stages.withIndex()) {
            val clamp = if (i == 0) firstClamp else null
            val next = when (effect) {
                is PolyEffect.Blur -> blur(cur, effect, spec, r, clamp)
                is PolyEffect.Custom -> custom(cur, effect, spec, r, clamp)
                else -> cur
            }
            // `next === cur` means the stage was not applied, so `cur` is still in use.
            if (next !== cur) cur.owned?.let(::recycle)
            cur = next
        }
        return cur
    }

    /** Separable gaussian blur of [cur] by [e] at [spec]'s scale, on a source reduced for the blur's level. */
    private fun blur(cur: Src, e: PolyEffect.Blur, spec: Spec, r: IntArray, clamp: FloatArray?): Src {
        val p = passProgram(0) ?: return cur
        val blurSigma = sigma(e.radius * spec.scale)
        if (blurSigma <= 0f) return cur
        // The level comes from sigma, but the blur never runs finer than the spec's downscale.
        val level = 1 shl EffectParams.blurLevel(blurSigma)
        val d = max(level, spec.downscale)
        val decal = !e.clampEdges
        val from = reduce(cur, d, r, p, clamp, decal)
        val w = (r[2] - r[0] + d - 1) / d
        val h = (r[3] - r[1] + d - 1) / d
        // Each axis steps by half its own sigma. An axis with no radius steps 0 and is not
        // blurred.
        val stepX = (if (e.radiusX > 0f) sigma(e.radiusX * spec.scale) else 0f) / 2f
        val stepY = (if (e.radiusY > 0f) sigma(e.radiusY * spec.scale) else 0f) / 2f
        val horizontal = acquire(w, h)
        GL20.glUseProgram(p.id)
        // The step is given in texture coordinates: abs(sx) * allocW is the width of the whole
        // texture in device pixels.
        GL20.glUniform2f(p.step, stepX / (abs(from.sx) * from.allocW), 0f)
        pass(p, from, horizontal, w, h, r[0].toFloat(), r[1].toFloat(), d.toFloat(),
            if (from === cur) clamp else null, decal && from === cur)
        if (from !== cur) from.owned?.let(::recycle)
        val horizontalSrc = local(horizontal, w, h, r, d)
        val vertical = acquire(w, h)
        // The horizontal result holds d device pixels per texel, so its height in device pixels is
        // d * horizontal.h.
        GL20.glUniform2f(p.step, 0f, stepY / (d.toFloat() * horizontal.h))
        pass(p, horizontalSrc, vertical, w, h, r[0].toFloat(), r[1].toFloat(), d.toFloat(), null, false)
        // The horizontal target is recycled only after the vertical pass has read it.
        recycle(horizontal)
        return local(vertical, w, h, r, d)
    }

    /** Downsamples [cur] in power-of-two steps until its scale is within 1.5x of [d]. */
    private fun reduce(cur: Src, d: Int, r: IntArray, p: Prog, clamp: FloatArray?, decal: Boolean): Src {
        var c = cur
        // Each round at most doubles the scale, stopping once it is within 1.5x of d. Example from
        // sx=1 with d=8: passes at 2, 4 and 8, then 12 >= 8 stops it. With d=2 one pass at 2; with
        // d=1 none.
        while (abs(c.sx) * 1.5f < d) {
            val ns = Integer.highestOneBit(max(abs(c.sx).roundToInt(), 1)) * 2
            val w = (r[2] - r[0] + ns - 1) / ns
            val h = (r[3] - r[1] + ns - 1) / ns
            val img = acquire(w, h)
            GL20.glUseProgram(p.id)
            GL20.glUniform2f(p.step, 0f, 0f)
            pass(p, c, img, w, h, r[0].toFloat(), r[1].toFloat(), ns.toFloat(),
                if (c === cur) clamp else null, decal && c === cur)
            if (c !== cur) c.owned?.let(::recycle)
            c = local(img, w, h, r, ns)
        }
        return c
    }

    /** Runs a custom shader stage over [cur] at its current scale; [cur] unchanged while the shader is unavailable. */
    private fun custom(cur: Src, e: PolyEffect.Custom, spec: Spec, r: IntArray, clamp: FloatArray?): Src {
        val p = customProgram(e.shader) ?: return cur
        // An owned source is at a power-of-two scale, taken from its sx. An input that is not
        // owned runs at the spec's downscale.
        val sc = if (cur.owned != null) Integer.highestOneBit(max(abs(cur.sx).roundToInt(), 1)) else spec.downscale
        val w = (r[2] - r[0] + sc - 1) / sc
        val h = (r[3] - r[1] + sc - 1) / sc
        val t = acquire(w, h)
        GL20.glUseProgram(p.id)
        GL20.glUniform4f(p.rect, r[0].toFloat(), r[1].toFloat(), r[2].toFloat(), r[3].toFloat())
        val params = paramScratch
        // Exactly 16 floats, four vec4s, are uploaded. Longer params are cut, and shorter ones are
        // zero-padded through NO_PARAMS.
        if (e.params.size >= 16) {
            e.params.copyInto(params, 0, 0, 16)
        } else {
            NO_PARAMS.copyInto(params)
            e.params.copyInto(params)
        }
        GL20.glUniform4fv(p.params, params)
        pass(p, cur, t, w, h, r[0].toFloat(), r[1].toFloat(), sc.toFloat(), clamp, false)
        return local(t, w, h, r, sc)
    }

    private fun local(t: Target, w: Int, h: Int, r: IntArray, scale: Int) =
        Src(t.tex, t.fbo, t.w, t.h, w, h, r[0].toFloat(), r[1].toFloat(), scale.toFloat(), scale.toFloat(), t)

    // ---- custom blur shaders ----

    /** The compiled shader for [shader], compiling and caching it on first use; null if it is broken or not ready. */
    private fun customProgram(shader: PolyEffectShader): Prog? {
        // Found is authoritative, null included: a cached failure answers without another link.
        if (shader.key in customs) return customs[shader.key]
        // Otherwise poll the submitted job, submitting it first if needed.
        val job = customJobs.getOrPut(shader.key) { startCustom(shader) ?: return null.also { customs[shader.key] = null } }
        // While the job is not ready the stage returns its input unchanged, and Spec.pending
        // reports it as waiting.
        if (!job.ready) return null
        customJobs.remove(shader.key)
        val program = complete(job, "custom effect '${shader.key}'")
        customs[shader.key] = program
        return program
    }

    /** Submits a custom effect shader compile and records its job. */
    private fun startCustom(shader: PolyEffectShader): GlShaderJob? {
        val vs = if (core) "#version 150\nin vec2 aPos;\nvoid main() { gl_Position = vec4(aPos, 0.0, 1.0); }\n"
        else "#version 120\nattribute vec2 aPos;\nvoid main() { gl_Position = vec4(aPos, 0.0, 1.0); }\n"
        return begin(vs, fragment(CUSTOM_PASS, mainDraw = false, liquid = false, custom = shader.source),
            "custom effect '${shader.key}'")?.also { customJobs[shader.key] = it }
    }

    /** Submits every custom shader a spec will run, without blocking on any of it. */
    private fun precompile(stages: List<PolyEffect>) {
        // Sources depend on the dialect chosen in startMain, so nothing is submitted before the
        // main compositor exists.
        if (main == null || failed || stages.isEmpty()) return
        for (e in stages) if (e is PolyEffect.Custom) {
            val key = e.shader.key
            if (key !in customs && key !in customJobs && startCustom(e.shader) == null) customs[key] = null
        }
    }

    /** The main compositor, linking it now if [warm] has not. Null when it is broken. */
    private fun mainProgram(): Prog? {
        main?.let { return it }
        if (failed) return null
        if (mainJob == null) startMain()
        // At most two rounds: each advanceMain either sets main, sets failed or starts the plain
        // variant, and the plain variant cannot start another.
        while (main == null && !failed) advanceMain()
        return main
    }

    /** Detects the GLSL dialect and submits the main compositor, with liquid glass when its include is available. */
    private fun startMain() {
        // The dialect must be known before any source is built, since every shader string branches
        // on core.
        core = GlProgram.isCoreGlsl(GlProgram.glslVersion())
        startMainVariant(liquidInclude != null)
    }

    /** @param liquid Include the liquid-glass composite; without it, a failure retries once as the plain backdrop. */
    private fun startMainVariant(liquid: Boolean) {
        val vs = if (core)
            "#version 150\nin vec2 aPos; in vec2 aUv; in vec4 aColor;\nuniform vec2 uScale; uniform vec2 uOffset;\n" +
                "out vec2 vUv; out vec4 vColor;\n" +
                "void main() { vUv = aUv; vColor = aColor; gl_Position = vec4(aPos * uScale + uOffset, 0.0, 1.0); }\n"
        else
            "#version 120\nattribute vec2 aPos; attribute vec2 aUv; attribute vec4 aColor;\n" +
                "uniform vec2 uScale; uniform vec2 uOffset;\nvarying vec2 vUv; varying vec4 vColor;\n" +
                "void main() { vUv = aUv; vColor = aColor; gl_Position = vec4(aPos * uScale + uOffset, 0.0, 1.0); }\n"
        mainJobLiquid = liquid
        mainJob = begin(vs, fragment(MAIN_DRAW, mainDraw = true, liquid, custom = null), mainName(liquid))
        // A liquid variant that cannot be submitted falls back to the plain backdrop compositor.
        mainJob ?: if (liquid) startMainVariant(false) else { failed = true; null }
    }

    /** Completes the submitted main compositor job, retrying once without liquid glass when it fails. */
    private fun advanceMain() {
        val job = mainJob ?: return
        val liquid = mainJobLiquid
        mainJob = null
        complete(job, mainName(liquid))?.let {
            // Liquid glass is on only when the linked program kept its liquid uniforms.
            this.liquid = liquidInclude != null && GL20.glGetUniformLocation(it.id, "peLiquidA") >= 0
            main = it
            return
        }
        if (liquid) startMainVariant(false) else failed = true
    }

    private fun mainName(liquid: Boolean) = if (liquid) "liquid glass" else "backdrop"

    /**
     * The blur (slot 0) or layer composite program, linking it now if [warmPasses] has not. Creates the full-screen
     * triangle on first use. Null when the main compositor is unavailable.
     */
    private fun passProgram(slot: Int): Prog? {
        // The main compositor decides the dialect, and when it failed no pass program is built.
        if (mainProgram() == null) return null
        if (vbo == 0) {
            if (core) vao = GL30.glGenVertexArrays()
            vbo = GL15.glGenBuffers()
            // In core profile the attribute layout lives in the VAO, so it is bound before the buffer is set up.
            if (core) GL30.glBindVertexArray(vao)
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo)
            val data = BufferUtils.createFloatBuffer(6)
            // One triangle, (-1,-1), (3,-1), (-1,3), covers the whole clip square; the viewport
            // then limits it to the w x h corner.
            data.put(floatArrayOf(-1f, -1f, 3f, -1f, -1f, 3f)).flip()
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, data, GL15.GL_STATIC_DRAW)
            if (core) {
                GL20.glEnableVertexAttribArray(0)
                // A stride of 8 is two floats per vertex.
                GL20.glVertexAttribPointer(0, 2, GL11.GL_FLOAT, false, 8, 0L)
            }
        }
        val vs = if (core) "#version 150\nin vec2 aPos;\nvoid main() { gl_Position = vec4(aPos, 0.0, 1.0); }\n"
        else "#version 120\nattribute vec2 aPos;\nvoid main() { gl_Position = vec4(aPos, 0.0, 1.0); }\n"
        if (slot == 0) {
            // A job started by warmPasses is finished here. When there is none, or it yields no
            // program, the program is linked now.
            if (blurPass == null) blurPass = (blurJob?.let { blurJob = null; complete(it, "blur") })
                ?: link(vs, fragment(BLUR_PASS, mainDraw = false, liquid = false, custom = null), "blur")
            return blurPass
        }
        if (layerComposite == null) layerComposite = (layerJob?.let { layerJob = null; complete(it, "effect layer") })
            ?: link(vs, fragment(LAYER_PASS, mainDraw = false, liquid = false, custom = null), "effect layer")
        return layerComposite
    }

    /**
     * Binds the full-screen triangle and turns off blending, scissor, depth, stencil, culling and the alpha test for
     * the passes.
     */
    private fun beginPasses() {
        // passProgram creates the VBO and VAO on first use, so it runs before they are bound.
        passProgram(0)
        if (core) {
            GL30.glBindVertexArray(vao)
        } else {
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo)
            GL20.glEnableVertexAttribArray(0)
            // Attributes 1 and 2 are disabled so arrays left enabled by the host do not feed the
            // pass.
            GL20.glDisableVertexAttribArray(1)
            GL20.glDisableVertexAttribArray(2)
            GL20.glVertexAttribPointer(0, 2, GL11.GL_FLOAT, false, 8, 0L)
        }
        GL11.glDisable(GL11.GL_BLEND)
        GL11.glDisable(GL11.GL_SCISSOR_TEST)
        GL11.glDisable(GL11.GL_DEPTH_TEST)
        GL11.glDisable(GL11.GL_STENCIL_TEST)
        GL11.glDisable(GL11.GL_CULL_FACE)
        if (alphaTest) GL11.glDisable(GL11.GL_ALPHA_TEST)
        GL11.glColorMask(true, true, true, true)
    }

    /**
     * Draws [p] from [src] into the [w]x[h] corner of [dst]; ([originX],[originY]) and [pixelScale] map output pixels
     * to device pixels.
     */
    private fun pass(p: Prog, src: Src, dst: Target, w: Int, h: Int, originX: Float, originY: Float,
                     pixelScale: Float, clamp: FloatArray?, decal: Boolean) {
        GlFbo.bind(GL30.GL_FRAMEBUFFER, dst.fbo)
        // Only the w x h corner of a possibly larger pooled target is written.
        GL11.glViewport(0, 0, w, h)
        GL20.glUseProgram(p.id)
        // PE_FRAG becomes origin + gl_FragCoord * pixelScale, in device pixels.
        GL20.glUniform4f(p.frag, originX, originY, pixelScale, pixelScale)
        source(p, src, clamp, decal)
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, src.tex)
        if (FrameProfiler.enabled) {
            FrameProfiler.count(ProfileCounter.Batches, 1L)
            FrameProfiler.count(ProfileCounter.Vertices, 3L)
        }
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3)
    }

    /** Uploads [src]'s texel mapping and the region a pass may read from it. */
    private fun source(p: Prog, src: Src, clamp: FloatArray?, decal: Boolean) {
        val aw = src.allocW.toFloat()
        val ah = src.allocH.toFloat()
        // uv = (device - origin) / (scale * alloc). Example: sx=2, allocW=64, device x = ox+20
        // gives u = 20/128.
        GL20.glUniform4f(p.source, src.ox, src.oy, 1f / (src.sx * aw), 1f / (src.sy * ah))
        // Reads stay half a texel inside the used rect, so filtering never reaches texels outside it. In decal mode
        // anything outside the bounds reads as transparent.
        val c0 = clamp?.get(0) ?: 0f
        val c1 = clamp?.get(1) ?: 0f
        val c2 = clamp?.get(2) ?: src.usedW.toFloat()
        val c3 = clamp?.get(3) ?: src.usedH.toFloat()
        // Example: usedW 51, allocW 64 gives an upper clamp of 50.5/64.
        GL20.glUniform4f(p.clamp, (c0 + 0.5f) / aw, (c1 + 0.5f) / ah,
            (c2 - 0.5f) / aw, (c3 - 0.5f) / ah)
        GL20.glUniform4f(p.bounds, c0 / aw, c1 / ah, c2 / aw, c3 / ah)
        GL20.glUniform1f(p.decal, if (decal) 1f else 0f)
    }

    /** Upload the composite-stage uniforms: geometry, shape, mode, chain params, fallback tint and liquid glass. */
    private fun composite(p: Prog, s: Spec, mode: Int, x0: Float, y0: Float, x1: Float, y1: Float) {
        GL20.glUniform4f(p.rect, x0, y0, x1, y1)
        GL20.glUniform4f(p.shape, s.radius, s.band, s.strength, s.dispersion)
        // y carries the mode and z the frost.
        GL20.glUniform4f(p.mode, 1f, mode.toFloat(), s.frost, 0f)
        GL20.glUniformMatrix4fv(p.matrix, false, s.matrix)
        GL20.glUniform4fv(p.matrixOffset, s.matrixOffset)
        GL20.glUniform4fv(p.highlightColor, s.highlightColor)
        GL20.glUniform4fv(p.highlight, s.highlight)
        GL20.glUniform4fv(p.noise, s.noise)
        GL20.glUniform4fv(p.fallback, s.fallback)
        val l = s.liquid ?: return
        GL20.glUniform4fv(p.liquidA, l.a)
        GL20.glUniform4fv(p.liquidB, l.b)
        GL20.glUniform4fv(p.liquidRect, l.rects)
        GL20.glUniform4fv(p.liquidRadius, l.radii)
        GL20.glUniform4fv(p.liquidGlow, l.glow)
        GL20.glUniform4fv(p.liquidC, l.c)
    }

    // ---- surface layer ----

    /**
     * Composite a surface's cached layer under its effect chain.
     *
     * Returns the composited target, reusing [out] when it fits and a new one otherwise; an [out] that is too small is
     * recycled. Null means the caller draws the raw layer unchanged.
     */
    fun layer(spec: Spec, tex: Int, allocW: Int, allocH: Int, x: Int, y: Int, w: Int, h: Int, out: Target?): Target? {
        if (spec.passless) return null

        // Without the layer program the raw layer is drawn; settle so the spec stops polling.
        val p = passProgram(1)
        if (p == null) {
            spec.settle()
            return null
        }

        // The layer texture is not attached to an FBO here; this source is only read by passes,
        // never sampled back.
        val input = Src(tex, 0, allocW, allocH, w, h,
            x.toFloat(), y.toFloat(), 1f, 1f, null)
        val r = intArrayOf(x, y, x + w, y + h)
        // Linear filtering is switched on only while the passes read the layer. The finally block
        // puts nearest back.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex)
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR)
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR)
        try {
            // Limit the first stage's reads to the shape's own rect inside the layer.
            val clamp = if (spec.clampFirst) {
                val shaped = floatArrayOf(
                    (spec.x0 - x).coerceIn(0f, w.toFloat()),
                    (spec.y0 - y).coerceIn(0f, h.toFloat()),
                    (spec.x1 - x).coerceIn(0f, w.toFloat()),
                    (spec.y1 - y).coerceIn(0f, h.toFloat()),
                )
                // A shape with less than a pixel inside the layer has nothing to clamp to.
                if (shaped[2] - shaped[0] < 1f || shaped[3] - shaped[1] < 1f) null else shaped
            } else null
            beginPasses()
            val layer = if (spec.stages.isEmpty()) input else stages(spec, input, r, clamp)
            // An out that is too small goes back to the pool before a fitting target is taken.
            val target = if (out != null && out.w >= w && out.h >= h) out else {
                out?.let(::recycle)
                acquire(w, h)
            }
            GL20.glUseProgram(p.id)
            if (spec.bleed) {
                composite(p, spec, mode = 2, spec.x0 - spec.pad, spec.y0 - spec.pad, spec.x1 + spec.pad, spec.y1 + spec.pad)
            } else {
                composite(p, spec, mode = 2, spec.x0, spec.y0, spec.x1, spec.y1)
            }
            // The shape clamp applies only when no stage ran; otherwise the first stage already
            // used it.
            pass(p, layer, target, w, h, x.toFloat(), y.toFloat(), 1f, if (layer === input) clamp else null, decal = false)
            if (layer !== input) layer.owned?.let(::recycle)
            return target
        } finally {
            // Restore nearest filtering on the layer texture, also when a pass throws.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex)
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST)
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST)
        }
    }

    // ---- targets ----

    /** Return [t] to the pool, or delete it if the pool is full. */
    fun recycle(t: Target) {
        // At most MAX_POOLED targets are kept; any beyond that are deleted.
        if (pool.size < MAX_POOLED) pool.add(t) else delete(t)
    }

    private fun acquire(w: Int, h: Int): Target {
        var best = -1
        for (i in pool.indices) {
            val t = pool[i]
            // Best fit: the smallest pooled target that holds w x h, so large targets stay free
            // for large requests.
            if (t.w >= w && t.h >= h && (best < 0 || t.w * t.h < pool[best].w * pool[best].h)) best = i
        }
        if (best >= 0) return pool.removeAt(best)
        // Otherwise take over a too-small pooled target's handles and reallocate its texture.
        val reuse = pool.removeLastOrNull()
        val fbo = reuse?.fbo ?: GlFbo.gen()
        val tex = reuse?.tex ?: GL11.glGenTextures()

        // The reserved size can exceed the request. Target.w/h record the allocation, and callers
        // track the used corner separately. max(w, 1) keeps a zero request from asking for a
        // zero-size texture.
        val reservedW = PolyTessellator.layerTargetSize(0, max(w, 1))
        val reservedH = PolyTessellator.layerTargetSize(0, max(h, 1))
        val t = Target(fbo, tex, reservedW, reservedH)
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex)
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR)
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR)
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE)
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE)
        // The contents start undefined; passes only read the corner they have written.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, reservedW, reservedH, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, null as ByteBuffer?)
        // This leaves the new FBO bound; every pass binds its own target first.
        GlFbo.bind(GL30.GL_FRAMEBUFFER, fbo)
        GlFbo.attachColor(tex)
        return t
    }

    private fun delete(t: Target) {
        GlFbo.delete(t.fbo)
        GL11.glDeleteTextures(t.tex)
    }
}
